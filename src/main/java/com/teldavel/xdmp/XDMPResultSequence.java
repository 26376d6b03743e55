/*
 * Runs an XQuery against the server's /eval endpoint over HTTP and exposes the multipart response
 * as a forward-only cursor of typed items. Each constructor copies the locale and time zone from
 * the statement's connection and calls execute, which form-encodes the query and any external
 * variables, POSTs them with retries on socket errors, and wraps the response body in a multipart
 * buffer. next, nextInputStream and nextReader pull one part at a time; parseHeader turns each
 * part's headers into a numeric type code, and getNextType can read one part ahead, caching it in
 * nextis and nextType for the next call to use. The typed getters and get_ methods then read the
 * current item that next stored. close releases the HTTP connection and the buffer and lowers the
 * connection-wide open-results count that execute raised.
 */
package com.teldavel.xdmp;

import com.teldavel.xdbc.XDBCDuration;
import com.teldavel.xdbc.XDBCException;
import com.teldavel.xdbc.XDBCResultSequence;
import com.teldavel.xdbc.XDBCSchemaTypes;
import com.teldavel.xdbc.XDBCStatement;
import com.teldavel.xdbc.XDBCWarning;
import com.teldavel.xdbc.XDBCXName;
import com.teldavel.xdmp.util.XDMPLogger;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.math.BigDecimal;
import java.net.SocketException;
import java.net.URLEncoder;
import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Locale;
import java.util.TimeZone;

class XDMPResultSequence implements XDBCResultSequence
{
    /**
     * Shared by every instance; the toString output identifies which sequence wrote a log line.
     */
    static private XDMPLogger log = XDMPLogger.getXDMPLogger("com.teldavel.xdmp");
    /**
     * Socket failures while sending are retried at most this many times, so a query is sent up to
     * four times before the exception escapes.
     */
    private static final int MAX_RETRIES = 3; 
    /**
     * Stored as given and only reported back by getResultSequenceConcurrency; the public
     * constructor sets 0.
     */
    private int concurrency = 0;
    /**
     * 65536 bytes is the initial size handed to the multipart buffer.
     */
    static final int DEFAULT_BUFFERSIZE = 65536;
    /**
     * Read only when execute creates the buffer; setBufferSize changes the live buffer and leaves
     * this field alone.
     */
    private int bufferSize = DEFAULT_BUFFERSIZE;

    private XDMPConnection xconn = null;
    private XDMPStatement stmt = null;
    /**
     * Holds the response parts; null before a successful execute and after close, which is how the
     * cursor methods tell a finished sequence from a live one.
     */
    private XDMPMultipartBuffer mbuf = null;

    // -1 means no item type
    private Object currValue = null;
    /**
     * Set from parseHeader or from the peeked nextType each time the cursor advances; the getters
     * use it to choose between decimal and integer, the duration kinds, or text and string.
     */
    private int currType = -1;
    /**
     * Look-ahead cache filled by getNextType together with nextis, which holds the already fetched
     * part whose headers were parsed; -1 with a null stream means nothing is cached.
     */
    private int nextType = -1;
    private InputStream nextis = null;

    /**
     * Head and tail of a singly linked chain of warnings, so appendWarning adds in constant time
     * and getWarnings returns the head.
     */
    private XDBCWarning firstWarning = null;
    private XDBCWarning lastWarning = null;

    /**
     * Copied from the connection at construction and sent with the query; the date, time and
     * Gregorian item types also receive them when next builds them.
     */
    private Locale locale = null;
    private TimeZone timezone = null;

    /**
     * The connection of the latest attempt; execute closes it with true on every failure and close
     * closes it with false after the results are read.
     */
    private XDMPHttpConnection http = null;

    /**
     * Delegates to the buffer while results are open and returns null once close has cleared it.
     */
    public String getSnippet ()
    {
	if (mbuf != null)
	    return mbuf.getSnippet();
	else
	    return null;
    }

    /**
     * Executes the statement's query at once with no external variables, so a thrown XDBCException
     * means no result sequence exists and no open-results count was left raised.
     */
    public XDMPResultSequence(XDMPStatement stmt)
	throws XDBCException
    {
	this.stmt = stmt;
	xconn = ((XDMPConnection)stmt.getConnection());
	locale = xconn.getLocale ();
	timezone = xconn.getTimeZone ();
	concurrency = 0;
	execute (null,null);
	log.info("Created "+this);
    }

    /**
     * Same as the public constructor but records the given concurrency.
     */
    XDMPResultSequence(XDMPStatement stmt, int concurrency)
	throws XDBCException
    {
	this.stmt = stmt;
	xconn = ((XDMPConnection)stmt.getConnection());
	locale = xconn.getLocale ();
	timezone = xconn.getTimeZone ();
	this.concurrency = concurrency;
	execute (null,null);
	log.info("Created "+this);
    }


    /**
     * Both tables are keyed by XDBCXName and hold strings; a name is sent only when both tables
     * have an entry for it.
     */
    XDMPResultSequence(XDMPStatement stmt, int concurrency,
		       Hashtable externalVariables,
		       Hashtable externalVariableTypes)
	throws XDBCException
    {
	this.stmt = stmt;
	xconn = ((XDMPConnection)stmt.getConnection());
	locale = xconn.getLocale ();
	timezone = xconn.getTimeZone ();
	this.concurrency = concurrency;
	execute (externalVariables,externalVariableTypes);
	log.info("Created "+this);
    }

    /**
     * Lets an unclosed sequence still release its HTTP connection and open-results count; close
     * clears mbuf, so running this after an explicit close only logs.
     */
    protected void finalize () throws Throwable
    {
	log.debug("Running finalizer for XDMPResultSequence "+this);
	close ();
    }

    /**
     * Builds the form body, sends it, and on status 200 leaves mbuf ready to read; every other
     * outcome throws an XDBCException, with non-XDBC exceptions wrapped at the end.
     */
    private void execute (Hashtable externalVariables,
			  Hashtable externalVariableTypes)
	throws XDBCException
    {
	log.debug("ResultSequence execute(): " + stmt.getXQuery());
	try {
	    String query = "";
	    query += "xquery=";
	    // The query text is URL-encoded as UTF-8 because the body is sent as
	    // application/x-www-form-urlencoded.
	    query += URLEncoder.encode(stmt.getXQuery(), "UTF-8");
	    query += "&locale="+locale.toString ();
	    // getOffset gives milliseconds for the current instant, including daylight time, so a zone
	    // two hours ahead of UTC sends 7200000 / 1000 = 7200.
	    query += "&tzoffset="+
		timezone.getOffset (new Date().getTime()) / 1000; // in seconds
	    log.debug2 ("Timezone offset (in hours) is " +
			timezone.getOffset (new Date().getTime())/1000/3600);
	    // External variables are sent only when both tables are given; a missing table drops all
	    // of them.
	    if ((externalVariables!=null)&&(externalVariableTypes!=null)) {
		Enumeration keys = externalVariables.keys();
		// count advances for every key, even one skipped for a missing value or type, so the
		// indexes can have gaps: with three keys where the second lacks a type, the fields are
		// evn0 to evv0 and evn2 to evv2.
		int count = 0;
		while (keys.hasMoreElements()) {
		    XDBCXName key = (XDBCXName)(keys.nextElement());
		    String value = (String)(externalVariables.get(key));
		    String type = (String)(externalVariableTypes.get(key));
		    if ((value!=null)&&(type!=null)) {
			query += "&evn"+count;
			query += "=";
			// A name without a namespace is sent with an empty evn field.
			query += URLEncoder.encode
			    (((key.getNamespace()==null)? "" :
				  key.getNamespace()), "UTF-8");
			query += "&evl"+count;
			query += "=";
			query += URLEncoder.encode(key.getLocalName(), "UTF-8");
			query += "&evt"+count;
			query += "=";
			query += URLEncoder.encode(type, "UTF-8");
			query += "&evv"+count;
			query += "=";
			query += URLEncoder.encode(value, "UTF-8");
		    }
		    count++;
		}
		
	    }
	    
	    log.debug2("Query is "+query);
	    
	    int retries = 0;
	    // Each pass is one attempt: a SocketException while sending retries, any other failure
	    // ends the loop by throwing, and a 200 response returns.
	    while (true) {
		// The open-results count is raised before every attempt, so every failing path below must
		// lower it once. On success it stays raised until close() lowers it.
		// keep count of open results and connections
		XDMPConnection.incrOpenResults();
		try {
		    // A new connection is opened for every attempt, replacing the one a failed attempt
		    // closed.
		    http = new XDMPHttpConnection(xconn,"/eval","POST",
						  "application/x-www-form-urlencoded");
		    OutputStream os = http.getOutputStream();
		    http.writeHeaders(query.length());
		    os.write(query.getBytes());
		    os.flush();
		} catch (SocketException se) {
		    log.info("Retrying query after socket exception");
		    XDMPConnection.decrOpenResults();
		    if (http != null)
			http.close(true);
		    // retries counts socket failures: the fourth one makes it 4, which exceeds MAX_RETRIES
		    // and rethrows.
		    if (++retries > MAX_RETRIES)
			throw(se);
		    continue;
		} catch (Exception e) {
		    // Any other failure to send, such as a host that cannot be reached, also releases the
		    // count and the connection.
		    XDMPConnection.decrOpenResults();
		    if (http != null)
			http.close(true);
		    throw(e);
		}
		// From here the request has been sent, so no further retry happens; any failure reading
		// the response releases the count and connection just like a send failure.
		try {
		    InputStream is = http.getInputStream(false);
		    int code = http.getResponseCode();
		    log.debug("Http response code is "+code);
		    
		    // Check for errors
		    switch (code) {
		    case 200: 
			String ctyp = http.getContentType();
			int startBoundary = 0;
			String boundary;
			if (ctyp != null) {
			    // The boundary is the text after the last '=' in the content type, so
			    // "multipart/mixed; boundary=xyz" gives "xyz"; with no '=' lastIndexOf yields -1
			    // and the whole content type becomes the boundary.
			    startBoundary = ctyp.lastIndexOf("=") + 1;
			    boundary = ctyp.substring(startBoundary);
			} else {
			    boundary = null;
			}
			// On success the open-results count stays raised and the connection stays open, both
			// owned by this sequence until close.
			mbuf = new XDMPMultipartBuffer(
					   is, boundary != null ? boundary.getBytes() : null, 
		bufferSize, http.getContentLength());
			return;
		    // The server's error body is parsed into an exception, which the catch below lets
		    // through after releasing the count and connection.
		    case 500: // internal server error
			InputStreamReader errstream = 
			    new InputStreamReader(http.getErrorStream());
			throw(new XDMPErrorParser().makeException(errstream));
		    case -1: // client-side problem, e.g., server closed connection
			throw(new XDBCException(xconn.tagError("No response received -- broken server connection")));
		    case 404: // not found
			throw(new XDBCException(xconn.tagError("Not Found: bad request or not an XDBC server")));
		    // Codes not listed above are reported with the HTTP response message, or with the
		    // numeric code when no message exists.
		    default:
			String msg = http.getResponseMessage();
			if (msg == null)
			    msg = "Unknown HTTP error: code="+http.getResponseCode();
			throw(new XDBCException(xconn.tagError(msg)));
		    }
		} catch (Exception e) {
		    XDMPConnection.decrOpenResults();
		    if (http != null)
			http.close(true);
		    throw(e);
		}
	    }
	} catch (XDBCException xe) {
	    // XDBCExceptions from the error cases pass through unchanged, while other exceptions,
	    // including a SocketException after the last retry, are wrapped with their message or,
	    // when that is null, their class name.
	    throw(xe);
	} catch (Exception e) {
	    String message = e.getMessage();
	    if (message == null)
		message = e.getClass().getName();
	    throw(new XDBCException(message, e));
	}
    }

    public void close () throws XDBCException
    {
	// Only an open buffer is closed, so the count is lowered once per successful execute; later
	// calls find mbuf null and go straight to the log line.
	if (mbuf != null && !mbuf.isClosed()) {
	    try {
		http.close(false);
		mbuf.close();
	    } catch (IOException e) {
		String message = e.getMessage();
		if (message == null)
		    message = e.getClass().getName();
		throw(new XDBCException(message, e));
	    } finally {
		// Done in finally so that an IOException from either close still releases the slot, and
		// clearing mbuf stops a later close from lowering the count again.
		XDMPConnection.decrOpenResults();
		// make sure we don't close more than once, e.g. in finalize()
		mbuf = null;
	    }
	}
	log.info("Closed "+this);
    }

    public XDBCStatement getStatement()
    {
	return stmt;
    }

    /**
     * Returns the value recorded at construction.
     */
    public int getResultSequenceConcurrency() throws XDBCException 
    {
        return concurrency;
    }

    /**
     * -1 before the first item, after the sequence ends, or when no item is current.
     */
    public int getItemType ()
    {
        return currType;
    }

    /**
     * Peeks without moving the cursor: the first call fetches the next part and parses its
     * headers, and later calls return the cached code until next or nextInputStream consumes it.
     * Returns -1 after close or at the end, and throws if the buffer is closed while still held.
     */
    public int getNextType () throws XDBCException
    {
        if (mbuf==null )
           return -1;
        if(mbuf.isClosed())
           throw new XDBCException("XDMPResultSequence closed.");
        
	if (nextis == null && nextType == -1) {
	    nextis = mbuf.nextStream();
	    // An exhausted buffer leaves the cache empty, so each later call asks the buffer again
	    // rather than remembering the end.
	    if (nextis == null)
		nextType = -1;
	    else 
		nextType = parseHeader(nextis);
	}

	return nextType;
    }

    /**
     * Prints the cursor and look-ahead state to standard output instead of the logger.
     */
    private void debugState (String msg)
    {
	System.out.println ("*** "+msg+": currType = "+currType+" and currValue = "+currValue);
	System.out.println ("*** "+msg+": nextType = "+nextType+" and nextis = "+nextis);
    }

    /**
     * Reads header lines from the shared buffer up to the blank line that ends them and maps them
     * to the type codes that next switches on; is is read only when an error header makes the
     * part's body an error report.
     */
    int parseHeader(InputStream is) 
	throws XDBCException 
    {
	boolean foundErrorHeader = false;
	String contentType = null; 
	// STRING is the default type, not XML.
	int primitiveType = 20;
	String line;
	// A null header means the headers ended without a blank line; the code collected so far is
	// returned.
	while ((line = mbuf.getHeader()) != null) {
	    if (line.length() == 0) { // blank line
		break;
	    } else {
		line = line.trim();
		// X-Primitive values are taken from the trimmed original line, not this lowercased copy,
		// because type names such as dateTime and QName are matched with their case.
		String dnline = line.toLowerCase(); // downcased line to make parsing easier
		// When both Content-Type and X-Primitive appear, whichever comes later sets the code,
		// since each overwrites primitiveType.
		if (dnline.startsWith("content-type:")) {
		    // 13 is the length of "content-type:"; any content type not listed keeps the code
		    // already set.
		    contentType = dnline.substring(13).trim();
		    log.debug("parseHeader: contentType is "+contentType);
		    if (contentType.equals("text/xml")) {
			primitiveType = 18;
		    } else if (contentType.equals("text/html")) {
			primitiveType = 20;
		    } else if (contentType.equals("text/plain")) {
			primitiveType = 22;
		    }
		} else if (dnline.startsWith("x-primitive:")) {
		    // 12 is the length of "x-primitive:".
		    String primitiveTypeName = line.substring(12).trim();
		    log.debug("parseHeader: primitiveType is "+primitiveTypeName);
		    // Names are compared exactly; anySimpleType, string and any unrecognised name all give
		    // 20, and node() and text() share the codes of text/xml and text/plain.
		    if (primitiveTypeName.equals("anyURI")) 
			primitiveType = 0;
		    else if (primitiveTypeName.equals("base64Binary")) 
			primitiveType = 1;
		    else if (primitiveTypeName.equals("boolean")) 
			primitiveType = 2;
		    else if (primitiveTypeName.equals("date")) 
			primitiveType = 3;
		    else if (primitiveTypeName.equals("dateTime")) 
			primitiveType = 4;
		    else if (primitiveTypeName.equals("decimal")) 
			primitiveType = 5;
		    else if (primitiveTypeName.equals("integer")) 
			primitiveType = 6;
		    else if (primitiveTypeName.equals("double")) 
			primitiveType = 7;
		    else if (primitiveTypeName.equals("duration")) 
			primitiveType = 8;
        	    else if (primitiveTypeName.equals("dayTimeDuration")) 
			primitiveType = 9;
		    else if (primitiveTypeName.equals("yearMonthDuration")) 
			primitiveType = 10;
		    else if (primitiveTypeName.equals("anySimpleType")) 
			primitiveType = 20;
		    else if (primitiveTypeName.equals("float")) 
			primitiveType = 11;
		    else if (primitiveTypeName.equals("gDay")) 
			primitiveType = 12;
		    else if (primitiveTypeName.equals("gMonth")) 
			primitiveType = 13;
		    else if (primitiveTypeName.equals("gMonthDay")) 
			primitiveType = 14;
		    else if (primitiveTypeName.equals("gYear")) 
			primitiveType = 15;
		    else if (primitiveTypeName.equals("gYearMonth")) 
			primitiveType = 16;
		    else if (primitiveTypeName.equals("hexBinary")) 
			primitiveType = 17;
		    else if (primitiveTypeName.equals("QName")) 
			primitiveType = 19;
		    else if (primitiveTypeName.equals("string")) 
			primitiveType = 20;
		    else if (primitiveTypeName.equals("time")) 
			primitiveType = 21;
		    else if (primitiveTypeName.equals("binary()")) 
			primitiveType = 23;
		    else if (primitiveTypeName.equals("text()")) 
			primitiveType = 22;
		    else if (primitiveTypeName.equals("node()")) 
			primitiveType = 18;
		    else // Default.
			primitiveType = 20;
		} else if (dnline.startsWith("x-error:")) {
		    log.debug("parseHeader: x-error encountered");
		    foundErrorHeader = true;
		    // continue to parse the rest of the headers.
		    // An error header trumps an x-primitive header.
		} // ...else unknown header
	    }
	}
	// The error body is read through a reader over this part and turned into an exception, so the
	// caller sees the server's error instead of an item.
	if (foundErrorHeader) {
	    // It is error, so do not change primitiveType or contentType
	    BufferedReader reader =
		mbuf.getReader(is);
	    throw(new XDMPErrorParser().makeException(reader));
	} else {
	    return primitiveType;
	}
    }

    /**
     * Advances to the next part and builds a typed value over its stream, storing it as currValue
     * with its code as currType. Returns null once the sequence has ended or close has run, and
     * throws when the buffer is closed while still held.
     */
    public Object next()
	throws XDBCException
    {
        if (mbuf==null )
           return null;
        if(mbuf.isClosed())
           throw new XDBCException("XDMPResultSequence closed.");

        InputStream is = null;

	// A part peeked by getNextType already had its headers parsed, so its cached code is used
	// instead of parsing again.
	if (nextis != null) {
	    is = nextis;
	    currType = nextType;

	    // Important: we want to advance the buffer past the header.
	    // We don't need a reader, but it is a convenient
	    // way to get the stream without having to redesign a new API
	    // for MultipartBuffer
	    mbuf.getReader(is);
	    nextis = null;
	    nextType = -1;
	} else {
	    if (mbuf==null )
		return null;
	    is = mbuf.nextStream();
	    nextType = -1;
	    // End of the sequence. Closing frees the open-result slot, and clearing mbuf makes later
	    // calls return null or false and makes isClosed() report true.
	    if (is == null) {
		log.debug("mbuf.nextStream() was null");
		currType = -1;
		currValue = null;
		close();
		return null;
	    }
	    currType = parseHeader(is);

	    // Important: we want to advance the buffer past the header.
	    // We don't need a reader, but it is a convenient
	    // way to get the stream without having to redesign a new API
	    // for MultipartBuffer
	    mbuf.getReader(is);
	}

	// Each code builds the matching XDMPSchemaTypes wrapper over the part's stream; the date, time
	// and Gregorian types also get the connection's time zone and locale, and any code outside 0
	// to 23 falls back to a string.
	switch (currType) {
	case 0:
	    currValue = new XDMPSchemaTypes.AnyURI (is);
	    break;
	case 1:
	    currValue = new XDMPSchemaTypes.Base64Binary (is);
	    break;
	case 2:
	    currValue = new XDMPSchemaTypes.Boolean (is);
	    break;
	case 3:
	    currValue = new XDMPSchemaTypes.Date (is,timezone,locale);
	    break;
	case 4:
	    currValue = new XDMPSchemaTypes.DateTime (is,timezone,locale);
	    break;
	case 5:
	    currValue = new XDMPSchemaTypes.Decimal (is);
	    break;
	case 6:
	    currValue = new XDMPSchemaTypes.Integer (is);
	    break;
	case 7:
	    currValue = new XDMPSchemaTypes.Double (is);
	    break;
	case 8:
	    currValue = new XDMPSchemaTypes.Duration (is);
	    break;
	case 9:
	    currValue = new XDMPSchemaTypes.DayTimeDuration (is);
	    break;
	case 10:
	    currValue = new XDMPSchemaTypes.YearMonthDuration (is);
	    break;
	case 11:
	    currValue = new XDMPSchemaTypes.Float (is);
	    break;
	case 12:
	    currValue = new XDMPSchemaTypes.GDay (is,timezone,locale);
	    break;
	case 13:
	    currValue = new XDMPSchemaTypes.GMonth (is,timezone,locale);
	    break;
	case 14:
	    currValue = new XDMPSchemaTypes.GMonthDay (is,timezone,locale);
	    break;
	case 15:
	    currValue = new XDMPSchemaTypes.GYear (is,timezone,locale);
	    break;
	case 16:
	    currValue = new XDMPSchemaTypes.GYearMonth (is,timezone,locale);
	    break;
	case 17:
	    currValue = new XDMPSchemaTypes.HexBinary (is);
	    break;
	case 18:
	    currValue = new XDMPSchemaTypes.Node (is);
	    break;
	case 19:
	    currValue = new XDMPSchemaTypes.QName (is);
	    break;
	case 20:
	    currValue = new XDMPSchemaTypes.String (is);
	    break;
	case 21:
	    currValue = new XDMPSchemaTypes.Time (is,timezone,locale);
	    break;
	case 22:
	    currValue = new XDMPSchemaTypes.Text (is);
	    break;
	case 23:
	    currValue = new XDMPSchemaTypes.Binary (is);
	    break;
	default:
	    // By default, convert to String.
	    currValue = new XDMPSchemaTypes.String (is);
	    break;
	}
	log.debug("Result Sequence next(): currType = "+currType);
        return currValue;
    }

    /**
     * Advances the cursor through nextInputStream and has the buffer wrap the part in a reader;
     * returns null at the end of the sequence.
     */
    public BufferedReader nextReader()
	throws XDBCException
    {
        InputStream is = nextInputStream();
        if (is == null)
            return null;
        else
            return (mbuf!=null)? mbuf.getReader(is) : null;
    }

    /**
     * Advances like next but hands back the part stream without building a typed value, so
     * currType changes while currValue keeps the previous item.
     */
    public InputStream nextInputStream()
	throws XDBCException
    {
        InputStream is = null;
        if (mbuf==null )
           return null;
        if(mbuf.isClosed())
           throw new XDBCException("XDMPResultSequence closed.");

	if (nextis != null) {
	    is = nextis;
	    currType = nextType;
	    nextis = null;
	    nextType = -1;
	} else {
	    is = mbuf.nextStream();
	    
	    nextType = -1;
	    
	    // Reaching the end closes the sequence here too, freeing the open-result slot.
	    if (is == null) {
		currType = -1;
		currValue = null;
		close();
		return null;
	    }
	    
	    currType = parseHeader(is);
	}

	return is;
    }
    
    /**
     * Delegates to the buffer; false once close has cleared it.
     */
    public boolean hasNext()
	throws XDBCException
    {
        if (mbuf==null )
           return false;
        if(mbuf.isClosed())
           throw new XDBCException("XDMPResultSequence closed.");
        return mbuf.hasNext();
    }

    public Iterator iterator ()
    {
	return new XDMPResultIterator (this);
    }

    /**
     * Non-positive sizes are ignored, and so is any size once the sequence is closed, since the
     * change goes to the live buffer.
     */
    public void setBufferSize (int size)
    {
	if (size <= 0)
	    return;  // size must be greater than zero
	else if (mbuf==null )
	    return;
	else 
	   mbuf.setBufferSize(size);
    }

    /**
     * 0 means no buffer exists because the sequence is closed or finished.
     */
    public int getBufferSize ()
    {
	if (mbuf==null )
	    return 0;
        else 
            return mbuf.getBufferSize();
    }

    /**
     * Reuses an exception that already is a warning, otherwise wraps it with its message or, when
     * that is null, its class name, then links it after the current tail.
     */
    private void appendWarning (XDBCException exception)
    {
	XDBCWarning warning = null;
	if (exception instanceof XDBCWarning)
	    warning = (XDBCWarning)exception;
	else {
	    String message = exception.getMessage();
	    if (message == null)
		message = exception.getClass().getName();
	    warning = new XDBCWarning (message,exception);
	}

	if (lastWarning != null)
	    lastWarning.setNextWarning (warning);
	else
	    firstWarning = warning;	    
	lastWarning = warning;
    }

    public XDBCWarning getWarnings ()
    {
	return firstWarning;
    }

    /**
     * Drops the whole chain; the next append starts a new one at the head.
     */
    public void clearWarnings ()
    {
	firstWarning = null;
	lastWarning = null;
    }

    /**
     * True once close, whether called directly or at the end of the sequence, has cleared mbuf;
     * otherwise the buffer's own state.
     */
    public boolean isClosed() throws XDBCException 
    {
        if (mbuf==null )
          return true;
        else return mbuf.isClosed();
    }

    /**
     * Like the other typed getters below, this casts the current item, so it returns null when no
     * item is current and throws ClassCastException when the item has another type.
     */
    public XDBCSchemaTypes.AnyURI getAnyURI ()
    {
	log.debug2("getAnyURI(): current value is "+currValue);
	return ((XDBCSchemaTypes.AnyURI) currValue);
    }

    public XDBCSchemaTypes.Base64Binary getBase64Binary ()
    {
	log.debug2("getBase64Binary(): current value is "+currValue);
	return ((XDBCSchemaTypes.Base64Binary) currValue);
    }

    public XDBCSchemaTypes.Boolean getBoolean ()
    {
	log.debug2("getBoolean(): current value is "+currValue);
	return ((XDBCSchemaTypes.Boolean) currValue);
    }

    public XDBCSchemaTypes.Date getDate ()
    {
	log.debug2("getDate(): current value is "+currValue);
	return ((XDBCSchemaTypes.Date) currValue);
    }

    public XDBCSchemaTypes.DateTime getDateTime ()
    {
	log.debug2("getDateTime(): current value is "+currValue);
	return ((XDBCSchemaTypes.DateTime) currValue);
    }

    public XDBCSchemaTypes.Decimal getDecimal ()
    {
	log.debug2("getDecimal(): current value is "+currValue);
	return ((XDBCSchemaTypes.Decimal) currValue);
    }

    public XDBCSchemaTypes.Integer getInteger ()
    {
	log.debug2("getInteger(): current value is "+currValue);
	// A current decimal is converted instead of cast: BigDecimal.intValue drops the fraction, so
	// 7.9 becomes the integer 7.
	if (currType == 5) { // decimal
	    int nativeValue = ((XDBCSchemaTypes.Decimal)currValue).
		asBigDecimal().intValue();
	    return (new XDMPSchemaTypes.Integer(nativeValue));
	} else {
	    return ((XDBCSchemaTypes.Integer) currValue);
	}
    }

    public XDBCSchemaTypes.Double getDouble ()
    {
	log.debug2("getDouble(): current value is "+currValue);
	return ((XDBCSchemaTypes.Double) currValue);
    }

    public XDBCSchemaTypes.Duration getDuration ()
    {
	log.debug2("getDuration(): current value is "+currValue);
   	return ((XDBCSchemaTypes.Duration) currValue);
    }

    public XDBCSchemaTypes.DayTimeDuration getDayTimeDuration ()
    {
	log.debug2("getDayTimeDuration(): current value is "+currValue);
	// A general duration is rebuilt from its string form as the narrower duration type; any other
	// current item is cast.
	if (currType == 8) { // duration
	    XDBCDuration nativeValue = ((XDBCSchemaTypes.Duration)currValue).
		asDuration();
	    return (new XDMPSchemaTypes.DayTimeDuration(
			nativeValue.toString()));
	} else {
	    return ((XDBCSchemaTypes.DayTimeDuration) currValue);
	}
    }

    public XDBCSchemaTypes.YearMonthDuration getYearMonthDuration ()
    {
	log.debug2("getYearMonthDuration(): current value is "+currValue);
	// Same conversion as in getDayTimeDuration, giving the year-month form.
	if (currType == 8) { // duration
	    XDBCDuration nativeValue = ((XDBCSchemaTypes.Duration)currValue).
		asDuration();
	    return (new XDMPSchemaTypes.YearMonthDuration(
			nativeValue.toString()));
	} else {
	    return ((XDBCSchemaTypes.YearMonthDuration) currValue);
	}
    }

    public XDBCSchemaTypes.Float getFloat ()
    {
	log.debug2("getFloat(): current value is "+currValue);
	return ((XDBCSchemaTypes.Float) currValue);
    }

    public XDBCSchemaTypes.GDay getGDay ()
    {
	log.debug2("getGDay(): current value is "+currValue);
	return ((XDBCSchemaTypes.GDay) currValue);
    }

    public XDBCSchemaTypes.GMonth getGMonth ()
    {
	log.debug2("getGMonth(): current value is "+currValue);
	return ((XDBCSchemaTypes.GMonth) currValue);
    }

    public XDBCSchemaTypes.GMonthDay getGMonthDay ()
    {
	log.debug2("getGMonthDay(): current value is "+currValue);
	return ((XDBCSchemaTypes.GMonthDay) currValue);
    }

    public XDBCSchemaTypes.GYear getGYear ()
    {
	log.debug2("getGYear(): current value is "+currValue);
	return ((XDBCSchemaTypes.GYear ) currValue);
    }

    public XDBCSchemaTypes.GYearMonth getGYearMonth ()
    {
	log.debug2("getGYearMonth(): current value is "+currValue);
	return ((XDBCSchemaTypes.GYearMonth) currValue);
    }

    public XDBCSchemaTypes.HexBinary getHexBinary ()
    {
	log.debug2("getHexBinary(): current value is "+currValue);
	return ((XDBCSchemaTypes.HexBinary) currValue);
    }

    public XDBCSchemaTypes.Node getNode ()
    {
	log.debug2("getNode(): current value is "+currValue);
	return ((XDBCSchemaTypes.Node) currValue);
    }

    public XDBCSchemaTypes.QName getQName ()
    {
	log.debug2("getQName(): current value is "+currValue);
	return ((XDBCSchemaTypes.QName) currValue);
    }

    public XDBCSchemaTypes .String getString ()
    {
	log.debug2("getString(): current value is "+currValue);
	return ((XDBCSchemaTypes.String ) currValue);
    }

    public XDBCSchemaTypes.Time getTime ()
    {
	log.debug2("getTime(): current value is "+currValue);
	return ((XDBCSchemaTypes.Time ) currValue);
    }

    public XDBCSchemaTypes.Text getText ()
    {
	log.debug2("getText(): current value is "+currValue);
	return ((XDBCSchemaTypes.Text ) currValue);
    }

    public XDBCSchemaTypes.Binary getBinary ()
    {
	log.debug2("getBinary(): current value is "+currValue);
	return ((XDBCSchemaTypes.Binary ) currValue);
    }

    /**
     * The get_ methods first throw XDBCException when no item is current; an item of the wrong
     * type still fails with ClassCastException.
     */
    public float get_float() throws XDBCException 
    {
	if (currValue==null)
	    throw new XDBCException("Cursor is not positioned on a valid sequence item");
	log.debug2("get_float(): current value is "+currValue);
	return ((XDBCSchemaTypes.Float ) currValue).as_float();
    }

    public double get_double() throws XDBCException 
    {
	if (currValue==null)
	    throw new XDBCException("Cursor is not positioned on a valid sequence item");
	log.debug2("get_double(): current value is "+currValue);
	return ((XDBCSchemaTypes.Double ) currValue).as_double();
    }

    public int get_int() throws XDBCException 
    {
	if (currValue==null)
	    throw new XDBCException("Cursor is not positioned on a valid sequence item");
	log.debug2("get_int(): current value is "+currValue);
	// Both conversions keep only the low 32 bits of a value too large for int, so the integer
	// 4294967301 (2^32 + 5) returns 5.
	if (currType == 5) // decimal
	    return ((XDBCSchemaTypes.Decimal ) currValue)
		.asBigDecimal().intValue();
	else
	    return ((XDBCSchemaTypes.Integer ) currValue)
		.asBigInteger().intValue();
    }
    
    public long get_long() throws XDBCException 
    {
	if (currValue==null)
	    throw new XDBCException("Cursor is not positioned on a valid sequence item");
	log.debug2 ("get_long(): current value is "+currValue);
	// Same as get_int but keeps the low 64 bits.
	if (currType == 5) // decimal
	    return ((XDBCSchemaTypes.Decimal ) currValue)
		.asBigDecimal().longValue();
	else
	    return ((XDBCSchemaTypes.Integer ) currValue)
		.asBigInteger().longValue();
    }

    public boolean get_boolean() throws XDBCException 
    {
	if (currValue==null)
	    throw new XDBCException("Cursor is not positioned on a valid sequence item");
	log.debug2("get_boolean(): current value is "+currValue);
	return ((XDBCSchemaTypes.Boolean ) currValue).as_boolean();
    }

    public Date get_Date() throws XDBCException 
    {
	if (currValue==null)
	    throw new XDBCException("Cursor is not positioned on a valid sequence item");
	log.debug2("get_Date(): current value is "+currValue);
	return ((XDBCSchemaTypes.Date ) currValue).asDate();
    }

    public BigDecimal get_Decimal() throws XDBCException 
    {
	if (currValue==null)
	    throw new XDBCException("Cursor is not positioned on a valid sequence item");
	log.debug2("get_Decimal(): current value is "+currValue);
	return ((XDBCSchemaTypes.Decimal ) currValue).asBigDecimal();
    }
   
    public java.lang.String get_String() throws XDBCException 
    {
	if (currValue==null)
	    throw new XDBCException("Cursor is not positioned on a valid sequence item");
	log.debug2("get_String(): current value is "+currValue);
	// Text items are read through the Text interface; every other item must be a string value.
	if (currType == 22) // text
	    return ((XDBCSchemaTypes.Text ) currValue).asString();
	else
	    return ((XDBCSchemaTypes.String )currValue).asString();
    }

   
    /**
     * Text items give their own stream and every other item is cast as binary.
     */
    public InputStream getInputStream() throws XDBCException
    {
	log.debug2("getInputStream(): current value is "+currValue);
	if (currValue instanceof XDBCSchemaTypes.Text) {
	    return ((XDBCSchemaTypes.Text)currValue).asInputStream();
	} else {
	    return ((XDBCSchemaTypes.Binary)currValue).asInputStream();
	}
    }


    /**
     * Text and node items are wrapped in a reader by the buffer; any other item gives null.
     */
    public BufferedReader getReader() throws XDBCException
    {
	log.debug2("getReader(): current value is "+currValue);
	if (currValue instanceof XDBCSchemaTypes.Text) {
	    return mbuf.getReader(
				   ((XDBCSchemaTypes.Text)currValue).asInputStream());
	} else if (currValue instanceof XDMPSchemaTypes.Node) {
	    return mbuf.getReader(
		   ((XDMPSchemaTypes.Node)currValue).asInputStream());
	} else {
	    return null;
	}
    }

    /**
     * Object's default identity string followed by the statement in brackets, as seen in the
     * Created and Closed log lines.
     */
    public String toString() {
	StringBuffer sb = new StringBuffer(super.toString());
	sb.append("[");
	sb.append(stmt);
	sb.append("]");
	return sb.toString();
    }
}
