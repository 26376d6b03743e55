/*
 * Runs an XQuery expression given on the command line against a host and port over an XDMP
 * connection, then walks the returned result sequence item by item. A static initializer builds a
 * table that maps the integer item type codes 0 to 21 to public static handler methods of this
 * same class. It finds them by reflection using the shared signature (XDBCResultSequence,
 * DocumentBuilder). For each item, main calls next(), reads the item's type code, looks up the
 * handler and invokes it reflectively with the sequence and a new DocumentBuilder from the factory
 * that main configures before the loop. Each handler reads the current item as its typed value and
 * prints it when debug is on; the node handler also prints the node tree through dumpNode.
 */
package com.teldavel.xdmp.util;

import com.teldavel.xdbc.XDBCConnection;
import com.teldavel.xdbc.XDBCDuration;
import com.teldavel.xdbc.XDBCResultSequence;
import com.teldavel.xdbc.XDBCSchemaTypes;
import com.teldavel.xdbc.XDBCStatement;
import com.teldavel.xdbc.XDBCXQueryException;
import com.teldavel.xdmp.XDMPConnection;

import java.lang.reflect.Method;
import java.math.BigDecimal;
import java.net.Authenticator;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;

/**
 * Holds only static state and static methods. The dispatch table, the handler signature and the
 * builder factory are shared by the initializer, main and the handlers, and the factory must be
 * set in main before any handler gets a builder.
 */
public class XDMPDOMClient
{
  ////////////////////
  //// ATTRIBUTES ////
  ////////////////////

  // Debugging information?

  private static final boolean debug = true;

  // Default DOM

  private static final String  DEFAULT_DOM_NAME       = "org.apache.xerces.parsers." +
    "SAXParser";

  // DOM instances

  private static DocumentBuilderFactory factory;

  // Validation?

  private static boolean isValidating           = false;
  /**
   * Passed to the factory in main together with isValidating, so every DocumentBuilder handed to a
   * handler is namespace aware and non-validating.
   */
  private static boolean isNamespaceAware       = true;
  private static boolean supportsSchemas        = true;
  private static boolean supportsFullSchemas    = false;

  // Dispatch table of handler methods, keyed by item type code.

  private static HashMap typeDispatchTable;
  /**
   * The class whose public methods fill the dispatch table; Class.getMethod only finds public
   * methods, so a handler made private or package-private would fail the lookup at class load.
   */
  private static Class   handlerClass;
  /**
   * The exact parameter list every handler must declare; getMethod matches parameter types
   * exactly, so a handler with any other signature throws NoSuchMethodException during static
   * initialization.
   */
  private static Class[] handlerArgTypes = new Class[2];

  // static initializer...

  static
  {
    // Any failure in this block, such as a class name that does not resolve or a handler that
    // getMethod cannot find, lands in the catch below and ends the JVM, so the class never runs
    // with a partly filled table.
    try
    {
      // Initialize runtime type dispatch table

      typeDispatchTable = new HashMap(25);

      // Looked up by string rather than a class literal, so moving or renaming this class without
      // updating the string makes loading fail and exit.
      handlerClass     =
        Class.forName("com.teldavel.xdmp.util.XDMPDOMClient");

      // Index 0 must be the sequence and index 1 the builder: this order must match each handler's
      // parameter order and the args2 array built in main.
      handlerArgTypes[0] =
        Class.forName("com.teldavel.xdbc.XDBCResultSequence");
      handlerArgTypes[1] =
        Class.forName("javax.xml.parsers.DocumentBuilder");

      // Keys are boxed Integers, and main looks them up with new Integer(type), which finds the
      // entry because Integer equality and hashing compare values. For example, item type code 18
      // retrieves XDBCNodeHandler, and a code outside 0 to 21 returns null, which stops the loop
      // in main.
      typeDispatchTable.put(new Integer(0),
                            handlerClass.getMethod
                            ("XDBCAnyURIHandler", handlerArgTypes));
      typeDispatchTable.put(new Integer(1),
                            handlerClass.getMethod
                            ("XDBCBase64BinaryHandler", handlerArgTypes));
      typeDispatchTable.put(new Integer(2),
                            handlerClass.getMethod
                            ("XDBCBooleanHandler", handlerArgTypes));
      typeDispatchTable.put(new Integer(3),
                            handlerClass.getMethod
                            ("XDBCDateHandler", handlerArgTypes));
      typeDispatchTable.put(new Integer(4),
                            handlerClass.getMethod
                            ("XDBCDateTimeHandler", handlerArgTypes));
      typeDispatchTable.put(new Integer(5),
                            handlerClass.getMethod
                            ("XDBCDecimalHandler", handlerArgTypes));
      typeDispatchTable.put(new Integer(6),
                            handlerClass.getMethod
                            ("XDBCIntegerHandler", handlerArgTypes));
      typeDispatchTable.put(new Integer(7),
                            handlerClass.getMethod
                            ("XDBCDoubleHandler", handlerArgTypes));
      typeDispatchTable.put(new Integer(8),
                            handlerClass.getMethod
                            ("XDBCDurationHandler", handlerArgTypes));
      typeDispatchTable.put(new Integer(9),
                            handlerClass.getMethod
                            ("XDBCDayTimeDurationHandler", handlerArgTypes));
      typeDispatchTable.put(new Integer(10),
                            handlerClass.getMethod
                            ("XDBCYearMonthDurationHandler", handlerArgTypes));
      typeDispatchTable.put(new Integer(11),
                            handlerClass.getMethod
                            ("XDBCFloatHandler", handlerArgTypes));
      typeDispatchTable.put(new Integer(12),
                            handlerClass.getMethod
                            ("XDBCGDayHandler", handlerArgTypes));
      typeDispatchTable.put(new Integer(13),
                            handlerClass.getMethod
                            ("XDBCGMonthHandler", handlerArgTypes));
      typeDispatchTable.put(new Integer(14),
                            handlerClass.getMethod
                            ("XDBCGMonthDayHandler", handlerArgTypes));
      typeDispatchTable.put(new Integer(15),
                            handlerClass.getMethod
                            ("XDBCGYearHandler", handlerArgTypes));
      typeDispatchTable.put(new Integer(16),
                            handlerClass.getMethod
                            ("XDBCGYearMonthHandler", handlerArgTypes));
      typeDispatchTable.put(new Integer(17),
                            handlerClass.getMethod
                            ("XDBCHexBinaryHandler", handlerArgTypes));
      typeDispatchTable.put(new Integer(18),
                            handlerClass.getMethod
                            ("XDBCNodeHandler", handlerArgTypes));
      typeDispatchTable.put(new Integer(19),
                            handlerClass.getMethod
                            ("XDBCQNameHandler", handlerArgTypes));
      typeDispatchTable.put(new Integer(20),
                            handlerClass.getMethod
                            ("XDBCStringHandler", handlerArgTypes));
      typeDispatchTable.put(new Integer(21),
                            handlerClass.getMethod
                            ("XDBCTimeHandler", handlerArgTypes));
    } catch (Exception e) {
      // Reports the failure and stack trace on stderr before System.exit(-1) ends the whole
      // process, including any other code that triggered loading of this class.
      System.err.println("XDMPDOMCLIENT: FATAL EXCEPTION DURING INITIALIZATION");
      e.printStackTrace();
      System.exit(-1);
    }
  }

  /////////////////////
  //// METHODS     ////
  /////////////////////

  /**
   * DUMP OUT THE DOM FOR VALIDATION
   */
  private static void dumpNode(Node node,
                               int indent)
  {
    // Guards calls such as the one from XDBCNodeHandler, whose asNode() result can be null, and
    // any null child item.
    if (node == null)
      return;
    String  nodeName  = node.getNodeName();
    short   nodeType  = node.getNodeType();
    String  nodeValue = node.getNodeValue();

    // Element nodes print only name and type; text nodes that are null or only whitespace print
    // nothing; every other node type, and non-blank text, prints name, type and quoted value.
    switch (nodeType)
    {
      case Node.ELEMENT_NODE:
        for (int i = 0; i < indent; i++)
          System.out.print("  ");
        System.out.println
          ("[NAME=" + nodeName + ", TYPE=" + decodeType(nodeType) +
           "]");
        break;
      case Node.TEXT_NODE:
        // A blank text node breaks out here; a text node with content has no break and falls
        // through into default so its value is printed.
        if (nodeValue == null || nodeValue.trim().equals(""))
          break;
      default:
        for (int i = 0; i < indent; i++)
          System.out.print("  ");
        System.out.println
          ("[NAME=" + nodeName + ", TYPE=" + decodeType(nodeType) +
           ", VALUE=" + "\"" + nodeValue + "\"" + "]");
        break;
    }

    // Children are visited whether or not this node printed a line, one indent level deeper each
    // time. For example, a root element at indent 0 prints flush left, and its text child at
    // indent 1 prints after two spaces. Attributes are not child nodes, so they are never printed.
    NodeList children = node.getChildNodes();
    for (int I=0; I < children.getLength(); I++) {
      dumpNode (children.item(I), indent+1);
    }
  }

  /**
   * Takes an int, so the short from getNodeType widens without a cast; any value not among the
   * twelve DOM node type constants gives UNKNOWN_NODE.
   */
  private static String decodeType (int type)
  {
    switch (type) {
      case Node.ELEMENT_NODE:                return "ELEMENT_NODE";
      case Node.ATTRIBUTE_NODE:              return "ATTRIBUTE_NODE";
      case Node.TEXT_NODE:                   return "TEXT_NODE";
      case Node.CDATA_SECTION_NODE:          return "CDATA_SECTION_NODE";
      case Node.ENTITY_REFERENCE_NODE:       return "ENTITY_REFERENCE_NODE";
      case Node.ENTITY_NODE:                 return "ENTITY_NODE";
      case Node.PROCESSING_INSTRUCTION_NODE: return
                                                    "PROCESSING_INSTRUCTION_NODE";
      case Node.COMMENT_NODE:                return "COMMENT_NODE";
      case Node.DOCUMENT_NODE:               return "DOCUMENT_NODE";
      case Node.DOCUMENT_TYPE_NODE:          return "DOCUMENT_TYPE_NODE";
      case Node.DOCUMENT_FRAGMENT_NODE:      return "DOCUMENT_FRAGMENT_NODE";
      case Node.NOTATION_NODE:               return "NOTATION_NODE";
    }
    return "UNKNOWN_NODE";
  }

  /**
   * Starts from the document element rather than the Document itself, so nodes beside the root,
   * such as a doctype or top-level comments, are not printed.
   */
  private static void dumpDOM (Document doc)
  {
    System.out.println ("Dumping DOM Contents:");
    System.out.println ("=====================");
    dumpNode (doc.getDocumentElement(), 0);
    System.out.println ("=====================");
    System.out.println ("End of DOM Contents.");
  }

  // Runtime type dispatch handlers

  public static void XDBCAnyURIHandler (XDBCResultSequence seq,
                                        DocumentBuilder builder)
  throws SAXException, SAXParseException
  {
    // Every handler follows this pattern. It prints debug banners, reads the current item in its
    // own type and prints it only when debug is on. Every Exception inside the try, not only I/O
    // errors, is caught and printed to stderr, so the loop in main moves on to the next item.
    if (debug) {
      System.out.println ("DEBUG: Starting XDBCAnyURIHandler...");
      System.out.println ("DEBUG: XDBCResultSequence is " + seq);
    }
    try {
      XDBCSchemaTypes.AnyURI res;
      // Reads the item that main's last next() call moved to; with debug off, the value is read
      // and then dropped.
      res = seq.getAnyURI();
      if (debug)
        System.out.println ("DEBUG: AnyURI result value is \"" + res.asString() + "\"");
    } catch (Exception e) {
      System.err.println ("XDMPDOMClient: caught an io exception:");
      e.printStackTrace();
    }
    if (debug)
      System.out.println ("DEBUG: Finished XDBCAnyURIHandler.");
  }

  public static void XDBCBase64BinaryHandler (XDBCResultSequence seq,
                                              DocumentBuilder builder)
    throws SAXException, SAXParseException
  {
    if (debug) {
      System.out.println ("DEBUG: Starting XDBCBase64BinaryHandler...");
      System.out.println ("DEBUG: XDBCResultSequence is " + seq);
    }
    try {
      XDBCSchemaTypes.Base64Binary res;
      // The raw bytes are turned into a String with the platform default charset for printing, so
      // non-text binary content prints as arbitrary characters.
      res = seq.getBase64Binary();
      if (debug)
        System.out.println ("DEBUG: Base64Binary result value is \"" + new String(res.as_byte_array()) + "\"");
    } catch (Exception e) {
      System.err.println ("XDMPDOMClient: caught an io exception:");
      e.printStackTrace();
    }
    if (debug)
      System.out.println ("DEBUG: Finished XDBCBase64BinaryHandler.");
  }

  public static void XDBCBooleanHandler (XDBCResultSequence seq,
                                         DocumentBuilder builder)
  throws SAXException, SAXParseException
  {
    if (debug) {
      System.out.println ("DEBUG: Starting XDBCBooleanHandler...");
      System.out.println ("DEBUG: XDBCResultSequence is " + seq);
    }
    try {
      boolean res;
      // Unwraps the schema boolean to a primitive, so the printed value is true or false.
      res = seq.getBoolean().as_boolean();
      if (debug)
        System.out.println ("DEBUG: Boolean result value is \"" + res + "\"");
    } catch (Exception e) {
      System.err.println ("XDMPDOMClient: caught an io exception:");
      e.printStackTrace();
    }
    if (debug)
      System.out.println ("DEBUG: Finished XDBCBooleanHandler.");
  }

  public static void XDBCDateHandler (XDBCResultSequence seq,
                                      DocumentBuilder builder)
  throws SAXException, SAXParseException
  {
    if (debug) {
      System.out.println ("DEBUG: Starting XDBCDateHandler...");
      System.out.println ("DEBUG: XDBCResultSequence is " + seq);
    }
    try {
      java.util.Date res;
      // asDate may yield null, which the branch below reports separately. Date.toString prints in
      // the JVM's default time zone, so the same item can print differently on different machines.
      res = seq.getDate().asDate();
      if (res == null) {
        if (debug)
          System.out.println ("DEBUG: Date result value is null");
      } else {
        if (debug)
          System.out.println ("DEBUG: Date result value is \"" + res.toString() + "\"");
      }
    } catch (Exception e) {
      System.err.println ("XDMPDOMClient: caught an io exception:");
      e.printStackTrace();
    }
    if (debug)
      System.out.println ("DEBUG: Finished XDBCDateHandler.");
  }

  public static void XDBCDateTimeHandler (XDBCResultSequence seq,
                                          DocumentBuilder builder)
  throws SAXException, SAXParseException
  {
    if (debug) {
      System.out.println ("DEBUG: Starting XDBCDateTimeHandler...");
      System.out.println ("DEBUG: XDBCResultSequence is " + seq);
    }
    try {
      java.util.Date res;
      // Same shape as XDBCDateHandler, but it reads the item through getDateTime.
      res = seq.getDateTime().asDate();
      if (res == null) {
        if (debug)
          System.out.println ("DEBUG: DateTime result value is null");
      } else {
        if (debug)
          System.out.println ("DEBUG: DateTime result value is \"" + res.toString() + "\"");
      }
    } catch (Exception e) {
      System.err.println ("XDMPDOMClient: caught an io exception:");
      e.printStackTrace();
    }
    if (debug)
      System.out.println ("DEBUG: Finished XDBCDateTimeHandler.");
  }

  public static void XDBCDecimalHandler (XDBCResultSequence seq,
                                         DocumentBuilder builder)
  throws SAXException, SAXParseException
  {
    if (debug) {
      System.out.println ("DEBUG: Starting XDBCDecimalHandler...");
      System.out.println ("DEBUG: XDBCResultSequence is " + seq);
    }
    try {
      BigDecimal res;
      // The null branch reports an absent value. BigDecimal.toString can use exponent notation, so
      // a value built from "1E+3" prints as 1E+3, not 1000.
      res = seq.getDecimal().asBigDecimal();
      if (res == null) {
        if (debug)
          System.out.println ("DEBUG: BigDecimal result value is null");
      } else {
        if (debug)
          System.out.println ("DEBUG: BigDecimal result value is \"" + res.toString() + "\"");
      }
    } catch (Exception e) {
      System.err.println ("XDMPDOMClient: caught an io exception:");
      e.printStackTrace();
    }
    if (debug)
      System.out.println ("DEBUG: Finished XDBCDecimalHandler.");
  }

  public static void XDBCIntegerHandler (XDBCResultSequence seq,
                                         DocumentBuilder builder)
  throws SAXException, SAXParseException
  {
    if (debug) {
      System.out.println ("DEBUG: Starting XDBCIntegerHandler...");
      System.out.println ("DEBUG: XDBCResultSequence is " + seq);
    }
    try {
      XDBCSchemaTypes.Integer res;
      // The debug line prints the value through as_int, so the printed form is a Java int.
      res = seq.getInteger();
      if (debug)
        System.out.println ("DEBUG: Integer result value is \"" + res.as_int() + "\"");
    } catch (Exception e) {
      System.err.println ("XDMPDOMClient: caught an io exception:");
      e.printStackTrace();
    }
    if (debug)
      System.out.println ("DEBUG: Finished XDBCIntegerHandler.");
  }

  public static void XDBCDoubleHandler (XDBCResultSequence seq,
                                        DocumentBuilder builder)
  throws SAXException, SAXParseException
  {
    if (debug) {
      System.out.println ("DEBUG: Starting XDBCDoubleHandler...");
      System.out.println ("DEBUG: XDBCResultSequence is " + seq);
    }
    try {
      XDBCSchemaTypes.Double res;
      // Printed through as_double, so Java double formatting applies; for example, one million
      // prints as 1.0E6.
      res = seq.getDouble();
      if (debug)
        System.out.println ("DEBUG: Double result value is \"" + res.as_double() + "\"");
    } catch (Exception e) {
      System.err.println ("XDMPDOMClient: caught an io exception:");
      e.printStackTrace();
    }
    if (debug)
      System.out.println ("DEBUG: Finished XDBCDoubleHandler.");
  }

  public static void XDBCDurationHandler (XDBCResultSequence seq,
                                          DocumentBuilder builder)
  throws SAXException, SAXParseException
  {
    if (debug) {
      System.out.println ("DEBUG: Starting XDBCDurationHandler...");
      System.out.println ("DEBUG: XDBCResultSequence is " + seq);
    }
    try {
      XDBCDuration res;
      // XDBCDuration's own toString decides the printed form; the null branch covers an absent
      // value.
      res = seq.getDuration().asDuration();
      if (res == null) {
        if (debug)
          System.out.println ("DEBUG: Duration result value is null");
      } else {
        if (debug)
          System.out.println ("DEBUG: Duration result value is \"" + res.toString() + "\"");
      }
    } catch (Exception e) {
      System.err.println ("XDMPDOMClient: caught an io exception:");
      e.printStackTrace();
    }
    if (debug)
      System.out.println ("DEBUG: Finished XDBCDurationHandler.");
  }

  public static void XDBCDayTimeDurationHandler (XDBCResultSequence seq,
                                                 DocumentBuilder builder)
  throws SAXException, SAXParseException
  {
    if (debug) {
      System.out.println ("DEBUG: Starting XDBCDayTimeDurationHandler...");
      System.out.println ("DEBUG: XDBCResultSequence is " + seq);
    }
    try {
      XDBCDuration res;
      // Reads the item through getDayTimeDuration but converts it with the same asDuration as the
      // general duration handler, so both print through XDBCDuration.
      res = seq.getDayTimeDuration().asDuration();
      if (res == null) {
        if (debug)
          System.out.println ("DEBUG: DayTimeDuration result value is null");
      } else {
        if (debug)
          System.out.println ("DEBUG: DayTimeDuration result value is \"" + res.toString() + "\"");
      }
    } catch (Exception e) {
      System.err.println ("XDMPDOMClient: caught an io exception:");
      e.printStackTrace();
    }
    if (debug)
      System.out.println ("DEBUG: Finished XDBCDayTimeDurationHandler.");
  }

  public static void XDBCYearMonthDurationHandler (XDBCResultSequence seq,
                                                   DocumentBuilder builder)
  throws SAXException, SAXParseException
  {
    if (debug) {
      System.out.println ("DEBUG: Starting XDBCYearMonthDurationHandler...");
      System.out.println ("DEBUG: XDBCResultSequence is " + seq);
    }
    try {
      XDBCDuration res;
      // Uses getYearMonthDuration and then the shared asDuration conversion, like the other
      // duration handlers.
      res = seq.getYearMonthDuration().asDuration();
      if (res == null) {
        if (debug)
          System.out.println ("DEBUG: YearMonthDuration result value is null");
      } else {
        if (debug)
          System.out.println ("DEBUG: YearMonthDuration result value is \"" + res.toString() + "\"");
      }
    } catch (Exception e) {
      System.err.println ("XDMPDOMClient: caught an io exception:");
      e.printStackTrace();
    }
    if (debug)
      System.out.println ("DEBUG: Finished XDBCYearMonthDurationHandler.");
  }

  public static void XDBCFloatHandler (XDBCResultSequence seq,
                                       DocumentBuilder builder)
  throws SAXException, SAXParseException
  {
    if (debug) {
      System.out.println ("DEBUG: Starting XDBCFloatHandler...");
      System.out.println ("DEBUG: XDBCResultSequence is " + seq);
    }
    try {
      XDBCSchemaTypes.Float res;
      res = seq.getFloat();
      // Printed through as_float; Java float formatting applies, so fractions that float cannot
      // hold exactly print with their rounded digits.
      if (debug)
        System.out.println ("DEBUG: Float result value is \"" + res.as_float() + "\"");
    } catch (Exception e) {
      System.err.println ("XDMPDOMClient: caught an io exception:");
      e.printStackTrace();
    }
    if (debug)
      System.out.println ("DEBUG: Finished XDBCFloatHandler.");
  }

  public static void XDBCGDayHandler (XDBCResultSequence seq,
                                      DocumentBuilder builder)
  throws SAXException, SAXParseException
  {
    if (debug) {
      System.out.println ("DEBUG: Starting XDBCGDayHandler...");
      System.out.println ("DEBUG: XDBCResultSequence is " + seq);
    }
    try {
      GregorianCalendar res;
      // GregorianCalendar.toString prints the class name and a bracketed dump of every calendar
      // field, not a formatted date, so the debug line is long.
      res = seq.getGDay().asGregorianCalendar();
      if (res == null) {
        if (debug)
          System.out.println ("DEBUG: GDay result value is null");
      } else {
        if (debug)
          System.out.println ("DEBUG: GDay result value is \"" + res.toString() + "\"");
      }
    } catch (Exception e) {
      System.err.println ("XDMPDOMClient: caught an io exception:");
      e.printStackTrace();
    }
    if (debug)
      System.out.println ("DEBUG: Finished XDBCGDayHandler.");
  }

  public static void XDBCGMonthHandler (XDBCResultSequence seq,
                                        DocumentBuilder builder)
  throws SAXException, SAXParseException
  {
    if (debug) {
      System.out.println ("DEBUG: Starting XDBCGMonthHandler...");
      System.out.println ("DEBUG: XDBCResultSequence is " + seq);
    }
    try {
      GregorianCalendar res;
      // Same pattern as XDBCGDayHandler, using getGMonth; the calendar dump shows all fields,
      // including those the value does not set.
      res = seq.getGMonth().asGregorianCalendar();
      if (res == null) {
        if (debug)
          System.out.println ("DEBUG: GMonth result value is null");
      } else {
        if (debug)
          System.out.println ("DEBUG: GMonth result value is \"" + res.toString() + "\"");
      }
    } catch (Exception e) {
      System.err.println ("XDMPDOMClient: caught an io exception:");
      e.printStackTrace();
    }
    if (debug)
      System.out.println ("DEBUG: Finished XDBCGMonthHandler.");
  }

  public static void XDBCGMonthDayHandler (XDBCResultSequence seq,
                                           DocumentBuilder builder)
  throws SAXException, SAXParseException
  {
    if (debug) {
      System.out.println ("DEBUG: Starting XDBCGMonthDayHandler...");
      System.out.println ("DEBUG: XDBCResultSequence is " + seq);
    }
    try {
      GregorianCalendar res;
      // Reads a month-and-day item through getGMonthDay and prints the calendar's field dump.
      res = seq.getGMonthDay().asGregorianCalendar();
      if (res == null) {
        if (debug)
          System.out.println ("DEBUG: GMonthDay result value is null");
      } else {
        if (debug)
          System.out.println ("DEBUG: GMonthDay result value is \"" + res.toString() + "\"");
      }
    } catch (Exception e) {
      System.err.println ("XDMPDOMClient: caught an io exception:");
      e.printStackTrace();
    }
    if (debug)
      System.out.println ("DEBUG: Finished XDBCGMonthDayHandler.");
  }

  public static void XDBCGYearHandler (XDBCResultSequence seq,
                                       DocumentBuilder builder)
  throws SAXException, SAXParseException
  {
    if (debug) {
      System.out.println ("DEBUG: Starting XDBCGYearHandler...");
      System.out.println ("DEBUG: XDBCResultSequence is " + seq);
    }
    try {
      GregorianCalendar res;
      // Reads a year item through getGYear; the null branch covers an absent calendar.
      res = seq.getGYear().asGregorianCalendar();
      if (res == null) {
        if (debug)
          System.out.println ("DEBUG: GYear result value is null");
      } else {
        if (debug)
          System.out.println ("DEBUG: GYear result value is \"" + res.toString() + "\"");
      }
    } catch (Exception e) {
      System.err.println ("XDMPDOMClient: caught an io exception:");
      e.printStackTrace();
    }
    if (debug)
      System.out.println ("DEBUG: Finished XDBCGYearHandler.");
  }

  public static void XDBCGYearMonthHandler (XDBCResultSequence seq,
                                            DocumentBuilder builder)
  throws SAXException, SAXParseException
  {
    if (debug) {
      System.out.println ("DEBUG: Starting XDBCGYearMonthHandler...");
      System.out.println ("DEBUG: XDBCResultSequence is " + seq);
    }
    try {
      GregorianCalendar res;
      // Reads a year-and-month item through getGYearMonth, then prints as the other calendar
      // handlers do.
      res = seq.getGYearMonth().asGregorianCalendar();
      if (res == null) {
        if (debug)
          System.out.println ("DEBUG: GYearMonth result value is null");
      } else {
        if (debug)
          System.out.println ("DEBUG: GYearMonth result value is \"" + res.toString() + "\"");
      }
    } catch (Exception e) {
      System.err.println ("XDMPDOMClient: caught an io exception:");
      e.printStackTrace();
    }
    if (debug)
      System.out.println ("DEBUG: Finished XDBCGYearMonthHandler.");
  }

  public static void XDBCHexBinaryHandler (XDBCResultSequence seq,
                                           DocumentBuilder builder)
  throws SAXException, SAXParseException
  {
    if (debug) {
      System.out.println ("DEBUG: Starting XDBCHexBinaryHandler...");
      System.out.println ("DEBUG: XDBCResultSequence is " + seq);
    }
    try {
      XDBCSchemaTypes.HexBinary res;
      // Printed through asString, the item's own text form, rather than as raw bytes as the base64
      // handler does.
      res = seq.getHexBinary();
      if (debug)
        System.out.println ("DEBUG: HexBinary result value is \"" + res.asString() + "\"");
    } catch (Exception e) {
      System.err.println ("XDMPDOMClient: caught an io exception:");
      e.printStackTrace();
    }
    if (debug)
      System.out.println ("DEBUG: Finished XDBCHexBinaryHandler.");
  }

  /**
   * The only handler whose output goes past one debug line. It prints the builder and then the
   * whole node tree through dumpNode, and dumpNode prints whether or not debug is on.
   */
  public static void XDBCNodeHandler (XDBCResultSequence seq,
                                      DocumentBuilder builder)
  throws SAXException, SAXParseException
  {
    if (debug) {
      System.out.println ("DEBUG: Starting XDBCNodeHandler...");
      System.out.println ("DEBUG: XDBCResultSequence is " + seq);
      System.out.println ("DEBUG: Builder            is " + builder);
    }
    try {
      XDBCSchemaTypes.Node n = seq.getNode();

      // When getNode returns null, only the debug message is printed here; the asNode call below
      // then throws NullPointerException, which the catch at the end reports.
      if (n == null) {
        if (debug)
          System.out.println ("DEBUG: Object result value is null");
          } else {
        if (debug)
          System.out.println ("DEBUG: Object result value is " + n);
      }

      // Converts the schema node wrapper into a W3C DOM Node so that dumpNode can walk it with the
      // standard DOM child accessors.
      Node res = n.asNode();

      if (res == null) {
        if (debug)
          System.out.println ("DEBUG: Node result value is null");
      } else {
        if (debug)
          System.out.println ("DEBUG: Node result value is " + res);
      }
      // Starts at indent 0; dumpNode itself returns on a null node, so no extra guard is needed
      // here.
      dumpNode (res, 0);
    } catch (Exception e) {
      System.err.println ("XDMPDOMClient: caught an exception:");
      e.printStackTrace();
    }
    if (debug)
      System.out.println ("DEBUG: Finished XDBCNodeHandler.");
  }

  public static void XDBCQNameHandler (XDBCResultSequence seq,
                                       DocumentBuilder builder)
  throws SAXException, SAXParseException
  {
    if (debug) {
      System.out.println ("DEBUG: Starting XDBCQNameHandler...");
      System.out.println ("DEBUG: XDBCResultSequence is " + seq);
    }
    try {
      XDBCSchemaTypes.QName res;
      // Reads a qualified name item and prints its asString form between quotes.
      res = seq.getQName();
      if (debug)
        System.out.println ("DEBUG: QName result value is \"" + res.asString() + "\"");
    } catch (Exception e) {
      System.err.println ("XDMPDOMClient: caught an io exception:");
      e.printStackTrace();
    }
    if (debug)
      System.out.println ("DEBUG: Finished XDBCQNameHandler.");
  }

  public static void XDBCStringHandler (XDBCResultSequence seq,
                                        DocumentBuilder builder)
  throws SAXException, SAXParseException
  {
    if (debug) {
      System.out.println ("DEBUG: Starting XDBCStringHandler...");
      System.out.println ("DEBUG: XDBCResultSequence is " + seq);
    }
    try {
      XDBCSchemaTypes.String res;
      // The wrapper type here is XDBCSchemaTypes.String, not java.lang.String, so asString is
      // needed to get printable text.
      res = seq.getString();
      if (debug)
        System.out.println ("DEBUG: String result value is \"" + res.asString() + "\"");
    } catch (Exception e) {
      System.err.println ("XDMPDOMClient: caught an io exception:");
      e.printStackTrace();
    }
    if (debug)
      System.out.println ("DEBUG: Finished XDBCStringHandler.");
  }

  public static void XDBCTimeHandler (XDBCResultSequence seq,
                                      DocumentBuilder builder)
  throws SAXException, SAXParseException
  {
    if (debug) {
      System.out.println ("DEBUG: Starting XDBCTimeHandler...");
      System.out.println ("DEBUG: XDBCResultSequence is " + seq);
    }
    try {
      java.util.Date res;
      // Reads a time item as a java.util.Date, so the printed text also shows a date part and time
      // zone from Date.toString.
      res = seq.getTime().asDate();
      if (res == null) {
        if (debug)
          System.out.println ("DEBUG: Time result value is null");
      } else {
        if (debug)
          System.out.println ("DEBUG: Time result value is \"" + res.toString() + "\"");
      }
    } catch (Exception e) {
      System.err.println ("XDMPDOMClient: caught an io exception:");
      e.printStackTrace();
    }
    if (debug)
      System.out.println ("DEBUG: Finished XDBCTimeHandler.");
  }

  /**
   * DRIVER FOR DEBUGGING; TAKES THE HOST, THE PORT AND THE
   * EXPRESSION TO EVALUATE AS COMMAND LINE ARGUMENTS
   *
   * @param args command-line arguments, which must specify the host,
   * port and an XDMP XQuery expression to evaluate
   */
  public static void main (String[] args) {
    // Needs at least host, port and expression; extra arguments are ignored. With fewer, it prints
    // usage and exits with status -1 before any connection is made.
    if (args.length < 3) {
      System.err.println
        ("XDMPDOMCLIENT usage: java com.teldavel.xdmp.XDMPDOMClient <host> <port> <xdmp-expression>");
      System.exit(-1);
    }

    try {
      // Tell user about our JAXP settings...

      if (debug) {
        // getProperty returns null when the property is unset, so the line prints "null" and the
        // following note is added.
        System.out.println ("The system property javax.xml.parsers.SAXParserFactory is" +
                            " set to " + System.getProperty ("javax.xml.parsers.SAXParserFactory"));
        if (System.getProperty ("javax.xml.parsers.SAXParserFactory") == null)
          System.out.println ("(Using default parser)");
      }

      // Create a J2SE DOM Document Builder factory

      factory = DocumentBuilderFactory.newInstance();
      // Must run before the loop, since each item's DocumentBuilder is created from this factory
      // with these settings.
      factory.setValidating     (isValidating);
      factory.setNamespaceAware (isNamespaceAware);

      // Authenticate.

      Authenticator a = new XDMPAuthenticator(System.getProperty("xdmp.user", "user"),
          System.getProperty("xdmp.password", "pass"));
      // setDefault is process-wide, so every authentication request made through java.net in this
      // JVM uses these credentials. They come from the xdmp.user and xdmp.password system
      // properties and fall back to fixed literals when those are unset.
      Authenticator.setDefault (a);

      // Specify the host and port, create a connection and statement, and
      // call executeQuery() ...

      String host = args[0];
      // A non-numeric port throws NumberFormatException here, which the generic catch at the end
      // prints as a stack trace.
      int    port = Integer.parseInt(args[1]);
      String expr = args[2];

      // Order matters: connection, then statement, then executeQuery. A query error is raised as
      // XDBCXQueryException and goes to the first catch, which prints only its toString.
      XDBCConnection connection = new XDMPConnection (host,port);
      XDBCStatement stmt        = connection.createStatement();
      XDBCResultSequence seq    = stmt.executeQuery(expr);

      // Printed before the buffer size is set and before any item is read.
      if (debug)
        System.out.println ("DEBUG: XDBCResultSequence returned is " + seq);

      // Configure the result sequence with a buffer size of 8192

      seq.setBufferSize(8192);

      // Now loop over each item in the sequence, calling
      // the appropriate method for each item.

      boolean seenItem    = false;
      int     sequenceNum = -1;

      // Each pass calls next() before reading the type code, so handlers always read the item just
      // moved to and never the position before the first item.
      while (seq.hasNext()) {
        seq.next();

        // Set on the first item only; it stays true even if the loop later stops on an unknown
        // type code, so the no-results banner is not shown in that case.
        if (!seenItem)
          seenItem = true;

        // dispatch to the appropriate handler for the current item in the
        // result sequence

        int    type    = seq.getItemType();
        // getItemType gives the code of the item next() just moved to; boxing it matches the
        // Integer keys from the static initializer.
        Method m       = (Method) typeDispatchTable.get (new Integer(type));

        // An unknown code stops processing of all remaining items, not just this one, but control
        // still reaches the close call after the loop.
        if (m == null) {
          System.err.println ("Unrecognized type code: " + type);
          break;
        }
        // A new DocumentBuilder is made for each item and is not shared between items.
        // newDocumentBuilder can throw ParserConfigurationException, which leaves the loop through
        // the generic catch.
        Object[] args2 = new Object[2]; args2[0] = seq; args2[1] = factory.newDocumentBuilder();

        // The target is null because the handlers are static, and their return value is void.
        // Anything a handler throws past its own catch comes back wrapped in
        // InvocationTargetException and ends the loop through the outer catch.
        m.invoke (null, args2);
      }

      // close down...

      if (seq != null)
        seq.close();

      // test for empty sequence...

      if (!seenItem) {
        // Reached only when hasNext was false on the first check, so the loop body never ran.
        System.out.println ("=========================");
        System.out.println ("QUERY PRODUCED NO RESULTS");
        System.out.println ("=========================");
      }
    } catch (XDBCXQueryException e) {
      // Query failures print only the exception's string form, without a stack trace; every other
      // exception prints its full trace in the next catch.
      System.err.println (e);
    } catch (Exception e) {
      // Covers everything else thrown in the try, including exceptions from invoke and any failure
      // before the loop; the sequence is then not closed.
      e.printStackTrace(System.err);
    }
  }
}
