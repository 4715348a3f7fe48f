/*
 * Answers a query for part of an XML file on the server. The request body is parsed into a record,
 * and JXPath reads three values from it: the file name, a selector and an output type. The file is
 * accepted only if it lies within webRoot. It is then loaded, the selector's nodes are picked out,
 * and they are written back as JavaScript or as XML. Any exception is passed to handleError, and
 * the response buffer is flushed in every case.
 */
package com.belvenix.xml;

import com.belvenix.js.JSTranslater;
import com.belvenix.servlet.BaseServlet;
import com.belvenix.servlet.HttpProxyServlet;
import com.belvenix.util.DataTools;
import com.belvenix.util.IOUtil;

import java.io.IOException;
import java.io.Reader;
import java.io.StringReader;
import java.io.StringWriter;
import java.io.Writer;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.jxpath.JXPathContext;
import org.w3c.dom.Document;

public class XMLSelectServlet extends BaseServlet {

	public void doPost(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
		try {
			// parse request into xml record
			Reader requestReader = request.getReader();
			// A request reader can be read only once, so the body is copied into a buffer for the
			// log and the reader is replaced by one over that buffer.
			if (log.isDebugEnabled()) {
				// buffer the body for logging, then read it again from the buffer
				StringWriter requestBuffer = new StringWriter();
				IOUtil.copyCharacterStreams(requestReader, requestBuffer);
				log.debug("Parsing SOAP message: " + requestBuffer.toString());
				requestReader = new StringReader(requestBuffer.toString());
			}
			Object soapMessage = XML.toDSRecords(requestReader);
			log.debug(soapMessage.toString());
			JXPathContext jxpathContext = JXPathContext.newContext(soapMessage);
			// Lenient mode makes getValue return null for a path that is missing instead of
			// throwing, which lets an absent outputType fall back to XML.
			jxpathContext.setLenient(true);
			String fileName = (String)jxpathContext.getValue("/fileName");
			String selector = (String)jxpathContext.getValue("/selection");
			String outputType = (String)jxpathContext.getValue("/outputType");
			// default output to xml
			if (outputType == null) {
				outputType = "XML";
			}
			Map namespaces = new HashMap();
			// query parsed document
			log.debug("Slicing out: " + selector + " from: " + fileName);
			// This check runs before the file is opened. A path outside the web root throws, and
			// the catch below reports it through handleError.
			if (!HttpProxyServlet.isWithinDirectory(webRoot, DataTools.makePathAbsolute(fileName))) {
				throw new Exception("File is outside the web root: " + fileName);
			}
			Document document = XML.getXMLDocument(fileName);
			List xmlSlice = XML.selectNodes(document, selector, namespaces);
			// JS output
			if ("JS".equals(outputType)) {
				response.setContentType("text/javascript; charset=UTF-8");
				Writer out = response.getWriter();
				JSTranslater jsTrans = JSTranslater.instance();
				// Each selected node is written in selection order, with no separator between
				// them.
				for (Iterator i = xmlSlice.iterator(); i.hasNext();) {
					Object elem = i.next();
					jsTrans.toJS(elem, out);
				}
				return;
			}
			// output xml
			response.setContentType("text/xml; charset=UTF-8");
			Writer out = response.getWriter();
			out.write("<?xml version='1.0' encoding='UTF-8'?>");
			// Wrapping the slice in one root element keeps the output a single XML document when
			// several nodes are selected.
			out.write("<response>");
			XML.toXML(out, xmlSlice, XML.getUnchangedTransformer());
			out.write("</response>");
		} catch (Exception e) {
			this.handleError(response, e);
		} finally {
			// Flushing in finally commits the response after both success and error, and any
			// failure to flush is ignored.
			try {
				response.flushBuffer();
			} catch (Exception e) {
			}
		}
	}

	/**
	 * A GET request is handled exactly like a POST, so the parameters are still read from the
	 * request body.
	 */
	public void doGet(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
		this.doPost(request, response);
	}

}
