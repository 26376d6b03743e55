/*
 * Holds one XQuery statement for a connection. It collects typed external-variable bindings, and
 * executeQuery hands them with the query text to a new XDMPResultSequence. Two parallel Hashtables
 * keyed by XDBCXName keep each variable's lexical value and its XQuery type name. Every typed
 * setter writes both tables, and setNull and clearVariables remove from both, so the two tables
 * keep the same keys. Date, time and Gregorian partial values become XQuery lexical text through
 * one shared SimpleDateFormat that uses the connection's locale and time zone. The connection's
 * statement count goes up in the constructor and down in finalize.
 */
package com.teldavel.xdmp;

import com.teldavel.xdbc.XDBCConnection;
import com.teldavel.xdbc.XDBCDuration;
import com.teldavel.xdbc.XDBCException;
import com.teldavel.xdbc.XDBCResultSequence;
import com.teldavel.xdbc.XDBCStatement;
import com.teldavel.xdbc.XDBCWarning;
import com.teldavel.xdbc.XDBCXName;
import com.teldavel.xdmp.util.XDMPLogger;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.text.FieldPosition;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Hashtable;

/**
 * Closing only sets a flag, which executeQuery checks before running anything.
 */
class XDMPStatement implements XDBCStatement
{
    private static XDMPLogger log 
        = XDMPLogger.getXDMPLogger("com.teldavel.xdmp");

    /**
     * Lock holder for statementCount, and the source of the locale and time zone used for every
     * date conversion.
     */
    private XDMPConnection          conn;
    /**
     * Null until an executeQuery call gets past its checks; after that it holds the most recent
     * query text.
     */
    private String                  xquery = null;
    /**
     * Stays 0 within this class; it is passed to each result sequence and returned by
     * getResultSequenceConcurrency.
     */
    private int                     concurrency = 0;
    /**
     * Returned by getWarnings; the only change made here is clearWarnings setting it to null.
     */
    private XDBCWarning             warnings;
    /**
     * Item count applied to each new result sequence; it starts at that class's default.
     */
    private int                     bufferSize = XDMPResultSequence.DEFAULT_BUFFERSIZE;
    /**
     * Kept in milliseconds, although the setter and getter work in seconds.
     */
    private int                     timeout = 0;
    private boolean                 isClosed = false;

    // External variables (decls and bindings).
    private Hashtable bindings = null;
    /**
     * Per-variable XQuery type names such as xs:integer, under the same keys as bindings; both
     * tables stay null until the first setter or clearVariables creates them.
     */
    private Hashtable types = null;
    /**
     * Small starting capacity; a Hashtable grows as more variables are bound.
     */
    private static final int INIT_BINDINGS_SIZE = 4;
    private static final int INIT_TYPES_SIZE = 4;

    /**
     * One formatter reused by every date conversion. It is created on first use with that call's
     * pattern and the connection's locale, and it is re-patterned on each call.
     */
    private SimpleDateFormat sdf = null;
    /**
     * Z prints the offset as +hhmm, which hacktheTimeZone then turns into +hh:mm.
     */
    private static String XDMP_DATETIME_FMT_STRING = "yyyy-MM-dd'T'HH:mm:ssZ";
    private static String XDMP_DATE_FMT_STRING = "yyyy-MM-ddZ";
    private static String XDMP_TIME_FMT_STRING = "HH:mm:ssZ";
    /**
     * Three literal dashes, then the two-digit day, e.g. "---07".
     */
    private static String XDMP_GDAY_FMT_STRING = "---dd";
    /**
     * Two literal dashes followed by the month, e.g. "--05", and by month and day, e.g. "--05-17".
     */
    private static String XDMP_GMONTH_FMT_STRING = "--MM";
    private static String XDMP_GMONTHDAY_FMT_STRING = "--MM-dd";
    /**
     * Four-digit year, and year then month joined by a dash; neither g-pattern prints a zone, so
     * no colon fix applies.
     */
    private static String XDMP_GYEAR_FMT_STRING = "yyyy";
    private static String XDMP_GYEARMONTH_FMT_STRING = "yyyy-MM";
    /**
     * Shared start position; format appends to the buffer it is given, and this class never reads
     * the position back.
     */
    private static FieldPosition XDMP_START_POS = new FieldPosition(0);

    /**
     * A null connection is accepted and skips the count. The increment runs under the connection's
     * lock, so statements created at the same time do not lose updates.
     */
    public XDMPStatement(XDMPConnection conn_)
    {
        conn = conn_;
        if (conn_ != null)
            synchronized (conn_) { ++conn_.statementCount; }
        log.info("Created " + this);
    }

    /**
     * Undoes the constructor's increment, under the same lock, when the statement is garbage
     * collected; close does not change the count.
     */
    protected void finalize()
    {
        if (conn != null)
            synchronized (conn) { --conn.statementCount; }
    }

    /**
     * Package-level access to the text last stored by executeQuery.
     */
    String getXQuery()
    {
        return xquery;
    }

    /**
     * Checks run in order: statement closed, connection closed, then a null or empty query, and
     * each failure throws XDBCException. The query is stored before the result sequence is built.
     * The current bindings and types tables then go to the new sequence, followed by the buffer
     * size. If no variable was ever set or cleared, both tables are still null when they are
     * passed.
     */
    public XDBCResultSequence executeQuery(String xquery_)
    throws XDBCException
    {
        log.debug("Executing query " + xquery_);

        if (isClosed)
            throw new XDBCException("XDMPStatement closed");

        if (conn.isClosed())
            throw new XDBCException("XDMPConnection closed.");

        if ((xquery_ == null) || (xquery_.equals("")))
            throw new XDBCException("XDMPStatement executeQuery(): invalid xquery string argument");

        xquery = xquery_;
        XDMPResultSequence resultSeq = 
            new XDMPResultSequence(this, concurrency,
                                   bindings, types);
        resultSeq.setBufferSize(bufferSize);
        return resultSeq;
    }

    /**
     * Always throws the unchecked UnsupportedOperationException, not XDBCException.
     */
    public void cancel()
    throws XDBCException
    {
        throw new UnsupportedOperationException();
    }

    /**
     * Repeat calls do nothing and log nothing; once closed, executeQuery refuses to run.
     */
    public void close()
    throws XDBCException
    {
        if (isClosed == false)
        {
            isClosed = true;
            log.info("Closed " + this);
        }
    }

    public XDBCConnection getConnection()
    throws XDBCException
    {
        return conn;
    }

    public int getResultSequenceConcurrency()
    throws XDBCException
    {
        return concurrency;
    }

    public XDBCWarning getWarnings()
    throws XDBCException
    {
        return warnings;
    }

    public void clearWarnings()
    throws XDBCException
    {
        warnings = null;
    }

    public boolean isClosed()
    throws XDBCException
    {
        return isClosed;
    }

    /**
     * Zero or negative counts are ignored and the previous size is kept. A new size reaches only
     * result sequences created by later executeQuery calls.
     */
    public void setBufferSize(int numItems)
    {
        if (numItems <= 0)
            return;
        bufferSize = numItems;
    }
    
    public int getBufferSize()
    {
        return bufferSize;
    }

    /**
     * Stores milliseconds, so 30 seconds becomes 30000; 0 is allowed and a negative value throws.
     */
    public void setQueryTimeout(int seconds)
    throws XDBCException
    {
        if (seconds < 0)
            throw new XDBCException("XDMPStatement setQueryTimeout: invalid seconds argument");
        timeout = 1000*seconds;
    }

    /**
     * Converts back with integer division, so 30000 gives 30; a stored value of 0 reports 0.
     */
    public int getQueryTimeout()
    throws XDBCException
    {
        return ((timeout > 0) ? timeout / 1000 : 0);
    }

    // Turns a trailing "+hhmm" zone offset into "+hh:mm".
    private void hacktheTimeZone(StringBuffer sbuf) {
			// Relies on the buffer ending in the four offset digits; the colon goes two characters
			// from the end, so "+0530" becomes "+05:30".
			sbuf.insert(sbuf.length() - 2, ":");
    }

    /**
     * Formats an instant as xs:dateTime text in the connection's time zone, then fixes the offset
     * colon; each call returns a new buffer.
     */
    private StringBuffer DateTimeToStringBuf(Date date)
	throws XDBCException
    {
	StringBuffer resultStr = new StringBuffer();

	log.debug("Raw date value is " + date.toString());

	if (sdf == null) {
	    // The pattern given here matters only when the formatter is first created; the
	    // applyPattern call below sets the pattern every time, because other conversions share
	    // sdf.
	    sdf = new SimpleDateFormat(XDMP_DATETIME_FMT_STRING, conn.getLocale());
	}
	sdf.applyPattern(XDMP_DATETIME_FMT_STRING);

	// The time zone is read from the connection on each call, so both the printed local time and
	// the offset follow it.
	sdf.setTimeZone(conn.getTimeZone());
	sdf.format(date, resultStr, XDMP_START_POS); 
	hacktheTimeZone(resultStr);

	return resultStr;
    }

    /**
     * Same steps as DateTimeToStringBuf with the date-only pattern, giving the date followed by a
     * +hh:mm offset.
     */
    private StringBuffer DateToStringBuf(Date date)
	throws XDBCException
    {
	StringBuffer resultStr = new StringBuffer();

	log.debug("Raw date value is " + date.toString());

	if (sdf == null) {
	    sdf = new SimpleDateFormat(XDMP_DATE_FMT_STRING, conn.getLocale());
	}
	sdf.applyPattern(XDMP_DATE_FMT_STRING);

	sdf.setTimeZone(conn.getTimeZone());
	sdf.format(date, resultStr, XDMP_START_POS); 
	hacktheTimeZone(resultStr);

	return resultStr;
    }

    /**
     * Same steps with the time-only pattern, giving the time followed by a +hh:mm offset.
     */
    private StringBuffer TimeToStringBuf(Date date)
	throws XDBCException
    {
	StringBuffer resultStr = new StringBuffer();

	log.debug("Raw date value is " + date.toString());

	if (sdf == null) {
	    sdf = new SimpleDateFormat(XDMP_TIME_FMT_STRING, conn.getLocale());
	}
	sdf.applyPattern(XDMP_TIME_FMT_STRING);

	sdf.setTimeZone(conn.getTimeZone());
	sdf.format(date, resultStr, XDMP_START_POS); 
	hacktheTimeZone(resultStr);

	return resultStr;
    }

    /**
     * Formats the calendar's instant with the given g-pattern in the connection's time zone. Only
     * the instant from getTime is used, not the calendar's own zone. No offset is printed, so the
     * colon fix is skipped.
     */
    private StringBuffer GCalToStringBuf(GregorianCalendar gcal, String fmtString)
	throws XDBCException
    {
			StringBuffer resultStr = new StringBuffer();
			Date date;

			date = gcal.getTime();

			log.debug3("Raw date value is " + date.toString());

			if (sdf == null) {
	    sdf = new SimpleDateFormat(fmtString, conn.getLocale());
			}
			sdf.applyPattern(fmtString);

			sdf.setTimeZone(conn.getTimeZone());
			sdf.format(date, resultStr, XDMP_START_POS); 

			return resultStr;
    }


    /**
     * Creates any missing table, then empties both, dropping every binding; the next executeQuery
     * then passes empty tables instead of null.
     */
    public void clearVariables()
    throws XDBCException
    {
        if ( bindings == null )
            bindings = new Hashtable(INIT_BINDINGS_SIZE);

        if ( types == null )
            types = new Hashtable(INIT_TYPES_SIZE);

        bindings.clear();
        types.clear();
    }
    
    /**
     * Removes the variable from both tables. A null name or an unbound name changes nothing beyond
     * the lazy table creation; setters given a null value come here.
     */
    public void setNull(XDBCXName name)
	throws XDBCException
    {
        if (bindings == null)
            bindings = new Hashtable(INIT_BINDINGS_SIZE);

        if (types == null)
            types = new Hashtable(INIT_TYPES_SIZE);

        if (name == null)
            return;

        bindings.remove(name);
        types.remove(name);
    }
    
    /**
     * The setters share one shape: create missing tables, ignore a null name, unbind on a null
     * value, then store the lexical text and the type name under the same key, replacing any
     * earlier binding of that name.
     */
    public void setAnyURI(XDBCXName name, String value) 
        throws XDBCException
    {
        if ( bindings == null )
            bindings = new Hashtable(INIT_BINDINGS_SIZE);

        if ( types == null )
            types = new Hashtable(INIT_TYPES_SIZE);

        if ( name == null )
            return;
        
        if ( value == null )
            { setNull(name); return; }

        // URI text is bound exactly as given, with no check here.
        bindings.put(name, value);
        types.put(name, "xs:anyURI");
    }

    public void setBase64Binary(XDBCXName name, String value) 
        throws XDBCException
    {
        if ( bindings == null )
            bindings = new Hashtable(INIT_BINDINGS_SIZE);

        if ( types == null )
            types = new Hashtable(INIT_TYPES_SIZE);

        if ( name == null )
            return;
        
        if ( value == null )
            { setNull(name); return; }

        // Encoded text is bound as given; nothing here decodes or checks it.
        bindings.put(name, value);
        types.put(name, "xs:base64Binary");
    }

    public void setBoolean(XDBCXName name, boolean value) 
        throws XDBCException
    {
        if ( bindings == null )
            bindings = new Hashtable(INIT_BINDINGS_SIZE);

        if ( types == null )
            types = new Hashtable(INIT_TYPES_SIZE);

        if ( name == null )
            return;
        
        // Lexical form is "true" or "false"; a primitive argument has no null case, so no
        // unbinding path exists.
        bindings.put(name, ((value == true) ? "true" : "false"));
        types.put(name, "xs:boolean");
    }
    
    public void setDateTime(XDBCXName name, Date value)
        throws XDBCException
    {
        if ( bindings == null )
            bindings = new Hashtable(INIT_BINDINGS_SIZE);
        
        if ( types == null )
            types = new Hashtable(INIT_TYPES_SIZE);

        if ( name == null )
            return;
            
        if ( value == null )
            { setNull(name); return; }

	// A connection zone of +0100, for example, ends the text with +01:00.
	String convertedStr = DateTimeToStringBuf(value).toString();

	log.debug3("Converted DateTime value is " + convertedStr);
	    
	bindings.put(name, convertedStr);
	types.put(name, "xs:dateTime");
    }

    public void setDateTime(XDBCXName name, String value) 
        throws XDBCException
    {
        if ( bindings == null )
            bindings = new Hashtable(INIT_BINDINGS_SIZE);

        if ( types == null )
            types = new Hashtable(INIT_TYPES_SIZE);

        if ( name == null )
            return;
        
        if ( value == null )
            { setNull(name); return; }

        // The caller's text is bound verbatim, so it must already be in xs:dateTime lexical form.
        bindings.put(name, value);
        types.put(name, "xs:dateTime");
    }
    
    public void setDecimal(XDBCXName name, BigDecimal value)
        throws XDBCException
    {
        if ( bindings == null )
            bindings = new Hashtable(INIT_BINDINGS_SIZE);
        
        if ( types == null )
            types = new Hashtable(INIT_TYPES_SIZE);

        if ( name == null )
            return;
            
        if ( value == null )
            { setNull(name); return; }
            
        // The binding is the text from BigDecimal.toString.
        bindings.put(name, value.toString());
        types.put(name, "xs:decimal");
    }

    public void setDecimal(XDBCXName name, String value) 
        throws XDBCException
    {
        if ( bindings == null )
            bindings = new Hashtable(INIT_BINDINGS_SIZE);

        if ( types == null )
            types = new Hashtable(INIT_TYPES_SIZE);

        if ( name == null )
            return;
        
        if ( value == null )
            { setNull(name); return; }

        // The caller's decimal text is bound verbatim.
        bindings.put(name, value);
        types.put(name, "xs:decimal");
    }
    
    public void setInteger(XDBCXName name, BigInteger value)
        throws XDBCException
    {
        if ( bindings == null )
            bindings = new Hashtable(INIT_BINDINGS_SIZE);
        
        if ( types == null )
            types = new Hashtable(INIT_TYPES_SIZE);

        if ( name == null )
            return;
            
        if ( value == null )
            { setNull(name); return; }
            
        // Decimal digits of any size, from BigInteger.toString.
        bindings.put(name, value.toString());
        types.put(name, "xs:integer");
    }

    public void setInteger(XDBCXName name, int value)
        throws XDBCException
    {
        if ( bindings == null )
            bindings = new Hashtable(INIT_BINDINGS_SIZE);
        
        if ( types == null )
            types = new Hashtable(INIT_TYPES_SIZE);

        if ( name == null )
            return;

        // Plain decimal text, so -42 becomes "-42".
        bindings.put(name, String.valueOf(value));
        types.put(name, "xs:integer");
    }

    public void setInteger(XDBCXName name, long value)
        throws XDBCException
    {
        if ( bindings == null )
            bindings = new Hashtable(INIT_BINDINGS_SIZE);
        
        if ( types == null )
            types = new Hashtable(INIT_TYPES_SIZE);

        if ( name == null )
            return;

        // Same decimal text as the int overload, covering values beyond the int range.
        bindings.put(name, String.valueOf(value));
        types.put(name, "xs:integer");
    }
    
    public void setDouble(XDBCXName name, double value)
        throws XDBCException
    {
        if ( bindings == null )
            bindings = new Hashtable(INIT_BINDINGS_SIZE);
        
        if ( types == null )
            types = new Hashtable(INIT_TYPES_SIZE);

        if ( name == null )
            return;
            
        // Java's textual form of the double, e.g. 0.5 becomes "0.5" and 1e10 becomes "1.0E10";
        // infinity takes the XQuery form INF or -INF.
        bindings.put(name, Double.isInfinite(value) ? (value > 0 ? "INF" : "-INF")
                                                    : String.valueOf(value));
        types.put(name, "xs:double");
    }

    public void setDuration(XDBCXName name, XDBCDuration value) 
        throws XDBCException
    {
        if ( bindings == null )
            bindings = new Hashtable(INIT_BINDINGS_SIZE);

        if ( types == null )
            types = new Hashtable(INIT_TYPES_SIZE);

        if ( name == null )
            return;
        
        if ( value == null )
            { setNull(name); return; }

        // The binding is whatever XDBCDuration.toString returns.
        bindings.put(name, value.toString());
	log.debug3("Converted value is " + value.toString());
        types.put(name, "xs:duration");
    }

    public void setDayTimeDuration(XDBCXName name, XDBCDuration value) 
        throws XDBCException
    {
        if ( bindings == null )
            bindings = new Hashtable(INIT_BINDINGS_SIZE);

        if ( types == null )
            types = new Hashtable(INIT_TYPES_SIZE);

        if ( name == null )
            return;
        
        if ( value == null )
            { setNull(name); return; }

	bindings.put(name, value.toString());
	// The type name uses the xdt prefix, not xs.
	types.put(name, "xdt:dayTimeDuration");
    }

    public void setYearMonthDuration(XDBCXName name, XDBCDuration value) 
        throws XDBCException
    {
        if ( bindings == null )
            bindings = new Hashtable(INIT_BINDINGS_SIZE);

        if ( types == null )
            types = new Hashtable(INIT_TYPES_SIZE);

        if ( name == null )
            return;
        
        if ( value == null )
            { setNull(name); return; }

	bindings.put(name, value.toString());
	// Same text source as setDuration, typed as xdt:yearMonthDuration.
	types.put(name, "xdt:yearMonthDuration");
    }

    public void setFloat(XDBCXName name, float value) 
        throws XDBCException
    {
        if ( bindings == null )
            bindings = new Hashtable(INIT_BINDINGS_SIZE);

        if ( types == null )
            types = new Hashtable(INIT_TYPES_SIZE);

        if ( name == null )
            return;

	// Boxed so the value can be tested for infinity and turned into text.
	Float f = new Float(value);
	// Java's textual form of the float, e.g. 0.25f becomes "0.25"; infinity is INF or -INF.
	bindings.put(name, f.isInfinite() ? (value > 0 ? "INF" : "-INF") : f.toString());
	log.debug3("Float value is " + f.toString());

        types.put(name, "xs:float");
    }

    public void setGDay(XDBCXName name, GregorianCalendar date)
        throws XDBCException
    {
        if (bindings == null)
            bindings = new Hashtable(INIT_BINDINGS_SIZE);
        
        if (types == null)
            types = new Hashtable(INIT_TYPES_SIZE);

        if (name == null)
            return;
            
        if (date == null)
            { setNull(name); return; }

	// Day 7 yields "---07". The day is taken in the connection's zone, so it can differ from the
	// day in the calendar's own zone.
	String convertedStr = GCalToStringBuf(date, XDMP_GDAY_FMT_STRING).toString();

	log.debug3("Converted gDay value is " + convertedStr);
	    
	bindings.put(name, convertedStr);
	types.put(name, "xs:gDay");
    }

    public void setGMonth(XDBCXName name, GregorianCalendar date)
        throws XDBCException
    {
        if (bindings == null)
            bindings = new Hashtable(INIT_BINDINGS_SIZE);
        
        if (types == null)
            types = new Hashtable(INIT_TYPES_SIZE);

        if (name == null)
            return;
            
        if (date == null)
            { setNull(name); return; }

	// Month only, taken from the instant in the connection's zone.
	String convertedStr = GCalToStringBuf(date, XDMP_GMONTH_FMT_STRING).toString();

	log.debug3("Converted gMonth value is " + convertedStr);
	    
	bindings.put(name, convertedStr);
	types.put(name, "xs:gMonth");
    }

    public void setGMonthDay(XDBCXName name, GregorianCalendar date)
        throws XDBCException
    {
        if (bindings == null)
            bindings = new Hashtable(INIT_BINDINGS_SIZE);
        
        if (types == null)
            types = new Hashtable(INIT_TYPES_SIZE);

        if (name == null)
            return;
            
        if (date == null)
            { setNull(name); return; }

	// Month and day, both taken in the connection's zone.
	String convertedStr = GCalToStringBuf(date, XDMP_GMONTHDAY_FMT_STRING).toString();

	log.debug3("Converted gMonthDay value is " + convertedStr);
	    
	bindings.put(name, convertedStr);
	types.put(name, "xs:gMonthDay");
    }

    public void setGYear(XDBCXName name, GregorianCalendar date)
        throws XDBCException
    {
        if (bindings == null)
            bindings = new Hashtable(INIT_BINDINGS_SIZE);
        
        if (types == null)
            types = new Hashtable(INIT_TYPES_SIZE);

        if (name == null)
            return;
            
        if (date == null)
            { setNull(name); return; }

	// Year only, in the connection's zone.
	String convertedStr = GCalToStringBuf(date, XDMP_GYEAR_FMT_STRING).toString();

	log.debug3("Converted gYear value is " + convertedStr);
	    
	bindings.put(name, convertedStr);
	types.put(name, "xs:gYear");
    }

    public void setGYearMonth(XDBCXName name, GregorianCalendar date)
        throws XDBCException
    {
        if (bindings == null)
            bindings = new Hashtable(INIT_BINDINGS_SIZE);
        
        if (types == null)
            types = new Hashtable(INIT_TYPES_SIZE);

        if (name == null)
            return;
            
        if (date == null)
            { setNull(name); return; }

	// Year and month, in the connection's zone.
	String convertedStr = GCalToStringBuf(date, XDMP_GYEARMONTH_FMT_STRING).toString();

	log.debug3("Converted gYearMonth value is " + convertedStr);
	    
	bindings.put(name, convertedStr);
	types.put(name, "xs:gYearMonth");
    }

    public void setHexBinary(XDBCXName name, String value) 
        throws XDBCException
    {
        if ( bindings == null )
            bindings = new Hashtable(INIT_BINDINGS_SIZE);

        if ( types == null )
            types = new Hashtable(INIT_TYPES_SIZE);

        if ( name == null )
            return;
        
        if ( value == null )
            { setNull(name); return; }

        // Hex text is bound as given, with no check here.
        bindings.put(name, value);
        types.put(name, "xs:hexBinary");
    }

    public void setQName(XDBCXName name, String value) 
        throws XDBCException
    {
        if ( bindings == null )
            bindings = new Hashtable(INIT_BINDINGS_SIZE);

        if ( types == null )
            types = new Hashtable(INIT_TYPES_SIZE);

        if ( name == null )
            return;
        
        if ( value == null )
            { setNull(name); return; }

        // QName text is bound as given; no prefix is resolved here.
        bindings.put(name, value);
        types.put(name, "xs:QName");
    }

    public void setQName(XDBCXName name, XDBCXName value) 
        throws XDBCException
    {
        if ( bindings == null )
            bindings = new Hashtable(INIT_BINDINGS_SIZE);

        if ( types == null )
            types = new Hashtable(INIT_TYPES_SIZE);

        if ( name == null )
            return;
        
        if ( value == null )
            { setNull(name); return; }

        // The name object is rendered by its own toQNameString.
        bindings.put(name, value.toQNameString());
        types.put(name, "xs:QName");
    }

    public void setString(XDBCXName name, String value)
        throws XDBCException
    {
        if ( bindings == null )
            bindings = new Hashtable(INIT_BINDINGS_SIZE);

        if ( types == null )
            types = new Hashtable(INIT_TYPES_SIZE);

        if ( name == null )
            return;
        
        if ( value == null )
            { setNull(name); return; }

        // String value is bound as is; an empty string is still a binding, not an unbinding.
        bindings.put(name, value);
        types.put(name, "xs:string");
    }

    public void setDate(XDBCXName name, Date value)
        throws XDBCException
    {
        if ( bindings == null )
            bindings = new Hashtable(INIT_BINDINGS_SIZE);
        
        if ( types == null )
            types = new Hashtable(INIT_TYPES_SIZE);

        if ( name == null )
            return;
            
        if ( value == null )
            { setNull(name); return; }

	// Date part plus an offset such as +05:30, both taken in the connection's zone.
	String convertedStr = DateToStringBuf(value).toString();

	log.debug3("Converted Date value is " + convertedStr);
	    
	bindings.put(name, convertedStr);
	types.put(name, "xs:date");
    }

    public void setDate(XDBCXName name, String value) 
        throws XDBCException
    {
        if ( bindings == null )
            bindings = new Hashtable(INIT_BINDINGS_SIZE);

        if ( types == null )
            types = new Hashtable(INIT_TYPES_SIZE);

        if ( name == null )
            return;
        
        if ( value == null )
            { setNull(name); return; }

        // The caller's text is bound verbatim as xs:date.
        bindings.put(name, value);
        types.put(name, "xs:date");
    }
    
  public void setTime(XDBCXName name, Date value)
        throws XDBCException
    {
        if ( bindings == null )
            bindings = new Hashtable(INIT_BINDINGS_SIZE);
        
        if ( types == null )
            types = new Hashtable(INIT_TYPES_SIZE);

        if ( name == null )
            return;
            
        if ( value == null )
            { setNull(name); return; }

	// Time of day plus a +hh:mm offset, taken in the connection's zone.
	String convertedStr = TimeToStringBuf(value).toString();

	log.debug3("Converted Time value is " + convertedStr);
	    
	bindings.put(name, convertedStr);
	types.put(name, "xs:time");
    }

   public void setTime(XDBCXName name, String value) 
        throws XDBCException
    {
        if ( bindings == null )
            bindings = new Hashtable(INIT_BINDINGS_SIZE);

        if ( types == null )
            types = new Hashtable(INIT_TYPES_SIZE);

        if ( name == null )
            return;
        
        if ( value == null )
            { setNull(name); return; }

        // The caller's text is bound verbatim as xs:time.
        bindings.put(name, value);
        types.put(name, "xs:time");
    }

   public void setUntypedAtomic(XDBCXName name, String value) 
        throws XDBCException
    {
        if ( bindings == null )
            bindings = new Hashtable(INIT_BINDINGS_SIZE);

        if ( types == null )
            types = new Hashtable(INIT_TYPES_SIZE);

        if ( name == null )
            return;
        
        if ( value == null )
            { setNull(name); return; }

        bindings.put(name, value);
        // The type name uses the xdt prefix.
        types.put(name, "xdt:untypedAtomic");
    }

    /**
     * Identity string followed by the connection in brackets; the create and close log lines use
     * it.
     */
    public String toString()
    {
        StringBuffer buf = new StringBuffer(super.toString());
        buf.append("[");
        buf.append(conn);
        buf.append("]");
        return buf.toString();
    }
}
