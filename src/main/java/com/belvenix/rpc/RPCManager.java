/*
 * Turns one HTTP transaction of client operations into an ordered list of plain RPC requests and
 * DataSource requests, collects one response per request, and writes them all back once the last
 * one arrives. The constructors reset state in initDefaults, bind a RequestContext and run
 * parseRequest to build the requests list. processRequest then executes each request and calls
 * send, which records the response in responseMap. When the map's size reaches the request count,
 * completeResponse writes one of three things: a file download, an export file, or the serialized
 * response list. The list goes out as marked plain text for XMLHttp calls or as an HTML page for
 * iframe calls. A second part evaluates Velocity expressions from operation bindings into a
 * request's criteria and values. findResponseData lets those expressions read earlier responses in
 * the same transaction.
 */
package com.belvenix.rpc;

import com.belvenix.base.Config;
import com.belvenix.base.Reflection;
import com.belvenix.datasource.DSField;
import com.belvenix.datasource.DSRequest;
import com.belvenix.datasource.DSResponse;
import com.belvenix.datasource.DataSource;
import com.belvenix.datasource.DataSourceBeanFilter;
import com.belvenix.datasource.DataSourceManager;
import com.belvenix.datasource.ValidationContext;
import com.belvenix.js.IBeanFilter;
import com.belvenix.js.JSONFilter;
import com.belvenix.js.JSTranslater;
import com.belvenix.js.KeepPropertiesBeanFilter;
import com.belvenix.js.UnconvertableException;
import com.belvenix.log.Logger;
import com.belvenix.servlet.RequestContext;
import com.belvenix.servlet.RequestTimer;
import com.belvenix.servlet.ServletTools;
import com.belvenix.util.DataTools;
import com.belvenix.util.IOUtil;
import com.belvenix.velocity.HttpAttributeHandler;
import com.belvenix.velocity.HttpParameterHandler;
import com.belvenix.velocity.ISCReferenceInsertionEventHandler;
import com.belvenix.velocity.ResponseDataHandler;
import com.belvenix.velocity.ServletRequestAttributeMapFacade;
import com.belvenix.velocity.SessionAttributeMapFacade;
import com.belvenix.xml.XML;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.StringReader;
import java.io.StringWriter;
import java.io.Writer;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.servlet.Servlet;
import javax.servlet.ServletException;
import javax.servlet.ServletOutputStream;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.velocity.VelocityContext;
import org.apache.velocity.app.VelocityEngine;

/**
 * Each instance holds the state of a single transaction (requests, collected responses, output
 * flags), so it is built per HTTP request rather than shared.
 */
public class RPCManager {

    /**
     * Read once when the class loads; the static defaults below and every initDefaults call draw
     * on this global configuration.
     */
    private static Config config = Config.getGlobal();
    /**
     * Controls payload debug logging in parseRequest: 0 turns it off, a negative value logs whole
     * payloads, and a positive value truncates, so the default 1024 keeps only the first 1024
     * characters.
     */
    private static int maxRequestDebugLength = config.getInt("RPCManager.maxRequestDebugLength", 1024);
    
    /**
     * Default that initDefaults copies into each instance's omitNullMapValuesInResponse; a
     * transaction can override it in parseRequest.
     */
    private static boolean globalOmitNullMapValuesInResponse = config.getBoolean("RPCManager.omitNullMapValuesInResponse", false);

	/**
	 * Written around the serialized response list in both the XMLHttp and iframe output paths.
	 */
	private static final String structuredRPCStart = "//isc_RPCResponseStart-->";
	private static final String structuredRPCEnd = "//isc_RPCResponseEnd";
    
	public static Logger log = new Logger(RPCManager.class.getName());
	/**
	 * Created lazily by getVelocityEngine and reused for every later evaluation.
	 */
	public static VelocityEngine vEngine = null;

	private RequestContext context;
    
    /**
     * Maps each request object (RPCRequest or DSRequest) to its response; the send methods fill it
     * and completeResponse reads it in the order of the requests list.
     */
    private Map responseMap;
    /**
     * Taken from the parsed transaction map in parseRequest, together with jsCallback and
     * transaction below.
     */
    private Long transactionNum;
    private String jsCallback;
    private Map transaction;

    /**
     * Built by parseRequest in operation order; completeResponse writes responses in this same
     * order.
     */
    private List requests;

    /**
     * When true, completeResponse returns at once and writes nothing, so the caller must produce
     * the HTTP output itself.
     */
    private boolean responseIsCustom;
    /**
     * Set once any DSRequest sent through send(DSRequest, DSResponse) is a download, and never
     * reset to false afterwards; isExport below behaves the same way.
     */
    private boolean isDownload;
    /**
     * Defaults to RPCManager.defaultCharset (UTF-8 if unset); it is appended to the RPC content
     * type and used to encode export bytes.
     */
    private String charset;
    /**
     * Set to true in completeResponse when any DSResponse asks for the connection to be closed.
     */
    public boolean closeConnection;
    public boolean omitNullMapValuesInResponse;

    /**
     * Base variables for Velocity evaluation. Every constructor adds servletRequest and session,
     * and applyEarlierResponseValues adds currentDate and transactionDate.
     */
    private Map templateContext;
    private boolean isExport;
    /**
     * customHTML is inserted into the iframe page. serverVersion is compared with the client
     * version in parseRequest, and devenv suppresses that mismatch warning.
     */
    String customHTML;
    String serverVersion;
    boolean devenv;

    /**
     * Returns this so calls can be chained; parseRequest calls it when the transaction carries its
     * own omitNullMapValuesInResponse flag.
     */
    public RPCManager omitNullMapValuesInResponse(boolean omitNullMapValuesInResponse) {
        this.omitNullMapValuesInResponse = omitNullMapValuesInResponse;
        return this;
    }

    public Map getTemplateContext() {
        return this.templateContext;
    }

    /**
     * templateContext is created in initDefaults, so these accessors work on any constructed
     * instance.
     */
    public Object getFromTemplateContext(Object key) {
        return this.templateContext.get(key);
    }

    public void addToTemplateContext(Object key, Object value) {
        this.templateContext.put(key, value);
    }

	/**
	 * Plain substring search on the raw query string, not a parsed parameter lookup, so
	 * "a=2&isc_rpc=1" and "is_isc_rpc=true" both count. A request with no query string is never an
	 * RPC.
	 */
	public static boolean isRPC(HttpServletRequest request) {
		String queryString = request.getQueryString();
		if (queryString == null) {
			return false;
        }

		boolean result = false;
		if (queryString.indexOf("isc_rpc=1") != -1) {
			result = true;
        } else if (queryString.indexOf("is_isc_rpc=true") != -1) {
            result = true;
        }
		
		return result;
    }
	
	/**
	 * Uses the same substring test for the XMLHttp markers. The result decides between the
	 * text/plain structured output and the iframe HTML page in completeResponse.
	 */
	public static boolean isXmlHttp(HttpServletRequest request) {
		String queryString = request.getQueryString();
		if (queryString == null)
			return false;
		
		boolean result = false;
		if (queryString.indexOf("isc_xhr=1") != -1) {
			result = true;
        } else if (queryString.indexOf("xmlHttp=true") != -1) {
            result = true;
        }
		
		return result;
    }

	/**
	 * isc_tnum is checked before iscTNum. Both the missing case and the failing case give -1:
	 * "isc_tnum=7" gives 7, while "isc_tnum=abc" throws NumberFormatException, which is caught,
	 * logged and turned into -1.
	 */
	public static long getTransactionNum(HttpServletRequest request) {
        try {
            Map queryParams = ServletTools.parseQueryString(request.getQueryString());
            String transactionNum = (String) queryParams.get("isc_tnum");
            if (transactionNum == null) {
                transactionNum = (String) queryParams.get("iscTNum");
            }
            if (transactionNum != null) {
                return Long.valueOf(transactionNum).longValue();
            }
        } catch (Exception e) {
            // query string may be malformed
            log.warn("Error parsing transaction from query params", e);
            return -1;
        }
        
        // no transaction number in the query string
        return -1;
	}
	
	/**
	 * Returns null when neither isc_v nor isc_clientVersion is present or the query string fails
	 * to parse; parseRequest reports a null version as an old client.
	 */
	private static final String getClientVersion(HttpServletRequest request) {
		String version = null;
        try {
            Map queryParams = ServletTools.parseQueryString(request.getQueryString());
            version = (String) queryParams.get("isc_v");
            if (version == null) {
                version = (String) queryParams.get("isc_clientVersion");
            }
        } catch (Exception e) {
            // query string may be malformed
            log.warn("Error decoding query string: " + request.getQueryString() + " - can't determine client version");
        }
        
		return version;
	}
	
	/**
	 * Writes the document.domain script only when isc_dd or docDomain is present, using the
	 * escaped value inside the single-quoted script string.
	 */
	private final void writeDocumentDomain (Writer out) throws IOException {
		String documentDomain = getDocumentDomain(context.request);
		if (documentDomain != null) {
			out.write("<SCRIPT>document.domain = '" + escapeForScriptString(documentDomain) + "';</SCRIPT>\n");
        }
	}

	private static String escapeForScriptString(String value) {
		StringBuffer sb = new StringBuffer(value.length());
		for (int i = 0; i < value.length(); i++) {
			char c = value.charAt(i);
			if ((c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z') || (c >= '0' && c <= '9')
					|| c == '.' || c == '-' || c == '_' || c == ':') {
				sb.append(c);
			} else {
				String hex = Integer.toHexString(c);
				sb.append("\\u");
				for (int j = hex.length(); j < 4; j++) sb.append('0');
				sb.append(hex);
			}
		}
		return sb.toString();
	}

	/**
	 * Replaces the five HTML-special characters with entities so the value can sit inside a quoted
	 * attribute; a null value returns null.
	 */
	private static String escapeForAttribute(String value) {
		if (value == null) return null;
		StringBuffer sb = new StringBuffer(value.length());
		for (int i = 0; i < value.length(); i++) {
			char c = value.charAt(i);
			switch (c) {
				case '&': sb.append("&amp;"); break;
				case '<': sb.append("&lt;"); break;
				case '>': sb.append("&gt;"); break;
				case '"': sb.append("&quot;"); break;
				case '\'': sb.append("&#39;"); break;
				default: sb.append(c);
			}
		}
		return sb.toString();
	}
	
	/**
	 * isc_dd wins over docDomain; the result is null when neither is present or parsing fails.
	 */
	private static final String getDocumentDomain(HttpServletRequest request) {
		String dd = null;
        try {
        	Map queryParams = ServletTools.parseQueryString(request.getQueryString());
            dd = (String) queryParams.get("isc_dd");
            if (dd == null) dd = (String) queryParams.get("docDomain");
        } catch (Exception e) {
            // query string may be malformed
            log.warn("Error decoding query string: " + request.getQueryString() + " - can't determine docDomain");
        }
        return dd;
	}
	
	/**
	 * Only the exact value "off" changes anything, and it changes the level for this instance's
	 * logging, not the global default.
	 */
	protected void initLog(HttpServletRequest request) {
		if ("off".equals(request.getParameter("isc_rpc_logging")))
			log.setInstanceLevel(Logger.OFF);
	}
	
	public void setCustomHTML(String customHTML) {
		this.customHTML = customHTML;
	}

	/**
	 * After this call every completing send leaves the response untouched.
	 */
	public void doCustomResponse () {
	 	responseIsCustom = true;
	}

	public void setResponseCharset (String charset) {
	 	this.charset = charset;
	}

	public Object getData () {
	 	return getRequest().getData();
	}

	/**
	 * Meant for single-operation transactions: it returns the first request and logs a warning
	 * with a stack trace when more are pending. An empty requests list makes get(0) throw
	 * IndexOutOfBoundsException.
	 */
	public RPCRequest getRequest () {
        int requestCount = requestCount();
        if (requestCount > 1) {
         	log.warn("getRequest() on multiop RPC ("+requestCount+" requests pending) ", new Exception());
        }

        return (RPCRequest) requests.get(0);
	}

	public List getRequests () {
	 	return requests;
	}
	
	public int requestCount () {
	 	return requests.size();
	}

	public void send (Object data) throws Exception{
		send(new RPCResponse(data));
    }
	
	/**
	 * The single-argument form always answers the first request, so a second call finds that
	 * response already mapped and throws.
	 */
	public void send (RPCResponse rpcResponse) throws Exception{
        RPCRequest rpcRequest = getRequest();
        if (responseMap.get(rpcRequest) != null) {
				throw new Exception("Single-argument send() method called twice.  This method may only be called once in response to a single RPCRequest.");
        }
        send(rpcRequest, rpcResponse);
    }
	
    /**
     * The call that makes the number of mapped responses equal the request count triggers
     * completeResponse, so output is written inside the last send. With 3 requests, the third
     * distinct send writes the whole transaction.
     */
    public void send (RPCRequest rpcRequest, RPCResponse rpcResponse) throws Exception {
        if (responseMap.get(rpcRequest) != null) {
				throw new Exception("send(rpcRequest, rpcResponse) called twice for the same rpcRequest.  Only one RPCResponse can be sent to an RPCRequest.");
        }

        responseMap.put(rpcRequest, rpcResponse);
        if (responseMap.size() == requestCount()) {
            completeResponse();
        }
    }
	
    /**
     * Wraps raw data as a successful RPCResponse before recording it.
     */
    public void send (RPCRequest rpcRequest, Object data) throws Exception {
		RPCResponse rpcResponse = new RPCResponse();

		rpcResponse.setData(data);
		rpcResponse.setStatus(RPCResponse.STATUS_SUCCESS);

		send(rpcRequest, rpcResponse);
    }
	
    /**
     * Parses the XML into DataSource records with a fresh ValidationContext and sends them as
     * successful data.
     */
    public void sendXMLString (RPCRequest rpcRequest, String xml) throws Exception {
        ValidationContext validationContext = new ValidationContext();
        Object data = XML.toDSRecords(new StringReader(xml), validationContext);
		send(rpcRequest, data);
    }
	
    //////////////////////////////////
    //
    //  DS process variants

	public void send (DSRequest dsRequest, DSResponse dsResponse) throws Exception{
		// The download and export flags are ORed in, so one download request marks the whole
		// transaction. This variant does not check for an earlier response, so a repeat send
		// replaces the mapped entry without raising the map size.
		if (!isDownload) {
            isDownload = dsRequest.isDownload();
        }
        if (!isExport) {
            isExport = dsRequest.isExport();
        }

		responseMap.put(dsRequest, dsResponse);
		if (responseMap.size() == requestCount()) {
            completeResponse();
        }
    }

    public void send (DSRequest dsRequest, Object data) throws Exception {
        // A null dsRequest yields a response with no DataSource instead of failing here.
        DSResponse dsResponse = new DSResponse(dsRequest == null ? null : dsRequest.getDataSource());

		dsResponse.setData(data);
		dsResponse.setStatus(DSResponse.STATUS_SUCCESS);

		send(dsRequest, dsResponse);
    }
	
    public void sendXMLString (DSRequest dsRequest, String xml) throws Exception {
        ValidationContext validationContext = new ValidationContext();
        Object data = XML.toDSRecords(new StringReader(xml), validationContext);
		send(dsRequest, data);
    }
	
	//////////////////////////////////
	//
	//	Common cases
	//

    /**
     * send a string saying "success"
     */
	public void sendSuccess (RPCRequest rpcRequest) throws Exception{
		// The literal string "success" becomes the response data.
		RPCResponse rpcResponse = new RPCResponse("success");
		send(rpcRequest, rpcResponse);
    }
	
    /**
     * send failure message
     * @param request RPCRequest instance or DSRequest instance
     */
	public void sendFailure (Object request, String error) throws Exception {
		// A DSRequest gets a DSResponse with STATUS_FAILURE and the error text as data. Any other
		// object is cast to RPCRequest, so a different type throws ClassCastException.
		if (request instanceof DSRequest) {
			DSResponse dsResponse = new DSResponse(
                ((DSRequest) request).getDataSource(),
                DSResponse.STATUS_FAILURE
            );
			dsResponse.setData(error);
			send((DSRequest) request, dsResponse);
		} else {
        	RPCResponse rpcResponse = new RPCResponse(error);
			rpcResponse.setStatus(RPCResponse.STATUS_FAILURE);
			send((RPCRequest) request, rpcResponse);
		}
    }

	public void sendFailure(Object request, Throwable t) throws Exception {
		// Unwraps reflective wrappers first, so the client receives the full stack trace text of
		// the underlying cause.
		sendFailure(request, DataTools.getStackTrace(Reflection.getRealTargetException(t)));
	}

	/**
	 * Filter the data in a dsResponse on the basis of a DataSource, if any. If
	 * no DataSource is supplied, the .data is returned unfiltered.
	 * @param dsResponse an un-cooked DSResponse
	 * @param ds A DataSource to apply to the .data taken from dsResponse.jsResponse.
	 * @return a JSONFilter wrapping dsResponse.data.  A JSONFilter whose bean filter
	 * is a KeepPropertiesBeanFilter is re-wrapped with a DataSourceBeanFilter; any
	 * other JSONFilter is returned unchanged.
	 * @throws Exception
	 */
	public static Object filterDSResponseData(DSResponse dsResponse, DataSource ds)
			throws Exception {
		// Reads "data" from the JS-form response map rather than from getData, so it filters
		// exactly what will be serialized.
		Map jsResponse = dsResponse.getJSResponse();
		Object data = jsResponse.get("data");

		// With no DataSource the data goes out unfiltered.
		if (ds == null) return data;

		// Already wrapped data is never double-wrapped; only a keep-properties filter is replaced,
		// by one that applies the DataSource to the same property list.
		if (data instanceof JSONFilter) {
			IBeanFilter beanFilter = ((JSONFilter) data).getBeanFilter();
			if (beanFilter instanceof KeepPropertiesBeanFilter) {
				// keep the same properties, but filter them through the DataSource
				Collection propsToKeep = ((KeepPropertiesBeanFilter) beanFilter).getPropsToKeep();
				Object obj = ((JSONFilter) data).getObj();
				IBeanFilter newFilter = new DataSourceBeanFilter(ds, propsToKeep);
				return new JSONFilter(obj, newFilter);
			}
			// any other filter is left intact
			return data;
		}
		
		// Precedence: a value set on the DSResponse wins, otherwise the DataSource's own setting
		// if it defines one, otherwise the config default. For example, the config says false, the
		// response leaves it unset and the DataSource defines true, so the result is true.
		boolean dropExtraFields = config.getBoolean("DSResponse.dropExtraFields", false);
		if (dsResponse.dropExtraFields != null) {
			dropExtraFields = dsResponse.dropExtraFields.booleanValue();
			log.debug("DMI response, dropExtraFields: " + dropExtraFields);
		} else {
			if (ds.dropExtraFieldsDefined()) 
				dropExtraFields = ds.dropExtraFields();
			log.debug("non-DMI response, dropExtraFields: " + dropExtraFields);
		}
		
		return new JSONFilter(data, ds, dropExtraFields);
	}
	
    /**
     * Chooses one output mode: a custom response writes nothing, a download streams a stored file,
     * an export renders a data file, and anything else serializes every response in request order.
     */
    private final void completeResponse () throws Exception{
	 	String mimeType;
		String fileName;
	 	String fieldName;
	 	DSRequest dsRequest;
	 	DSResponse dsResponse;
	 	Map data;
	 	long contentLength;
	 	InputStream is;
	 	OutputStream os;

    	if (responseIsCustom) {
            return;
        }

        // The download path uses only the first request and expects its data to be a Map holding
        // the stream under the field name and the byte size under the field name plus "_filesize".
        // For field "image" these are "image" and "image_filesize".
        if (isDownload) {
            // Get the MIME Type
            mimeType = ServletTools.mimeTypeForContext(context);
            if (mimeType != null) {
                context.setContentType(mimeType);
            }
            // Get the Filename
            dsRequest = (DSRequest) getRequests().get(0);
            dsResponse = (DSResponse) responseMap.get(dsRequest);
            data = (Map) dsResponse.getData();
            fileName = dsRequest.getDownloadFileName();
            fieldName = dsRequest.getDownloadFieldName();
            contentLength = Long.valueOf(data.get(fieldName + "_filesize").toString()).longValue();
            is = (InputStream) data.get(fieldName);
            String fileNameEncoding = this.encodeParameter("fileName", fileName);
            // The downloadFile operation forces a save dialog with attachment; any other download
            // is sent inline.
            if (dsRequest.getOperationType().equals("downloadFile")) {
                context.response.addHeader("content-disposition", "attachment; " + fileNameEncoding); 
            } else {
                context.response.addHeader("content-disposition", "inline; " + fileNameEncoding);
            }
            // The stored size is cast to int for the header, so sizes above Integer.MAX_VALUE do
            // not fit.
            context.response.setContentLength((int)contentLength);
            os = context.response.getOutputStream();
            IOUtil.copyStreams(is, os);
            os.flush();
            return;
        } else if (isExport) {
			mimeType = ServletTools.mimeTypeForContext(context);
			if (mimeType != null) {
				context.setContentType(mimeType);
			}
			dsRequest = (DSRequest) getRequests().get(0);
			dsResponse = (DSResponse) responseMap.get(dsRequest);
			
			/* get parameters from dsResponse */
			dsResponse.setExportResults(true);
			
			// Export settings already on the response win; empty or null ones are filled from the
			// request.
			if (dsResponse.getExportAs() == null || dsResponse.getExportAs().equals("")) {
			    dsResponse.setExportAs(dsRequest.getExportAs());
			}
			if (dsResponse.getExportFilename() == null || dsResponse.getExportFilename().equals("")) {
				dsResponse.setExportFilename(dsRequest.getExportFilename());
			}
			if (dsResponse.getExportDisplay() == null || dsResponse.getExportDisplay().equals("")) {
				dsResponse.setExportDisplay(dsRequest.getExportDisplay());
			}
			if (dsResponse.getLineBreakStyle() == null || dsResponse.getLineBreakStyle().equals("")) {
				dsResponse.setLineBreakStyle(dsRequest.getLineBreakStyle());
			}
			
			if (dsResponse.getExportFields() == null || dsResponse.getExportFields().isEmpty()) {
				dsResponse.setExportFields(dsRequest.getExportFields());
			}
			
			/* get data */
			List data_list = new ArrayList();
			// A single record is wrapped in a list so the exporter always receives a list.
			Object initData = dsResponse.getData();
			if (initData instanceof List) {
				data_list = (List)initData;
			} else {
				data_list.add(initData);
			}
			Map fieldMap = new HashMap();
			DataSource ds = dsResponse.getDataSource();

			boolean usingDS = false;
			List fieldNames = dsResponse.getExportFields();
			List finalFields = new ArrayList();
			// Without explicit export fields, all DataSource fields are used and hidden ones are
			// skipped. Explicitly named fields are kept even if hidden, and names unknown to the
			// DataSource use the name itself as the title.
			if (fieldNames == null || fieldNames.isEmpty()) {
				fieldNames = ds.getFieldNames();
				usingDS = true;
			}
			for (int i = 0; i < fieldNames.size(); i++) {
				String fieldName2 = (String)fieldNames.get(i);
				DSField field = ds.getField(fieldName2);
				if (field == null) {
					fieldMap.put(fieldName2, fieldName2);
					finalFields.add(fieldName2);
					continue;
				}
				if (usingDS == false || (usingDS && ! field.getBoolean("hidden"))) {
					// An exportTitle property takes priority over the field's normal title.
					String fieldTitle = (field.getProperty("exportTitle") != null) ? field.getProperty("exportTitle") : field.getTitle();
					fieldMap.put(fieldName2, fieldTitle);
					finalFields.add(fieldName2);
				}
			}
			
			/* do export  */
			int formatId = DataExport.CSV;
			int lineBreakStyleId = DataExport.MAC_LINEBREAK;
			
			String exportAs = dsResponse.getExportAs().toLowerCase();
			String lineBreakStyle = dsResponse.getLineBreakStyle().toLowerCase();
			
			// The lowercased value picks the format: "JSON" gives JS_LITERAL, "xml" gives XML_2,
			// and anything else gives CSV. Line breaks map mac, unix and dos, and any other value
			// uses DEFAULT_LINEBREAK.
			formatId = (exportAs.equals("json")) ? DataExport.JS_LITERAL : ((exportAs.equals("xml")) ? DataExport.XML_2 : DataExport.CSV);
			lineBreakStyleId = (lineBreakStyle.equals("mac")) ? DataExport.MAC_LINEBREAK : 
				              ((lineBreakStyle.equals("unix")) ? DataExport.UNIX_LINEBREAK : ((lineBreakStyle.equals("dos")) ? DataExport.DOS_LINEBREAK : DataExport.DEFAULT_LINEBREAK));
						
			DataExport de = new DataExport(formatId, lineBreakStyleId, finalFields);
			StringWriter iStream = new StringWriter(); 
			// The whole export is rendered into memory first so its encoded byte length is known
			// before headers are sent.
			de.exportResultSet(data_list, fieldMap, iStream);
			
			/* return data to client */
			String fileNameEncoding = this.encodeParameter("fileName", dsResponse.getExportFilename());
			// For "download" the content type is chosen from the format and replaces the MIME type
			// set earlier; any other display value goes inline and keeps that earlier type.
			if (dsResponse.getExportDisplay().equals("download")) {
				
				context.response.addHeader("content-disposition", "attachment; " + fileNameEncoding);
				String cType;
				if (formatId == DataExport.XML_2) { cType = "text/xml"; }
				else if (formatId == DataExport.JS_LITERAL) { cType = "application/x-javascript"; }
				else { cType = "text/csv"; }
				context.setContentType(cType);
			} else {
				context.response.addHeader("content-disposition", "inline; " + fileNameEncoding);
			}
			String streamData = iStream.toString();
			// Content-Length is taken from the encoded bytes, not the char count, so "é" counts as
			// 2 in UTF-8.
			String exportCharset = (this.charset != null && !this.charset.trim().equals("")) ? this.charset : "UTF-8";
			context.response.setCharacterEncoding(exportCharset);
			byte[] streamBytes = streamData.getBytes(exportCharset);
			context.response.setContentLength(streamBytes.length);
			ServletOutputStream os2 = context.response.getOutputStream();
			os2.write(streamBytes);
			os2.flush();
			return;
		}
    	// Standard RPC path: serialize every response in request order.
    	boolean xmlHttp = false;

        // the response may be null when called from outside a servlet context
        if (this.context.response != null) {
            if (isXmlHttp(context.request)) {
                xmlHttp = true;
            }
        }
        
    	boolean isXMLHttp = xmlHttp;
    
    	try {
    		// Header failures are only logged, so output is still produced outside a servlet
    		// context.
    		context.setNoCacheHeaders();
    	} catch (Exception e) {
    		// may happen outside a servlet context (see above branch)
    		log.warn(e.toString());
    	}

    	try {
            // Plain text for XMLHttp and HTML for iframe, with the charset appended when set, for
            // example "text/plain; charset=UTF-8".
            String contentType = (isXMLHttp ? "text/plain" : "text/html");
            if (this.charset != null && !this.charset.trim().equals("")) {
                contentType = contentType + "; charset=" + this.charset;
            }
    		context.setContentType(contentType);
    		log.debug("Content type for RPC transaction: " + contentType);
    	} catch (Exception e) {
    		// may happen outside a servlet context (see above branch)
    		log.warn(e.toString());
    	}
		Writer out;
		// When IDACall.showClientOutput is on, output is buffered so its size can be logged before
		// it is copied to the real writer at the end.
		if (config.getBoolean("IDACall.showClientOutput", false)) {
			out = new StringWriter();
		} else {
			out = context.out();
		}
    	Iterator i;
    	Object request, response;
    	List orderedResponseList;
    	orderedResponseList = new ArrayList();
    	// Responses are gathered in the original request order so the client can match them by
    	// position; a request without a response aborts with an exception.
    	i = requests.iterator();
    	while (i.hasNext()) {
    		request = i.next();
    		response = responseMap.get(request);
    
    		if (response == null) {
    			throw new Exception("No response for request: " + request.toString());
    		}

    		if (response instanceof RPCResponse) {
    			// RPC responses are reduced to a map holding only data and a numeric status.
    			Map payload = new HashMap();
    			payload.put("data", ((RPCResponse) response).getData());
    			payload.put("status", new Integer(((RPCResponse) response).getStatus()));
    			orderedResponseList.add(payload);
    		} else if (response instanceof DSResponse) {
                DSResponse dsResponse2 = (DSResponse) response;
			    if (dsResponse2.wantsConnectionClosed()) {
					closeConnection = true;
			    }

    			Map jsResponse = dsResponse2.getJSResponse();
    			
    			// if the request names a DataSource, apply it to the response data
    			DSRequest dsRequest2 = (DSRequest)request;
    			String dsName = dsRequest2.getDataSourceName();
    			if (dsName != null) {
                    DataSource ds = DataSourceManager.get(dsName);
    			    try {
						Object filteredData = filterDSResponseData(dsResponse2, ds);
						jsResponse.put("data", filteredData);
    			    } finally {
    					DataSourceManager.free(ds);
    				}
    			}
    			orderedResponseList.add(jsResponse);

				// free the dataSource
				((DSRequest) request).freeDataSource();
    		}
    	}
    
    	// XMLHttp output is the marked JS text alone; the iframe path wraps the same list in an
    	// HTML page.
    	if (isXMLHttp) {
			out.write(structuredRPCStart);

			JSTranslater jsTrans = JSTranslater.instance();
			jsTrans.omitNullMapValues(omitNullMapValuesInResponse);
			jsTrans = setEnumProperties(jsTrans);
    		jsTrans.toJS(orderedResponseList, out);
			
    		out.write(structuredRPCEnd);
    	} else {
			iframeWrite(out, true, orderedResponseList);
    	}
    	
		out.flush();
		// Only the buffered mode reaches this branch; it copies the text to the real writer and
		// logs it in full when devenv is on.
		if (out instanceof StringWriter) {
			String output = out.toString();
			int outputSize = output.length();
			log.debug("Uncompressed result size: " + outputSize + " bytes");
			context.out().write(output);
			context.out().flush();
			
			if (config.getBoolean("devenv", false)) {
				log.debug("Output to client", output);
			}
		}
    }	


	/**
	 * Uses the first DSRequest in the list; the loop stops as soon as one is found. The translator
	 * is returned unchanged when there is no DSRequest, it names no DataSource, or the lookup
	 * returns null. The DataSource is freed in finally.
	 */
	private final JSTranslater setEnumProperties (JSTranslater jsTrans) throws Exception {
		// find the first DataSource we can
		Object requestObj = null;
		for (int i = 0; i < requests.size() && !(requestObj instanceof DSRequest); i++) {
			requestObj = requests.get(i);
		}
		if (requestObj instanceof DSRequest) {
			String dsName = ((DSRequest) requestObj).getDataSourceName();
			if (dsName == null) return jsTrans;
			DataSource ds = DataSourceManager.getDataSource(dsName);
			if (ds == null) return jsTrans;
			try {
				jsTrans.setEnumTranslateStrategy(ds.getEnumTranslateStrategy());
				jsTrans.setEnumOrdinalProperty(ds.getEnumOrdinalProperty());
				jsTrans.setEnumConstantProperty(ds.getEnumConstantProperty());
			} finally {
				DataSourceManager.freeDataSource(ds);
			}
		}
		
		return jsTrans;
	}

	/**
	 * Builds a content-disposition parameter. A value of up to 78 chars is quoted only if it
	 * contains a special character: "a.txt" gives fileName=a.txt and "my file.txt" gives
	 * fileName="my file.txt". A null value makes the matcher throw NullPointerException.
	 */
	private final String encodeParameter(String name, String value) {
		Pattern tspecials = Pattern.compile("[<()@,;:/?={} >\"\\[\\]\\t\\\\]");
		Matcher matcher = tspecials.matcher(value); 
		
		if (value.length() <= 78) {
			if (!matcher.find()) {
				return name + '=' + value;
			} else {
				return name + "=\"" + value + '"';
			}
		} else {
			// split long values into numbered parameter sections
			int counter = 0;
			String returnVal = ""; 
			while (value.length() > 78) {
				String work = value.substring(0, 78);
				matcher.reset(work);
				if (matcher.find()) work = '"' + work + '"';

				// The "; " separator goes only between sections, never before the first.
				if (counter > 0) returnVal += "; ";
				returnVal += name + '*' + counter + '=' + work;
				value = value.substring(78);

				counter++;
			}
			// The remainder is at most 78 chars and becomes the last numbered section.
			matcher.reset(value);
			if (matcher.find()) value = '"' + value + '"';
			
			if (counter > 0) returnVal += "; ";
			returnVal += name + '*' + counter + '=' + value;
			return returnVal;
		}
	}
	
    /**
     * The page's onload handler reads the textarea contents into a results variable and then runs
     * the escaped jsCallback. The translator is configured for output inside a textarea.
     */
    private final void iframeWrite (Writer out, boolean structured, Object data) throws IOException, UnconvertableException{
        out.write("<HTML>\n");
		writeDocumentDomain(out);
		if (customHTML != null) out.write(customHTML); 
        out.write("<BODY ONLOAD='var results = document.formResults.results.value;" + escapeForAttribute(jsCallback) + "'>");
        out.write("<BR><BR><BR><BR><BR><BR><BR><BR><BR><BR><BR><BR><BR><BR><BR><BR><BR><BR>");
        out.write("<FORM name='formResults'><TEXTAREA readonly name='results'>\n");
        if (structured) {
	        out.write(structuredRPCStart);
        }
		JSTranslater jsTrans = new JSTranslater();
        jsTrans.quoteForTextArea();
        jsTrans.omitNullMapValues(omitNullMapValuesInResponse);
        // setEnumProperties throws Exception, so any failure is wrapped with its cause in
        // UnconvertableException to fit this method's throws clause.
        try {
            jsTrans = setEnumProperties(jsTrans);
        } catch (Exception e) {
            UnconvertableException uce = new UnconvertableException();
            uce.initCause(e);
            throw uce;
        }
        jsTrans.toJS(data, out);
		if (structured) {
			out.write(structuredRPCEnd);
		}
        out.write("</TEXTAREA>");
        out.write("</FORM>\n");
    	out.write("</BODY></HTML>");
    }
    

	private final void parseRequest() throws Exception{
	    // Anything without the RPC query marker is rejected before any parsing.
	    if (!isRPC(context.request)) {
            throw new Exception("Non-RPC request ignored.");
        }
	    
	    String clientVersion = getClientVersion(context.request);
	    // A mismatched or missing client version only logs a warning and never stops processing;
	    // devenv skips the check. A missing version is reported as "pre-5.5b2".
	    if (!devenv && ((clientVersion == null) || !serverVersion.equals(clientVersion))) {
	        if (clientVersion == null) {
	            clientVersion = "pre-5.5b2";
	        }
	    	log.warn("client/server version mismatch.  Client is version: " + clientVersion + ", server is version: " + serverVersion + " - mixing different client/server versions is generally not supported.  If you've installed a more recent client version, try clearing the browser cache and reloading the page.");
	    }

	    // A parse failure leaves an empty map, so the transaction is then read from the request
	    // parameters, for example a POST body.
	    Map queryParamsMap = new HashMap();
	    try {
	        queryParamsMap = ServletTools.parseQueryString(context.request.getQueryString());
	    } catch (Exception e) {
	        // queryString malformed
	        log.error("caught exception parsing queryParams", e);
	    }
	    
	    String rawTransactionData = (String) queryParamsMap.get("_transaction");
	    if (rawTransactionData == null) {
	        rawTransactionData = context.request.getParameter("_transaction");
        }
        
        // An empty transaction writes a page whose script asks the parent frame to retry the
        // operation identified by window.name. It flushes that page and throws
        // ClientMustResubmitException, which processRequest catches to end quietly.
        if (rawTransactionData == null || rawTransactionData.equals("")) {
	    	// The HTTP request doesn't contain a transaction.
	    	// Ask the client side to re-transmit

            Writer out = context.out();
            ServletTools.sendHTMLStart(out);

	    	log.warn("Detected zero-length IDA transaction, asking client to retry.");

            log.warn("Outputting extra debug information:");

            log.warn(context.getCookiesAsString());

            log.warn(context.getHeadersAsString());

            try {
                log.warn(context.getParamsAsString());
            } catch (Exception e) {
                log.warn("Couldn't log params", e);
            }

	    	writeDocumentDomain(out);
			out.write("<SCRIPT>");
			out.write("parent.isc.RPCManager.retryOperation(window.name);");
			out.write("</SCRIPT>");
			ServletTools.sendHTMLEnd(out);
			out.flush();
			context.response.flushBuffer();
			throw new ClientMustResubmitException("");
	    }

        Object transactionData = null;
        // Text starting with "{" after trimming is read as JS/JSON; anything else is parsed as XML
        // records.
        if (rawTransactionData.trim().startsWith("{")) {
            transactionData = JSTranslater.instance().fromJS(rawTransactionData);
        } else {
            transactionData = XML.toDSRecords(new StringReader(rawTransactionData));
        }

	    if (! (transactionData instanceof Map)) {
            throw new Exception("Invalid transaction format: " + (transactionData == null ? "null" : transactionData.getClass().getName()));
        }
	
		transaction = (Map) transactionData;
		
		jsCallback = (String) transaction.get("jscallback");
	    transactionNum = (Long) transaction.get("transactionNum");
	    // A flag in the transaction overrides the configured default for null map values in the
	    // response.
	    Boolean nullValuesHandling = (Boolean) transaction.get("omitNullMapValuesInResponse");
	    if (nullValuesHandling != null) {
	        omitNullMapValuesInResponse(nullValuesHandling.booleanValue());
        }
	    Object operationData = transaction.get("operations");

	    // The operations entry must be a List; otherwise parsing stops with an exception.
	    if (!(operationData instanceof List)) {
			throw new Exception("Invalid 'operations' format" + operationData.getClass().getName());
        }

	    List operations = (List) operationData;
	    
		requests = new ArrayList();

		Iterator i;
		Map m;
		Object payload;
		DSRequest dsRequest;
		RPCRequest rpcRequest;

		int requestNum = 0;

		log.debug("Processing " + operations.size() + " requests.");

		i = operations.iterator();
		while (i.hasNext()) {
            requestNum++;

			payload = i.next();

		    if (payload instanceof Map) {
		    	m = (Map) payload;
		
				// operations carrying appID and operation are DataSource requests
				if ((m.get("appID") != null) && (m.get("operation") != null)) {
	            	Object criteria = m.remove("where");
	            	if (criteria != null) {
	            		m.put("criteria", criteria);
	            	}
	            	
	            	dsRequest = new DSRequest(m, context);
	            	dsRequest.rpc = this;

                    // For a 1500-char payload with the default 1024 limit, the log shows the first
                    // 1024 chars and then "truncated 476bytes".
                    if (log.isDebugEnabled() && maxRequestDebugLength != 0) {
                        String payloadString = DataTools.prettyPrint(m);
                        if ((maxRequestDebugLength > 0) && (payloadString.length() > maxRequestDebugLength)) {
                            payloadString = payloadString.substring(0, maxRequestDebugLength) +
                                            "....[truncated "+(payloadString.length() - maxRequestDebugLength)+"bytes - " +
                                            "to change, set config param RPCManager.maxRequestDebugLength to desired max bytes (in " +
                                            "server.properties) - zero disables/negative value allows arbitrary length messages].";
                        }

                        log.debug("Request #" + requestNum + " (DSRequest) payload: " + payloadString);
                    }
	            	
	            	requests.add(dsRequest);
		            continue;
		        }
		        
	        }

			// convert __ISC_NULL__ or __ISC_EMPTY_STRING__
			if (payload instanceof String) {
				String ps = (String)payload;
				if ("__ISC_NULL__".equals(ps)) {
					payload = null;
				} else if ("__ISC_EMPTY_STRING__".equals(ps)) {
					payload = "";
				}
			}
			
	        if (log.isDebugEnabled() && maxRequestDebugLength != 0) {
                String payloadString = DataTools.prettyPrint(payload);
                if ((maxRequestDebugLength > 0) && (payloadString.length() > maxRequestDebugLength)) {
                    payloadString = payloadString.substring(0, maxRequestDebugLength) +
                                    "....[truncated "+(payloadString.length() - maxRequestDebugLength)+"bytes - " +
                                    "to change, set config param RPCManager.maxRequestDebugLength to desired max bytes (in " +
                                    "server.properties) - zero disables/negative value allows arbitrary length messages].";
                }

                log.debug("Request #" + requestNum + " (RPCRequest) data: " + payloadString);
            }

			// Each remaining payload becomes an RPCRequest linked back to this manager and is
			// appended in operation order.
			rpcRequest = new RPCRequest(payload, context);
			rpcRequest.rpc = this;
			requests.add(rpcRequest);
        }
	}

	public Long getTransactionNum() {
		return transactionNum;
	}

	/**
	 * Static servlet entry point that runs a whole transaction. DataSource failures become failure
	 * responses so the batch can still complete. Any other throwable, including RPC request
	 * errors, goes to the outer handler as a servlet error. The timer is always stopped and the
	 * buffer flushed.
	 */
	public static void processRequest(HttpServletRequest request, HttpServletResponse response)
			throws ServletException, IOException {
	
		RequestTimer requestTimer = new RequestTimer(request);
		
		RPCManager rpc = null;
		try{
	        RequestContext.instance(request, response);
	
			// parseRequest() may throw an exception to tell the client to re-send the transaction.  this
			// code squashes that particular exception.
			try {
				// The retry page has already been written by parseRequest, so returning here still
				// runs the finally block that flushes it.
				rpc = new RPCManager(null, request, response);
			} catch (ClientMustResubmitException cmre) {
				return;
			}
			
	        log.info("Performing " + rpc.requestCount() + " operation(s)");
	
			Iterator i = rpc.getRequests().iterator();
			Object r;
			while (i.hasNext()) {
				r = i.next();
				if (r instanceof RPCRequest) {

					RPCRequest rpcRequest = (RPCRequest) r;

					// The last send call here is the one that writes the whole response.
					rpc.send(rpcRequest, rpcRequest.execute());
				} else {
					DSRequest dsRequest = (DSRequest) r;
					
					try {
						DSResponse dsResponse = dsRequest.execute();
						rpc.send(dsRequest, dsResponse);
					} catch (Exception e) {
						// Errors while logging are swallowed so the failure response is still sent
						// and the transaction can complete.
						Logger.observeThread();
                        try {
                            log.error("Error executing operation: "+dsRequest.getOperation(), e);
                        } catch (Exception ignored) {
                        }

						rpc.sendFailure(dsRequest, e);
					}
				}
			}
	    } catch (Throwable e) {
			Logger.observeThread();
	        log.error("Error processing RPC Request: ", Reflection.getRealTargetException(e));
	        ServletTools.handleServletError(response, " top-level exception", e);
	    } finally {
			requestTimer.stop();
			
		    try {
				response.flushBuffer();
	        } catch (IOException ignored) {
            }
		}
    }
	

	/**
	 * initDefaults runs first so responseMap and templateContext exist before parseRequest. The
	 * context must be bound before initLog and parseRequest, which read context.request. A null
	 * request throws right after the defaults are set.
	 */
	public RPCManager(Servlet servlet, HttpServletRequest request, HttpServletResponse response) throws Exception {
		initDefaults();
		if (request == null) {
			throw new Exception("RPCManager constructor was passed a null HttpServletRequest");
		}
        context = RequestContext.instance(servlet, request, response);
		initLog(request);
	    parseRequest();
		addToTemplateContext("servletRequest", new ServletRequestAttributeMapFacade(request));
		addToTemplateContext("session", new SessionAttributeMapFacade(request.getSession()));
    }

	private final void initDefaults () {
		// Resets every piece of per-transaction state; each constructor calls this before anything
		// else.
		responseMap = new HashMap();
		responseIsCustom = false;
		this.isDownload = false;
		this.charset = config.getString("RPCManager.defaultCharset", "UTF-8");
		closeConnection = false;
		omitNullMapValuesInResponse = globalOmitNullMapValuesInResponse;
		templateContext = new HashMap();
		isExport = false;
		
		customHTML = config.getString("RPCManager.customHTML", null);
		serverVersion = config.getString("iscVersionNumber");
		devenv = config.getBoolean("devenv", false);
	}

	/**
	 * Same sequence as the servlet-taking constructor, without a servlet.
	 */
	public RPCManager(HttpServletRequest request, HttpServletResponse response) throws Exception {
		initDefaults();
		if (request == null) {
			throw new Exception("RPCManager constructor was passed a null HttpServletRequest");
		}
        context = RequestContext.instance(request, response);
		initLog(request);
	    parseRequest();
		addToTemplateContext("servletRequest", new ServletRequestAttributeMapFacade(request));
		addToTemplateContext("session", new SessionAttributeMapFacade(request.getSession()));
    }
	
	public RPCManager(HttpServletRequest request, HttpServletResponse response, Writer out) throws Exception {
		// Parsing happens inside the delegated constructor, so the writer is swapped in only
		// afterwards and is used for the later output in completeResponse.
		this(request, response);
		
		// send output to the supplied writer
		context.setOut(out);
		
		addToTemplateContext("servletRequest", new ServletRequestAttributeMapFacade(request));
		addToTemplateContext("session", new SessionAttributeMapFacade(request.getSession()));
	}
	
	/**
	 * Evaluates the Velocity expressions given in the criteria and values of the
	 * request's operation binding and puts the results into the request's criteria
	 * and values.
	 */
	public void applyEarlierResponseValues(DSRequest dsReq) throws Exception {
		// currentDate is refreshed on every call, while transactionDate is set only once, so all
		// operations in one transaction share it.
		Date currentDate = new Date();

		addToTemplateContext("currentDate", currentDate);
		if (getFromTemplateContext("transactionDate") == null) {
			addToTemplateContext("transactionDate", currentDate);
		}
		
		// With no DataSource, no operation binding, or neither criteria nor values on the binding,
		// only the date variables are set.
		DataSource ds = dsReq.getDataSource();
		if (ds == null) {
			return;
		}
		
		String opType = dsReq.getOperationType(),
			opId = dsReq.getOperationId();
		Map opBinding = ds.getOperationBinding(opType, opId);
		
		if (opBinding == null) {
			return;
		}

		Object criteriaObj = opBinding.get("criteria"),
			valuesObj = opBinding.get("values");
		
		if ((criteriaObj == null) && (valuesObj == null)) {
			return;
		}
		
		// Copies the shared template context so per-request variables never leak into it.
		Map params = new HashMap(getTemplateContext());

		params.put("dsRequest", dsReq);
		params.put("responseData", new ResponseDataHandler(this, dsReq));
		
		ServletRequestAttributeMapFacade escRequest = null;
		SessionAttributeMapFacade escSession = null;
		// Without a request context the handlers receive null facades.
		if (dsReq.context != null) {
			escRequest = new ServletRequestAttributeMapFacade(dsReq.context.request);
			if (dsReq.context.request != null) {
				escSession = new SessionAttributeMapFacade(dsReq.context.request.getSession());
			}
		}
		params.put("httpParameters", new HttpParameterHandler(escRequest));
		params.put("requestAttributes", new HttpAttributeHandler(escRequest));
		params.put("sessionAttributes", new HttpAttributeHandler(escSession));

		// Template variables set on the DSRequest override derived ones of the same name, with a
		// warning.
		if (dsReq.getTemplateContext() != null) {
			String key;
			for (Iterator i=dsReq.getTemplateContext().keySet().iterator(); i.hasNext(); ) {
				key = (String) i.next();
				if (params.get(key) != null) {
					log.warning("DSRequest-specified a template context variable: " +
						key + " collides with derived key of the same name - using the DSRequest-specified value.");
				}
				params.put(key, dsReq.getTemplateContext().get(key));
            }
		}
		
		// criteria may be a single map or a list of maps. Each entry needs string fieldName and
		// value, the value is evaluated as Velocity, and the result overwrites that field in the
		// request criteria. For example, value "$currentDate" stores the Date object itself.
		if (criteriaObj != null) {
			List criteria;
			if (criteriaObj instanceof List) {
				criteria = (List) criteriaObj;
			} else {
				criteria = new ArrayList();
				criteria.add(criteriaObj);
            }
			
			Map map;
			String fieldName, value;
			Object evaluation;
			for (Iterator i=criteria.iterator(); i.hasNext(); ) {
				map = (Map) i.next();
				fieldName = (String) map.get("fieldName");
				value = (String) map.get("value");
				if ((fieldName != null) && (value != null)) {
					evaluation = velocityEvaluate(value, params);
					dsReq.getCriteria().put(fieldName, evaluation);
                }
            }
        }

		// Values follow the same rules as criteria but write into the request's values map.
		if (valuesObj != null) {
			List values;
			if (valuesObj instanceof List) {
				values = (List) valuesObj;
			} else {
				values = new ArrayList();
				values.add(valuesObj);
            }

			Map map;
			String fieldName, value;
			Object evaluation;
			for (Iterator i=values.iterator(); i.hasNext(); ) {
				map = (Map) i.next();
				fieldName = (String) map.get("fieldName");
				value = (String) map.get("value");
				if ((fieldName != null) && (value != null)) {
					evaluation = velocityEvaluate(value, params);
					dsReq.getValues().put(fieldName, evaluation);
                }
            }
        }
		
    }
	
	// "dataSource.field" for the record that the request's values (or criteria) describe
	public Object getRelatedFieldValue(String reference, DSRequest dsRequest) throws Exception {
		// Values are preferred; criteria are used only when values are null.
		Map record = dsRequest.getValues() != null ? dsRequest.getValues() : dsRequest.getCriteria();
		return dsRequest.getRelatedFieldValue(reference, record);
	}

	/**
	 * "first" scans forward from index 0. Any other string scans backward, starting just before
	 * thisDSReq, and if thisDSReq is not in the list nothing is found. dsName and opType each
	 * match anything when null. Every scanned request is cast to DSRequest.
	 */
	public Object findResponseData(String firstOrLast, String dsName, String opType, DSRequest thisDSReq) {
		int loop, inc, stop;
        DSRequest dsReq = null;

		if (!firstOrLast.equals("first")) {
			// find last
			loop = requests.size()-1;
			inc = -1;
			stop = -1;
			// Example: with requests [A, B, C] and thisDSReq = C, this loop stops at index 1 and
			// the search below then looks at B and A.
			while (loop != stop) {
				dsReq = (DSRequest) requests.get(loop);
				if (dsReq == thisDSReq) {
					// want to skip ourselves, so start one earlier
					loop--;
					break;
                }
				loop--;
			}
		} else {
			// find first
			loop = 0;
			inc = 1;
			stop = requests.size();
        }
						
		while (loop != stop) {
			dsReq = (DSRequest) requests.get(loop);
			
			// NOTE: either dsName or opType may be null!
			if (((dsName == null) || dsName.equals(dsReq.getDataSourceName())) &&
				((opType == null) || opType.equals(dsReq.getOperationType()))) {
				break;
            }
			loop+=inc;
        }
		
		// No matching request logs an error and returns null.
		if (loop == stop) {
			log.error("Could not find a suitable dsRequest searching for " +
				firstOrLast + " operation on DataSource " +
				dsName + " with operation type " +
				opType);
			return null;
        }
		
		// A matching request with no recorded response, such as one later in the transaction,
		// yields null.
		DSResponse dsResp = (DSResponse) responseMap.get(dsReq);
		if (dsResp == null) {
			log.error("Found null DSResponse mapped to valid-looking " +
				"DSRequest when searching for " +
				firstOrLast + " operation on DataSource " +
				dsName + " with operation type " +
				opType + ". Have requests been run out of order?");
			return null;
        }

        Object data = dsResp.getData();
		if (data == null) {
			// the operation returned no data
			log.error("Found null dsResponse.data when searching for " +
				firstOrLast + " operation on DataSource " +
				dsName + " with operation type " +
				opType + ". Looks like the operation does not return anything.");
			return null;
        }

		// List data yields its first record, and an empty list yields null; non-list data is
		// returned as it is.
		if (data instanceof List) {
			if (((List) data).isEmpty()) {
				log.error("Found empty dsResponse.data list when searching for " +
					firstOrLast + " operation on DataSource " +
					dsName + " with operation type " +
					opType + ".");
				return null;
			}
			data = ((List) data).get(0);
        }

        return data;
    }

	public static VelocityEngine getVelocityEngine() throws Exception {
		// Lazy creation with no locking of its own; velocityEvaluate, its caller here, holds the
		// class lock.
		if (vEngine != null) {
            return vEngine;
        }

		vEngine = new VelocityEngine();
		Properties properties = new Properties();
		// route Velocity's logging through log4j
		 properties.put("runtime.log.logsystem.class", "org.apache.velocity.runtime.log.SimpleLog4JLogSystem");
		 properties.put("runtime.log.logsystem.log4j.category", "org.apache.Velocity");
         
		 vEngine.init(properties);
		return vEngine;
	}
	
	/**
	 * Synchronized on the class, so all evaluations run one at a time. A false result from
	 * evaluate returns null.
	 */
	public static synchronized Object velocityEvaluate(String template, Map parameters)
			throws Exception {
		StringWriter out = new StringWriter();
		    VelocityContext context = new VelocityContext(parameters);

                // the handler captures the inserted object, so a template that is a single
                // reference yields that object rather than its string form
				ISCReferenceInsertionEventHandler handler = new ISCReferenceInsertionEventHandler(context);
				if (!getVelocityEngine().evaluate(context, out, "ResponseData", template)) {
					return null;
				}

				// When the rendered text equals the captured object's string form, the template
				// was that object alone and the object is returned: "$currentDate" gives a Date,
				// while "Order $id" gives a String.
				if (handler.foundObject != null && handler.foundObject.toString().equals(out.toString())) {
					return handler.foundObject;
				} else {
				    return out.toString();
				}
	}

}
