/*
 * Writes JavaScript for each data source named in the comma-separated "dataSource" request
 * parameter. GET and POST both go through processRequest, which looks up each ID and translates it
 * to the response writer in order. Any failure is logged and rethrown as a ServletException.
 */
package com.belvenix.servlet;

import com.belvenix.datasource.DataSource;
import com.belvenix.datasource.DataSourceManager;
import com.belvenix.js.JSTranslater;
import com.belvenix.util.DataTools;

import java.io.IOException;
import java.io.PrintWriter;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.jsp.JspException;

/**
  Returns dataSource information as JavaScript
 */

public class DataSourceLoader extends BaseServlet {

    public void doPost(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {

        processRequest(request, response);
    }

    public void doGet(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {

        processRequest(request, response);
    }

    public void processRequest (HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {

        PrintWriter writer = response.getWriter();

		try {
		
			String dataSourceID = request.getParameter("dataSource");
			
			// multiple IDs can be combined with a "," in between them.
			String[] multipleIDs = dataSourceID.split(",");
			
			// Each ID is appended to the same writer in the order given, so output for earlier IDs
			// is already written if a later one fails.
			for (int i=0; i<multipleIDs.length; i++) {
				
				String currentID = multipleIDs[i];
				
				// Each ID is trimmed before lookup, so "a, b" finds "b"; the error message keeps
				// the untrimmed ID.
				DataSource dataSource = DataSourceManager.getDataSource(currentID.trim());
				if (dataSource == null) {
					throw new JspException("Unable to load DataSource for ID: " + currentID);
				}
		
				JSTranslater.get().toJS(dataSource, writer);
			}

        } catch (Throwable t){
            log.error("Exception while attempting to load a DataSource", t);
            // The new exception's message is the full stack trace text, not the original message.
            throw new ServletException(DataTools.getStackTrace(t));
        } finally{
            try {
				// The flush also runs after an error; an IOException from it is ignored so it
				// cannot replace the ServletException.
				response.flushBuffer();
			}catch(IOException e) {}
        }
    }
}
