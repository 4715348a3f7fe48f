package com.belvenix.velocity;

import com.belvenix.datasource.DSRequest;
import com.belvenix.rpc.RPCManager;

import java.io.StringWriter;
import java.util.HashMap;
import java.util.Map;

import org.apache.velocity.VelocityContext;
import org.apache.velocity.app.event.EventCartridge;
import org.apache.velocity.app.event.InvalidReferenceEventHandler;
import org.apache.velocity.app.event.ReferenceInsertionEventHandler;
import org.apache.velocity.context.Context;
import org.apache.velocity.util.introspection.Info;

/**
 * Evaluates the Velocity templates of data source definitions, such as a field's
 * customSelectExpression, against a request.
 */
public class Velocity {

    /**
     * The variables a template sees: those of the request's RPCManager, and the request's
     * dsRequest, dataSource, criteria, values and oldValues, with httpParameters,
     * requestAttributes and sessionAttributes when it came over HTTP.
     */
    public static Map getStandardContextMap(DSRequest dsRequest) throws Exception {
        Map context = new HashMap();
        // Later puts override earlier ones. The request's own context overrides the RPCManager's,
        // and the fixed names below override both.
        if (dsRequest.rpc != null) context.putAll(dsRequest.rpc.getTemplateContext());
        context.putAll(dsRequest.getTemplateContext());
        context.put("dsRequest", dsRequest);
        context.put("dataSource", dsRequest.getDataSource());
        context.put("criteria", dsRequest.getCriteria());
        context.put("values", dsRequest.getValues());
        context.put("oldValues", dsRequest.getOldValues());
        // Only requests that came over HTTP define these names. Without them, a strict template
        // that refers to them fails.
        if (dsRequest.context != null && dsRequest.context.request != null) {
            ServletRequestAttributeMapFacade request = new ServletRequestAttributeMapFacade(dsRequest.context.request);
            context.put("httpParameters", new HttpParameterHandler(request));
            context.put("requestAttributes", new HttpAttributeHandler(request));
            // getSession() creates a session when none exists yet.
            context.put("sessionAttributes", new HttpAttributeHandler(new SessionAttributeMapFacade(dsRequest.context.request.getSession())));
        }
        return context;
    }

    /**
     * The template evaluated with the variables of context. With autoQuote, a string that a
     * reference inserts has its single quotes doubled, so that it stays one SQL string literal.
     * With strict, a reference to a missing variable, method or property is an error.
     */
    public static String evaluateWithSnippets(String template, Map context, String name, DSRequest dsRequest,
                                              boolean autoQuote, final boolean strict) throws Exception {
        // The map is copied, so a #set in the template does not change the caller's map.
        VelocityContext velocityContext = new VelocityContext(new HashMap(context));
        EventCartridge cartridge = new EventCartridge();
        if (autoQuote) {
            cartridge.addEventHandler(new ReferenceInsertionEventHandler() {
                public Object referenceInsert(String reference, Object value) {
                    // Only String values are quoted; for example, O'Brien becomes O''Brien. Other
                    // objects are inserted through their toString.
                    return value instanceof String ? ((String)value).replace("'", "''") : value;
                }
            });
        }
        if (strict) {
            // Each method throws instead of returning a default, so rendering stops at the first
            // undefined reference.
            cartridge.addEventHandler(new InvalidReferenceEventHandler() {
                public Object invalidGetMethod(Context c, String reference, Object object, String property, Info info) {
                    throw new IllegalArgumentException("Undefined reference " + reference + " at " + info);
                }
                public boolean invalidSetMethod(Context c, String leftReference, String rightReference, Info info) {
                    throw new IllegalArgumentException("Undefined reference " + rightReference + " at " + info);
                }
                public Object invalidMethod(Context c, String reference, Object object, String method, Info info) {
                    throw new IllegalArgumentException("Undefined method " + reference + " at " + info);
                }
            });
        }
        // Handlers act only once the cartridge is attached, so this must come before evaluate.
        cartridge.attachToContext(velocityContext);
        StringWriter out = new StringWriter();
        // name identifies the template in Velocity's error messages.
        RPCManager.getVelocityEngine().evaluate(velocityContext, out, name, template);
        return out.toString();
    }
}
