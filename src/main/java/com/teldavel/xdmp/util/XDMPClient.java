package com.teldavel.xdmp.util;

import com.teldavel.xdbc.XDBCConnection;
import com.teldavel.xdbc.XDBCResultSequence;
import com.teldavel.xdbc.XDBCXQueryException;
import com.teldavel.xdmp.XDMPConnection;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.Authenticator;

import org.xml.sax.Attributes;
import org.xml.sax.ContentHandler;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Implementation of SAX ContentHandler interface for 
 * driving callbacks/events while 
 * traversing the TeldaVel XML document tree hierarchy.
 *
 * This basic framework could be extended to create
 * XDBC client applications which presents 
 * a result in a format specific to a 
 * particular application server e.g., JSP, servlets, etc. 
 *
 * 
 */

public class  XDMPClient extends DefaultHandler implements ContentHandler {

  private static final boolean debug = false;

  // Default parser name
  private static final String DEFAULT_PARSER_NAME = "org.apache.xerces.parsers.SAXParser";

  // Set validation defaults
  private  static  boolean setValidation = false;
  private  static  boolean setNameSpaces = true;
  private static boolean setSchemaSupport = true;
  private static boolean setSchemaFullSupport = false;

  /**
   * The count is static, so all handler instances add to one total for the run, and getCharCount
   * on any instance returns it.
   */
  private static int charCount = 0;

  public int getCharCount() {
    return charCount;
  }

  private String indent(int i) {
    StringBuffer sb = new StringBuffer();
    for  (int j = 0; j < i; j++) {
      sb.append(' ');
    }
    return sb.toString();
  }

  // Prints each attribute as name="value".
  private void dumpAttributes(Attributes attrs) {
    for (int i = 0; i < attrs.getLength(); i++) {
      System.out.print("\n");
      System.out.print (attrs.getQName(i));
      System.out.print("=\"");
      System.out.print(attrs.getValue(i));
      System.out.println("\"");
    }
  }

  /** Receive notification of the beginning of the document. */
  public void startDocument() {
    System.out.println("startDocument");
  }


  /** 
   * Receive notification of the beginning of an element.
   *
   */
  public void startElement(String namespaceURI,
                           String localName,
                           String qName,
                           Attributes atts) {
    System.out.println("startElement: " + qName);
  }

  /** Receive notification of character data. 
   *
   */
  public void characters(char[] ch, int offset, int length) {
    // SAX may split one text node across several calls, so a single text run can print on several
    // lines.
    System.out.println("characters: " + new String(ch, offset, length));
    charCount +=length;
 }

  public void endElement(String namespaceURI,
                         String localName,
                         String qName) {
    System.out.println("endElement: " + qName);
  }

  /** Receive notification of the end of the document. */
   public void endDocument() {
    System.out.println("endDocument");
   }


  public void warning(SAXParseException exception) {
    System.err.println("[Warning] "+
                       getLocationString(exception)+": "+
                       exception.getMessage());
  }

  public void error(SAXParseException exception) {
    System.err.println("[Error] "+
                       getLocationString(exception)+": "+
                       exception.getMessage());
  }

  /** Reports a fatal error. */
  public void fatalError(SAXParseException exception)
    throws SAXException {
    // The error is only reported and not rethrown.
    System.err.println("[Fatal Error] "+
                       getLocationString(exception)+": "+
                       exception.getMessage());
 }

  /** Returns a string of the location. */
  private String getLocationString(SAXParseException ex) {
    StringBuffer str = new StringBuffer();

    String systemId = ex.getSystemId();
    if (systemId != null) {
      // Only the last path segment of the system id is kept. For example, ".../docs/a.xml" at line
      // 12, column 5 gives "a.xml:12:5", and a null id gives ":12:5".
      int index = systemId.lastIndexOf('/');
      if (index != -1)
        systemId = systemId.substring(index + 1);
      str.append(systemId);
    }
    str.append(':');
    str.append(ex.getLineNumber());
    str.append(':');
    str.append(ex.getColumnNumber());

    return str.toString();
  }


 /** 
  *  Main loop for exercising this demo client.
  *  If the user passes no query expression on 
  *  the cmd line, the main loop reads a query expression
  *  from STDIN and passes it to the server for evaluation
  *  through the executeQuery interface.
  *
  *  The query result set is scanned and, based on the value 
  *  of XDBCResultSequence.getItemType(), a method may 
  *  be selected to handle the datatype that is returned.
  *
  *  This class may be used as a basis for an application
  *  that renders or "transcodes" the XML datatype 
  *  returned by a query to a templating language. 
  *
  */


  public static void main(String[] argv) {


   XDBCConnection conn = null;
   XDBCResultSequence result= null;
   try {

    // Host and port are required. A third argument is used as the query text; otherwise the query
    // is read from standard input until end of file.
    if (argv.length < 2) {
      System.err.println("XDMPClient usage: java com.teldavel.xdmp.util.XDMPClient HOST  PORT  < QUERY");
      System.exit(-1);
    }

    // This is installed JVM-wide before the connection is made, so HTTP authentication challenges
    // are answered with the xdmp.user and xdmp.password properties, "user" and "pass" if unset.
    Authenticator.setDefault(new XDMPAuthenticator(System.getProperty("xdmp.user", "user"),
        System.getProperty("xdmp.password", "pass")));
    String host = argv[0];
    // A non-numeric port throws NumberFormatException, which the generic handler below prints.
    int port = Integer.parseInt(argv[1]);

    String query = null;
    if (argv.length == 2) {
       BufferedReader is = new BufferedReader(
                           new InputStreamReader(System.in));
       StringBuffer query_buf = new StringBuffer();
       String line = null;
       while ( (line = is.readLine()) != null) {
          // The newline is added back so line breaks in the query are kept.
          query_buf.append(line + "\n");
       }
       query = query_buf.toString();
    }  else {
         query = argv[2];
    }

    // Create a conection object.
    conn = new XDMPConnection(host, port);

    // Create a statement object and execute the XQuery expression
    result = conn.createStatement().executeQuery(query);
    BufferedReader reader = null;

      // Display the XML results representation of the query
      while (result.hasNext()) {
          // A reader is taken for every item, including items that are skipped.
          reader = result.nextReader();
          int type = result.getItemType();

          System.out.println("XDMPClient: type = " + type);

          // Only item type 18 is parsed as XML; the other known types are skipped.
          switch (type) {
             case 0:
             case 1:
             case 2:
             case 3:
             case 4:
             case 5:
             case 6:
             case 7:
             case 8:
             case 9:
             case 10:
             case 11:
             case 12:
             case 13:
             case 14:
             case 15:
             case 16:
             case 17:
             case 19:
             case 20:
             case 21:
                 break;
             case 18:
                XMLReader parser;

                // The parser is loaded by class name at run time. If Xerces is not on the
                // classpath, the resulting exception goes to the generic handler.
                parser = (XMLReader)Class.forName(DEFAULT_PARSER_NAME).newInstance();
                // A new handler is made per item, but the character count is still shared.
                XDMPClient handler = new  XDMPClient();
                parser.setContentHandler(handler);
                parser.setErrorHandler(handler);
                parser.setFeature("http://xml.org/sax/features/validation",  setValidation);
                // FEATURE: Namespaces
                parser.setFeature("http://xml.org/sax/features/namespaces", setNameSpaces);
                // External entities are not resolved, so the parser does not fetch outside
                // resources referenced by a result.
                parser.setFeature("http://xml.org/sax/features/external-general-entities", false);
                parser.setFeature("http://xml.org/sax/features/external-parameter-entities", false);

                parser.parse(new InputSource(reader));
                break;
              default: 
                System.err.println("Unrecognized type code: " + type);
          }

      }
    } catch (SAXException  e) {
        // A SAXException may wrap the real cause. When it does, that cause's trace is printed
        // instead.
        Exception ee = e.getException();
        if (ee != null)
           ee.printStackTrace(System.err);
        else
           e.printStackTrace(System.err);
    } catch (XDBCXQueryException e) {
        // Query errors are printed as a message without a stack trace.
        System.err.println(e);
    } catch (Exception e) {
        e.printStackTrace(System.err);
    } finally {
        if (result != null) try { result.close(); } catch (Exception e) { }
        if (conn != null) try { conn.close(); } catch (Exception e) { }
    }
 }  // end main




}
