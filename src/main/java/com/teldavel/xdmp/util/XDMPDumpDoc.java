/*
 * Fetches one document from the server by URI and prints whatever the query returns. The static
 * initializer builds a table from integer item-type codes to this class's public static handlers,
 * looked up by name through reflection with the parameter list (XDBCResultSequence,
 * DocumentBuilder). main runs a doc() query, reads each item's type code, finds the handler in the
 * table and invokes it with a fresh DocumentBuilder. The node handler prints the item as an
 * indented tree through dumpNode; each other handler reads the item with the typed accessor and
 * discards the value. Handler names must match the strings in the static block exactly and stay
 * public, because getMethod only finds public methods.
 */
package com.teldavel.xdmp.util;

import com.teldavel.xdbc.XDBCConnection;
import com.teldavel.xdbc.XDBCResultSequence;
import com.teldavel.xdbc.XDBCXQueryException;
import com.teldavel.xdmp.XDMPConnection;

import java.lang.reflect.Method;
import java.net.Authenticator;
import java.util.HashMap;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;

/**
 * An example of accessing a TeldaVel Server database document as a DOM.
 * 
*/

public class XDMPDumpDoc {
    
    // static vars 
    private final static boolean debug = false;    
    private static final String DEFAULT_DOM_NAME = "org.apache.xerces.parsers.SAXParser";
    /**
     * Created in main and shared by all items; each item gets its own DocumentBuilder from it.
     */
    private static DocumentBuilderFactory factory;
    /**
     * Passed to factory.setValidating in main, so validation is off.
     */
    private static boolean isValidating = false;
    /**
     * Passed to factory.setNamespaceAware in main, so namespace handling is on.
     */
    private static boolean isNamespaceAware = true;        
    private static boolean supportsSchemas = true;
    private static boolean supportsFullSchemas = false;
    /**
     * Keys are Integer type codes 0 to 21; values are the reflective Method objects that main
     * invokes.
     */
    private static HashMap typeDispatchTable;
    private static Class dumpClass;
    /**
     * Parameter types in declaration order; getMethod matches this list exactly, so every handler
     * must declare (XDBCResultSequence, DocumentBuilder) in that order.
     */
    private static Class[] resultarg = new Class[2];
    
    static {
        // Runs once when the class loads, before main; a missing class or a renamed handler throws
        // here and ends the JVM.
        try { 
            typeDispatchTable = new HashMap(25);
            // map each item type code to the handler method of this class
            // that is looked up by name.
            dumpClass = Class.forName("com.teldavel.xdmp.util.XDMPDumpDoc");
            
            // Both types are loaded by name, so the class lookup fails here at load time if either
            // is missing from the classpath.
            resultarg[0] = Class.forName("com.teldavel.xdbc.XDBCResultSequence");
            resultarg[1] = Class.forName("javax.xml.parsers.DocumentBuilder");
            
            // Codes registered here are compared with rs.getItemType() in main; an item whose code
            // has no entry ends the result loop.
            typeDispatchTable.put(new Integer(0), 
                    dumpClass.getMethod("XDBCAnyURIHandler", resultarg));            
            typeDispatchTable.put(new Integer(1), 
                    dumpClass.getMethod("XDBCBase64BinaryHandler", resultarg));            
            typeDispatchTable.put(new Integer(2), 
                    dumpClass.getMethod("XDBCBooleanHandler", resultarg));
            typeDispatchTable.put(new Integer(3), 
                    dumpClass.getMethod("XDBCDateHandler", resultarg));
            typeDispatchTable.put(new Integer(4), 
                    dumpClass.getMethod("XDBCDateTimeHandler", resultarg));            
            typeDispatchTable.put(new Integer(5), 
                    dumpClass.getMethod("XDBCDecimalHandler", resultarg));
            typeDispatchTable.put(new Integer(6), 
                    dumpClass.getMethod("XDBCIntegerHandler", resultarg));
            typeDispatchTable.put(new Integer(7), 
                    dumpClass.getMethod("XDBCDoubleHandler", resultarg));
            typeDispatchTable.put(new Integer(8), 
                    dumpClass.getMethod("XDBCDurationHandler", resultarg));
            typeDispatchTable.put(new Integer(9), 
                    dumpClass.getMethod("XDBCDayTimeDurationHandler", resultarg));
            typeDispatchTable.put(new Integer(10), 
                    dumpClass.getMethod("XDBCYearMonthDurationHandler", resultarg));
            typeDispatchTable.put(new Integer(11), 
                    dumpClass.getMethod("XDBCFloatHandler", resultarg));
            typeDispatchTable.put(new Integer(12), 
                    dumpClass.getMethod("XDBCGDayHandler", resultarg));
            typeDispatchTable.put(new Integer(13), 
                    dumpClass.getMethod("XDBCGMonthHandler", resultarg));
            typeDispatchTable.put(new Integer(14), 
                    dumpClass.getMethod("XDBCGMonthDayHandler", resultarg));
            typeDispatchTable.put(new Integer(15), 
                    dumpClass.getMethod("XDBCGYearHandler", resultarg));
            typeDispatchTable.put(new Integer(16), 
                    dumpClass.getMethod("XDBCGYearMonthHandler", resultarg));
            typeDispatchTable.put(new Integer(17), 
                    dumpClass.getMethod("XDBCHexBinaryHandler", resultarg));
            // Code 18 is the only entry whose handler prints anything, by passing the item's DOM
            // node to dumpNode.
            typeDispatchTable.put(new Integer(18), 
                    dumpClass.getMethod("XDBCNodeHandler", resultarg));
            typeDispatchTable.put(new Integer(19), 
                    dumpClass.getMethod("XDBCQNameHandler", resultarg));
            typeDispatchTable.put(new Integer(20), 
                    dumpClass.getMethod("XDBCStringHandler", resultarg));            
            typeDispatchTable.put(new Integer(21), 
                    dumpClass.getMethod("XDBCTimeHandler", resultarg));
            
        } catch (Exception e) {
            // Printed before exiting with status -1, since main cannot dispatch anything without
            // the table.
            System.err.println("XDMPDOMCLIENT: FATAL EXCEPTION DURING INITIALIZATION");
            e.printStackTrace();
            System.exit(-1);
        }
    }
    
  /**
   * Recursively walk the resulting DOM, printing each node as we descend.
   * 
   * @param node
   * @param depth
   */
    private static void dumpNode(Node node, int depth) {        
        // Stop recursing when we get null child nodes.
        if (node == null) return;        
        // get node attributes.
        String name = node.getNodeName();
        // The short type is widened to int when passed to decodeType in the default branch.
        short type = node.getNodeType();
        // Null for elements and documents, so only text and other types use it.
        String value = node.getNodeValue();        
        // Stays null for every type but elements, which is how the closing tag step knows whether
        // to print.
        String closeElementName = null;                
        // print out information for the node based on the type.
        switch (type) {

        // Prints only the tag name; attributes are not child nodes in DOM, so neither this branch
        // nor the child loop shows them.
        case Node.ELEMENT_NODE : {
            // Indents two spaces per level: depth 0 gets none, depth 2 gets four spaces.
            for (int x = 0; x < depth; ++x) System.out.print("  ");
            System.out.println("<" + name + ">");
            // Remembered so the closing tag is printed only after all children have been printed.
            closeElementName = name;            
            break;
        }

        case Node.TEXT_NODE : {
            // Whitespace-only text, such as line breaks between elements, is skipped; other text
            // is printed untrimmed.
            if (value != null && !value.trim().equals("")) {
                for (int x = 0; x < depth; ++x) System.out.print("  ");
                System.out.println(value);
            }
            break;
        }
        
        default: {
            for (int x = 0; x < depth; ++x) System.out.print("  ");
            // Comments, CDATA, processing instructions and whole documents print as one bracketed
            // record with their type name.
            System.out.println("[NAME=" + name + ", TYPE="+decodeType(type) +
                    ", VALUE=\"" + value+ "\"]");
            break;
        }
        }
        
        
        // Children print one level deeper; for the tree <a><b>x</b></a> the output is <a>, then
        // two-space <b>, four-space x, two-space </b>, then </a>.
        NodeList childList = node.getChildNodes();
        for (int x = 0; x < childList.getLength(); ++x)
            dumpNode(childList.item(x), depth + 1);
        
        // Printed at the same indent as the opening tag so the pair lines up.
        if (closeElementName != null) {
            for (int x = 0; x < depth; ++x) System.out.print("  ");
            System.out.println("</" + name + ">");                
        }
    }
    
    /**
     * Convert a node type into readable string.
     * 
     * @param type
     * @return string
     */
    private static String decodeType(int type) {
        // Maps each DOM node type constant to its constant name, for the record printed by
        // dumpNode.
        switch (type) {
        case Node.ELEMENT_NODE: {
            return "ELEMENT_NODE";
        }
        case Node.ATTRIBUTE_NODE: {
            return "ATTRIBUTE_NODE";
        }
        case Node.TEXT_NODE: {
            return "TEXT_NODE";
        }
        case Node.CDATA_SECTION_NODE: {
            return "CDATA_SECTION_NODE";
        }
        case Node.ENTITY_REFERENCE_NODE: {
            return "ENTITY_REFERENCE_NODE";
        }
        case Node.ENTITY_NODE: {
            return "ENTITY_NODE";
        }
        case Node.PROCESSING_INSTRUCTION_NODE: {
            return "PROCESSING_INSTRUCTION_NODE";
        }
        case Node.COMMENT_NODE: {
            return "COMMENT_NODE";
        }
        case Node.DOCUMENT_NODE: {
            return "DOCUMENT_NODE";
        }
        case Node.DOCUMENT_TYPE_NODE: {
            return "DOCUMENT_TYPE_NODE";
        }
        case Node.DOCUMENT_FRAGMENT_NODE: {
            return "DOCUMENT_FRAGMENT_NODE";
        }
        case Node.NOTATION_NODE: {
            return "NOTATION_NODE";
        }
        }
        // Reached for any value not among the twelve DOM node type constants listed.
        return "UNKNOWN_NODE";
    }
    
    /**
     * Simple DOM traversal and dump.
     * 
     * @param document
     */
    private static void dumpDOM(Document document) {
        // dump DOM contents.
        System.out.println("Dumping DOM Contents:");
        // The banner lines frame the tree printed between them.
        System.out.println("=====================");
        // Starts at the root element, so comments or processing instructions outside the root are
        // not printed.
        dumpNode(document.getDocumentElement(), 0);
        System.out.println("=====================");
        System.out.println("End of DOM Contents.");
        
    }
    
    /**
     * Each handler reads the current item through its typed accessor and discards it; catching
     * Exception inside keeps one bad item from stopping the loop in main. The builder argument is
     * unused but required by the shared signature.
     */
    public static void XDBCAnyURIHandler(XDBCResultSequence rs, DocumentBuilder builder) 
            throws SAXException,
            SAXParseException {
        try {
            rs.getAnyURI();
        } catch (Exception io) {
            System.err.println("XDMPDumpDoc: caught an io exception:");
            io.printStackTrace();
        }
    }
    
    public static void XDBCBase64BinaryHandler(XDBCResultSequence rs, DocumentBuilder builder) 
            throws SAXException,
            SAXParseException {
        try {
            rs.getBase64Binary();
        } catch (Exception io) {
            System.err.println("XDMPDumpDoc: caught an io exception:");
            io.printStackTrace();
        }
    }
    
    public static void XDBCBooleanHandler(XDBCResultSequence rs, DocumentBuilder builder) 
            throws SAXException,
            SAXParseException {
        try {
            // Converts the item to a Java boolean and discards it.
            rs.getBoolean().as_boolean();
        } catch (Exception io) {
            System.err.println("XDMPDumpDoc: caught an io exception:");
            io.printStackTrace();
        }
    }
    
    public static void XDBCDateHandler(XDBCResultSequence rs, DocumentBuilder builder) 
            throws SAXException,
            SAXParseException {
        try {
            // Converts the item to a Date and discards it.
            rs.getDate().asDate();
        } catch (Exception io) {
            System.err.println("XDMPDumpDoc: caught an io exception:");
            io.printStackTrace();
        }
    }
    
    public static void XDBCDateTimeHandler(XDBCResultSequence rs, DocumentBuilder builder) 
            throws SAXException,
            SAXParseException {

        try {
            rs.getDateTime().asDate();
        } catch (Exception io) {
            System.err.println("XDMPDumpDoc: caught an io exception:");
            io.printStackTrace();
        }

    }
    
    public static void XDBCDecimalHandler(XDBCResultSequence rs, DocumentBuilder builder) 
            throws SAXException,
            SAXParseException {
        try {
            // Converts the item to a BigDecimal and discards it.
            rs.getDecimal().asBigDecimal();
        } catch (Exception io) {
            System.err.println("XDMPDumpDoc: caught an io exception:");
            io.printStackTrace();
        }

    }
    
    public static void XDBCIntegerHandler(XDBCResultSequence rs, DocumentBuilder builder) 
            throws SAXException,
            SAXParseException {
        try {
            rs.getInteger();
        } catch (Exception io) {
            System.err.println("XDMPDumpDoc: caught an io exception:");
            io.printStackTrace();
        }
    }
    
    public static void XDBCDoubleHandler(XDBCResultSequence rs, DocumentBuilder builder) 
            throws SAXException,
            SAXParseException {
        try {
            rs.getDouble();
        } catch (Exception io) {
            System.err.println("XDMPDumpDoc: caught an io exception:");
            io.printStackTrace();
        }
    }
    
    public static void XDBCDurationHandler(XDBCResultSequence rs, DocumentBuilder builder) 
            throws SAXException,
            SAXParseException {

        // Printed on every duration item; the debug field is not consulted.
        System.out.println("DEBUG: Starting XDBCDurationHandler...");

        try {
            rs.getDuration().asDuration();
        } catch (Exception io) {
            System.err.println("XDMPDumpDoc: caught an io exception:");
            io.printStackTrace();
        }
    }
    
    public static void XDBCDayTimeDurationHandler(XDBCResultSequence rs, DocumentBuilder builder) 
            throws SAXException,
            SAXParseException {

        // Printed on every day-time duration item; the debug field is not consulted.
        System.out.println("DEBUG: Starting XDBCDayTimeDurationHandler...");

        try {
            rs.getDayTimeDuration().asDuration();
        } catch (Exception io) {
            System.err.println("XDMPDumpDoc: caught an io exception:");
            io.printStackTrace();
        }
    }
    
    public static void XDBCYearMonthDurationHandler(XDBCResultSequence rs, DocumentBuilder builder) 
            throws SAXException,
            SAXParseException {

        // Printed on every year-month duration item; the debug field is not consulted.
        System.out.println("DEBUG: Starting XDBCYearMonthDurationHandler...");

        try {
            rs.getYearMonthDuration().asDuration();
        } catch (Exception io) {
            System.err.println("XDMPDumpDoc: caught an io exception:");
            io.printStackTrace();
        }
    }
    
    public static void XDBCFloatHandler(XDBCResultSequence rs, DocumentBuilder builder) 
            throws SAXException,
            SAXParseException {
        try {
            rs.getFloat();
        } catch (Exception io) {
            System.err.println("XDMPDumpDoc: caught an io exception:");
            io.printStackTrace();
        }
    }
    
    public static void XDBCGDayHandler(XDBCResultSequence rs, DocumentBuilder builder) 
            throws SAXException,
            SAXParseException {
        try {
            // The g-type handlers convert the item to a GregorianCalendar and discard it.
            rs.getGDay().asGregorianCalendar();
        } catch (Exception io) {
            System.err.println("XDMPDumpDoc: caught an io exception:");
            io.printStackTrace();
        }
    }
    
    public static void XDBCGMonthHandler(XDBCResultSequence rs, DocumentBuilder builder) 
            throws SAXException,
            SAXParseException {
        try {
            rs.getGMonth().asGregorianCalendar();
        } catch (Exception io) {
            System.err.println("XDMPDumpDoc: caught an io exception:");
            io.printStackTrace();
        }      
    }
    
    public static void XDBCGMonthDayHandler(XDBCResultSequence rs, DocumentBuilder builder) 
            throws SAXException,
            SAXParseException {

        try {
            rs.getGMonthDay().asGregorianCalendar();
        } catch (Exception io) {
            System.err.println("XDMPDumpDoc: caught an io exception:");
            io.printStackTrace();
        }

    }
    
    public static void XDBCGYearHandler(XDBCResultSequence rs, DocumentBuilder builder) 
            throws SAXException,
            SAXParseException {
        try {
            rs.getGYear().asGregorianCalendar();
        } catch (Exception io) {
            System.err.println("XDMPDumpDoc: caught an io exception:");
            io.printStackTrace();
        }
    }
    
    public static void XDBCGYearMonthHandler(XDBCResultSequence rs, DocumentBuilder builder) 
            throws SAXException,
            SAXParseException {
        try {
            rs.getGYearMonth().asGregorianCalendar();
        } catch (Exception io) {
            System.err.println("XDMPDumpDoc: caught an io exception:");
            io.printStackTrace();
        }
    }
    
    public static void XDBCHexBinaryHandler(XDBCResultSequence rs, DocumentBuilder builder) 
            throws SAXException,
            SAXParseException {
        try {
            rs.getHexBinary();
        } catch (Exception io) {
            System.err.println("XDMPDumpDoc: caught an io exception:");
            io.printStackTrace();
        }
    }
    
    public static void XDBCNodeHandler(XDBCResultSequence rs, DocumentBuilder builder) 
            throws SAXException,
            SAXParseException {
        try {
            // Starts at depth 0; if asNode returns a document node, it prints as a DOCUMENT_NODE
            // record through the default branch and its root element prints at depth 1.
            dumpNode(rs.getNode().asNode(), 0);
        } catch (Exception io) {
            // Any failure in conversion or printing is reported here and the loop in main moves on
            // to the next item.
            System.err.println("XDMPDumpDoc: caught an exception:");
            io.printStackTrace();
        }
    }
    
    public static void XDBCQNameHandler(XDBCResultSequence rs, DocumentBuilder builder) 
            throws SAXException,
            SAXParseException {
        try {
            rs.getQName();
        } catch (Exception io) {
            System.err.println("XDMPDumpDoc: caught an io exception:");
            io.printStackTrace();
        }
    }
    
    
    public static void XDBCStringHandler(XDBCResultSequence rs, DocumentBuilder builder) 
            throws SAXException,
            SAXParseException {
        try {
            rs.getString();
        } catch (Exception io) {
            System.err.println("XDMPDumpDoc: caught an io exception:");
            io.printStackTrace();
        }
        
    }
    
    public static void XDBCTimeHandler(XDBCResultSequence rs, DocumentBuilder builder) 
            throws SAXException,
            SAXParseException {
        try {
            // Converts the time item to a Date and discards it.
            rs.getTime().asDate();
        } catch (Exception io) {
            System.err.println("XDMPDumpDoc: caught an io exception:");
            io.printStackTrace();
        }
    }
    
  /**
   * Retrieve a document from the server and dispatch each result item
   * to the handler for its type, dumping nodes to STDOUT.
   * 
   * @param args
   */
  public static void main(String args[]) {

        try {            

            // quick command line check.
            if (args.length < 3)
            {
                // At least host, port and document URI are required; extra arguments are ignored.
                System.err.println("XDMPDOMCLIENT usage: java com.teldavel.xdmp.XDMPDumpDoc <host> <port> <doc-uri>");
                System.exit(-1);
            }
            
            // get a document builder factory
            factory = DocumentBuilderFactory.newInstance();
            // turn on or off whether or not the factory will validate
            factory.setValidating(isValidating);
            // Both settings come from the static fields and must be set before builders are
            // created in the loop.
            factory.setNamespaceAware(isNamespaceAware);
                
            //first, register an authenticator.
            Authenticator.setDefault(new XDMPAuthenticator(System.getProperty("xdmp.user", "user"),
                System.getProperty("xdmp.password", "pass")));

            // #### Parse command line arguments.
            String host = args[0];
            // A non-numeric port throws NumberFormatException, which the generic catch prints as a
            // stack trace.
            int port = Integer.parseInt(args[1]);            
            // Placed between double quotes in the query text, so the URI becomes a string literal
            // argument to doc().
            String uri = args[2];

            // #### Establish database connection.            
            XDBCConnection conn = new XDMPConnection(host, port);
            
            // create a query to retrieve the document
            String queryString = "doc(\"" + uri + "\")";
            // Query errors surface as XDBCXQueryException and go to the first catch, which prints
            // only the message.
            XDBCResultSequence rs = conn.createStatement().executeQuery(queryString);
            
            // Sets the result sequence's read buffer to 8192.
            rs.setBufferSize(8192);
            
            // iterate over the result set.
            boolean emptyResultSet = true;            
            // hasNext only checks for another item; next must be called before the item's type and
            // value can be read.
            while(rs.hasNext()) {
                
                // while there are results.
                emptyResultSet = false;
                // Moves to the item that getItemType and the handler will read.
                rs.next();
                
                // retrieve the type information.
                int itemType = rs.getItemType();
                
                // look up the method for this type.
                Method mh = (Method) typeDispatchTable.get(new Integer(itemType));
                // An unknown code stops the loop, so later items are skipped; the result sequence
                // is still closed below.
                if (mh == null)
                {
                    // null method means type code is unrecognized
                    System.err.println("Unrecognized type code: " + itemType);
                    break;
                }                
                // The receiver is null because every handler is static; a new builder is created
                // for each item.
                mh.invoke(null, new Object[] {rs, factory.newDocumentBuilder()});               
            }
            
            // close the result-set.
            if (rs != null) rs.close();
            
            // Stays true only when the first hasNext call returned false, so a loop that stops
            // early on an unknown code still counts as having results.
            if (emptyResultSet) {
                System.out.println("=========================");
                System.out.println("QUERY PRODUCED NO RESULTS");
                System.out.println("=========================");
            }       

        } catch (XDBCXQueryException xqe) {
            // Query failures print only the exception's string form, not a stack trace.
            System.err.println(xqe);
        } catch (Exception e) {
            // Any other failure, including reflection errors from invoke, prints a full stack
            // trace to standard error.
            e.printStackTrace(System.err);
        }
    }
}
