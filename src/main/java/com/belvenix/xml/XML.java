package com.belvenix.xml;

import com.belvenix.base.Base;
import com.belvenix.datasource.BasicDataSource;
import com.belvenix.datasource.DSField;
import com.belvenix.datasource.DataSource;
import com.belvenix.datasource.ValidationContext;
import com.belvenix.io.ISCFile;
import com.belvenix.js.JSTranslater;
import com.belvenix.log.Logger;
import com.belvenix.store.DataStructCache;
import com.belvenix.store.ProcessedFileCache;
import com.belvenix.util.DataTools;
import com.belvenix.util.ISCDate;
import com.belvenix.util.ISCHttpClient;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Reader;
import java.io.StringReader;
import java.io.StringWriter;
import java.io.Writer;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.text.SimpleDateFormat;
import java.util.AbstractList;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;
import javax.xml.transform.stream.StreamSource;

import org.apache.commons.collections.SequencedHashMap;
import org.apache.commons.jxpath.JXPathContext;
import org.w3c.dom.CharacterData;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.w3c.dom.Text;
import org.xml.sax.ErrorHandler;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;

/***
 * A container for static methods to handle XML.
 * 
 */
public class XML extends Base
{
    private static Logger log = new Logger(XML.class.getName());

    static String webRoot = config.getPath("webRoot");

    // Attributes in these namespaces are skipped when converting attributes to maps
    static Set ignoreNamespaceAttributes = new HashSet();
    static {
        // Attributes are dropped only when their namespace URI is exactly this one. Other
        // schema-instance URIs are kept.
        ignoreNamespaceAttributes.add("http://www.w3.org/2000/10/XMLSchema-instance");
    }

    
    /**
     * Profiling stat: total time spent parsing XML documents.
     * Comparison to
     *  - XML.totalDSParseTime (XML parsing impact for DataSources)
     *  - DataSource.totalInstantiationTime (time spent loading DataSources)
     * is interesting.
     */
    public static int totalParseTime = 0;

    /**
     * Profiling stat: total time spent parsing XML DataSource documents (*.ds.xml)
     * Comparison to
     *  - XML.totalParseTime 
     *  - DataSource.totalInstantiationTime (time spent loading DataSources)
     * is interesting.
     */
    public static int totalDSParseTime = 0;
 
    /***
     * Static class to cache parsed XML documents and handle updates.
     */
    static class DocumentCache extends ProcessedFileCache {
       /** Override:  Parse the file to XML. */
       public Object loadObjectFromFile(ISCFile theFile) throws Exception {
            // Setting the system ID lets parseXML name the file in error messages. Because the
            // byte stream is already set, parseXML does not open the file again.
            InputStream is = theFile.getInputStream();

            try {
                InputSource source = new InputSource( is );
                source.setSystemId( theFile.getCanonicalPath() );
                return parseXML( source );
            } finally {
                // Close errors are ignored so they cannot replace the parse result or exception.
                try { is.close(); } catch(Exception e) {}
            }
        }
    }
    /***
     * Static instance of the document parse cache.
     */
    static DocumentCache cache = new DocumentCache();

    /**
     * Given an XML input source, parse it into a namespace-aware, normalized document.
     * If the system ID field is set on the passed input source, it is used as the file name
     * in error messages, and if the source has no byte stream the file is opened from it.
     * On parse failure an XMLParsingException carrying the collected parser messages is thrown.
     * @param source (InputSource) InputSource for the XMLDocument
     * @return (Document) the parsed document
     */    
    public static Document parseXML(InputSource source)
      throws Exception
    {
        // The XML parser only lets us associate a filename with an *InputStream*.  But we want
        // accurate error reporting for parsers running on various types of input format.
        // So, extract a filename from the SystemID field if possible...
        String filename = (source.getSystemId() == null ? "(in memory stream)" : source.getSystemId());
        // ...and if there is a SystemID field set, and the stream is otherwise empty, fill the stream by opening the file
        InputStream is = null;
        // The file is opened only when there is no byte stream. A character stream set on source
        // is then dropped, because a new InputSource replaces it.
        if (source.getSystemId() != null && source.getByteStream() == null) {
            is = new ISCFile(source.getSystemId()).getInputStream();
            // The new InputSource has no system ID. The name for messages was already taken into
            // filename.
            source = new InputSource(is);
        }
        try {
        	
            // Start timing the parsing once we've got a stream available
            long start = System.currentTimeMillis();     

            // A new factory and parser are built on every call. No parser is shared between calls.
            DocumentBuilderFactory parserFactory = DocumentBuilderFactory.newInstance();
            parserFactory.setNamespaceAware(true);       
            // a DOCTYPE's DTD (hibernate.cfg.xml's) is not fetched: this parser doesn't validate
            parserFactory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
            // external entities declared in a document are not resolved either
            parserFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
            parserFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            DocumentBuilder parser  = parserFactory.newDocumentBuilder();
        
            final boolean fatalError = true;
            // The errors list is defined here just because the error handlers are inner classes
            final List errors = new ArrayList(); // List<String>
            // Warnings and errors are collected and logged, but the parse continues past them.
            // Only a fatal error makes parse throw, and only then do the collected messages reach
            // the caller.
            parser.setErrorHandler( new ErrorHandler() {

                    public final void warning(SAXParseException e) {
                        String msg = "XML parser warning: file '" + filename + "' line " + e.getLineNumber() + ": " + e;
                        errors.add(msg);
                        log.warn(msg);
                    }

                    public final void error(SAXParseException e) {
                        String msg = "XML parser error: file '" + filename + "' line " + e.getLineNumber() + ": " + e;
                        errors.add(msg);                        
                        log.warn(msg);                        
                    }

                    public final void fatalError(SAXParseException e) {
                        String msg = "XML parser fatal error: file '" + filename + "' line " + e.getLineNumber() + ": " + e;
                        errors.add(msg);                        
                        log.error(msg);
                    }
                });

            // Parse the document
            Document doc = null;

            // An IOException from reading the source is not converted and propagates unchanged.
            try {
                doc = parser.parse(source); 

                // Normalize (combine adjacent Text nodes)
                doc.normalize();
            } catch (SAXException saxE) { 
                // Throw the errors we've accumulated in an exception, since the
                // SAXException itself doesn't carry the handler messages
                log.debug("Exception thrown during XML parsing");
                // The message lists every collected entry, including warnings, not just the fatal
                // error.
                XMLParsingException xmlExc = new XMLParsingException(DataTools.prettyPrint(errors));
                xmlExc.setErrors(errors);
                throw xmlExc;
            }

            // Record the elapsed parsing time.
            long end = System.currentTimeMillis();
            log.debug ("Parsed XML from " + filename + ": " + (end - start) + "ms");
            // Only the parse and normalize steps are timed. Opening the stream is not.
            totalParseTime += (end - start);

            // Detect how long we're taking to parse DataSources
            if (filename != null && filename.endsWith(".ds.xml")) {
                totalDSParseTime += (end - start);
            }
            
            return doc;
        } finally {
            // Only a stream this method opened is closed. A byte stream passed in by the caller
            // stays open.
            try { if (is != null) is.close(); } catch(Exception e) {}
        }
    }

    /** Returns the (cached) parsed document for a filename, which is made absolute first. */
    public static Document getXMLDocument(String fileName)
      throws Exception
    {
        // Relative names are resolved before the cache is asked.
        fileName = DataTools.makePathAbsolute(fileName);        
        return (Document)cache.getObjectFromFile(fileName);
        
    }
    ////////////////////////////////////////////////////////////
    // DATASOURCE FUNCTIONS
    ////////////////////////////////////////////////////////////

    /***
     * Public API to load an XML .ds.xml file as a hierarchy of DS field/record
     * properties. The parsed document is cached.
     * 
     * @param fileName DataSourceDescription XML file filename with absolute path or path relative to webroot
     * @return the records, which may contain in their values further maps, strings and java objects
     */
    public static Object toDSRecords(String fileName, ValidationContext context)
      throws Exception
    {
        // This form uses the cached document. The Reader and InputSource forms parse afresh on
        // every call.
        return toDSRecords(getXMLDocument(fileName).getDocumentElement(), context);
    }

    public static Object toDSRecords(String fileName)
      throws Exception
    {
        return toDSRecords(fileName, new ValidationContext());
    }

    /** Wrapper for toDSRecords() that takes an ISC file as input. */
    public static Object toDSRecords(ISCFile xmlFile)
      throws Exception
    {        
        // The InputStreamReader decodes in the platform default charset, and the parser then
        // ignores the document's declared encoding. The reader is not closed here.
        return toDSRecords( new InputStreamReader( xmlFile.getInputStream() ) );
    }    
    
    /** Wrapper for toDSRecords() that takes an ISC file as input, and returns the ValidationContext
     * as an out-var */    
    public static Object toDSRecords(ISCFile xmlFile, ValidationContext context)
        throws Exception 
    {
        return toDSRecords( new InputStreamReader( xmlFile.getInputStream()) , context);
    }
    
    /***
     * Parse a stream of XML data to a hierarchy of java objects.
     * @param in (Reader) Reader for the XML input
     * @return datasource records
     */    
    public static Object toDSRecords(Reader in)
      throws Exception
    {
        return toDSRecords(in, new ValidationContext());
    }

    /***
     * Parse a stream of XML data to a hierarchy of java objects.
     * @param source (InputSource) InputSource for the XML input
     * @return datasource records
     */     
    public static Object toDSRecords(InputSource source)    	
      throws Exception    	
    {
    	return toDSRecords(source, new ValidationContext());
    }    
    
    /***
     * Parse a stream of XML data to a hierarchy of java objects.
     * @param in (Reader) Reader for the XML input
     * @return datasource records
     */    
    public static Object toDSRecords(Reader in, ValidationContext context)
      throws Exception
    {
    	// A Reader source has no system ID, so parser messages show "(in memory stream)".
    	return toDSRecords(new InputSource(in), context);
    }
    
    /***
     * Parse a stream of XML data to a hierarchy of java objects.
     * @param source (InputSource) InputSource for the XML input
     * @return datasource records
     */         
    public static Object toDSRecords(InputSource source, ValidationContext context)
    	throws Exception
	{
        Document doc = parseXML(source);
        return toDSRecords(doc.getDocumentElement(), context);
	}    

    /***
     * Convert an XML element from a .ds.xml document into a hierarchy
     * of java objects.
     * @param element (Element) element representing an object model hierarchy
     * @return the object model hierarchy
     */
    public static Object toDSRecords(Element element)
      throws Exception
    {
        return toDSRecords(element, new ValidationContext());
    }

    /**
     * Convert an XML element into DataSource records, logging the time taken.
     * @param element (Element) Element for the XML node to be processed
     * @param context (ValidationContext) object useful for such things as tracking errors
     * @return Object containing the DataSource records
     */
    public static Object toDSRecords(Element element, ValidationContext context)
      throws Exception
    {
        long start = System.currentTimeMillis();
        Object result = DataSource.recordsFromXML(element, context); 
        long end = System.currentTimeMillis();
        Logger.timing.debug ("DataSource record created from XML with document element: '" + element.getTagName() + "': " + (end - start) + "ms");
        return result;
    }
    
    /***
     * Public API to convert XML files into JS object ready for use on the client.
     * @return (ValidationContext) Validation context with results and errors
     */
    public static ValidationContext toJS(ISCFile xmlFile, Writer out)
      throws Exception
    {
        return toJS(xmlFile.getReader(), out);
    }
    
    /***
     * Public API to convert XML strings into JS object ready for use on the client.
     * @return (ValidationContext) Validation context with results and errors
     */
    public static ValidationContext toJS(String xmlString, Writer out)
      throws Exception
    {
        return toJS(new StringReader(xmlString), out);
    }    

    /***
     * Public API to convert XML files into JS object ready for use on the client.
     * @return (ValidationContext) Validation context with results and errors
     */
    public static ValidationContext toJS(Reader xmlReader, Writer out)
        throws Exception {
        ValidationContext context = new ValidationContext();
        // The context is filled while the records are built and is returned afterwards. The JS is
        // written whatever errors it holds.
        JSTranslater.instance().toJS(toDSRecords(xmlReader, context), out);
        return context;
    }

    /***
     * Public API to convert XML elements into JS object ready for use on the client.
     * @return (ValidationContext) Validation context with results and errors
     */
    public static ValidationContext toJS(Element xmlElement, Writer out)
            throws Exception {
        ValidationContext context = new ValidationContext();
        JSTranslater.instance().toJS(toDSRecords(xmlElement, context), out);
        return context;
    }        
    
    /**
     * Caches the finished records, not just the document. toDSRecords(source) uses its own
     * ValidationContext, which is not returned.
     */
    static class RecordsFromXMLCache extends ProcessedFileCache {
        public Object loadObjectFromFile(ISCFile theFile) throws Exception {
            InputStream is = theFile.getInputStream();
            try {            
                InputSource source = new InputSource( is );
                source.setSystemId( theFile.getCanonicalPath() );            
                return toDSRecords(source);
            } finally {
                try { is.close(); } catch(Exception e) {}
            }
        }
    }

    static RecordsFromXMLCache recordsCache = new RecordsFromXMLCache();    
    
    /**
     * Get (a possibly cached copy of) some records from an XML file.
     * This makes use of the ProcessedFileCache class, to ease the cost of
     * frequent XML gets.
     */
    public static Object loadCacheableDSRecords(ISCFile in)
      throws Exception
    {
        return recordsCache.getObjectFromFile(in);
    }

    ////////////////////////////////////////////////////////////
    // MISC FUNCTIONS
    ////////////////////////////////////////////////////////////

    static String defaultNamespacePrefix = config.getString("XML.defaultNamespacePrefix");

    // Format used for serializing Dates in collectionsToDOM()
    public static SimpleDateFormat xmlDateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
    
    /***
     * Returns the input with special characters replaced by XML substitutions.
     * These are always substituted:
     *  - "&" -> "&amp;"
     *  - "<" -> "&lt;"
     *  - ">" -> "&gt;"
     *  - newline -> "&amp;#010"
     * Double quotes are substituted with "&quot;" only for attributes.
     * @param input (String)
     * @param isAttr (boolean) true if the value is used as an attribute value
     * @return (String)
     */
    public static String quoteXMLString(String input, boolean isAttr)
      throws Exception
    {
        StringWriter out = new StringWriter();
        quoteXMLString(input, out, isAttr);
        return out.toString();
    }

    /** Void return version of quoteXMLString() */
    public static void quoteXMLString(String input, Writer out, boolean isAttr)
      throws Exception
    {
        // inQuote records whether any replacement was written. When none was, the input is written
        // whole in one call. A null input throws NullPointerException.
        boolean inQuote = false;
        int last = 0;
        int limit = input.length();
        
        for (int i = 0; i < limit; i++) {
            switch (input.charAt(i)) {
            case '<':
                inQuote = true;
                out.write( input.substring(last, i) );
                out.write("&lt;");
                // last marks the first character not yet written.
                last = i+1;
                break;

            case '>':
                inQuote = true;
                out.write( input.substring(last, i) );
                out.write("&gt;");
                last = i+1;
                break;

            case '&':                  
                inQuote = true;
                out.write( input.substring(last, i) );
                out.write("&amp;");
                last = i+1;
                break;

            case '"':                  
                if (isAttr) {
                    // Only change quotes into character entities in attributes
                    inQuote = true;
                    out.write( input.substring(last, i) );
                    out.write("&quot;");
                    last = i+1;
                }
                // Outside attributes, double quotes are written unchanged.
                break;
            
            case '\n':
                inQuote = true;
                out.write( input.substring(last, i) );
                // The output is the text "&amp;#010", so an XML parser reads it back as the
                // characters "&#010", not as a newline.
                out.write("&amp;#010");
                last = i+1;
                break;                  

            default:
                break;
            }
        }

        if (inQuote) {
            out.write(input.substring(last));
        } else {
            out.write(input);
        }
    }

    /***
     * Public API to convert a nodelist to a string.
     * Concatenates the serialized nodes and returns them; returns "" for a null list.
     * @param nodes (NodeList) XML nodelist to convert.
     * @return (String)
     */
    public static String toXML(NodeList nodes)
      throws IOException
    {
        if (nodes == null) return "";

        StringWriter out = new StringWriter();        
        int length = nodes.getLength();
        for (int i = 0; i < length; i++) {
            Node node = nodes.item(i);
            // Null items fail instanceof and are skipped.
            if (node instanceof Node) {
                XML.toXML(out, node);
            }
        }
        return out.toString();
    }

    /***
     * Public function to convert an individual node to a string.
     * Wraps toXML(Writer, Node)
     * @param node (Node)
     * @return (String)
     */
    public static String toXML(Node node) throws IOException {
        // A null node gives "". toXML(Writer, Node, Transformer) writes a newline for null
        // instead.
        if (node == null) return "";

        StringWriter out = new StringWriter();        
        XML.toXML(out, node);
        return out.toString();
    }

    /***
     * Given a Node, convert it to a String.
     * @param out (Writer) destination Writer
     * @param node (Node) XML Node to convert.
     */
    public static void toXML(Writer out, Node node)
      throws IOException
    {
        // A new transformer is made on every call, with no XML declaration and no indentation.
        toXML(out, node, getUnchangedTransformer());
    }

    /**
     * Transform the nodes in a collection to XML with the given transformer.
     * @param out (Writer)
     * @param input (Collection)
     * @param t (Transformer)
     */
    public static void toXML(Writer out, Collection input, Transformer t)
      throws IOException
    {
        Iterator i = input.iterator();
        while (i.hasNext()) {
            Object node = i.next();
            // Entries that are not Nodes are skipped without notice.
            if (node instanceof Node) {
                toXML(out, (Node) node, t);
            }
        }
    }
    
    /**
     * Transform a node to XML with the given transformer.  Transformer errors are ignored.
     * @param out (Writer)
     * @param node (Node)
     * @param t (Transformer)
     */
    public static void toXML(Writer out, Node node, Transformer t)
      throws IOException
    {
        // A null node writes a newline rather than nothing.
        if (node == null) {
            out.write("\n");
            return;
        }
        try {
            // All errors are ignored, so a failed transform can leave partial output. When
            // getUnchangedTransformer returned null, the NullPointerException is caught here too
            // and nothing is written.
            t.transform(new DOMSource(node), new StreamResult(out));
        } catch (Exception e) {
        }
    }

    /**
     * A live view of every child node, text and comments included, so it reflects later changes to
     * elt. AbstractList makes add and set throw UnsupportedOperationException.
     */
    public static List getChildren (final Node elt)
    {
        final NodeList nodeList = elt.getChildNodes();
        return new AbstractList() {
                public final Object get(int index) {
                    return nodeList.item(index);
                }

                public final int size() {
                    return nodeList.getLength();
                }
            };
    }

    /***
     * Returns a map, keyed by tag name, of the immediate children of an element.
     * @param element (Element)
     * @return (Map) of elements keyed against tag name
     */
    public static Map getElementChildrenMap(Element element) {
        // Keys are qualified tag names with any prefix, for example "xs:element". Repeated tags go
        // through DataTools.putMultiple.
        Map elementChildren = new HashMap();

        NodeList children = element.getChildNodes();
        for (int i = 0; i < children.getLength(); i++) {
            Node child = children.item(i);
            if (child instanceof Element) {
                Element childElement = (Element)child;
                DataTools.putMultiple( elementChildren, childElement.getTagName(), childElement );
            }
        }
        return elementChildren;
    }

    /***
     * Returns a List of the immediate child elements of an element.  Ignores all other
     * child node types.
     * @param element (Element)
     * @return (List) of Elements
     */
    public static List getElementChildren (Element element) {
        return getElementChildren(element, (Map)null);
    }
    
    /***
     * Returns a List of the child elements of an element with the given tag name.
     * Will return an empty list on no match or no elements.
     * @param element (Element)
     * @param tagName (String)
     * @return (List) of Elements
     */
    public static List getElementChildren (Element element, String tagName) {
        // Only the map's key matters. The value is a placeholder.
        return getElementChildren(element, DataTools.buildMap(tagName, new Object()));
    }
    
    /***
     * Returns a List of the immediate child elements of an element whose tag names are
     * keys of the given map.
     * @param element (Element)
     * @param tags (Map) map of tag names whose keys contain permissible tags.  A null map signifies
     *   all elements.
     * @return (List) of Elements
     */
    public static List getElementChildren (Element element, Map tags) {
        List elementChildren = new ArrayList();

        NodeList children = element.getChildNodes();
        for (int i = 0; i < children.getLength(); i++) {
            Node child = children.item(i);
            if (child instanceof Element) {
                Element childElement = (Element)child;
                // Tags are matched by qualified name, so "xs:element" does not match "element".
                if (tags == null || tags.containsKey(childElement.getTagName())) {
                    elementChildren.add( childElement );
                }
            }
        }
        return elementChildren;
    }


    public static String getAttribute(Element elt , String attrName)
    {
        // Returns null for an absent attribute, where DOM getAttribute returns "".
        if (elt.hasAttribute(attrName)) 
            return elt.getAttribute(attrName);
        else return null;
    }

    /***
     * Returns a new Map of the direct attributes of an element.
     * If the element has no attributes, then an empty map is returned.
     * @param element (Element)
     * @return (SequencedHashMap) sequenced hashmap of attrs against name
     */
    public static Map attributesToMap(Element element)
    {
        return addAttributesToMap(element, null);
    }

    /***
     * Adds the attributes of an element onto an existing map.
     * If the element has no attributes, nothing is changed.
     * Attributes whose names are already keys of the map are skipped.
     * @param element (Element) XML input data
     * @param map (Map) The map to add to.  Optional.
     * @return (Map) the map, a SequencedHashMap if none was passed
     */
    public static Map addAttributesToMap (Element element, Map map) {
        if (map == null) map = new SequencedHashMap();
        if (!element.hasAttributes()) return map;

        NamedNodeMap attrs = element.getAttributes();
        for (int i = 0; i < attrs.getLength(); i++) {
            Node     attr = attrs.item(i);
            String namespace = attr.getNamespaceURI();
            if ((namespace != null) && 
                ignoreNamespaceAttributes.contains(namespace)) continue;
            // Namespace-aware nodes have a local name. Nodes built without namespace support fall
            // back to the full node name, prefix included.
            String attrName = attr.getLocalName();
            if (attrName == null)
                attrName = attr.getNodeName();
            // An XML attribute name cannot be empty, so _BLANK_ is what yields the "" key.
            if (attrName.equals("_BLANK_"))
                attrName = "";
            // Keys already in the map win. In elementAsPropertyMap, a child element with the same
            // name as an attribute keeps its entry.
            if (!map.containsKey(attrName))
                map.put(attrName, attr.getNodeValue());
        }
        return map;
    }
    
    // Basic factory transformer used for conversion of elements to text
    public static Transformer getUnchangedTransformer() { 
        // Returns null when the transformer cannot be built. The error is logged, not thrown.
        TransformerFactory tf = TransformerFactory.newInstance();
        Transformer engine = null;
        try {
            engine = tf.newTransformer();
            
            engine.setOutputProperty(OutputKeys.METHOD, "xml");
            engine.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "yes");
            engine.setOutputProperty(OutputKeys.INDENT, "no");                    
            engine.setOutputProperty(OutputKeys.ENCODING, "UTF-8");
        } catch (Exception e) {
            log.error("Error trying to create basic XML transformer");
        }
        
        return engine;
    }

    /***
     * Returns the contents of an element as a String.
     * If the element has no child nodes, its "value" attribute (or null) is returned.
     * Otherwise the data of its text children and the serialized XML of its
     * element children are concatenated.
     * @param payload (Element)
     * @return (String) 
     */
    public static String toSimpleValue(Element payload)
    {
        // This branch applies only when there are no child nodes at all, whitespace included. For
        // example, <x value="5"/> gives "5" and <x/> gives null.
        if (!payload.hasChildNodes()) {
            return getAttribute( payload, "value");

        } else {
            Writer out = new StringWriter();

            NodeList children = payload.getChildNodes();
            for (int i = 0; i < children.getLength(); i++) {
                try {
                    Node child = children.item(i);
                    // CDATA sections are Text nodes and are included. Comments and processing
                    // instructions are dropped.
                    if (child instanceof Text) {
                        out.write( ((Text)child).getData() );
                        
                    } else if (child instanceof Element) {
                        // This is not strictly "simple", either
                        XML.toXML(out, (Element)child, XML.getUnchangedTransformer());               
                    }
                } catch (IOException e) {
                    // Impossible...
                }
            }

            return out.toString();
        }
                    
    }

    /***
     * Get the XPath segment for this element.  Specifically, ELEM_TAGNAME[@ID=x] if
     * ID is set, else ELEM_TAGNAME[@name=x] if name is set, else ELEM_TAGNAME
     * @param elem (Element) element to get segment for
     * @return (String) XPath segment, eg: dataSource[@name=valveXX]
     */
    public static String getXPathSegment (Element elem)
    {
        String out = elem.getTagName();

        // ID takes precedence over name.
        if (elem.hasAttribute("ID")) {
            out += ("[@ID=" + elem.getAttribute("ID") + ']');
            
        } else if (elem.hasAttribute("name")) {
            out += ("[@name=" + elem.getAttribute("name") + ']');
            
        }
        return out;
    }

    /***
     * Return a complete XPath for element.  Can be fed into selectNodes().
     * @param elem (Element)
     * @return (String) XPath
     */
    public static String getXPath (Element elem)
    {
        Node next;
        String xpath = "";
        
        // Segments are prefixed from the element upward. The loop stops below the Document node,
        // so the path starts at the root element, for example
        // /dataSource[@ID=a]/fields/field[@name=b].
        do {
            xpath = ("/" + getXPathSegment(elem) + xpath);
            next = elem.getParentNode();

            // Stop at the first ancestor that isn't an element
            if (next != null && next instanceof Element) elem = (Element)next;
        } while (next != null && next instanceof Element);

        return xpath;
    }

    /** Wrapper to selectNodes() with no namespaces. */
    public static List selectNodes(Object context, String xpath)
    {
        return selectNodes(context, xpath, null);
    }

    /***
     * Run a jxpath selection on a document or element.
     * If a document or element is being searched and its (document) element has a namespace,
     * that namespace is registered under the default namespace prefix, unless the passed
     * namespaces already map that prefix.
     * @param context (Object) Either a Document or Element
     * @param xpath (String) XPath expression
     * @param namespaces (Map) Map of namespace prefixes to namespace URIs.  Optional.
     * @return (List) Contents of the selectNodes() call
     */
    public static List selectNodes(Object context, String xpath, Map namespaces)
    {        
        JXPathContext jxpathContext = JXPathContext.newContext(context);

        // Set the default namespace, if we can find one
        if (context instanceof Document || context instanceof Element) {
            Element e = (context instanceof Element ? 
                         (Element)context : 
                         ((Document)context).getDocumentElement());
            // For a Document, the namespace comes from its root element.
            String nsURI = e.getNamespaceURI();
            if (nsURI != null) {
                if (namespaces == null) {
                    namespaces = new HashMap();
                }
           
                // A mapping the caller already has for the default prefix is kept. The element's
                // namespace is added only when that prefix is unmapped, and it is written into the
                // caller's map.
                if (namespaces.get(XML.defaultNamespacePrefix) == null) {
                    namespaces.put(defaultNamespacePrefix, nsURI);                    
                }
            }
        }
        
        if (namespaces != null) {

            Iterator i = namespaces.keySet().iterator();
            while (i.hasNext()) {
                String prefix       = (String)i.next();
                String namespaceURI = (String)namespaces.get(prefix);                
                jxpathContext.registerNamespace(prefix, namespaceURI);
            }
        }

        return jxpathContext.selectNodes(xpath);
    }


    /***
     * Public API to convert an XML element into name/value pairs.
     * @param xmlElement (Element) XML element to translate
     * @return (Map) of values keyed against tag names, or simple value
     */
    public static Object elementAsPropertyMap(Element xmlElement)
    {
        // The child map becomes the result, so an attribute is added only when no child element
        // has the same name.
        Map childMap = XML.getElementChildrenMap(xmlElement);

        // A leaf without attributes gives a String (see toSimpleValue). Any other element gives a
        // Map.
        if (childMap.isEmpty() && (!xmlElement.hasAttributes())) {
            return XML.toSimpleValue(xmlElement);
        } else {
            XML.addAttributesToMap(xmlElement, childMap);
            return childMap;
        }
    }

    /***
     * Public API to convert an XML element into name/value pairs.
     * The element's tag name is stored under "__tagName__".
     * @param xmlElement (Element) XML element to translate
     * @return (java.util.Object) Map/List hybrid of values keyed against tag names, or simple value
     */
    public static Object elementAsNamedProperties(Element xmlElement)
    {
        List childElements = XML.getElementChildren(xmlElement);
        if (!xmlElement.hasAttributes() && childElements.isEmpty()) {
            // Only the first child node's value is taken. An empty element gives null.
            Node child = xmlElement.getFirstChild();
            return (child != null ? child.getNodeValue() : null);

        } else {
            // The map is sequenced because we have to retain ordering
            Map result = new SequencedHashMap();

            // Incorporate the XML tag
            result.put( "__tagName__", xmlElement.getTagName() );

            Iterator allChildren = childElements.iterator();
            while (allChildren.hasNext()) {
                Element nameElement = (Element)allChildren.next();
                String propertyName = nameElement.getTagName();
                List indirectChildren = XML.getElementChildren(nameElement);

                // A leaf child contributes its text, and repeated names go through putMultiple. A
                // leaf child with no content adds nothing.
                if (!nameElement.hasAttributes() && indirectChildren.isEmpty()) {                   
                    Node text = nameElement.getFirstChild();
                    if (text != null) DataTools.putMultiple( result, propertyName, text.getNodeValue() );

                } else {
                    // A child with attributes is stored as the Element itself, unconverted.
                    if (nameElement.hasAttributes()) {
                        DataTools.putMultiple( result, propertyName, nameElement );
                        
                    } else {
                        // A child with element children but no attributes contributes those
                        // children as a list. For example, <fields><field/><field/></fields> maps
                        // fields to its two field elements.
                        DataTools.putCombinedList( result, propertyName, indirectChildren);
                    }
                }
            }
            // Attributes are added last and never replace a child entry or __tagName__.
            XML.addAttributesToMap(xmlElement, result);
            return result;
        }
    }

    /***
     * Returns the concatenated character data (text, CDATA, comments) of the
     * immediate children of an element.
     * @param element (Element)
     * @return (String)
     */
    public static String getData(Element element)
    {
        NodeList list = element.getChildNodes();
        String output = "";
        for (int i = 0; i < list.getLength(); i++) {
            Node node = list.item(i);
            // Only direct children are read. Text inside nested elements is not included.
            if (node instanceof CharacterData) {
                output += ((CharacterData)node).getData();
            }
        }
        return output;
    }

    /***
     * Returns a readable name for a DOM node type.
     * @param nodeType (int) DOM node type
     * @return (String) name of the type, or "" if unknown
     */
    public static String nodeType(int nodeType)
    {
        switch (nodeType) {
        case Node.ELEMENT_NODE:
            return "element";
        case Node.ATTRIBUTE_NODE:
            return "attribute";
        case Node.TEXT_NODE:
            return "text";
        case Node.CDATA_SECTION_NODE:
            return "cdata";
        case Node.ENTITY_REFERENCE_NODE:
            return "entity reference";
        case Node.ENTITY_NODE:
            return "entity";
        case Node.PROCESSING_INSTRUCTION_NODE:
            return "processing instruction";
        case Node.COMMENT_NODE:
            return "comment";
        case Node.DOCUMENT_NODE:
            return "document";
        case Node.DOCUMENT_TYPE_NODE:
            return "document type";
        case Node.DOCUMENT_FRAGMENT_NODE:
            return "document fragment";
        case Node.NOTATION_NODE:
            return "notation";
        default:
            return "";
        }
    }
 
    /***
     * Apply an XSLT transform to an XML document.
     * @param input (Reader) XML document
     * @param xslt (Reader) XSLT transform
     * @param output (Writer) output XML document
     */     
    public static void applyXSLT(Reader input, Reader xslt, Writer output)
        throws Exception 
    {       
        // Because these StreamSources wrap readers, the text encoding comes from the readers, not
        // from the documents' declarations.
        applyXSLT( new StreamSource(input), new StreamSource(xslt), new StreamResult(output) );
    }

    public static void applyXSLT(InputStream input, InputStream xslt, OutputStream output)
        throws Exception 
    {
        applyXSLT( new StreamSource(input), new StreamSource(xslt), new StreamResult(output) );
    }
    
    /** Underlying implementation of applyXSLT(). */
    public static void applyXSLT(StreamSource input, StreamSource xslt, StreamResult output)
      throws Exception 
    {
        // Create a Transformer
        TransformerFactory tf = TransformerFactory.newInstance();
        // The stylesheet is compiled again on every call. Nothing is cached.
        Transformer t = tf.newTransformer(xslt);
        
        t.transform(input, output);
    }

    /***
     * Load a WSDL file from a URL and emit the loaded WSDL as javascript.
     * @param wsdlFileUrl (String) - the http(s) URL or absolute path from which to load the WSDL file
     * @param out (Writer) - the Writer to which the WSDL should be written.
     */
    public static void loadWSDL(String wsdlFileUrl, Writer out)
        throws Exception
    {
        loadWSDL(wsdlFileUrl, "js", out);
    }


    /***
     * Load a WSDL file from a URL, translate it with the schema translator stylesheet and
     * emit the result as XML or javascript.
     * @param wsdlFileUrl (String) - the http(s) URL or absolute path from which to load the WSDL file
     * @param outputType (String) - "xml" to emit the translated XML, anything else for javascript
     * @param out (Writer) - the Writer to which the WSDL should be written.
     */
    public static void loadWSDL(String wsdlFileUrl, String outputType, Writer out)
        throws Exception
    {
        InputStream is = null;
        if (wsdlFileUrl.startsWith("https://") || wsdlFileUrl.startsWith("http://")) {
            
            ISCHttpClient httpClient = (new ISCHttpClient()
                                            .warnOnStatusNotOk(true));
            
            is = httpClient.GET(wsdlFileUrl);
            // GET returns null for any status other than 200. warnOnStatusNotOk(true) makes that
            // status appear in the log.
            if (is == null) {
                throw new Exception("HTTP Fetch of " + wsdlFileUrl + " failed.");
            }           
        } else if (DataTools.pathIsRelative(wsdlFileUrl)) {
            throw new Exception("loadWebService() called with non-absolute url: " + wsdlFileUrl);
        } else {
            is = new ISCFile(wsdlFileUrl).getInputStream();
        }
        boolean outputIsXML = "xml".equals(outputType);        

        // For javascript output, the translated XML is buffered in memory and converted only after
        // the input stream is closed.
        Writer w = outputIsXML ? out : new StringWriter();
        try {
            // The WSDL is decoded in the platform default charset. The stylesheet reader is not
            // closed here.
            applyXSLT(new InputStreamReader(is), new ISCFile(config.getPath("webRoot")+"/isomorphic/system/schema/schemaTranslator.xsl").getReader(), w);
        } finally {
            try { is.close(); } catch(Exception e) {}
        }

        if (!outputIsXML) {
            toJS(new StringReader( w.toString()), out);
        }
    }

    /** Reset profiling stats. */
    public static void resetCounters() 
    {
        // Counters in other classes are reset too.
        totalParseTime = 0;
        XML.totalDSParseTime = 0;
        DataSource.totalInstantiationTime = 0;
        ValidationContext.typeLookupTime = 0;
        DataStructCache.getInstanceFileCalls = 0;
        DataStructCache.getInstanceFileTime = 0;
        BasicDataSource.numRecords = 0;
        BasicDataSource.numFields = 0;
    }    

    /** Print profiling stats. */
    public static void printCounters() 
    {
        if (log.isDebugEnabled()) {
            log.debug("******************************************************* Profiling ************");
            log.debug("XML parsing: " + XML.totalParseTime);
            log.debug("- .ds.xml parsing: " + XML.totalDSParseTime);
            log.debug("- other XML parsing: " + (XML.totalParseTime - XML.totalDSParseTime));
            log.debug("DS instantiation: " + DataSource.totalInstantiationTime);
            log.debug("getInstanceFile(): " + DataStructCache.getInstanceFileTime);
            log.debug("getInstanceFile() #calls: " + DataStructCache.getInstanceFileCalls);
            log.debug("DataSources validated " + BasicDataSource.numRecords + " records containing "
                      + BasicDataSource.numFields + " fields");
        }
        log.debug("******************************************************* Profiling ************");

        // Counters are reset even when debug logging is off, so stats that were not printed are
        // lost.
        resetCounters();
    }            

    public static void recordToXML(String tagName, Map record, Writer out) throws Exception {
        // The defaults are: primitives as attributes, lists not collapsed, no DataSource.
        recordToXML(tagName, record, out, true, false);
    }
    
    public static void recordToXML(String tagName, Map record, Writer out, boolean primitivesAsAttributes) throws Exception {
        recordToXML(tagName, record, out, primitivesAsAttributes, false);
    }
    
    public static void recordToXML(String tagName, Map record, Writer out, boolean primitivesAsAttributes, boolean collapseListsToAttributes) throws Exception {
        recordToXML(tagName, record, out, primitivesAsAttributes, collapseListsToAttributes, null);
    }

    public static void recordToXML(String tagName, 
                                   // the record to convert
                                   Map record, 
                                   // the Writer to which the XML should be written
                                   Writer out, 
                                   // should primitive fields be treated as attributes or sub-elements?
                                   boolean primitivesAsAttributes, 
                                   // should single-element lists be treated as if the element were
                                   // a simple element instead of an element in a list?
                                   boolean collapseListsToAttributes,
                                   // an optional DS that describes the fields of the record.
                                   // May be null.
                                   DataSource dataSource
                                   ) throws Exception {

        // With attributes on, only keys whose values are not primitive go here. With attributes
        // off, every key becomes a sub-element.
        Collection subElementKeys = new ArrayList();
        out.write("<" + tagName );

        if (primitivesAsAttributes) {
            Iterator e = record.keySet().iterator();
            while (e.hasNext()) {
                String fieldName = (String)e.next();
                Object fieldValue = record.get((Object)fieldName);
                boolean atomicField = false;
                // if we've been instructed to collapse single-element lists, and the
                // list contains only a single element...
                if (collapseListsToAttributes && fieldValue instanceof List) {
                    // treat the single-element list as the single element
                    List l = (List) fieldValue;
                    // Checked only when collapsing. Without collapsing, an empty list still goes
                    // to the sub-element pass.
                    if (l.size() == 0) {
                        // Empty lists emit neither an attribute nor a sub-element
                        continue;
                    } else if (l.size() == 1) {
                        Object o = l.get(0);
                        // Only a single primitive collapses. A one-element list holding a Map
                        // still becomes a sub-element.
                        if (o instanceof String ||
                            o instanceof Boolean ||
                            o instanceof Number) {
                            fieldValue = o;
                            atomicField = true;
                        }
                    }
                }
                // if we've got atomic fields and we expect primitives to
                // be attributes...
                if (atomicField || fieldValue instanceof String
                    || fieldValue instanceof Boolean
                    || fieldValue instanceof Number){
                    // Booleans and Numbers are written through toString, which produces no
                    // characters needing escapes.
                    if (fieldValue instanceof String) {
                        fieldValue = quoteXMLString((String)fieldValue, true);
                    }                    
                    // For example, {name: "a<b", size: 3} under tag r gives <r name="a&lt;b"
                    // size="3">.
                    out.write(" " + fieldName + "=\"" + fieldValue + '"');
                } else { // Lists and Maps fall to the end
                    subElementKeys.add(fieldName);
                }
            }
        } else {
            // The live key set is iterated below, so the record must not change while it is being
            // written.
            subElementKeys = record.keySet();
        }

        out.write(">");
        if (subElementKeys.size() > 0) out.write("\n");

        Iterator e = subElementKeys .iterator();
        while (e.hasNext()) {
            // e.g. if the key is "velocity"...
            String elementName = (String)e.next();
            List elementValue = DataTools.makeListIfSingle(record.get((Object)elementName));
            String typeName = null;
            DataSource subDs = null;
            if (dataSource != null) {
                DSField f = dataSource.getField(elementName);
                // deal first with multiple fields
                if (f != null && f.getBoolean("multiple")) {
                    // A multiple field gets a wrapper element named after the field. Each value
                    // inside is named after the field's type, for example <fields><field
                    // .../></fields> for field fields of type field.
                    out.write("<" + elementName + ">\n");
                    // velocity is of type velocity
                    typeName = f.getType();
                    // subDs is set only for multiple fields. Nested records of other fields are
                    // written without a DataSource.
                    subDs = DataSource.forName(typeName); // gets the DataSource for velocity
                }
            }
            for(Iterator ee = elementValue.iterator(); ee.hasNext();) {
                // ...<velocity> element for each one
                Object value = ee.next();
                if (value instanceof String ||
                    value instanceof Boolean ||
                    value instanceof Number ||
                    value instanceof Date ||
                    value instanceof ISCDate) {
                    if (value instanceof String) {
                        // escape non-attribute strings to preserve embedded newlines
                        value = quoteXMLString((String) value, false);
                    }
                    // ISCDate is tested before Date because it is also a Date. An ISCDate gives
                    // yyyy-MM-dd in the server's time zone. Any other Date gives a UTC timestamp
                    // with no zone marker.
                    String strValue = value.toString();
                    // if the value is a date or time
                    if (value instanceof ISCDate) {
                        // format the date or time correctly
                        strValue = 
                            new SimpleDateFormat("yyyy-MM-dd").
                            format((ISCDate)value);
                    } else if (value instanceof Date) {
                        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
                        sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
                        strValue = sdf.format((Date)value);
                    }
                    // Primitive sub-elements are indented by four spaces. Nested records are not
                    // indented.
                    out.write("    <" + elementName + '>' + strValue + 
                              "</"+ elementName + ">\n");
                } else if (typeName != null) {
                    // Values that are not primitives must be Maps, or the cast throws
                    // ClassCastException.
                    recordToXML(typeName, (Map)value, out, primitivesAsAttributes, collapseListsToAttributes, subDs); 
                } else {
                    recordToXML(elementName, (Map)value, out, primitivesAsAttributes, collapseListsToAttributes, subDs);                     
                }
            }
            if (typeName != null) {
                out.write( "</" + elementName + ">\n");
            }
        }
        out.write("</" + tagName + ">\n");
    }

    /**
     * The records are written one after another, with no enclosing root element.
     */
    public static void recordsToXML(String tagName, List records, Writer out, boolean primitivesAsAttributes) throws Exception {
        Iterator i = records.iterator();
        while(i.hasNext()) {
            recordToXML(tagName, (Map)i.next(), out, primitivesAsAttributes);
        }
    }

    public static String collectionsToXMLString(Object data, String rootName)
            throws Exception {
        // Null data gives null, not an empty document.
        if (data == null) return null;
        StringWriter sw = new StringWriter();
        collectionsToXML(sw, data, rootName);
        return sw.toString();
    }

    public static void collectionsToXML(Writer out, Object data, String rootName)
            throws Exception {
        TransformerFactory tf = TransformerFactory.newInstance();
        // A default transformer writes an XML declaration, unlike getUnchangedTransformer.
        // Transform errors are still ignored by toXML.
        Transformer transformer = tf.newTransformer();
        toXML(out, collectionsToDOM(data, rootName), transformer);
    }

    public static Element collectionsToDOM(Object data, String rootName)
            throws Exception {
        DocumentBuilderFactory parserFactory = DocumentBuilderFactory.newInstance();
        parserFactory.setNamespaceAware(true);       
        DocumentBuilder documentBuilder  = parserFactory.newDocumentBuilder();
        
	    Document     doc     = documentBuilder.newDocument();
        Element      docElement    = doc.createElement(rootName);
        // This is the 1999 schema-instance URI, not the 2000/10 one that addAttributesToMap skips.
        docElement.setAttribute("xmlns:xsi", "http://www.w3.org/1999/XMLSchema-instance");
        doc.appendChild(docElement);

        _collectionsToXML(data, doc, docElement);
        return docElement;
    }

    public static void _collectionsToXML(Object data, Document doc, Element e)
            throws Exception {
        if (data instanceof Map) {
            e.setAttribute("xsi:type", "xsd:Object");
            Map m = (Map)data;
            Iterator i = m.keySet().iterator();
            while (i.hasNext()) {
                Object key = i.next();
                Object value = m.get(key);
                // Each key becomes an element name, so a key that is not a valid XML name makes
                // createElement throw a DOMException.
                Element newElement = doc.createElement(key.toString());
                _collectionsToXML(value, doc, newElement);
                e.appendChild(newElement);
            }
            return;
        } else if (data instanceof Collection) {
            Collection c = (Collection)data;
            e.setAttribute("xsi:type", "xsd:List");
            Iterator i = c.iterator();
            while (i.hasNext()) {
                Object obj = i.next();
                // Every list item becomes an element named elem, in iteration order.
                Element newElement = doc.createElement("elem");
                _collectionsToXML(obj, doc, newElement);
                e.appendChild(newElement);
            }
            return;
        }

        // at this point we've got a simple object; a null one stays an empty element
        if (data == null) return;
        String xmlData = null;
        // Calendars are converted to Dates so they get the dateTime type and format.
        if (data instanceof Calendar) {
            // convert java.util.Calendars to java.util.Dates
            data = ((Calendar)data).getTime();
        }
        // Each Java type maps to its XSD type. Any type not listed, Character included, is written
        // as xsd:string.
        if (data instanceof Byte) {
            e.setAttribute("xsi:type", "xsd:byte");
        } else if (data instanceof Boolean) {
            e.setAttribute("xsi:type", "xsd:boolean");
        } else if (data instanceof Date) {
            e.setAttribute("xsi:type", "xsd:dateTime");
            // SimpleDateFormat is not thread-safe and this instance is shared, so it is locked
            // while formatting. It formats in the server's time zone, with no zone marker.
            synchronized (xmlDateFormat) {
                xmlData = xmlDateFormat.format((Date)data);
            }
        } else if (data instanceof BigDecimal) {
            e.setAttribute("xsi:type", "xsd:decimal");
        } else if (data instanceof Double) {
            e.setAttribute("xsi:type", "xsd:double");
        } else if (data instanceof Float) {
            e.setAttribute("xsi:type", "xsd:float");
        } else if (data instanceof Integer) {
            e.setAttribute("xsi:type", "xsd:int");
        } else if (data instanceof BigInteger) {
            e.setAttribute("xsi:type", "xsd:integer");
        } else if (data instanceof Long) {
            e.setAttribute("xsi:type", "xsd:long");
        } else if (data instanceof Short) {
            e.setAttribute("xsi:type", "xsd:short");
        } else {
            e.setAttribute("xsi:type", "xsd:string");
        }
        // Values other than dates use toString; for example, Long 5 gives "5" with xsi:type
        // xsd:long.
        if (xmlData == null) xmlData = data.toString();
        e.appendChild(doc.createTextNode(xmlData));
    }

    public static void main(String[] argv) throws Exception
    {
        Object result = toDSRecords("datasources/AppTemplate_DS.ds.xml");
        log.warn("result: " + DataTools.prettyPrint(result));

        result = toDSRecords("sampleComm.xml");
        log.warn("result: " + DataTools.prettyPrint(result));
    }

}
