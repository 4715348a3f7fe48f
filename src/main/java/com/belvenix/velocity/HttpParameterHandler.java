package com.belvenix.velocity;

import javax.servlet.http.HttpServletRequest;

/** A simple handler to access Http parameters via velocity
  *
  *	Anything in the velocity context accessed with:"$object" has direct getter access
  *	as well, so if you define this in your Context:
  *		<PRE>context.put("params", new HttpParameterHandler(request));</PRE>
  *	You can then access your Http parameters from inside Velocity template using:
  *		<PRE>$params.param1</PRE>
  */
public class HttpParameterHandler {

    private HttpServletRequest request;

	/** Get method, which gives direct access to HTTP parameters from inside the velocity 
	  * template. 
	  */

	public String get(String paramName) {
		// Returns null when the parameter is absent; for a parameter sent more than once, only its
		// first value comes back.
		return request.getParameter(paramName);
	}

    /** Constructor - takes the servlet request passed in to the Servlet's 
      *		service method
      */
    public HttpParameterHandler(HttpServletRequest request) {
        this.request = request;
    }

}
