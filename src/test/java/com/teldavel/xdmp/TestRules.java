/*
 * Exercises five parts of the library through their public calls: XDMPMultipartBuffer splitting a
 * boundary-delimited byte stream into per-part streams and reporting truncation, XDMPErrorParser
 * turning error bodies into exceptions, the XDMPSchemaTypes value classes parsing lexical text
 * from readers or byte streams, XDMPCircularBitSet shifting and wrapping bits, and XDMPCache
 * lending entries out by key. The helpers readAll, reader and trickle supply input and drain part
 * streams. Each test builds its own objects, so no state passes between tests.
 */
package com.teldavel.xdmp;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.teldavel.xdbc.XDBCException;
import com.teldavel.xdbc.XDBCXQueryException;
import com.teldavel.xdmp.util.XDMPCircularBitSet;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;
import java.util.Calendar;
import java.util.Locale;
import java.util.TimeZone;

import org.junit.Test;

/**
 * The rules the jobs rest on: multipart parsing, error documents, item
 * values and the socket cache.
 */
public class TestRules {

    /**
     * Handed to the date types as their zone. The tested values carry their own offset or Z, and
     * the expected numbers are UTC instants, so this zone does not move them.
     */
    private static final TimeZone NEW_YORK = TimeZone.getTimeZone("America/New_York");

    /**
     * Drains a stream and decodes it as UTF-8; a read returning 0 ends the loop just as -1 does.
     */
    private static String readAll(InputStream in) throws Exception {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        // Reading seven bytes at a time makes a part stream answer several reads, crossing its
        // internal refills.
        byte[] buf = new byte[7];
        for (int n; (n = in.read(buf)) > 0; )
            b.write(buf, 0, n);
        return b.toString("UTF-8");
    }

    private static BufferedReader reader(String s) {
        return new BufferedReader(new StringReader(s));
    }

    /** Hands out one byte a read, with nothing ready between reads, as a network stream may. */
    private static InputStream trickle(String s) throws Exception {
        return new FilterInputStream(new ByteArrayInputStream(s.getBytes("UTF-8"))) {
            // Caps every read at one byte, so a caller that wants a whole value must keep reading.
            public int read(byte[] b, int off, int len) throws IOException {
                return super.read(b, off, Math.min(len, 1));
            }
            // Reports nothing ready, so code that sizes a read by available() gets no bytes from
            // it.
            public int available() {
                return 0;
            }
        };
    }

    @Test
    public void multipartSplitsPartsAcrossRefills() throws Exception {
        // Each repeat holds "--bn" and ends with "\n-". Both are near misses of the "\n--bnd"
        // delimiter and must stay part data. Thirty repeats make the part far longer than the
        // 40-byte buffer below.
        StringBuffer longPart = new StringBuffer();
        for (int i = 0; i < 30; i++)
            longPart.append("line ").append(i).append(" --bn\n-");
        // The body is a leading delimiter line, the long part, an empty part (its delimiter line
        // is followed at once by the next), the part "last", then the closing "--bnd--".
        String body = "\n--bnd\n" + longPart + "\n--bnd\n\n--bnd\nlast\n--bnd--\n";
        byte[] bytes = body.getBytes("UTF-8");
        // Uses a 40-byte buffer, with the exact body length as the last argument, so the long part
        // must be stitched across many refills.
        XDMPMultipartBuffer mbuf = new XDMPMultipartBuffer(
            new BufferedInputStream(new ByteArrayInputStream(bytes)), "bnd".getBytes(), 40, bytes.length);
        // The newline before each delimiter belongs to the delimiter, so the part text ends
        // without it.
        assertEquals(longPart.toString(), readAll(mbuf.nextStream()));
        assertEquals("", readAll(mbuf.nextStream()));
        assertTrue(mbuf.hasNext());
        assertEquals("last", readAll(mbuf.nextStream()));
        assertFalse(mbuf.hasNext());
        // After the closing delimiter, no more streams are handed out.
        assertNull(mbuf.nextStream());

        bytes = "\n--bnd\nten bytes.\n--bnd--\n".getBytes("UTF-8");
        mbuf = new XDMPMultipartBuffer(new ByteArrayInputStream(bytes), "bnd".getBytes(), 64, -1);
        // A skip count above Integer.MAX_VALUE still returns only the 10 bytes of "ten bytes.",
        // stopping at the part's end.
        assertEquals(10, mbuf.nextStream().skip(1L << 31));
    }

    @Test
    public void multipartReportsTruncatedSequence() throws Exception {
        byte[] bytes = "\n--bnd\nno end marker".getBytes("UTF-8");
        XDMPMultipartBuffer mbuf = new XDMPMultipartBuffer(
            new ByteArrayInputStream(bytes), "bnd".getBytes(), 64, -1);
        // Takes the lone part; the missing closing delimiter only shows when the next part is
        // asked for.
        mbuf.nextStream();
        try {
            mbuf.hasNext();
            fail("truncation not reported");
        } catch (XDBCException e) {
            assertTrue(e.getMessage(), e.getMessage().contains("truncated"));
        }
        try {
            // The last argument, 30, exceeds the 20 bytes of data, and the constructor itself
            // reports truncation.
            new XDMPMultipartBuffer(new BufferedInputStream(new ByteArrayInputStream(bytes)),
                "bnd".getBytes(), 64, 30);
            fail("short content not reported");
        } catch (XDBCException e) {
            assertTrue(e.getMessage(), e.getMessage().contains("truncated"));
        }
        // the data ends right after a boundary line: one empty part, then the truncation
        bytes = "\n--bnd\nabc\n--bnd\n".getBytes("UTF-8");
        mbuf = new XDMPMultipartBuffer(
            new BufferedInputStream(new ByteArrayInputStream(bytes)), "bnd".getBytes(), 64, -1);
        assertEquals("abc", readAll(mbuf.nextStream()));
        assertEquals("", readAll(mbuf.nextStream()));
        try {
            mbuf.hasNext();
            fail("truncation not reported");
        } catch (XDBCException e) {
            assertTrue(e.getMessage(), e.getMessage().contains("truncated"));
        }
    }

    @Test
    public void errorParserBuildsQueryExceptions() throws Exception {
        // The error document holds a code, a message, a retryable flag, data and a two-frame stack
        // whose first frame binds the variable book. Its name element resets the namespace to none
        // and is still read.
        XDBCException e = new XDMPErrorParser().makeException(
            "<error xmlns='http://teldavel.com/xdmp/error'><code>XDMP-BAD</code>"
            + "<message>bad thing</message><format-string>%m</format-string>"
            + "<retryable>true</retryable><data><datum>d1</datum></data><expr/><stack>"
            + "<frame><uri>/lib.xqy</uri><line>9</line><variables><variable>"
            + "<name xmlns=''>book</name><value>doc('b.xml')</value></variable></variables></frame>"
            + "<frame><uri>/main.xqy</uri><line>3</line></frame></stack></error>");
        assertTrue(e instanceof XDBCXQueryException);
        assertTrue(((XDBCXQueryException) e).getRetryable());
        assertNull(e.getNextException());
        // Worked result: the class name, then "code: message", then one "  in uri, line n" line
        // per frame in order, with each variable shown as "    $name = value" under its frame.
        assertEquals(XDBCXQueryException.class.getName() + ": XDMP-BAD: bad thing\n"
            + "  in /lib.xqy, line 9\n    $book = doc('b.xml')\n  in /main.xqy, line 3", e.toString());

        // A body that is not an error document gives a plain XDBCException whose message is the
        // HTML title.
        e = new XDMPErrorParser().makeException("<html><head><title>Server unavailable</title></head></html>");
        assertFalse(e instanceof XDBCXQueryException);
        assertEquals("Server unavailable", e.getMessage());

        // Cut-off XML still yields an exception, returned rather than thrown, whose message names
        // the parser.
        e = new XDMPErrorParser().makeException("<error xmlns='http://teldavel.com/xdmp/error'><code>XDMP-");
        assertTrue(String.valueOf(e), e.getMessage().startsWith("XDMPErrorParser: "));
    }

    @Test
    public void schemaTypesParseLexicalForms() throws Exception {
        // Worked value: 07:08:09.123456 at -05:00 is 12:08:09.123456 UTC. Midnight UTC that day is
        // 1083801600000, and 12h 8m 9.123s adds 43689123 ms, giving 1083845289123. So digits past
        // milliseconds are dropped.
        assertEquals(1083845289123L, new XDMPSchemaTypes.DateTime(
            reader("2004-05-06T07:08:09.123456-05:00"), NEW_YORK, Locale.US).asDate().getTime());
        assertEquals(1083801600000L,
            new XDMPSchemaTypes.Date(reader("2004-05-06Z"), NEW_YORK, Locale.US).asDate().getTime());
        // Calendar months count from zero, so May is 4.
        assertEquals(Calendar.MAY, new XDMPSchemaTypes.GMonth(reader("--05"), NEW_YORK, Locale.US)
            .asGregorianCalendar().get(Calendar.MONTH));
        Calendar monthDay = new XDMPSchemaTypes.GMonthDay(reader("--12-31"), NEW_YORK, Locale.US)
            .asGregorianCalendar();
        assertEquals(Calendar.DECEMBER, monthDay.get(Calendar.MONTH));
        assertEquals(31, monthDay.get(Calendar.DAY_OF_MONTH));
        // Odd-length hex: "0F" and "B7" give 0x0f and 0xb7, and the lone trailing "1" becomes the
        // high nibble of 0x10.
        assertArrayEquals(new byte[] {0x0f, (byte) 0xb7, 0x10},
            new XDMPSchemaTypes.HexBinary(reader("0FB71")).asBinaryData());
        // The newline inside the base64 text is skipped, leaving "aGVsbG8=", which decodes to
        // "hello".
        assertArrayEquals("hello".getBytes("UTF-8"), new XDMPSchemaTypes.Base64Binary(
            new ByteArrayInputStream("aGVs\nbG8=".getBytes("UTF-8"))).asBinaryData());
        assertTrue(new XDMPSchemaTypes.Boolean(new ByteArrayInputStream("true".getBytes())).as_boolean());
        assertFalse(new XDMPSchemaTypes.Boolean(new ByteArrayInputStream("false".getBytes())).as_boolean());

        // Under UTC the year field still reads 2004, although the value carries a -05:00 offset.
        assertEquals(2004, new XDMPSchemaTypes.GYear(reader("2004-05:00"), TimeZone.getTimeZone("UTC"),
            Locale.US).asGregorianCalendar().get(Calendar.YEAR));
        // values that arrive a little at a time are read whole
        assertArrayEquals("hello".getBytes("UTF-8"),
            new XDMPSchemaTypes.Base64Binary(trickle("aGVsbG8=")).asBinaryData());
        assertEquals(1083801600000L,
            new XDMPSchemaTypes.Date(trickle("2004-05-06Z"), NEW_YORK, Locale.US).asDate().getTime());
        // the text and the bytes of a binary value can both be asked for
        XDMPSchemaTypes.Base64Binary base64 = new XDMPSchemaTypes.Base64Binary(
            new ByteArrayInputStream("aGVsbG8=".getBytes("UTF-8")));
        // asString gives back the lexical text, and asBinaryData after it still decodes the bytes,
        // so neither call spoils the other.
        assertEquals("aGVsbG8=", base64.asString());
        assertArrayEquals("hello".getBytes("UTF-8"), base64.asBinaryData());
        // as_byte_array returns the UTF-8 bytes of the hex text itself, not decoded bytes;
        // asBinaryData on the same text would give 0x0f, 0xb7.
        assertArrayEquals("0FB7".getBytes("UTF-8"), new XDMPSchemaTypes.HexBinary(reader("0FB7")).as_byte_array());
    }

    @Test
    public void circularBitSetShiftsAndWraps() throws Exception {
        XDMPCircularBitSet set = new XDMPCircularBitSet(70);
        set.set(3);
        set.set(65);
        // addBit(3) moves every set bit at or above 3 up by one, so 3 becomes 4 and 65 becomes 66.
        set.addBit(3);
        assertTrue(set.get(4) && set.get(66));
        assertFalse(set.get(3) || set.get(65));
        set.set(10);
        // removeBit(63) moves bits above 63 down by one, so 66 returns to 65, while 10 and 4 stay
        // put. Bit 9 staying clear shows nothing below 63 moved down.
        set.removeBit(63);
        assertTrue(set.get(10) && set.get(65));
        assertFalse(set.get(9));

        set = new XDMPCircularBitSet(70);
        set.set(5);
        // Searching from 66 finds nothing up to 69 and wraps round to 5.
        assertEquals(5, set.nextSetBit(66));
        set.setAll();
        set.clear(5);
        // The clear-bit search wraps the same way, to the one cleared bit.
        assertEquals(5, set.nextClearBit(66));
        set = new XDMPCircularBitSet(64);
        // A start index equal to the size wraps to index 0.
        assertEquals(0, set.nextClearBit(64));

        // Without an index, removeBit and addBit shrink or grow the size by one: 64 to 63 and 10
        // to 11.
        set.removeBit();
        assertEquals(63, set.size());
        set = new XDMPCircularBitSet(10);
        set.setAll();
        set.addBit();
        assertEquals(11, set.size());
    }

    /** A cache entry whose expiry the test sets. */
    static class Entry implements XDMPICacheable {
        boolean expired = false;
        boolean cached = false;
        public boolean hasExpired() { return expired; }
        public String getCacheKey() { return "key"; }
        public boolean isCached() { return cached; }
        public void setCached(boolean val) { cached = val; }
    }

    @Test
    public void cacheHandsOutOnlyFreeEntries() throws Exception {
        XDMPCache cache = new XDMPCache(0, 4);
        Entry a = new Entry();
        Entry b = new Entry();
        // Returning an entry adds it to the cache and marks it cached.
        cache.returnObject(a);
        cache.returnObject(b);
        assertTrue(a.isCached());
        // Two entries under one key are each lent once; after that the key has none free.
        Object first = cache.getFreeObject("key");
        Object second = cache.getFreeObject("key");
        assertTrue(first != second);
        assertNull(cache.getFreeObject("key"));
        // Returning a lent entry makes it free again while b stays out.
        cache.returnObject(a);
        assertSame(a, cache.getFreeObject("key"));
        cache.returnObject(a);
        // Removing drops the entry and clears its cached flag.
        cache.removeObject(a);
        assertFalse(a.isCached());
        b.expired = true;
        // An expired entry returned to the cache is not lent again, and an unknown key gives null.
        cache.returnObject(b);
        assertNull(cache.getFreeObject("key"));
        assertNull(cache.getFreeObject("other"));
    }
}
