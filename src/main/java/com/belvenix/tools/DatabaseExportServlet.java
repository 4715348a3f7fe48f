/*
 * Serves the rows of a table or data source over HTTP, either as CSV or as a JavaScript literal.
 * doGet, which POST also uses, builds a RequestContext, asks authorizeRequest, checks the
 * parameters, sets the content type, and hands source, format and column options to DataExport,
 * which writes into the context's output before the response is completed. Every exception,
 * including a refused request or bad parameters, is turned into a formatted error response rather
 * than propagating.
 */
package com.belvenix.tools;

import com.belvenix.js.JSTranslater;
import com.belvenix.log.Logger;
import com.belvenix.servlet.BaseServlet;
import com.belvenix.servlet.RequestContext;
import com.belvenix.servlet.ServletTools;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * @see DataExport
 */
public class DatabaseExportServlet extends BaseServlet {
    private static Logger log = new Logger(DatabaseExportServlet.class.getName());

    protected static JSTranslater jsTrans = new JSTranslater();


    public void doGet(HttpServletRequest request,
                      HttpServletResponse response) throws ServletException, IOException {
        try {

            RequestContext context = RequestContext.instance(this, request, response);

            // Access is restricted by overriding authorizeRequest; a false result becomes an
            // exception, so the client gets the formatted error.
            if (!authorizeRequest(context))
                throw new Exception("Access denied.");
            String datasource = request.getParameter("datasource");
            String table = request.getParameter("table");
            // jsliteral works as a flag: its mere presence, even with an empty value, selects
            // JavaScript literal output.
            boolean JSLiteral = (request.getParameter("jsliteral") != null);
            String columns = request.getParameter("columns");
            String columnOrder = request.getParameter("columnOrder");

            // Exactly one of datasource and table must be given; both or neither is rejected
            // before any output is written.
            if (datasource == null && table == null)
                throw new Exception("Must provide a source (datasource or table name).");
            if (datasource != null && table != null)
                throw new Exception("Must provide only one source (datasource or table name).");

            // source holds whichever name was supplied, while the TABLE or DATASOURCE mode passed
            // below is chosen by which parameter was non-null.
            String source = datasource;
            if (datasource == null) source = table;

            // Status and content type are set before DataExport writes anything to context.out().
            response.setStatus(HttpServletResponse.SC_OK);
            if (JSLiteral) {
                context.setContentType("text/plain");
            } else {
                context.setContentType("application/csv");                
            }

            // columns and columnOrder go through as raw strings, possibly null; their parsing is
            // left to DataExport.
            DataExport.processDataExportRequest
                                (table != null ? DataExport.TABLE : DataExport.DATASOURCE,
                                        JSLiteral ? DataExport.JS_LITERAL : DataExport.CSV,
                                        source,
                                        columns,
                                        columnOrder,
                                        context.out());

            context.completeResponse();


        } catch (Exception e) {
            ServletTools.sendFormattedError(response, e);
        }

    }

    /**
     * The default allows every request; an override that throws also ends in the formatted error
     * from doGet.
     */
    protected boolean authorizeRequest(RequestContext context) throws Exception {
        // By default, allow any request for databaseExport.
        // This behavior can be overridden by implementing this
        // method in a subclass of this class.
        return true;
    }

    /**
     * POST reads the same parameters and behaves exactly as GET.
     */
    public void doPost(HttpServletRequest request,
                       HttpServletResponse response) throws ServletException, IOException {
        doGet(request, response);
    }


}
