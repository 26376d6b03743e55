/*
 * Converts an XML error document, read from a Reader or a String, into a chain of XDBCException
 * objects linked through setNextException. makeException builds a non-validating, namespace-aware
 * SAX parser and feeds the input to the nested handler. The handler gathers element text into
 * frames, variables and data items, and hands each finished exception back through addException.
 * After the first error element closes, the handler throws a SAXParseException to stop parsing.
 * makeException hides that exception, reports any other failure as one more link, and clears the
 * chain fields before returning its head.
 */
package com.teldavel.xdmp;

import com.teldavel.xdbc.XDBCException;
import com.teldavel.xdbc.XDBCXQueryException;

import java.io.Reader;
import java.io.StringReader;
import java.util.Vector;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.DefaultHandler;

class XDMPErrorParser {
	protected SAXParserFactory factory = null;
	private static final boolean VALIDATING  = false;
	private static final boolean NAMESPACE   = true;

	/**
	 * Head and tail of the chain built during one makeException call; both are null between calls.
	 */
	protected XDBCException firstException = null;
	protected XDBCException lastException = null;

 public XDMPErrorParser()
 {
		factory = SAXParserFactory.newInstance(); 
		factory.setValidating(VALIDATING);
		factory.setNamespaceAware(NAMESPACE);
	}

 /**
  * Appends at the tail, so the chain keeps the order in which exceptions were added, and the first
  * one becomes the head.
  */
 public void addException(XDBCException e)
 {
	 if (lastException != null) {
		 lastException.setNextException(e);
	 } else
		 firstException = e;
	 lastException = e;
 }

 /**
  * Returns null when the input produces no error, title, warning or failure. SAX warnings and
  * errors reported while parsing are linked ahead of the exception built from the error element.
  */
 public XDBCException makeException(Reader r)
 {
  try {
		SAXParser		saxParser = factory.newSAXParser();

	 	/* Reading through Reader... */
	 	InputSource s = new InputSource(r);
	 	XDMPErrorHandler h = new XDMPErrorHandler(this);
 	 XMLReader reader = saxParser.getXMLReader();
	 	reader.setContentHandler(h);
	 	reader.setErrorHandler(h);
	 	saxParser.parse(s, h);
	} catch (SAXParseException spe) {
		// "End parse" is thrown to stop parsing after an error block; any other parse failure
		// is reported
		if (!"End parse".equals(spe.getMessage()))
			addException(new XDBCException("XDMPErrorParser: "+spe.getMessage(), spe));
	} catch (Exception e) {
		// Falls back to the class name so the report never reads "XDMPErrorParser: null".
		String message = e.getMessage();
		if (message == null)
			message = e.getClass().getName();
		addException(new XDBCException("XDMPErrorParser: "+message, e));
	}
	// The fields are cleared so that the next call starts a new chain instead of extending this
	// one.
	XDBCException result = firstException;
	firstException = null;
	lastException = null;
 	return result;
	}

 public XDBCException makeException(String s)
 {
	 return makeException(new StringReader(s));
 }

 /**
  * Parses a sample error document with one stack frame and one variable, and prints the resulting
  * exception.
  */
 public static void main(String[] args)
 {
	 String s = "<error xsi:schemaLocation=\"http://teldavel.com/xdmp/error error.xsd\" xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" xmlns=\"http://teldavel.com/xdmp/error\">" +
 "  <code>cannot fn:darin(document(\"books.xml\")/bk:books) -- arg1 ($t) is document(\"books.xml\")/bk:books, which is not of type empty</code>" +
 "  <message>cannot fn:darin(document(\"books.xml\")/bk:books) -- arg1 ($t) is document(\"books.xml\")/bk:books, which is not of type empty</message>" +
 "  <format-string>%m</format-string>" +
 "  <retryable>false</retryable>" +
 "  <data/>" +
 "  <expr/>" +
 "  <stack>" +
 "    <frame>" +
 "      <line>9</line>" +
 "      <variables>" +
 "        <variable>" +
 "          <name xmlns=\"\">book</name>" +
 "          <value xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\">document(\"books.xml\")/bk:books</value>" +
 "        </variable>" +
 "      </variables>" +
 "    </frame>" +
 "  </stack>" +
 "</error>";
	 XDMPErrorParser x = new XDMPErrorParser();
	 XDBCException e = x.makeException(s);
	 System.out.println("XDBCException is "+e);
 }

 public static class XDMPErrorHandler extends DefaultHandler {
  /**
   * Holds only the text seen since the last start or end tag, because both callbacks clear it; for
   * <line>9</line>, endElement sees "9".
   */
  private XDMPErrorParser parser = null;

  // Use StringBuffer to speed up
  private StringBuffer sb = null;
  
  /**
   * The state for one error, one frame and one variable is kept in separate field groups, and each
   * group is reset when its element starts or ends.
   */
  private String code = null;
  private String message = null;
  private String formatString = null;
	private boolean retryable = false;
	private String name = null;
	private String value = null;
	private String expr = null;
	private Vector variablesVector = null;
	private String uri = null;
	private String operation = null;
	private String contextItem = null;
	private int contextPosition = 0;
	private int line = 0;
	private Vector stackVector = null;
	private Vector dataVector = null;

	public XDMPErrorHandler(XDMPErrorParser parser)
	{
		super();
		this.parser = parser;
	
		sb = new StringBuffer(512);
	}
    
	public void startDocument()
	{
	}

	/**
	 * Any external entity resolves to empty input, so no outside resource is read.
	 */
	public InputSource resolveEntity(String publicId, String systemId)
	{
		// never load external entities
		return new InputSource(new StringReader(""));
	}
	
	public void startElement(String namespaceUri, String localName, String rawName, Attributes attributes)
	{
		// Dispatches on the first character before the exact name comparison. Names that do not
		// match are ignored, apart from the buffer being cleared.
		switch (localName.charAt(0)) {
		case 'd':
			// Only a data element creates the list, so datum elements outside data are dropped.
			if (localName.equals("data"))
				dataVector = new Vector();
			break;
		case 'e':
			if (localName.equals("error")) {
				code = null;
				message = null;
				formatString = null;
				retryable = false;
				dataVector = null;
				stackVector = null;
			}
			break;
		case 'f':
			if (localName.equals("frame")) {
				uri = null;
				line = 0;
				operation = null;
				variablesVector = null;
				contextItem = null;
				contextPosition = 0;
			}
			break;
		case 's':
			if (localName.equals("stack")) {
				stackVector = new Vector();
			}
			break;
		case 'v':
			if (localName.equals("variable")) {
				// clear name and value
				name = null;
				value = null;
			} else if (localName.equals("variables"))
				variablesVector = new Vector();
			break;
		}
		sb.delete(0, sb.length());
	}
	
	public void characters(char[] ch, int start, int length)
	{
		// The parser may deliver one text node in several chunks, so the chunks are appended
		// rather than stored.
		sb.append(ch, start, length);
	}
	
	/**
	 * Walks from the outermost frame inward and stops at the first class in com.teldavel.xdmp or
	 * com.teldavel.xdbc. For [endElement, SAX internals, makeException, App.run, App.main], the
	 * trace becomes [App.run, App.main].
	 */
	public void reduceStackTrace(XDBCException e)
	{
		StackTraceElement[] stacks = e.getStackTrace();
		if (stacks == null || stacks.length < 1)
			return;
		Vector stacksVector = new Vector(stacks.length);
		for (int i = stacks.length; i > 0; i--) {
			StackTraceElement ste = stacks[i-1];
			String s = ste.getClassName();
			if (s != null) {
				if (s.startsWith("com.teldavel.xdmp") ||
					s.startsWith("com.teldavel.xdbc"))
					break;
			}
			// Inserting at index 0 restores the original inner-to-outer order.
			stacksVector.add(0, ste);
		}
		e.setStackTrace((StackTraceElement[])stacksVector.toArray(new StackTraceElement[stacksVector.size()]));
	}

	public void endElement(String namespaceUri, String localName, String rawName) throws org.xml.sax.SAXException
	{
		switch (localName.charAt(0)) {
		case 'c':
			if (localName.equals("code"))
				code = sb.toString();
			else if (localName.equals("context-item"))
				contextItem = sb.toString();
			else if (localName.equals("context-position"))
				contextPosition = Integer.parseInt(sb.toString());
			break;
		case 'd':
			if (localName.equals("datum")) {
				if (dataVector != null)
					dataVector.add(sb.toString());
			}
			break;
		case 'e':
			if (localName.equals("error")) {
				// we finished one error block
				String[] cdata = null;
				XDBCXQueryException.Frame[] cframes = null;
				if (dataVector != null) {
					cdata = (String[])dataVector.toArray(new String[dataVector.size()]);
				}
				if (stackVector != null)
					cframes = (XDBCXQueryException.Frame[])stackVector.toArray(new XDBCXQueryException.Frame[stackVector.size()]);
				XDBCXQueryException ex = new XDBCXQueryException(code, message, formatString, retryable, cdata, cframes);
				// Stack trimming is applied before the exception is linked.
				reduceStackTrace(ex);
				parser.addException(ex);
				// reset error state
				code = null;
				message = null;
				formatString = null;
				retryable = false;
				dataVector = null;
				stackVector = null;
				// This message must match the string checked in makeException, or the stop would
				// be reported as a parse failure.
				throw new SAXParseException("End parse", null);
			} else if (localName.equals("expr"))
				expr = sb.toString();
			break;
		case 'f':
			if (localName.equals("format-string"))
				formatString = sb.toString();
			else if (localName.equals("frame")) {
				// end of one frame
				if (stackVector != null) {
					XDBCXQueryException.Variable[] vars = null;
					if (variablesVector != null)
						vars = (XDBCXQueryException.Variable[])variablesVector.toArray(new XDBCXQueryException.Variable[variablesVector.size()]);
					stackVector.add(new XDBCXQueryException.Frame(uri, line, operation, vars, contextItem, contextPosition));
				}
				uri = null;
				line = 0;
				operation = null;
				variablesVector = null;
				contextItem = null;
				contextPosition = 0;
			}
			break;
		case 'l':
			if (localName.equals("line"))
				line = Integer.parseInt(sb.toString());
			break;
		case 'm':
			if (localName.equals("message"))
				message = sb.toString();
			break;
		case 'n':
			if (localName.equals("name"))
				name = sb.toString();
			break;
		case 'o':
			if (localName.equals("operation"))
				operation = sb.toString();
			break;
		case 'r':
			if (localName.equals("retryable"))
				retryable = sb.toString().equals("true");
			break;
		case 't':
			if (localName.equals("title"))
				parser.addException(new XDBCException(sb.toString()));
			break;
		case 'u':
			if (localName.equals("uri"))
				uri = sb.toString();
			break;
		case 'v':
			if (localName.equals("value"))
				value = sb.toString();
			else if (localName.equals("variable")) {
				// end of one variable
				if (variablesVector != null)
					variablesVector.add(new XDBCXQueryException.Variable(name, value));
				name = null;
				value = null;
			} 
			break;
		}
		sb.delete(0, sb.length());
	}
	
	public void endDocument()
	{
	}
	
	/**
	 * Warnings and recoverable errors are linked into the chain instead of thrown, so parsing
	 * continues.
	 */
	public void warning(SAXParseException ee) 
	{

		String m = ee.getMessage();
		if (m == null)
			m = ee.getClass().getName();
		parser.addException(new XDBCException("XDMPErrorParser: SAX warning: "+m, ee));
	}
	
	public void error(SAXParseException ee) 
	{

		String m = ee.getMessage();
		if (m == null)
			m = ee.getClass().getName();
		parser.addException(new XDBCException("XDMPErrorParser: SAX error: "+m, ee));
	}
	
	public void fatalError(SAXParseException e) 
	{
	}
	
	private String getLocationString(SAXParseException ee)
	{
		StringBuffer str = new StringBuffer();

		String systemId = ee.getSystemId();
		if (systemId != null) {
			int index = systemId.lastIndexOf('/');
			if (index != -1)
				systemId = systemId.substring(index + 1);
			str.append(systemId);
		}
		str.append(':');
		str.append(ee.getLineNumber());
		str.append(':');
		str.append(ee.getColumnNumber());

		return str.toString();
	}

}
 
}
