/*
 * Relays an HTTP request described by the client to a target URL and copies the result back to the
 * client. init builds an ordered list of RegexRule entries from the newline-separated rules text
 * and from a rules file under webRoot. doPost parses the XML "data" parameter into a map and
 * checks its url against those rules, using an optional LRU cache of earlier matches. It then
 * builds a commons-httpclient method with headers, parameters and an optional body, runs it, and
 * copies back the status, Content-Length, Content-Type and body. The fields read in init after
 * super.init must already hold their configured values by then.
 */
package com.belvenix.servlet;

import com.belvenix.base.Config;
import com.belvenix.datasource.DSRequest;
import com.belvenix.datasource.DSResponse;
import com.belvenix.io.ISCFile;
import com.belvenix.store.DataStructCache;
import com.belvenix.util.DataTools;
import com.belvenix.util.IOUtil;
import com.belvenix.util.RegexRule;
import com.belvenix.xml.XML;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.codec.binary.Base64;
import org.apache.commons.collections.LRUMap;
import org.apache.commons.httpclient.Header;
import org.apache.commons.httpclient.HostConfiguration;
import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.httpclient.HttpConnection;
import org.apache.commons.httpclient.HttpException;
import org.apache.commons.httpclient.HttpMethod;
import org.apache.commons.httpclient.HttpMethodBase;
import org.apache.commons.httpclient.HttpState;
import org.apache.commons.httpclient.NameValuePair;
import org.apache.commons.httpclient.ProxyHost;
import org.apache.commons.httpclient.methods.DeleteMethod;
import org.apache.commons.httpclient.methods.GetMethod;
import org.apache.commons.httpclient.methods.PostMethod;
import org.apache.commons.httpclient.methods.PutMethod;
import org.apache.commons.httpclient.protocol.Protocol;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.Text;
import org.xml.sax.InputSource;

/*
 * Proxies a request to another URL on behalf of the client.
 * The client posts the URL to proxy to, along with the HTTP method, headers,
 * parameters and body, in the "data" parameter.
 */
public class HttpProxyServlet extends BaseServlet {

    // The host of your proxy server -- necessary if you're behind a firewall
    public String proxyHost; 
    /**
     * Path of the rules file, relative to webRoot; init adds a leading "/" if missing, and each
     * entry read from the file becomes one RegexRule.
     */
    public String rulesFile;
    /**
     * Rule text with one rule per line; lines are trimmed and any line of one character or less is
     * skipped.
     */
    public String webXmlRules;

    /**
     * Defaults to true in initDefaults, but init forces it to false when no rules exist, since
     * there is then nothing to check.
     */
    public boolean useURLCache;
    /**
     * Maximum number of cached URLs, 4096 by default; Integer.valueOf throws NumberFormatException
     * on non-numeric text.
     */
    public int urlCacheSize;



    /**
     * Maps an exact URL string to the rule that allowed it; only created in init when useURLCache
     * is still true, and wrapped as synchronized because concurrent requests share it.
     */
    protected Map urlCache;
    /**
     * Null means no filtering and every URL is proxied; an empty list means every URL is denied
     * with 403.
     */
    protected List rules;

    /**
     * When true, every request registers an "https" Protocol in the static Protocol registry, so
     * it applies to every HttpClient in the JVM and not only this servlet's.
     */
    public boolean acceptInvalidAndExpiredSSLCertificates;
    /**
     * Defaults to true; when set, xop:Include elements in a request body are replaced by the
     * base64 content of stored files.
     */
    public boolean includeSOAPAttachments;
    /**
     * Name of the data source fetched for each xop:Include reference; defaults to "sessionFiles".
     */
    public String SOAPAttachmentDataSource;
    /**
     * Used only together with proxyHost; stays -1 unless configured.
     */
    public int proxyPort;

    public void setProxyHost(String value) {
        proxyHost = value;
    }

    public void setRulesFile(String value) {
        rulesFile = value;
    }

    public void setRules(String value) {
        webXmlRules = value;
    }

    public void setUseURLCache(String value) {
        // Boolean.valueOf yields false for null and for any text other than "true" in any case, so
        // a misspelled value turns the cache off.
        useURLCache = Boolean.valueOf(value).booleanValue();
    }

    public void setUrlCacheSize(String value) {
        urlCacheSize = Integer.valueOf(value).intValue();
    }

    public void setAcceptInvalidAndExpiredSSLCertificates(String value) {
        acceptInvalidAndExpiredSSLCertificates = Boolean.valueOf(value).booleanValue();
    }
    
    public void setIncludeSOAPAttachments(String value) {
        includeSOAPAttachments = Boolean.valueOf(value).booleanValue();
    }
    
    public void setSOAPAttachmentDataSource(String value) {
        SOAPAttachmentDataSource = value;
    }

    /**
     * Parses web.xml rules first and file rules second, so a URL is tested against the web.xml
     * rules before the file's rules.
     */
    public void init(ServletConfig servletConfig) throws ServletException {
        super.init(servletConfig);
        //
        // if the user set the 'rules' parameter in web.xml, parse that first
        if (webXmlRules != null) {
            // trim on each piece also strips a trailing "\r", so CRLF-separated rule text works
            // too.
            for (Iterator i = DataTools.simpleSplit(webXmlRules, "\n").iterator(); i.hasNext();) {
                String rule = (String)i.next();
                rule = rule.trim(); // clear whitespace
                // Blank lines trim to length 0 and are skipped here rather than turned into rules.
                if (rule.length() > 1) {
                    try {
                        if (rules == null)
                            rules = new ArrayList();
                        // A rule whose constructor throws is logged and dropped; the remaining
                        // rules are still loaded.
                        rules.add(new RegexRule(rule, "rules init-param in web.xml"));
                    } catch (Exception e) {
                        log.warn(e.toString() + " - dropping this rule.");
                    }
                }
            }
        }

        if (rulesFile != null) {
            if (webXmlRules != null) {
                log.warn("Both the rules and rulesFile params are defined in web.xml. " + 
                         "Rules defined in the rulesFile: " + rulesFile + " will be appended to those defined in the rules param in web.xml");
            }
            
            // Makes the concatenation with webRoot below produce a separated path, e.g.
            // "proxyRules.txt" becomes webRoot + "/proxyRules.txt".
            if (!rulesFile.startsWith("/")) 
                rulesFile = "/" + rulesFile;
            
            List rulesFromFile = null;
            try {
                // A parse failure is only logged; rulesFromFile stays null and init carries on
                // with whatever web.xml rules exist.
                rulesFromFile = DataStructCache.getSingleList(webRoot + rulesFile);
            } catch (Exception e) {
                log.error("Failed to parse rules file: " + webRoot + rulesFile);
            }

            if (rulesFromFile != null) {
                for (Iterator i = rulesFromFile.iterator(); i.hasNext();) {
                    String rule = (String)i.next();
                    try {
                        if (rules == null)
                            rules = new ArrayList();

                        rules.add(new RegexRule(rule, "rulesFile: " + rulesFile));
                    } catch (Exception e) {
                        log.warn(e.toString() + " - dropping this rule.");
                    }
                }
            }
        }

        // rules were given but none could be read: every URL is denied
        if (rules == null && (webXmlRules != null || rulesFile != null)) rules = new ArrayList();
        // Reached only when neither rule source was configured at all.
        if (rules == null) {
            useURLCache = false;
            log.info("No rules defined - proxying all incoming URLs.");
        }

        if (useURLCache) {
            // LRUMap drops the least recently used entry once urlCacheSize entries are held.
            this.urlCache = Collections.synchronizedMap(new LRUMap(urlCacheSize));
            log.debug("URL Cache enabled - max size: " + urlCacheSize + " entries");
        }
    }

    public void setProxyPort(String value) {
        // Same parsing as urlCacheSize: non-numeric text throws NumberFormatException.
        proxyPort = Integer.valueOf(value).intValue();
    }

/**
 *  @param request Input request
 *  @param response Output response
 *
 *  @throws ServletException
 *  @throws IOException
 */

    public void doPost(HttpServletRequest request, HttpServletResponse response)
            throws ServletException, IOException {

        // Stopped in the outer finally, so it also stops on the 403 early return and on errors.
        RequestTimer requestTimer = new RequestTimer(request);
        try {

            // A missing "data" parameter makes new StringReader(null) throw NullPointerException,
            // which is caught below and passed to handleError.
            Map data = (Map)XML.toDSRecords(new StringReader(request.getParameter("data")));

            log.debug("ProxyData is: " + DataTools.prettyPrint(data));
            String url = (String)data.get("url");
            if (rules != null) {
                //
                // check the target URL against the whitelist rules
                //
                String comparePath = url;
                RegexRule matchedRule = null;

                //
                // first check for the path in the cache
                //
                if (useURLCache) {
                    // The key is the full URL string including any query, so URLs differing only
                    // in their query are cached and matched separately.
                    matchedRule = (RegexRule)urlCache.get(comparePath);
                }

                if (matchedRule == null) {
                    // The first matching rule wins; order is web.xml rules, then rules from the
                    // file.
                    for (Iterator i = rules.iterator(); i.hasNext();) {
                        RegexRule rule = (RegexRule)i.next();

                        boolean match = false;
                        try {
                            // A rule that throws while matching counts as no match for this URL,
                            // and the loop moves on to the next rule.
                            match = rule.match(comparePath);
                        } catch (Exception e) {
                            log.warn("Syntax error in rule: " + rule.toString() + " - ignoring rule");
                        }
                        if (match) {
                            // MATCH!  Mark this as matched and break
                            matchedRule = rule;
                            break;
                        }
                    }
                }

                // No outbound request is made for a denied URL.
                if (matchedRule == null) {
                    //
                    // request DENIED by all rules!
                    //
                    String err = "HttpProxy to URL: " + url + " DENIED by all rules - returning HTTP code 403 (Forbidden) to client.";
                    log.warn(err);
                    response.sendError(HttpServletResponse.SC_FORBIDDEN);
                    return;
                }

                if (useURLCache) {
                    // Only allowed URLs are cached, so a denied URL is checked against every rule
                    // on each request.
                    urlCache.put(comparePath, matchedRule);
                }
            }

            Map params = (Map)data.get("params");
            // The comparisons below are case-sensitive, so "post" ends in the "Unsupported HTTP
            // method" exception.
            String method = (String)data.get("httpMethod");
            if (method == null) 
                method = "GET"; // default to GET

            String uploadFileName = (String)data.get("uploadFileName");

            if (acceptInvalidAndExpiredSSLCertificates) {
                Protocol easyhttps = new Protocol("https", new EasySSLProtocolSocketFactory(), 443);
                Protocol.registerProtocol("https", easyhttps);
            }

            // A new client is made per request; only the proxy settings carry over from
            // configuration.
            HttpClient client = new HttpClient();
            if (proxyHost != null) {
                ProxyHost ph = new ProxyHost(proxyHost, proxyPort);
                HostConfiguration hostConfig = new HostConfiguration();
                hostConfig.setProxyHost(ph);
                client.setHostConfiguration(hostConfig);
            }

            HttpMethod httpMethod = null;
            Map httpHeaders = (Map)data.get("httpHeaders");
            String requestBody = (String)data.get("requestBody"); // the body of a post

            // POST or PUT with a body or upload file uses XMLPost; without either, a plain
            // PostMethod or PutMethod is sent with no body.
            if (method.equals("POST") || method.equals("PUT")) {

                if (requestBody != null || uploadFileName != null) {
                    if (uploadFileName != null) {
                        log.warn("uploading file: " + uploadFileName);
                        // The upload path is the webRoot config value followed directly by
                        // uploadFileName, with no separator added.
                        String uploadRoot = "" + Config.getGlobal().get("webRoot");
                        String uploadPath = uploadRoot + uploadFileName;
                        // Paths that resolve outside webRoot, e.g. through "..", abort the request
                        // via handleError.
                        if (!isWithinDirectory(uploadRoot, uploadPath)) {
                            throw new Exception("Upload file is not located under webRoot: " + uploadFileName);
                        }
                        ISCFile file = new ISCFile(uploadPath);
                        httpMethod = new XMLPost(url, file, method);
                    } else {                        
                        if (includeSOAPAttachments) {
                            // replace each xop:Include reference with the base64-encoded stored file
                            Document doc = XML.parseXML(new InputSource(new StringReader(requestBody)));
                            // Binds the "xop" prefix so the XPath below finds Include elements in
                            // the XOP namespace.
                            Map namespaces = DataTools.buildMap("xop", "http://www.w3.org/2004/08/xop/include");
                            List binaryNodes = XML.selectNodes(doc, "//xop:Include", namespaces);
                            for (Iterator i = binaryNodes.iterator(); i.hasNext();) {
                                Element node = (Element)i.next();
                                // The href value is used verbatim as the primary key criterion.
                                String primaryKey = node.getAttribute("href");
                                DSRequest dsRequest = new DSRequest(SOAPAttachmentDataSource, "fetch");
                                RequestContext context = RequestContext.instance(this, request, response);
                                dsRequest.context = context;
                                dsRequest.setCriteria(DataTools.buildMap("primaryKey", primaryKey));
                                // One fetch per reference; a null result aborts the whole proxy
                                // request rather than skipping that attachment.
                                DSResponse dsResponse = dsRequest.execute();
                                Map responseData = (Map)dsResponse.getData();
                                if (responseData == null) {
                                    throw new Exception("Unable to locate binary file for primaryKey: " + primaryKey);
                                }
                                byte[] binary = (byte[])responseData.get("file_binary");
                                Base64 encoder = new Base64();
                                String binary64Text = new String(encoder.encode(binary));
                                Text newNode = doc.createTextNode(binary64Text);
                                Node parentNode = node.getParentNode();
                                // Swapping the element for a text node puts the file content
                                // inline where the reference was.
                                parentNode.replaceChild(newNode, node);
                            }
                            // The rewritten document replaces the original body text sent below.
                            requestBody = XML.toXML(doc);
                        }
                        httpMethod = new XMLPost(url, requestBody, method);

                    }
                    // Applies only to XMLPost bodies; an entry of the same name in httpHeaders,
                    // set afterwards, replaces this value.
                    String contentType = (String)data.get("contentType");
                    if (contentType != null) {
                        httpMethod.setRequestHeader("Content-Type", contentType);
                    }

                } else if (method.equals("POST")) {
                    httpMethod = new PostMethod(url);
                } else {
                    httpMethod = new PutMethod(url);
                }
            } else if (method.equals("GET") || method.equals("DELETE")) {
                // Send a GET or DELETE request to the proxied URL.
                if (method.equals("GET"))
                {
                    httpMethod = new GetMethod(url);
                }
                else
                {
                    httpMethod = new DeleteMethod(url);
                }
                // Redirects are followed only for GET and DELETE, not for POST or PUT.
                httpMethod.setFollowRedirects(true);
            } else {
                throw new Exception ("Unsupported HTTP method: " + method);
            }

            if (httpHeaders != null) {
                for (Iterator i = httpHeaders.keySet().iterator(); i.hasNext();) {
                    String headerName = (String)i.next();
                    // setRequestHeader replaces any earlier header of the same name, including
                    // Content-Type set above.
                    httpMethod.setRequestHeader(headerName, (String)httpHeaders.get(headerName));
                }
            }

            ((HttpMethodBase)httpMethod).setHttp11(true);
                
            // Add the request parameters.
            if (params != null && params.size() > 0) {
                // Values are sent as their toString text.
                NameValuePair[] queryParams = new NameValuePair[params.size()];
                int counter = 0;
                for (Iterator i = params.keySet().iterator(); i.hasNext();) {
                    String key = (String)i.next();
                    queryParams[counter++] = new NameValuePair(key, params.get(key).toString());
                }
                // Only the body-less POST uses form parameters; an XMLPost, even with method POST,
                // gets them as a query string.
                if (httpMethod instanceof PostMethod) {                    
                    ((PostMethod)httpMethod).addParameters(queryParams);
                } else {
                    httpMethod.setQueryString(queryParams);
                }                    
            }

            byte[] responseBody = null;
            try {
                // Execute the method.
                int statusCode = client.executeMethod(httpMethod);
                // 200 through 300 inclusive count as success, but this affects only the log level.
                if (statusCode>=200 && statusCode<=300) {
                    log.info("Method succeeded: : " + httpMethod.getStatusLine());
                } else {
                    log.warn("Method failed: " + httpMethod.getStatusLine());
                }

                // pass the status of the proxied request on to the client
                response.setStatus(statusCode);
                    
                // Read the response body.
                responseBody = httpMethod.getResponseBody();
                // getResponseBody returns null when there was no body; nothing is then written to
                // the client.
                if (responseBody == null)
                    log.info("Empty response body");

            } catch (java.net.UnknownHostException e) {
                log.warn("Tried to proxy to unknown host, returning error");
                e.printStackTrace();
                // 591 and 592 are non-standard codes that let the client tell a DNS failure from a
                // socket failure.
                response.setStatus(591);
            } catch (java.net.SocketException e) {
                log.warn("SocketException in proxy - is the remote server down? Returning error");
                e.printStackTrace();
                response.setStatus(592);
            } catch (HttpException e) {
                // After protocol or transport errors the client status is left as it was, and no
                // body or headers are copied.
                log.warn("Fatal protocol violation: " + e.getMessage());
                e.printStackTrace();
            } catch (IOException e) {
                log.warn("Fatal transport error: " + e.getMessage());
                e.printStackTrace();
            } finally {
                // Release the connection.            
                httpMethod.releaseConnection();
            }

            // Only Content-Length and Content-Type are copied from the target's response; all
            // other response headers are dropped.
            Header contentLengthHeader = httpMethod.getResponseHeader("Content-Length");
            if (contentLengthHeader != null && contentLengthHeader.getValue() != null) {
                response.addHeader("Content-Length", contentLengthHeader.getValue());
            }

            Header contentTypeHeader = httpMethod.getResponseHeader("Content-Type");
            if (contentTypeHeader != null && contentTypeHeader.getValue() != null) {
                response.addHeader("Content-Type", contentTypeHeader.getValue());
            }

            if (responseBody != null) {                            
                if (log.isInfoEnabled()) {
                    // Decodes with the platform charset for logging only; the bytes sent to the
                    // client are unchanged.
                    log.info("Response:\n" + new String(responseBody));
                }
                // Headers are added before the body is written, since writing can commit the
                // response.
                IOUtil.copyStreams(new ByteArrayInputStream(responseBody), response.getOutputStream());
            }

        } catch (Throwable e) {
            // Catches everything, including the deliberate exceptions thrown above, and passes it
            // to handleError.
            handleError(response, e);
        } finally {
            requestTimer.stop();
            try {
                // Runs even after sendError and errors; an IOException here is ignored.
                response.flushBuffer(); // we're done
            } catch (IOException e) {
                // harmless
            }
        }
    }

    public void doGet(HttpServletRequest request, HttpServletResponse response)
            throws ServletException, IOException {
        // The client's own HTTP verb does not matter; the outbound method always comes from the
        // httpMethod field in "data".
        doPost(request, response); // handled the same as POST
    }

    // Sends a raw body or an uploaded file as the body of a request with the given method name
    class XMLPost extends HttpMethodBase
    {
        /**
         * Set only by the file constructor; when non-null it takes precedence over _requestBody.
         */
        private ISCFile _uploadFile;
        private String _requestBody;
        /**
         * Returned by getName, so one class can send both POST and PUT.
         */
        private String _methodName;


        public String getName() { return _methodName; }


        protected void addRequestHeaders(HttpState state, HttpConnection conn)
                throws HttpException, IOException
        {
            // Content-Length is the file length for uploads, otherwise the length of the body
            // string.
            super.addRequestHeaders(state, conn);
            if (_uploadFile != null ) {
                addRequestHeader("Content-Length", new StringBuffer().append(_uploadFile.length()).toString());
            } else {
                addRequestHeader("Content-Length", new StringBuffer().append(_requestBody.length()).toString());
            }
        }


        /**
         * Always measured from _requestBody, even when a file is being sent.
         */
        protected long getRequestContentLength()
        {
            return _requestBody.length();
        }


        protected boolean writeRequestBody(HttpState state, HttpConnection conn)
            throws HttpException, IOException
        {
            // A file is streamed to the connection; otherwise the body string is printed to it.
            if (_uploadFile != null) {
                HttpProxyServlet.this.log.warn("copying streams");
                java.io.OutputStream outStream = conn.getRequestOutputStream();
                IOUtil.copyStreams(_uploadFile.getInputStream(), outStream);
            } else {
                HttpProxyServlet.this.log.info("writing body: " + _requestBody);
                // this can be used for a simple non-multipart POST:
                conn.print(_requestBody);
            }
            // Returning true tells HttpClient the body was written.
            return true;
        }

        {
            // Runs before either constructor body, so the file constructor leaves _requestBody at
            // "<foo></foo>" and the string constructor leaves _uploadFile null.
            _uploadFile = null;
            _requestBody = "<foo></foo>";
            _methodName = "POST";
        }

        public XMLPost(String url, String requestBody, String methodName)
        {
            super(url);
            _requestBody = requestBody;
            _methodName = methodName;
        }

        public XMLPost(String url, ISCFile file, String methodName)
        {
            super(url);
            _uploadFile = file;
            _methodName = methodName;
        }
    }

    /**
     * Canonical paths resolve "." and ".." before comparing. Appending the separator stops "/web"
     * from accepting "/webroot2/a.xml", while "/web/a.xml" and "/web" itself pass. An empty
     * baseDir means the current directory, and canonicalization can throw IOException.
     */
    public static boolean isWithinDirectory(String baseDir, String path) throws IOException {
        String base = new File(baseDir.length() == 0 ? "." : baseDir).getCanonicalPath();
        String target = new File(path).getCanonicalPath();
        String prefix = base.endsWith(File.separator) ? base : base + File.separator;
        return target.equals(base) || target.startsWith(prefix);
    }

    /**
     * Called from the instance initializer below, so these defaults hold before any setter runs
     * and are replaced by configured values.
     */
    private final void initDefaults() {
        useURLCache = true;
        urlCacheSize = 4096;
        acceptInvalidAndExpiredSSLCertificates = false;
        includeSOAPAttachments = true;
        SOAPAttachmentDataSource = "sessionFiles";
        proxyPort = -1;
    }

    {
        // Runs on construction, before any setter is called.
        initDefaults();
    }

}
