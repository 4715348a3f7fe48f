package com.belvenix.servlet;

import java.io.UnsupportedEncodingException;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletRequestWrapper;

import org.apache.commons.collections.SequencedHashMap;
import org.apache.commons.fileupload.FileItem;
import org.apache.commons.fileupload.servlet.ServletFileUpload;

/**
 * The framework's view of a request: its parameters come from the query string, a form body or
 * a multipart upload alike, and the files of an upload are kept as ISCFileItems.
 */
public class ISCHttpServletRequest extends HttpServletRequestWrapper {

    /**
     * The value is a two-element Map array, {form fields, uploaded files}, shared by every wrapper
     * of the same request.
     */
    private static final String MULTIPART_ATTRIBUTE = "isc.multipartParts";

    private Map multipartParams;
    private Map uploadedFiles;

    public ISCHttpServletRequest(HttpServletRequest request) {
        super(request);
    }

    public boolean isMultipart() {
        return ServletFileUpload.isMultipartContent(this);
    }

    // the body is read once: the parts are kept on the request, for each wrapper of it (the
    // filters' and the servlet's request contexts)
    private void parseMultipart() {
        if (multipartParams != null) return;
        Map[] parsed = (Map[])getAttribute(MULTIPART_ATTRIBUTE);
        if (parsed != null) {
            multipartParams = parsed[0];
            uploadedFiles = parsed[1];
            return;
        }
        multipartParams = new SequencedHashMap();
        uploadedFiles = new SequencedHashMap();
        // The maps are published before parsing. If parsing throws, later calls on this or any
        // other wrapper find them (empty or partly filled) and never try to read the consumed body
        // again.
        setAttribute(MULTIPART_ATTRIBUTE, new Map[] {multipartParams, uploadedFiles});
        try {
            List items = new ServletFileUpload(new ISCFileItemFactory()).parseRequest(this);
            for (Iterator i = items.iterator(); i.hasNext(); ) {
                FileItem item = (FileItem)i.next();
                if (item.isFormField()) {
                    // When a form field repeats, only its first value is kept.
                    if (!multipartParams.containsKey(item.getFieldName())) {
                        // Form fields are always decoded as UTF-8, whatever encoding the request
                        // declares.
                        multipartParams.put(item.getFieldName(), item.getString("UTF-8"));
                    }
                } else {
                    // Files are keyed by field name, so a later file under the same name replaces
                    // an earlier one.
                    uploadedFiles.put(item.getFieldName(), item);
                }
            }
        } catch (Exception e) {
            throw new IllegalStateException("Can't read the multipart request: " + e, e);
        }
    }

    public String getParameter(String name) {
        if (isMultipart()) {
            parseMultipart();
            String value = (String)multipartParams.get(name);
            // A body field wins over a query parameter of the same name. A name absent from the
            // body falls back to the wrapped request.
            if (value != null) return value;
        }
        return super.getParameter(name);
    }

    // every parameter, by name: a single value as a String, several as a String[]
    public Map getParams() {
        Map params = new SequencedHashMap();
        for (Enumeration e = super.getParameterNames(); e.hasMoreElements(); ) {
            String name = (String)e.nextElement();
            String[] values = super.getParameterValues(name);
            // Example: "a=1&a=2" gives {a: ["1","2"]}, while "b=3" gives {b: "3"}.
            params.put(name, values.length == 1 ? (Object)values[0] : values);
        }
        if (isMultipart()) {
            parseMultipart();
            // Multipart form fields replace query parameters of the same name and are always
            // single Strings.
            params.putAll(multipartParams);
        }
        return params;
    }

    // a parameter of the query string alone, not of the body (the first, when it is repeated)
    public String getQueryParameter(String name) {
        try {
            Object value = ServletTools.parseQueryString(getQueryString()).get(name);
            return value instanceof List ? (String)((List)value).get(0) : (String)value;
        } catch (UnsupportedEncodingException impossible) {
            throw new IllegalStateException(impossible);
        }
    }

    public ISCFileItem getUploadedFile(String fieldName) {
        return getUploadedFile(fieldName, null);
    }

    // the file uploaded under fieldName, carrying the errors found for it; null when there is none
    public ISCFileItem getUploadedFile(String fieldName, List errors) {
        // A request that is not multipart returns null without its body being read.
        if (!isMultipart()) return null;
        parseMultipart();
        ISCFileItem file = (ISCFileItem)uploadedFiles.get(fieldName);
        // A null or empty list leaves any errors already on the file unchanged.
        if (file != null && errors != null && !errors.isEmpty()) file.errors = errors;
        return file;
    }
}
