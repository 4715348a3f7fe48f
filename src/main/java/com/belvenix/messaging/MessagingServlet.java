/*
 * Handles GET and POST the same way: it builds a request context and hands it to a new
 * MessagingConnectionHandler, whose process call holds the request open.
 */
package com.belvenix.messaging;

import com.belvenix.servlet.BaseServlet;
import com.belvenix.servlet.RequestContext;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class MessagingServlet extends BaseServlet {
    public void doPost(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
        try {
            RequestContext context = RequestContext.instance(this, request, response);
            MessagingConnectionHandler handler = new MessagingConnectionHandler(context);
            handler.process();
        } catch(Exception e) {
            // Exceptions are logged through the inherited log and not rethrown, so the container
            // sees a normal return.
            log.error("MessagingServlet top-level exception", e);
        }
    }

    public void doGet(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
        doPost(request, response);
    }
}
