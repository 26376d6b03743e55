/*
 * Converts values of XML Schema types, given as text, into Java objects: each nested class wraps
 * one type and extends DataStream, whose instream and sbytes fields hold the pending input and its
 * raw bytes. A value built from a BufferedReader or a string is converted in the constructor. Most
 * classes instead keep a given InputStream and read it only when an accessor calls parseStream,
 * which then sets instream to null so that the stream is read once. Date and time types parse
 * their text with a SimpleDateFormat pattern through StringBufToDate or StringBufToGCal, in the
 * caller's TimeZone unless the text carries its own offset.
 */
package com.teldavel.xdmp;

import com.teldavel.xdbc.XDBCDuration;
import com.teldavel.xdbc.XDBCException;
import com.teldavel.xdbc.XDBCSchemaTypes;
import com.teldavel.xdmp.util.XDMPBase64;
import com.teldavel.xdmp.util.XDMPLogger;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.StringReader;
import java.io.UnsupportedEncodingException;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.Locale;
import java.util.TimeZone;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.xml.sax.SAXException;


/**
 * Abstract, so it cannot be instantiated itself; it groups the static helpers and the nested value
 * classes, which share its logger, patterns and parser settings.
 */
abstract class XDMPSchemaTypes  {

	/**
	 * Shared by every nested class; debug messages include the raw input values.
	 */
	private static XDMPLogger log = XDMPLogger.getXDMPLogger("com.teldavel.xdmp");

	/**
	 * Patterns cover only the fixed fields of each type. Fractional seconds and zone suffixes are
	 * not in any pattern: StringBufToDate and StringBufToGCal take them from whatever text follows
	 * the parsed part.
	 */
	private static final java.lang.String XDMP_DATE_FMT_STRING = "yyyy-MM-dd";
	private static final java.lang.String XDMP_DATETIME_FMT_STRING = "yyyy-MM-dd'T'HH:mm:ss";
	private static final java.lang.String XDMP_TIME_FMT_STRING = "HH:mm:ss";
	/**
	 * The leading dashes are literal characters of the XML Schema gDay, gMonth and gMonthDay
	 * forms, so the input must contain them; the GDay, GMonth and GMonthDay constructors add them
	 * when they are absent.
	 */
	private static final java.lang.String XDMP_GDAY_FMT_STRING = "---dd";
	private static final java.lang.String XDMP_GMONTH_FMT_STRING = "--MM";
	private static final java.lang.String XDMP_GMONTHDAY_FMT_STRING = "--MM-dd";
	private static final java.lang.String XDMP_GYEAR_FMT_STRING = "yyyy";
	private static final java.lang.String XDMP_GYEARMONTH_FMT_STRING = "yyyy-MM";

	/**
	 * Passed to DocumentBuilderFactory in Node.asNode: no DTD validation, and namespace awareness
	 * so that parsed elements keep their namespace URIs.
	 */
	private final static boolean isValidating = false;
	private final static boolean isNamespaceAware = true;
    
	/**
	 * Reads every line and joins them with a single "\n", so "\r\n" endings become "\n" and a
	 * final line terminator is dropped; an empty reader gives an empty buffer. estsize is only the
	 * initial capacity, never a limit. Returns null if reading throws an IOException.
	 */
	static StringBuffer getChars(BufferedReader reader, int estsize) {
		StringBuffer sb = new StringBuffer(estsize);
		try {
			java.lang.String l = reader.readLine();
			while (l != null) {
				sb.append(l);
				l = reader.readLine();
				if (l != null) {
					sb.append("\n");
				}
			}
			return sb;
		} catch (IOException ioe) {
			return null;
		}	
	}



	/**
	 * Turns hex text into bytes, two digits per byte, high nibble first. With an odd length the
	 * last digit is taken as a high nibble over a zero: "ABC" gives {0xAB, 0xC0}. Digits are read
	 * with Character.digit, so either letter case works.
	 */
	private static byte[] convertHexToBinary(java.lang.String buff) {

		int l = buff.length();
		// Rounds up so that an odd final digit still gets a byte: length 3 gives 2 bytes.
		byte[] binBuff = new byte[(l + 1)/2];
		
		int hexIndex = 0;
		int binIndex = 0;
		for (; hexIndex < l; hexIndex += 2) {
			char first = buff.charAt(hexIndex);
			char second = '0';
			if (hexIndex < (l - 1)) {
				second = buff.charAt(hexIndex + 1);
			}

			// For "AB": 10 << 4 = 0xA0, OR 11 gives 0xAB.
			int value = ((Character.digit(first, 16) << 4) |
					Character.digit(second, 16));
			
			binBuff[binIndex++] = (byte)(value & 0xFF);
		}
		return binBuff;
	}


	/**
	 * Parses a value with no sub-second part (gYear, gYearMonth, gMonth, gMonthDay, gDay) into a
	 * calendar. The text is trimmed, then read in the given zone; if a suffix follows the pattern
	 * it is taken as the value's own offset and the fields are read again in that zone. Example:
	 * "2004-05+02:00" with "yyyy-MM" stops at index 7, the suffix "+02:00" gives the zone
	 * GMT+02:00, and the result is the start of May 2004 in that zone.
	 */
	private static GregorianCalendar StringBufToGCal(StringBuffer sbuf, java.lang.String datefmt, TimeZone tz, Locale locale) {
		java.lang.String d = sbuf.toString().trim();
		log.debug("Raw date value is " + d);
		SimpleDateFormat dateParser =
		new SimpleDateFormat(datefmt);

		dateParser.setTimeZone(tz);

		ParsePosition ppos = new ParsePosition(0);
		// ParsePosition ends at the first character the pattern does not cover; that index tells
		// whether a suffix follows.
		java.util.Date parsed = dateParser.parse(d, ppos);

		// anything left after the parsed part is a timezone offset, in which the fields are read
		if (ppos.getIndex() < d.length()) {
			java.lang.String offset = d.substring(ppos.getIndex());
			// TimeZone.getTimeZone returns GMT for an ID it cannot understand, so a suffix of "Z"
			// ("GMTZ") also yields a zero offset.
			tz = TimeZone.getTimeZone("GMT"+offset);
			dateParser.setTimeZone(tz);
			// Parsing again from index 0 is needed because the first parse fixed the instant using
			// the old zone; the same fields read in the new zone give a different instant.
			parsed = dateParser.parse(d, new ParsePosition(0));
		}

		// The calendar carries the value's own zone when it had one, otherwise the caller's, so
		// its field getters return the fields as written.
		GregorianCalendar gcal = new GregorianCalendar(tz, locale);
		gcal.setTime(parsed);
		log.debug("Parsed GregorianCalendar is " + gcal);
		return gcal;
	}


	/**
	 * Parses times, dates and dateTimes into a Date. The pattern is applied in the given zone; an
	 * optional fraction after a '.' becomes milliseconds, and any remaining suffix selects UTC
	 * ('Z') or a GMT offset, after which the fields are read again in that zone. Example:
	 * "12:30:45.5-05:00" with "HH:mm:ss" stops at index 8, the fraction "5" gives 500 ms, the
	 * suffix "-05:00" gives GMT-05:00, and the result is 17:30:45.500 UTC.
	 */
	private static java.util.Date StringBufToDate(StringBuffer sbuf, java.lang.String datefmt, TimeZone tz, Locale locale) {
		java.lang.String d = sbuf.toString().trim();
		log.debug("Raw date value is " + d);
		SimpleDateFormat dateParser =
		new SimpleDateFormat(datefmt);
		
		dateParser.setTimeZone(tz);
		
		ParsePosition ppos = new ParsePosition(0);
		java.util.Date parsed = dateParser.parse(d, ppos);

		// Stays 0 when there is no fraction, so a plain "12:30:45" ends with zero milliseconds.
		int subMillis = 0;

		// fractional seconds, reduced to milliseconds
		if ((ppos.getIndex() < d.length()) && (d.charAt(ppos.getIndex()) == '.')) {
			ppos.setIndex(ppos.getIndex() + 1);
			int j = ppos.getIndex();
			while (j < d.length() && (d.charAt(j) >= '0') && (d.charAt(j) <= '9'))
				++j;
			// Pads with zeros and keeps the first three digits: ".5" gives "500", ".123456" gives
			// "123", and a bare '.' gives "000".
			subMillis = java.lang.Integer.parseInt((d.substring(ppos.getIndex(), j) + "000").substring(0, 3));
			// Moves past the fraction so that the zone check below sees only what follows it.
			ppos.setIndex(j);
		}

		// trailing 'Z' or a timezone offset, in which the fields are read
		if (ppos.getIndex() < d.length()) {
			if (d.charAt(ppos.getIndex()) == 'Z')
				tz = TimeZone.getTimeZone("UTC");
			else {
				java.lang.String offset = d.substring(ppos.getIndex());
				tz = TimeZone.getTimeZone("GMT"+offset);
			}
			dateParser.setTimeZone(tz);
			// Parsing from 0 stops at the '.' again, so the fraction is not read twice; it is
			// applied on the calendar below.
			parsed = dateParser.parse(d, new ParsePosition(0));
		}

		GregorianCalendar gcal = new GregorianCalendar(tz, locale);
		gcal.setTime(parsed);
		// Needed because the patterns have no millisecond field, so the parsed Date always has
		// zero milliseconds.
		gcal.set(Calendar.MILLISECOND, subMillis);
		java.util.Date date = gcal.getTime();
		log.debug("Calendarized date is " + date.toString());

		return date;
	}
    

	/**
	 * Holds binary content either as a byte array or as a stream that parseStream drains into one.
	 */
	static class Binary extends DataStream implements XDBCSchemaTypes.Binary {
    
		/**
		 * Used as the read chunk size and initial buffer capacity; it does not limit how much is
		 * read.
		 */
		protected static int estimatedSize = 32768;
    
		byte[] data = null;
    
		/**
		 * Set only on the stream path; the byte array constructor leaves it 0.
		 */
		int actualSize = 0;
    
		Binary (InputStream in) {
			instream = in;
		}
    
		Binary (byte[] b) {
			data = b;
		}
    
		/**
		 * Reads the stream to its end into data. On an IOException data keeps its earlier value
		 * and the stream is still dropped in the finally block, so it is never read again.
		 */
		protected void parseStream() {
			if (instream != null) {
				try {
					ByteArrayOutputStream bos = new ByteArrayOutputStream(estimatedSize);
					byte[] block = new byte[estimatedSize];
					int l;
					while ((l = instream.read(block)) != -1) {
						bos.write(block,0,l);
						actualSize += l;
					}
					data = bos.toByteArray();
				} catch (IOException ioe) {
					log.debug("Caught an IOException reading Binary Stream object:"+ioe);
				} finally {
					instream = null;
				}
			}
		}
	
		public byte[] as_byte_array() {
			parseStream();
			return data;
		}

		/**
		 * Before the bytes are read this hands out the original stream, and the caller then reads
		 * it directly; afterwards each call returns a new stream over the buffered bytes.
		 */
		public InputStream asInputStream() {
			if (instream != null)
				return instream;
			else
				return new ByteArrayInputStream(data);
		}


		public byte[] asBinaryData() {
			parseStream();
			return data;
		}
	}
    

	/**
	 * Holds text either as a String or as a stream whose bytes asString decodes as UTF-8.
	 */
	static class Text extends DataStream implements XDBCSchemaTypes.Text {

		protected static int estimatedSize = 32768;
		private java.lang.String s;
        
		Text (InputStream in)  {
			instream = in;
		}
    
		/**
		 * Read at once; lines are joined as getChars does, so the trailing line terminator is
		 * lost.
		 */
		Text (BufferedReader reader) {
			s = getChars(reader, estimatedSize).toString();
		}
    
		Text(java.lang.String s) {
			this.s = s;
		}
    
		/**
		 * Decodes the stream once and caches the result; instream is dropped so that later
		 * asInputStream calls are served from s.
		 */
		public java.lang.String asString() {
			if (s == null) {
				try {
				s = getChars(new BufferedReader(new InputStreamReader(instream, "UTF-8")),
				             estimatedSize).toString();
      
				instream = null;
				} catch (UnsupportedEncodingException uee) {
					return null;
				}
			}
			return s;
		}
    
		/**
		 * Before asString the original stream is returned unread; afterwards a new stream of the
		 * UTF-8 bytes of s is built on each call.
		 */
		public InputStream asInputStream() {
			if (instream != null) {
				return instream;
			} else {
				try {
					return new ByteArrayInputStream(s.getBytes("UTF-8"));
				} catch (UnsupportedEncodingException uee) {
					return null;
				}
			}
		}
    
	}
    
    
	/**
	 * An xs:time value read with "HH:mm:ss" plus optional fraction and zone; as the pattern has no
	 * date fields, SimpleDateFormat supplies its default date.
	 */
	static class Time extends DataStream implements XDBCSchemaTypes.Time {
    
		protected static int estimatedSize = 36;
    
		java.util.Date time;
    
		private TimeZone tz = null;
		private Locale locale = null;
        
		/**
		 * Parses at once with the given zone and locale, so they need not be stored.
		 */
		Time( BufferedReader reader, TimeZone tz, Locale locale) {
			time = StringBufToDate(getChars(reader, estimatedSize),
				XDMP_TIME_FMT_STRING, tz, locale);
		}
    
		/**
		 * Stores zone and locale because parsing waits until asDate.
		 */
		Time( InputStream in, TimeZone tz, Locale locale ) throws XDBCException  {
			instream = in;
			this.tz = tz;
			this.locale = locale;
		}
    
		protected void parseStream() {
			if (instream != null) {
				StringBuffer sb = new StringBuffer(estimatedSize);
				// Text is decoded with the platform default charset; whitespace is not stripped
				// here, and StringBufToDate trims it.
				getStringBuffer(instream, sb, estimatedSize, false);
				time = StringBufToDate(sb, XDMP_TIME_FMT_STRING, tz, locale);
				instream = null;
			}
		}
    
		public java.util.Date asDate() {
			parseStream();
			return time;
		}
	}
    
    

	/**
	 * An xs:string value, kept as a String or read from a stream as bytes.
	 */
	static class String extends DataStream implements XDBCSchemaTypes.String {

		protected static int estimatedSize = 1024;
		private java.lang.String s = null;
		private int actualSize = 0;
    
		String (BufferedReader reader) {
			s = getChars(reader, estimatedSize).toString();
		}
    
		String (InputStream in)  {
			instream = in;
		}
    
		String(java.lang.String instring) {
			s = instring;
		}
        
		/**
		 * sbytes may be longer than the data read, so actualSize records the valid byte count.
		 */
		protected void parseStream() {
			if (instream != null) {
				sbytes = new byte[estimatedSize];
				actualSize = getBytes(instream,estimatedSize,false);
				instream = null;
			}
		}
        
		/**
		 * Decodes the bytes once with the platform default charset, then drops sbytes; later calls
		 * return the cached String.
		 */
		public java.lang.String asString() {

			parseStream();
        
			if (s == null) {
				s = new java.lang.String(sbytes,0,actualSize);
				sbytes = null;
			}
        
			return s;
		}
    
	}
    
	/**
	 * An xs:QName kept as its literal text; no prefix or namespace is resolved.
	 */
	static class QName extends DataStream implements XDBCSchemaTypes.QName {

		protected static int estimatedSize = 36;
    
		java.lang.String qname = null;
    
		private int actualSize = 0;

		QName (BufferedReader reader) {
			qname = getChars(reader, estimatedSize).toString();
		}
		QName (InputStream in)  {
			instream = in;
		}

		protected void parseStream() {
			if (instream != null) {
				sbytes = new byte[estimatedSize];
				actualSize = getBytes(instream,estimatedSize,false);
				instream = null;
			}

		}

		public java.lang.String asString() {

			parseStream();
        
			if (qname == null) {
				qname = new java.lang.String(sbytes,0,actualSize);
				sbytes = null;
			}
        
			return qname;
		}
    
	}

	/**
	 * An XML node value, available as its text or as a DOM element.
	 */
	static class Node extends DataStream implements XDBCSchemaTypes.Node {

		protected static int estimatedSize = 32768;
    	
		Node (InputStream in) {
			instream = in;
		}

		Node (BufferedReader reader) {
			instring = getChars(reader,estimatedSize).toString();
		}
    
		java.lang.String instring = null;
    
		/**
		 * Decodes the stream with the platform default charset into instring. An IOException is
		 * printed and leaves instring null.
		 */
		protected void parseStream() {
			try {
				if (instream != null) {
					InputStreamReader isr = new InputStreamReader(instream);
					StringBuffer sb = new StringBuffer();
					char[] buff = new char[estimatedSize];
					int len = 0;
					while ((len = isr.read(buff, 0, estimatedSize)) >= 0) {
						sb.append(buff, 0, len);
					}
					instring = sb.toString();
					instream = null;
				}
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
    
		public java.lang.String asString() {
			parseStream();
			return instring;
		}
    
		/**
		 * Parses instream if it is still pending, otherwise instring, so calling asString first
		 * makes this parse the cached text. Returns the document element rather than the Document,
		 * or null when there is no input or the configuration, parse or I/O step throws.
		 */
		public org.w3c.dom.Node asNode() {
			org.w3c.dom.Element r = null;
			try {
				log.debug("Using " + System.getProperty("javax.xml.parsers.DocumentBuilderFactory") +
					" as a DocumentBuilderFactory");
				
				DocumentBuilderFactory dbf =
				DocumentBuilderFactory.newInstance();
    
				dbf.setValidating(isValidating);
    
            
				dbf.setNamespaceAware(isNamespaceAware);

				// do not resolve external entities or DTDs
				try {
					dbf.setFeature("http://xml.org/sax/features/external-general-entities", false);
					dbf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
					dbf.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
				} catch (ParserConfigurationException pce) {
					log.debug("External entity features not supported by " + System.getProperty("javax.xml.parsers.DocumentBuilderFactory"));
				}
    
				DocumentBuilder docBuilder = dbf.newDocumentBuilder();
				org.w3c.dom.Document d = null;
    
				if (instream != null)
					d = docBuilder.parse(new org.xml.sax.InputSource(instream));
				else if (instring != null)
					d = docBuilder.parse((new org.xml.sax.InputSource(new StringReader(instring))));
				else
					log.debug("asNode() no input source to parse");
    
				if (d == null) {
					log.debug("asNode() document parse returned null");
					r = null;
				} else {
					log.debug("asNode() document parse returned " + d);
					r = d.getDocumentElement();
				}
    
			} catch (ParserConfigurationException pce) {
				pce.printStackTrace(System.err);
				log.debug("ParserConfigurationException for " + System.getProperty("javax.xml.parsers.DocumentBuilderFactory"));
			} catch (SAXException se) {
				se.printStackTrace(System.err);
				log.debug("SAXException for " + System.getProperty("javax.xml.parsers.DocumentBuilderFactory"));
			} catch (IOException ioe) {
				ioe.printStackTrace(System.err);
				log.debug("IOException for " + System.getProperty("javax.xml.parsers.DocumentBuilderFactory"));
			}
        
			return r;
		}
    
	}
    

	/**
	 * An xs:hexBinary value kept as its hex text in sbytes; asBinaryData decodes it.
	 */
	static class HexBinary extends DataStream implements XDBCSchemaTypes.HexBinary {

		protected static int estimatedSize = 768;
    
		private java.lang.String s = null;
    
		private int actualSize = 0;
    
		HexBinary (BufferedReader reader) {
			// Stored as bytes, as Base64Binary does with reader input, so as_byte_array works too.
			sbytes = getChars(reader, estimatedSize).toString().trim().getBytes();
			actualSize = sbytes.length;
		}
    
		HexBinary (InputStream in) {
			instream = in;
		}
        
		protected void parseStream() {
        
			if (instream != null) {
				sbytes = new byte[estimatedSize];
				actualSize = getBytes(instream,estimatedSize,false);
				instream = null;
			}
		}
        
		/**
		 * Returns a copy of the hex characters as bytes, not the decoded value: "0AFF" gives the
		 * four bytes '0','A','F','F'. The copy is cut to actualSize because sbytes may be longer.
		 */
		public byte[] as_byte_array() {
        
			parseStream();
        
			log.debug("HexBinary byte array value is " + new java.lang.String(sbytes));
			byte[] returnArray = new byte[actualSize];
			System.arraycopy(sbytes, 0, returnArray, 0, actualSize);

			return returnArray;
		}
        
		public java.lang.String asString() {
        
			parseStream();
    
			if (s == null) {
				s = new java.lang.String(sbytes,0,actualSize);
			}
        
			return s;
        
		}
        
		public byte[] asBinaryData() {
        
			parseStream();
        
			// Decodes the hex text: "0AFF" gives {0x0A, (byte)0xFF}.
			return convertHexToBinary(asString());
        
		}
        
    
	}
    

	/**
	 * An xs:gYearMonth such as "2004-05", returned as a calendar at the start of that month.
	 */
	static class GYearMonth extends DataStream implements XDBCSchemaTypes.GYearMonth {


		protected static int estimatedSize = 8;
    
		GregorianCalendar gyearmonth;
    
		private TimeZone tz = null;
		private Locale locale = null;
        
		/**
		 * Parses at once, so zone and locale need not be stored.
		 */
		GYearMonth(BufferedReader reader, TimeZone tz, Locale locale) {
			gyearmonth = StringBufToGCal(getChars(reader, estimatedSize),
				XDMP_GYEARMONTH_FMT_STRING, tz, locale);
		}
    
		GYearMonth (InputStream in, TimeZone tz, Locale locale) {
			instream = in;
			this.tz = tz;
			this.locale = locale;
		}
    
            
		protected void parseStream() {
    
			if (instream != null) {
				StringBuffer sb = new StringBuffer(estimatedSize);
				getStringBuffer(instream, sb, estimatedSize, false);
				gyearmonth = StringBufToGCal(sb, XDMP_GYEARMONTH_FMT_STRING, tz, locale);
				instream = null;
			}
        
		}
    
		public GregorianCalendar asGregorianCalendar() {
			parseStream();
			return gyearmonth;
		}
		
	}
    

	/**
	 * An xs:gYear such as "2004", returned as a calendar at the start of that year.
	 */
	static class GYear extends DataStream implements XDBCSchemaTypes.GYear {


		protected static int estimatedSize = 8;
    
		GregorianCalendar gyear;
    
		private TimeZone tz = null;
		private Locale locale = null;
        
		/**
		 * Parses at once, so zone and locale need not be stored.
		 */
		GYear(BufferedReader reader, TimeZone tz, Locale locale) {
			gyear = StringBufToGCal(getChars(reader, estimatedSize),
				XDMP_GYEAR_FMT_STRING, tz, locale);
		}
    
		GYear (InputStream in, TimeZone tz, Locale locale) {
			instream = in;
			this.tz = tz;
			this.locale = locale;
		}
    
            
		protected void parseStream() {
    
			if (instream != null) {
				StringBuffer sb = new StringBuffer(estimatedSize);
				getStringBuffer(instream, sb, estimatedSize, false);
				gyear = StringBufToGCal(sb, XDMP_GYEAR_FMT_STRING, tz, locale);
				instream = null;
			}
        
		}
    
		public GregorianCalendar asGregorianCalendar() {
			parseStream();
			return gyear;
		}
    
    
	}
    

	/**
	 * An xs:gMonthDay such as "--05-12", parsed in the constructor whatever the source.
	 */
	static class GMonthDay extends DataStream implements XDBCSchemaTypes.GMonthDay {

    
		private static int estimatedSize = 16;
		GregorianCalendar gday;
    
		GMonthDay(BufferedReader reader, TimeZone tz, Locale locale) {
        
			StringBuffer sb = getChars(reader, estimatedSize);
			java.lang.String rep = sb.toString();
			// Adds the missing prefix: "05-12" becomes "--05-12" so the pattern can match.
			if (!rep.startsWith("--")) {
				sb.setLength(0);
				sb.append("--").append(rep);
			}
			gday = StringBufToGCal(sb,
				XDMP_GMONTHDAY_FMT_STRING, tz, locale);
		}
    
		/**
		 * Unlike most stream constructors this reads and parses at once, decoding with the
		 * platform default charset.
		 */
		GMonthDay(InputStream in, TimeZone tz, Locale locale) {
			this(new BufferedReader(new InputStreamReader(in)), tz, locale);
		}
		public GregorianCalendar asGregorianCalendar() {
			return gday;
		}
    
	}
    
	/**
	 * An xs:gMonth such as "--05", parsed in the constructor.
	 */
	static class GMonth extends DataStream implements XDBCSchemaTypes.GMonth {
    
		private static int estimatedSize = 8;
		GregorianCalendar gmonth;
        
		GMonth(BufferedReader reader, TimeZone tz, Locale locale) {
			StringBuffer sb = getChars(reader, estimatedSize);
			// Keeps only "--MM": "--05--" becomes "--05". A zone suffix such as "Z" is dropped
			// too, so the result is read in the caller's zone.
			if (sb.length() > 4)
				sb.setLength(4);
			gmonth = StringBufToGCal(sb,XDMP_GMONTH_FMT_STRING, tz, locale);
		}
        
		GMonth(InputStream in, TimeZone tz, Locale locale) {
			this(new BufferedReader(new InputStreamReader(in)), tz, locale);
		}
        
		public GregorianCalendar asGregorianCalendar() {
			return gmonth;
		}
        
	}
    

	/**
	 * An xs:gDay such as "---15", parsed in the constructor.
	 */
	static class GDay extends DataStream implements XDBCSchemaTypes.GDay {

		private static int estimatedSize = 16;
    
		GregorianCalendar gday;
    
		GDay(BufferedReader reader, TimeZone tz, Locale locale) {
            
			StringBuffer sb = getChars(reader, estimatedSize);
			java.lang.String rep = sb.toString();
			// Adds the missing prefix: "15" becomes "---15".
			if (!rep.startsWith("---")) {
				sb.setLength(0);
				sb.append("---").append(rep);
			}
            
			gday = StringBufToGCal(sb,XDMP_GDAY_FMT_STRING, tz, locale);
		}
            
		GDay(InputStream in, TimeZone tz, Locale locale) {
			this(new BufferedReader(new InputStreamReader(in)), tz, locale);
		}

		public GregorianCalendar asGregorianCalendar() {
			return gday;
		}

	}
    

	/**
	 * An xs:float value, held as a primitive from construction on.
	 */
	static class Float extends DataStream implements XDBCSchemaTypes.Float {
    
		private float f;
        
		Float(float f) {
			this.f = f;
		}
        
		/**
		 * The XML Schema names INF, -INF and NaN are matched exactly first; any other text is
		 * trimmed and parsed by java.lang.Float, which throws NumberFormatException if it is not a
		 * number.
		 */
		Float (java.lang.String s)  {
			if (s.equals("INF"))
					f = java.lang.Float.POSITIVE_INFINITY;
			else if (s.equals("-INF"))
					f = java.lang.Float.NEGATIVE_INFINITY;
			else if (s.equals("NaN"))
					f = java.lang.Float.NaN;
			else
					f = new java.lang.Float(s.trim()).floatValue();
			}
        
		Float (BufferedReader reader) {
			// 16 is only the buffer's starting capacity.
			this(getChars(reader, 16).toString());
			}
        
		Float (InputStream in)  {
			this(new BufferedReader(new InputStreamReader(in)));
			}
        
		public java.lang.Float asFloat() {
			return new java.lang.Float(f);
			}
        
		public float as_float() {
			return f;
			}
        
		}



	/**
	 * An xs:yearMonthDuration kept as its text; asDuration builds a new XDBCDuration from it on
	 * every call.
	 */
	static class YearMonthDuration extends DataStream implements XDBCSchemaTypes.YearMonthDuration {
    
		protected static int estimatedSize = 16;
    
		java.lang.String duration = null;
    
		private int actualSize = 0;
    
		YearMonthDuration(java.lang.String duration) {
			this.duration = duration;
		}
        
		YearMonthDuration(BufferedReader reader) {
			duration = getChars(reader,estimatedSize).toString();
		}
    
		YearMonthDuration (InputStream in) {
			instream = in;
		}
        
		/**
		 * Reads all bytes; actualSize marks how many of sbytes are valid.
		 */
		protected void parseStream() {
			if (instream != null) {
				sbytes = new byte[estimatedSize];
				actualSize = getBytes(instream,estimatedSize,false);
				instream = null;
			}
        
		}
        
		public java.lang.String asString() {
			parseStream();
        
			if (duration == null) {
				duration = new java.lang.String(sbytes,0,actualSize);
				sbytes = null;
			}
        
			return duration;
		}
        
	public XDBCDuration asDuration() {
			parseStream();
        
			if (duration == null) {
				duration = new java.lang.String(sbytes,0,actualSize);
				sbytes = null;
			}
        
			return new XDBCDuration(duration);
		}
        
	}
    

	/**
	 * An xs:dayTimeDuration kept as its text, read in the same way as YearMonthDuration.
	 */
	static class DayTimeDuration extends DataStream implements XDBCSchemaTypes.DayTimeDuration {
    
		protected static int estimatedSize = 16;
    
		java.lang.String duration = null;
    
		private int actualSize = 0;
    
		DayTimeDuration(java.lang.String duration) {
			this.duration = duration;
		}
        
		DayTimeDuration(BufferedReader reader) {
			duration = getChars(reader,estimatedSize).toString();
		}
    
		DayTimeDuration (InputStream in) {
			instream = in;
		}
        
		protected void parseStream() {
        
			if (instream != null) {
				sbytes = new byte[estimatedSize];
				actualSize = getBytes(instream,estimatedSize,false);
				instream = null;
			}
        
		}
        
		public java.lang.String asString() {
			parseStream();
        
			if (duration == null) {
				duration = new java.lang.String(sbytes,0,actualSize);
				sbytes = null;
			}
        
			return duration;
		}
        
	public XDBCDuration asDuration() {
			parseStream();
        
			if (duration == null) {
				duration = new java.lang.String(sbytes,0,actualSize);
				sbytes = null;
			}
        
			return new XDBCDuration(duration);
		}

	}
    
	/**
	 * An xs:duration kept as its text, read in the same way as YearMonthDuration.
	 */
	static class Duration extends DataStream implements XDBCSchemaTypes.Duration {
    
		protected static int estimatedSize = 24;
    
		java.lang.String duration = null;
    
		private int actualSize = 0;
    
		Duration(java.lang.String duration) {
			this.duration = duration;
		}
        
		Duration(BufferedReader reader) {
			duration = getChars(reader,estimatedSize).toString();
		}
    
		Duration (InputStream in) {
			instream = in;
		}
        
		protected void parseStream() {
        
			if (instream != null) {
				sbytes = new byte[estimatedSize];
				actualSize = getBytes(instream,estimatedSize,false);
				instream = null;
			}
        
		}
        
		public java.lang.String asString() {
			parseStream();
        
			if (duration == null) {
				duration = new java.lang.String(sbytes,0,actualSize);
				sbytes = null;
			}
        
			return duration;
		}
        
		public XDBCDuration asDuration() {
			parseStream();
        
			if (duration == null) {
				duration = new java.lang.String(sbytes,0,actualSize);
				sbytes = null;
			}
        
			return new XDBCDuration(duration);
		}

	}
    

	/**
	 * An xs:double value, held as a primitive from construction on.
	 */
	static class Double extends DataStream implements XDBCSchemaTypes.Double {
    
		private double d;
        
		Double(double d) {
			this.d = d;
        
		}
        
		/**
		 * Same special names and parsing as Float, using java.lang.Double.
		 */
		Double (java.lang.String s)  {
			if (s.equals("INF"))
					d = java.lang.Double.POSITIVE_INFINITY;
			else if (s.equals("-INF"))
					d = java.lang.Double.NEGATIVE_INFINITY;
			else if (s.equals("NaN"))
					d = java.lang.Double.NaN;
			else
					d = new java.lang.Double(s.trim()).doubleValue();
			}
        
		Double (BufferedReader reader) {
			this(getChars(reader,64).toString());
			}
        
		Double (InputStream in)  {
			this(new BufferedReader(new InputStreamReader(in)));
			}
        
		public java.lang.Double asDouble() {
			return new java.lang.Double(d);
			}
    
		public double as_double() {
			return d;
			}
        
		}
    
    

	/**
	 * An xs:integer kept as its decimal text and converted on each accessor call.
	 */
	static class Integer extends DataStream implements XDBCSchemaTypes.Integer {

		protected static int estimatedSize = 10;
    	
		private java.lang.String is = null;
    
		private int actualSize = 0;
    
		/**
		 * Trimmed here; text read from a stream is not trimmed.
		 */
		Integer (BufferedReader reader) {
			is = getChars(reader,estimatedSize).toString().trim();
		}
    
		Integer (int i) {
			is = java.lang.String.valueOf(i);
		}
    
		Integer (java.lang.String instring) {
			is = instring.trim();
		}
        
		Integer (InputStream in) {
			instream = in;
		}
    
		protected void parseStream() {
        
			if (instream != null) {
				sbytes = new byte[estimatedSize];
				actualSize = getBytes(instream,estimatedSize,false);
				instream = null;
			}
		}
          
		/**
		 * BigInteger has no range limit, so "3000000000" works here but makes asInteger and as_int
		 * throw NumberFormatException.
		 */
		public BigInteger asBigInteger() {
			parseStream();
        
			if (is == null) {
				is = new java.lang.String(sbytes,0,actualSize);
				sbytes = null;
			}
        
			return new BigInteger(is);
		}
    
		public java.lang.Integer asInteger() {
			parseStream();
        
			if (is == null) {
				is = new java.lang.String(sbytes,0,actualSize);
				sbytes = null;
			}
        
			return 	new java.lang.Integer(is);
		}

		public int as_int() {
			parseStream();
        
			if (is == null) {
				is = new java.lang.String(sbytes,0,actualSize);
				sbytes = null;
			}
        
			return 	new java.lang.Integer(is).intValue();
		}
    
	} 
    

	/**
	 * An xs:decimal kept as a BigDecimal, built at once from a reader or on first access from a
	 * stream.
	 */
	static class Decimal extends DataStream implements XDBCSchemaTypes.Decimal {

		protected static int estimatedSize = 16;
    	
		private BigDecimal bd = null;
    
		private int actualSize = 0;
    
		Decimal (BufferedReader reader) {
			bd = new BigDecimal(getChars(reader,estimatedSize).toString().trim());
		}
    
		Decimal (InputStream in) {
			instream = in;
		}
    
		protected void parseStream() {
        
			if (instream != null) {
				sbytes = new byte[estimatedSize];
				actualSize = getBytes(instream,estimatedSize,false);
				instream = null;
			}
		}
          
		public BigDecimal asBigDecimal() {
			parseStream();
			if (bd == null) {
				bd = new BigDecimal(new java.lang.String(sbytes,0,actualSize));
				sbytes = null;
			}
        
			return bd;
		}
    
    

	}
    

	/**
	 * An xs:dateTime such as "2004-05-12T10:20:30.25Z", parsed with "yyyy-MM-dd'T'HH:mm:ss" plus
	 * fraction and zone.
	 */
	static class DateTime extends DataStream implements XDBCSchemaTypes.DateTime {
    
		protected static int estimatedSize = 36;
    
		private java.util.Date date;
        
		private TimeZone tz = null;
		private Locale locale = null;
        
		/**
		 * Parses at once, so zone and locale need not be stored.
		 */
		DateTime( BufferedReader reader, TimeZone tz, Locale locale ) {
			date = StringBufToDate(getChars(reader, estimatedSize),
				XDMP_DATETIME_FMT_STRING, tz, locale);
		}
        
		DateTime( InputStream in, TimeZone tz, Locale locale ) {
			instream = in;
			this.tz = tz;
			this.locale = locale;
		}
        
		protected void parseStream() {
        
			if (instream != null) {
				StringBuffer sb = new StringBuffer(estimatedSize);
				getStringBuffer(instream, sb, estimatedSize, false);
				date = StringBufToDate(sb, XDMP_DATETIME_FMT_STRING, tz, locale);
				instream = null;
			}
        
		}
        
		public java.util.Date asDate() {
			parseStream();
			return date;
		}
    
	}
    
	/**
	 * An xs:date such as "2004-05-12-05:00": the pattern stops at index 10 and "-05:00" becomes
	 * the zone, giving midnight there.
	 */
	static class Date extends DataStream implements XDBCSchemaTypes.Date {
    
		protected static int estimatedSize = 24;
    	
		private java.util.Date date = null;
    
		private TimeZone tz = null;
		private Locale locale = null;
    
		/**
		 * Parses at once, so zone and locale need not be stored.
		 */
		Date( BufferedReader reader , TimeZone tz, Locale locale) {
			date = StringBufToDate(getChars(reader, estimatedSize),
				XDMP_DATE_FMT_STRING, tz, locale);
		}
    
		Date( InputStream in, TimeZone tz, Locale locale ) {
			instream = in;
			this.tz = tz;
			this.locale = locale;
		}
    
		protected void parseStream() {
    
			if (instream != null) {
				StringBuffer sb = new StringBuffer(estimatedSize);
				getStringBuffer(instream, sb, estimatedSize, false);
				date = StringBufToDate(sb, XDMP_DATE_FMT_STRING, tz, locale);
				instream = null;
			}
        
		}
    
		public java.util.Date asDate() {
			parseStream();
			return date;
		}
    
	}
    

	/**
	 * An xs:boolean held as a primitive.
	 */
	static class Boolean extends DataStream implements XDBCSchemaTypes.Boolean {


		protected static int estimatedSize = 8;
    
		private boolean bit;
    
		private int actualSize = 0;
    
		Boolean (BufferedReader reader) {
			// Boolean.valueOf gives true only for "true" in any letter case, so "1" yields false.
			bit = java.lang.Boolean.valueOf(getChars(reader,estimatedSize).toString()).booleanValue();
		}
    
		Boolean (boolean b) {
			bit = b;
		}
    
		Boolean (InputStream in) {
			instream = in;
		}
    
		protected void parseStream() {
        
			if (instream != null) {
				sbytes = new byte[estimatedSize];
				// getBytes leaves sbytes at least estimatedSize long, so parse_boolean can index
				// its first four bytes even for shorter input.
				actualSize = getBytes(instream,estimatedSize,true);
				bit = parse_boolean(sbytes, 0 , actualSize);
				instream = null;
			}
		}
        
		/**
		 * Checks only the first four bytes for "true" in any letter case; s and l are not used.
		 * Input shorter than four bytes leaves zero bytes there, so "1" gives false.
		 */
		private boolean parse_boolean(byte[] b, int s, int l) {
        
			if ((b[0] == 't' || b[0] == 'T') && (b[1] == 'r' || b[1] == 'R') &&
				(b[2] == 'u' || b[2] == 'U') && (b[3] == 'e' || b[3] == 'E')) {
				return true;
			} else {
				return false;
			} 
		}
    
		public java.lang.Boolean asBoolean () {
			parseStream();
			return new java.lang.Boolean(bit);
		}
    
		public boolean as_boolean () {
			parseStream();
			return bit;
		}
    
	}
    
	/**
	 * An xs:base64Binary value kept as its encoded text in sbytes; asBinaryData decodes it.
	 */
	static class Base64Binary extends DataStream implements XDBCSchemaTypes.Base64Binary {
    
		protected static int estimatedSize = 1024;
    	
		private java.lang.String s = null;
    
		private int actualSize = 0;
    
		Base64Binary(BufferedReader reader) {
			// Trimmed so that whitespace around the encoded text is not kept.
			sbytes = getChars(reader,estimatedSize).toString().trim().getBytes();
			actualSize = sbytes.length;
		}
    
		Base64Binary(InputStream in) {
			instream = in;
		}
        
	protected void parseStream() {
        
			if (instream != null) {
				sbytes = new byte[estimatedSize];
				actualSize = getBytes(instream,estimatedSize,true);
				instream = null;
			}
		}
        
		/**
		 * Returns a copy of the encoded characters, not the decoded bytes, cut to actualSize.
		 */
		public byte[] as_byte_array() {
        
			parseStream();
			log.debug("Base64 byte array value is " + new java.lang.String(sbytes));
			byte[] returnArray = new byte[actualSize];
			System.arraycopy(sbytes, 0, returnArray, 0, actualSize);

			return returnArray;
		}
        
		public java.lang.String asString() {
        
			parseStream();
        
			if (s == null) {
				s = new java.lang.String(sbytes,0,actualSize);
			}
        
			return s;
        
		}
        
		public byte[] asBinaryData() {
        
			parseStream();
        
			// Passes only the valid bytes, as text, to XDMPBase64.decode.
			return XDMPBase64.decode(new java.lang.String(sbytes,0,actualSize));
		}
        
    
	}
    

	/**
	 * An xs:anyURI kept as its text without any URI checking.
	 */
	static class AnyURI extends DataStream implements XDBCSchemaTypes.AnyURI {

		protected static int estimatedSize = 256;
    	
		private java.lang.String uri = null;
    
		private int actualSize = 0;
    
		AnyURI (BufferedReader reader) {
			uri = getChars(reader,estimatedSize).toString();
		}
    
		AnyURI (InputStream in)  {
			instream = in;
		}
    
		protected void parseStream() {
        
			if (instream != null) {
				sbytes = new byte[estimatedSize];
				actualSize = getBytes(instream,estimatedSize,false);
				instream = null;
			}

		}
        
		public java.lang.String asString() {
			parseStream();
        
			if (uri == null) {
				uri = new java.lang.String(sbytes,0,actualSize);
				sbytes = null;
			}
        
			return uri;
		}
		
	}
    


	/**
	 * Base for the value classes: holds the pending stream and a raw byte buffer, plus the two
	 * readers the subclasses use to fill them.
	 */
	public static class DataStream {

    
		/**
		 * May be longer than the data read; subclasses keep the valid length separately.
		 */
		protected byte[] sbytes = null;
    
		/**
		 * Non-null means the value has not been read yet; subclass parseStream methods set it to
		 * null after reading.
		 */
		protected InputStream instream = null;
    
		public InputStream asInputStream() {
			return (instream);
		}
	
	
		/**
		 * Does nothing here, for types whose value is complete at construction; lazy subclasses
		 * override it.
		 */
		protected void parseStream() {
	
		}
	
	
		/**
		 * Reads the whole stream into sbytes and returns the byte count, or -1 if reading throws.
		 * After each read the buffer is reallocated to actual + estsize, so there is always room
		 * for the next request of estsize bytes. Example with estsize 10 and 25 bytes arriving as
		 * 10, 10, 5: lengths go 20, 30, 35 and 25 is returned. ignoreWhite is not used.
		 */
		protected int getBytes(InputStream in, int estsize, boolean ignoreWhite) {
	
			if ((sbytes == null) || (sbytes.length < estsize)) {
				sbytes = new byte[estsize];
			}

			int actual = 0;
			int l = 0;
        	    	    	      
			try {
				// grow the buffer by estsize after each read, until the end of the stream
		    	while ((l = in.read(sbytes, actual, estsize)) > 0) {
					actual += l;
					log.debug("getBytes(): just read "+l+" bytes, actual now "+actual+" (estsize="+estsize+")");
					byte[] tmpbuff = new byte[actual + estsize];
					System.arraycopy(sbytes, 0, tmpbuff, 0, actual);
					sbytes = tmpbuff;	    	    	      
				}
			} catch (IOException ioe) {
	    	    	    	      
				ioe.printStackTrace();
				return(-1);
	    	    	    	  
			}
	    	    	     
	    	    
			return (actual);

		}
    
		/**
		 * Appends the stream's decoded text to sb, optionally stripped as described below, and
		 * returns sb's length, or -1 if reading throws.
		 */
		protected int getStringBuffer(InputStream in, StringBuffer sb, int estsize, boolean ignoreWhite) {    
	    
			sb.ensureCapacity(estsize);
    
			int actual = 0;
			int l = estsize;
    
			char[] tmpbuff = new char[estsize];
			InputStreamReader isr = new InputStreamReader(in);
    
			try {
				// Reading goes on until the end of the stream, and the request size doubles after
				// each read that fills it. With estsize 8: read up to 8 into an array of 8, then up
				// to 16 after what was read, in an array grown to hold them. Characters are
				// decoded with the platform default charset.
				while ((l = isr.read(tmpbuff, actual, estsize)) > 0) {
					actual += l;
					if (l == estsize)
						estsize *= 2;
					char[] estnew = new char[actual + estsize];
					System.arraycopy(tmpbuff, 0, estnew, 0, actual);
					tmpbuff = estnew;
				}
				if (l > 0) {
					actual += l;
				}

				sb.append(tmpbuff,0,actual);
        
				// strip leading and trailing control, space and non-ASCII characters
				if (ignoreWhite) {

					int start = 0;
                
					int end = actual;
                
					while (start < end && (sb.charAt(start) <= 0x20 || sb.charAt(start) >= 0x7f)) {
						++start;
					}

					while (end > start && (sb.charAt(end - 1) <= 0x20 || sb.charAt(end - 1) >= 0x7f)) {
						--end;
					}
					sb.delete(0,start);
					sb.delete(end,actual);                

				}
        
			} catch (IOException ioe) {

				ioe.printStackTrace();
				return(-1);

			}
    
			return (sb.length());
		}

	}
    
}
