/*
 * Handles RPC requests from an example viewer: it loads example source files, converts XML
 * examples to JavaScript, and stages CSS text for a later fetch. doPost reads a request map either
 * from a raw "data" XML parameter (when noSCServer is "true") or from an RPCManager. It then
 * dispatches on the map's "method" entry and sends the result back through the same channel the
 * request came in on. bounceCSS stores CSS in the HTTP session under a prefixed key, and a later
 * GET with that cssID removes and serves it. loadFiles and xmlToJS record per-file failures under
 * "error" and keep processing the remaining entries.
 */
package com.belvenix.servlet;

import com.belvenix.collections.DataTypeMap;
import com.belvenix.io.ISCFile;
import com.belvenix.io.SequenceReader;
import com.belvenix.js.JSTranslater;
import com.belvenix.rpc.ClientMustResubmitException;
import com.belvenix.rpc.RPCManager;
import com.belvenix.rpc.RPCResponse;
import com.belvenix.store.DataStructCache;
import com.belvenix.util.DataTools;
import com.belvenix.xml.XML;

import org.apache.oro.text.perl.Perl5Util;

import java.io.File;
import java.io.IOException;
import java.io.Reader;
import java.io.StringReader;
import java.io.StringWriter;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

public class FeatureExplorerRPC extends BaseServlet 
{


    /**
     * Base directory for example files: url entries are resolved against it and must canonicalize
     * to a path inside it.
     */
    String examplesDir;
    boolean wwwProduction;
    /**
     * When true, loadFiles also accepts datasources under the sdkWebRoot folders.
     */
    boolean devenv;
    
    public void init(ServletConfig servletConfig) throws ServletException {
        super.init(servletConfig);

        // The null check keeps any value already assigned before init runs.
        if (examplesDir == null) examplesDir = config.getString("FeatureExplorer.examplesDir");

        wwwProduction = config.getBoolean("wwwProduction", false);
    	devenv = config.getBoolean("devenv", false);
    }

    public void doPost (HttpServletRequest request, HttpServletResponse response ) throws ServletException, IOException 
    {
    	// Stopped in the finally block, so every exit path is timed, including the resubmit return
    	// and errors.
    	RequestTimer requestTimer = new RequestTimer(request);    	
	    try {				

		Map data = null;		
		String method = null;
		Object result = null;

		// Only the exact string "true" selects the raw-parameter path; an absent or different
		// value uses RPCManager.
		boolean noSCServer = "true".equals(request.getParameter("noSCServer"));

		RPCManager rpc = null;		

		if (noSCServer) {

		    data = (Map)XML.toDSRecords(new StringReader(request.getParameter("data")));

		} else {

		    try {
		        rpc = new RPCManager(this, request, response);
		    } catch (ClientMustResubmitException cmre) {
			    // RPCManager has asked the client to resubmit, so nothing is dispatched; the
			    // finally block still flushes the response.
			    return;
		    }
    		    		    
		    data = (Map)rpc.getData();
		}

		// If the method matches none of the three names below, result stays null and null is sent
		// back.
		method = (String)data.get("method");

		if ("loadFiles".equals(method)) {
		 		    result = loadFiles((List)data.get("exampleFiles"));
		}
	
		if ("xmlToJS".equals(method)) {
		 		    result = xmlToJS((List)data.get("exampleFiles"));
		}

		if ("bounceCSS".equals(method)) {
		 		    result = bounceCSS(request, data);
		}

		if  (noSCServer) {
		    // In noSCServer mode the result is serialized as JavaScript straight to the response
		    // writer, with no RPCResponse wrapper.
		    JSTranslater.instance().toJS(result, response.getWriter());
		} else {
		    rpc.send(new com.belvenix.rpc.RPCResponse(result));
		}

		return;

    	    } catch (Throwable e) {
		// Any failure, including ClassCastException from a malformed data map, is reported through
		// handleError.
		handleError(response, e);
		return;

	    } finally {
		requestTimer.stop();
		try {
		    response.flushBuffer();
		} catch (IOException caught){}
	    }
    }

    public void doGet (HttpServletRequest request, 
					 HttpServletResponse response 
					 ) throws ServletException, IOException 
    {
		// A GET with cssID serves staged CSS; any other GET is handled exactly like a POST.
		String cssID = request.getParameter("cssID");

		if (cssID != null) {
		    HttpSession session = request.getSession(true);
		    String css = (String)session.getAttribute(bounceCSSPrefix + cssID);
		    if (css == null) throw new ServletException("invalid cssID: " + cssID);
		    // Removed before writing, so a second fetch with the same cssID fails with "invalid
		    // cssID".
		    session.removeAttribute(bounceCSSPrefix + cssID);
		    response.setContentType("text/css");
		    response.setContentLength(css.length());
		    response.getWriter().write(css);
		    response.flushBuffer();
		} else {		    
		     doPost(request, response);
		}
    }

    /**
     * For each entry, clears any old error and converts its fileContents with convertToJS into
     * "xmlToJS". On failure it stores the exception text under "error" and logs the whole list,
     * then continues with the next entry.
     */
    private final List xmlToJS(List exampleFiles) {

	for (Iterator i = exampleFiles.iterator(); i.hasNext();) {
	    DataTypeMap exampleFile = new DataTypeMap((Map)i.next());

	    exampleFile.remove("error");

	    String fileContents = exampleFile.getString("fileContents");
	  
	    try {
		exampleFile.put("xmlToJS", convertToJS(fileContents));
	    } catch (Exception e) {
		exampleFile.put("error", e.toString());
		String exampleFilesAsJS = null;
		try {
		    exampleFilesAsJS = DataTools.prettyPrint(exampleFiles);
		} catch (Exception ee) {
		    // If pretty-printing fails, its exception text is logged instead, so the original
		    // error is still logged.
		    exampleFilesAsJS = ee.toString();
		}
		log.error("Error during xmlToJS processing - exampleFiles: " + exampleFilesAsJS, e);
	    }
	}
	
	return exampleFiles;
    }

    /**
     * Example: url "a.css" is stored under key "bounceCSS_a.css", and the method returns
     * "/isomorphic/FeatureExplorerRPC/bounce.css?cssID=a.css", which doGet serves once.
     */
    private final String bounceCSS(HttpServletRequest request, Map data) {

	Map exampleFile = (Map)data.get("exampleFile");
	String fileContents = (String)exampleFile.get("fileContents");
	String fileURL = (String)exampleFile.get("url");

	HttpSession session = request.getSession(true);
	session.setAttribute(bounceCSSPrefix + fileURL, fileContents);

	String fetchURL = "/isomorphic/FeatureExplorerRPC/bounce.css?cssID=" + fileURL;

	return fetchURL;
    }

    private final List loadFiles(List exampleFiles) {
		Perl5Util perl5 = new Perl5Util();

		for (Iterator i = exampleFiles.iterator(); i.hasNext();) {
	    DataTypeMap exampleFile = new DataTypeMap((Map)i.next());

	    exampleFile.remove("error");

	    String url = exampleFile.getString("url");
	    String dataSource = exampleFile.getString("dataSource");
	    // Defaults when absent: doEval true, external false, showSource true.
	    boolean eval = exampleFile.getBoolean("doEval", true);
	    boolean external = exampleFile.getBoolean("external", false);
	    boolean showSource = exampleFile.getBoolean("showSource", true);

	    if (dataSource != null || (url != null && url.endsWith(".ds.xml"))) {
		exampleFile.put("isDataSource", new Boolean(true));
	    }

	    // Parsed as (!external && eval) || showSource, so with the defaults the file is read; it
	    // is skipped only when showSource is false and the entry is external or not evaluated.
	    if (!external && eval || showSource) {
		try {
		    String path = null;

		    // A dataSource containing a dot is treated as a file path under examplesDir rather
		    // than a name looked up through DataStructCache.
		    if (dataSource != null && dataSource.indexOf(".") != -1) url = dataSource;

		    if (url != null) {
			path = ISCFile.canonicalizePath(examplesDir + '/' + url);
			// Both files are canonicalized so ".." segments and links resolve before comparison.
			// Example: examplesDir "/ex" with url "../etc/x" gives target "/etc/x", no ancestor of
			// which equals "/ex", so access is denied.
			File baseDir = new File(examplesDir).getCanonicalFile();
			File target = new File(examplesDir + '/' + url).getCanonicalFile();
			if (!isWithinDir(baseDir, target)) {
			    throw new Exception("Access to example: " + url + " denied - not within the examples directory.");
			}
		    } else if (dataSource != null) {
			path = DataStructCache.getInstanceFile(dataSource, "datasources", "DS");
			if (path == null) {
			    throw new Exception("Couldn't find dataSource: " +
						dataSource);
			}
			String comparePath = ISCFile.canonicalizePath(path);			
			// The file under webRoot/examples/shared/ds is accepted outright; any other location
			// goes through the devenv or production checks below.
			if (!(comparePath.equals(webRoot + "/examples/shared/ds" + '/' + dataSource + ".ds.xml"))) {
		            if (devenv) {
		                String sdkWebRoot = config.getPath("sdkWebRoot");
		         		String path1 = sdkWebRoot + "/examples/shared/ds" + '/' + dataSource + ".ds.xml";
		         		path1 = (new File(path1)).getCanonicalPath();
		         		String path2 = sdkWebRoot + "/shared/ds" + '/' + dataSource + ".ds.xml";
		         		path2 = (new File(path2)).getCanonicalPath();
		         		// In devenv, accepted locations are the two sdkWebRoot ds files,
		         		// examplesDir itself, or any path whose string starts with the canonical
		         		// sdkWebRoot/examples/shared/ds or the canonical examplesDir.
		         		if (!comparePath.equals(path1) && !comparePath.equals(path2) && !comparePath.equals(examplesDir)) {
		         		    String partialPath = sdkWebRoot + "/examples/shared/ds";
		         		    partialPath = (new File(partialPath)).getCanonicalPath();
		         		    if (!comparePath.startsWith(partialPath)) {
		         		        partialPath = ISCFile.canonicalizePath((new File(examplesDir)).getCanonicalPath()); 
		         		        if (!comparePath.startsWith(partialPath)) {
		         		            throw new Exception("Access to datasource: " + dataSource + " denied - at path: " + comparePath + "" + ".  You must place your datasource either directly in SDKPackage/webroot/shared/ds or in SDKPackage/webroot/examples/shared/ds or a subpath of that folder, or in a subpath of the examples directory itself,  for it to be loadable by the FeatureExplorer");
		         		        }
		         		    }
		         		}
		     		} else {
		         		// Outside devenv, only plain string prefixes are compared:
		         		// webRoot/examples/shared/ds, then the canonical examplesDir.
		         		String partialPath = webRoot + "/examples/shared/ds";
		         		if (!comparePath.startsWith(partialPath)) {
		         		    partialPath = ISCFile.canonicalizePath((new File(examplesDir)).getCanonicalPath()); 
		         		    if (!comparePath.startsWith(partialPath)) {
		         		        log.warn("Access to datasource: " + dataSource + " DENIED - at path: " 
		                     		+ comparePath 
		                     		+ " - must be in: " + webRoot + "/examples/shared/ds" + " or " 
		                     		+ " a subpath of that folder, " 
		                     		+ " or in a subpath of the examples directory " +
		                     		partialPath + " for Feature Explorer to serve it");
		                     		// The detailed reason goes only to the log; the caller sees
		                     		// the same message as for a missing datasource.
		                     		throw new Exception("Couldn't find dataSource: " + dataSource);
		         		    }
		         		}
		     		}
			}
		    } else {
			throw new Exception("Couldn't find url or dataSource in: " + DataTools.prettyPrint(exampleFile));
		    }

		    // Applies to paths from both the url and the dataSource branches.
		    if (path.indexOf("..") != -1) throw new Exception("Derived relative path to example: " + path + " refusing to serve.");

		    ISCFile file = new ISCFile(path);
	
		    String fileContents = DataTools.fileContentsAsString(file);

		    if (fileContents.indexOf("//>FEStrip") != -1) {
			Perl5Util regex = new Perl5Util();
			// Removes every block from "//>FEStrip" to the nearest "//<FEStrip", including
			// optional surrounding HTML comment markers. The s flag lets the match cross newlines,
			// and the lazy .*? removes blocks one by one. Example: "a//>FEStrip x//<FEStripb"
			// becomes "ab".
			fileContents = regex.substitute("s|(<!--)?//>FEStrip.*?//<FEStrip(-->)?||gs", fileContents);
		    }

		    exampleFile.put("fileContents", fileContents);

		    // XML conversion runs only for evaluated, non-external files whose content begins with
		    // "<" after optional whitespace.
		    if (eval && !external && perl5.match("/^\\s*</", fileContents)) {

			exampleFile.put("xmlToJS", convertToJS(fileContents));
			exampleFile.put("isXML", new Boolean(true));
		    }
		} catch (Exception e) {
		    // The error is recorded on this entry only; the loop then moves on to the next file.
		    exampleFile.put("error", e.toString());
		    exampleFile.put("error", e.toString());
		    String exampleFilesAsJS = null;
		    try {
			exampleFilesAsJS = DataTools.prettyPrint(exampleFiles);
		    } catch (Exception ee) {
			exampleFilesAsJS = ee.toString();
		    }
		    log.error("Error during loadFiles processing - exampleFiles: " + exampleFilesAsJS, e);
		}
	    }
	}
		
	return exampleFiles;
    }

    /**
     * Walks up from target through its parents and returns true when one equals baseDir, or target
     * is baseDir itself. File.equals compares paths, so callers pass canonical files.
     */
    private static boolean isWithinDir(File baseDir, File target) {
	for (File f = target; f != null; f = f.getParentFile()) {
	    if (f.equals(baseDir)) return true;
	}
	return false;
    }

    private final String convertToJS(String xml) throws Exception {

	StringWriter sw = new StringWriter();

	// Wrapping the text in an isomorphicXML root gives it a single root element, so content with
	// several top-level elements still parses as one document.
	Reader reader = new SequenceReader("<isomorphicXML xmlns:xsi=\"nativeType\">", new StringReader(xml), "</isomorphicXML>");

	XML.toJS(reader, sw);
	
	return sw.toString();
    }

    /**
     * Shared key prefix, so doGet finds exactly the session attributes that bounceCSS wrote.
     */
    private final String bounceCSSPrefix = "bounceCSS_";
    
    
    private final void initFields() {
        wwwProduction = false;
        devenv = false;
    }
    
    public FeatureExplorerRPC() {
        super();
        initFields();
    }
    
}
