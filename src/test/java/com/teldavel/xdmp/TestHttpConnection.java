/*
 * Tests the header and body parsing of XDMPHttpConnection by feeding it canned HTTP responses
 * instead of a socket. MockXDMPHttpConnection overrides getInputStream to hand the superclass a
 * MockBufferedInputStream over the response bytes, and it uses reflection to call the private
 * parseHeaders and readHeaders methods and to read private fields such as responseCode and
 * contentLength. MockBufferedInputStream can cap each read at readMax bytes and report nothing
 * available, so every test can run with the data split at different points. Tests either parse
 * explicitly through runParseHeaders or call public getters and expect the superclass to read the
 * headers on demand.
 */
package com.teldavel.xdmp;

import com.teldavel.xdbc.XDBCException;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

import junit.framework.TestCase;

public class TestHttpConnection extends TestCase {

    /**
     * A complete header block of 87 bytes: a 15-byte status line, three header lines of 21, 21 and
     * 26 bytes counting their leading CRLF, and the final 4-byte CRLF CRLF.
     */
    private static final String validInput =
            "HTTP/1.1 200 OK" +
                    "\r\nContent-length: 300" +
                    "\r\nLocation: Somewhere" +
                    "\r\nContent-type: text/plain" +
                    "\r\n" +
                    "\r\n";
    
    /**
     * Same headers, but Content-type carries a boundary parameter, which getContentBoundary is
     * expected to extract.
     */
    private static final String simpleBoundary =
            "HTTP/1.1 200 OK" +
                    "\r\nContent-length: 300" +
                    "\r\nContent-type: text/plain; boundary=xyzzy" +
                    "\r\nLocation: Somewhere" +
                    "\r\n" +
                    "\r\n";

    /**
     * The boundary parameter is followed by a second parameter, so extraction must stop at the
     * semicolon and still yield xyzzy.
     */
    private static final String compoundBoundary =
            "HTTP/1.1 200 OK" +
                    "\r\nContent-length: 300" +
                    "\r\nContent-type: text/plain; boundary=xyzzy; encoding=foo" +
                    "\r\nLocation: Somewhere" +
                    "\r\n" +
                    "\r\n";

    public void testGoodInput() throws Throwable {
        // A readMax of -1 makes the mock stream pass reads straight to BufferedInputStream with no
        // splitting.
        MockXDMPHttpConnection xhc = new MockXDMPHttpConnection(validInput, -1);

        xhc.runParseHeaders();

        assertEquals(200, xhc.getSuperIntField("responseCode"));
        assertEquals("OK", xhc.getSuperStringField("responseMsg"));
        assertEquals(300, xhc.getSuperIntField("contentLength"));
        assertEquals("text/plain", xhc.getSuperStringField("contentType"));
        assertEquals("Somewhere", xhc.getSuperStringField("location"));
    }

    public void testGoodInputSmallReads() throws Throwable {
        MockXDMPHttpConnection xhc = new MockXDMPHttpConnection(validInput, 32);

        xhc.runParseHeaders();

        assertEquals(300, xhc.getSuperIntField("contentLength"));
        assertEquals("text/plain", xhc.getSuperStringField("contentType"));
        assertEquals("Somewhere", xhc.getSuperStringField("location"));
    }

    public void testGoodInputLeadingJunk() throws Throwable {
        // Eight bytes are prepended before the status line; the test expects the parser to skip
        // them and still find every header.
        MockXDMPHttpConnection xhc = new MockXDMPHttpConnection("xWmFjgwJ" + validInput, -1);

        xhc.runParseHeaders();

        assertEquals(300, xhc.getSuperIntField("contentLength"));
        assertEquals("text/plain", xhc.getSuperStringField("contentType"));
        assertEquals("Somewhere", xhc.getSuperStringField("location"));
    }

    public void testGoodInputLeadingJunkShortRead() throws Throwable {
        // Combines the leading bytes with 2-byte reads, so the status line and each header are
        // split across many reads.
        MockXDMPHttpConnection xhc = new MockXDMPHttpConnection("xWmFjgwJ" + validInput, 2);

        xhc.runParseHeaders();

        assertEquals(300, xhc.getSuperIntField("contentLength"));
        assertEquals("text/plain", xhc.getSuperStringField("contentType"));
        assertEquals("Somewhere", xhc.getSuperStringField("location"));
    }


    public void testNoHeaders() throws Throwable {
        // With no header lines the fields keep their defaults: contentLength -1 and null type and
        // location.
        MockXDMPHttpConnection xhc = new MockXDMPHttpConnection("HTTP/1.1 200 OK\r\n\r\n", -1);

        xhc.runParseHeaders();

        assertEquals(-1, xhc.getSuperIntField("contentLength"));
        assertNull(xhc.getSuperStringField("contentType"));
        assertNull(xhc.getSuperStringField("location"));
    }

    public void testTruncatedResponseHeader() throws Throwable {
        // The status line ends before any status code; the parse is expected to fail with an
        // XDBCException, which invokeSuperMethod unwraps from the reflective call.
        MockXDMPHttpConnection xhc = new MockXDMPHttpConnection("HTTP/1.1", -1);

        try {
            xhc.runParseHeaders();
            fail("Expected NumberFormatException");
        } catch (XDBCException e) {
            // We expect this
        }

        // A failed parse must leave the header fields at their defaults rather than partly filled.
        assertEquals(-1, xhc.getSuperIntField("contentLength"));
        assertNull(xhc.getSuperStringField("contentType"));
        assertNull(xhc.getSuperStringField("location"));
    }

    public void testInvalidResponseHeader() throws Throwable {
        // The status code and message are not numeric, so the parse is expected to fail the same
        // way as a truncated line.
        MockXDMPHttpConnection xhc = new MockXDMPHttpConnection("HTTP/1.1 xx xxx", -1);

        try {
            xhc.runParseHeaders();
            fail("Expected NumberFormatException");
        } catch (XDBCException e) {
            // We expect this
        }

        assertEquals(-1, xhc.getSuperIntField("contentLength"));
        assertNull(xhc.getSuperStringField("contentType"));
        assertNull(xhc.getSuperStringField("location"));
    }

    public void testAllShortReads() throws Throwable {
        // readMax runs from 20 to 511, so the 87-byte input is split at every chunk size from 20
        // up, including sizes larger than the whole response.
        for (int i = 20; i < 512; i++) {
            MockXDMPHttpConnection xhc = new MockXDMPHttpConnection(validInput, i);

            xhc.runParseHeaders();

            assertEquals(300, xhc.getSuperIntField("contentLength"));
            assertEquals("text/plain", xhc.getSuperStringField("contentType"));
            assertEquals("Somewhere", xhc.getSuperStringField("location"));
        }
    }

    public void testReadHeaders() throws Throwable, UnsupportedEncodingException {
        MockXDMPHttpConnection xhc = new MockXDMPHttpConnection(validInput, -1);
        byte[] buf = new byte[512];

        // readHeaders is expected to return the byte count of the header block up to and including
        // the blank line, 87 here.
        assertEquals(validInput.length(),
                xhc.runReadHeaders(buf,0,buf.length));
    }

    public void testReadHeadersShortReads() throws Throwable, UnsupportedEncodingException {
        MockXDMPHttpConnection xhc = new MockXDMPHttpConnection(validInput, 4);
        byte[] buf = new byte[512];

        assertEquals(validInput.length(),
                xhc.runReadHeaders(buf,0,buf.length));
    }

    public void testReadHeadersSmallBuffer() throws Throwable, UnsupportedEncodingException {
        MockXDMPHttpConnection xhc = new MockXDMPHttpConnection(validInput, -1);
        byte[] buf = new byte[5];

        // With 87 bytes and a 5-byte buffer, count is 17 and remainder is 2, so 17 full reads of 5
        // bytes cover 85 bytes and a last read of 2 finishes the headers.
        int count = validInput.length() / buf.length;
        int remainder = validInput.length() % buf.length;
        
        // Read all but the last buffer first
        for (int i = 0; i < count; i++) {
            assertEquals(buf.length, xhc.runReadHeaders(buf,0,buf.length));
        }

        // Now read the remainder
        assertEquals(remainder, xhc.runReadHeaders(buf,0,remainder));
    }

    public void testBoundaryGood() throws Throwable, UnsupportedEncodingException {
        MockXDMPHttpConnection xhc = new MockXDMPHttpConnection(simpleBoundary, -1);

        assertEquals(200, xhc.getResponseCode());
        assertEquals("OK", xhc.getResponseMessage());
        assertEquals(300, xhc.getContentLength());
        assertEquals("Somewhere", xhc.getLocation());
        assertEquals("xyzzy", xhc.getContentBoundary());
    }

    public void testBoundaryCompound() throws Throwable, UnsupportedEncodingException {
        MockXDMPHttpConnection xhc = new MockXDMPHttpConnection(compoundBoundary, -1);

        assertEquals("xyzzy", xhc.getContentBoundary());
    }

    public void testBoundaryMissing() throws Throwable, UnsupportedEncodingException {
        MockXDMPHttpConnection xhc = new MockXDMPHttpConnection(validInput, -1);

        assertNull(xhc.getContentBoundary());
    }

    public void testLongHeaders() throws Throwable {
        // the first 512-byte segment ends inside the Content-length line
        String head = "HTTP/1.1 200 OK\r\nX-Filler: ";
        // Pads to 512 minus 17, the length of CRLF plus "Content-length:", so the header name ends
        // exactly at byte 512 and " 300" starts the next 512-byte segment.
        while (head.length() < 512 - "\r\nContent-length:".length())
            head += "x";
        MockXDMPHttpConnection xhc = new MockXDMPHttpConnection(
            head + "\r\nContent-length: 300\r\nLocation: Somewhere\r\n\r\nbody", -1);
        assertEquals(300, xhc.getContentLength());
        assertEquals("Somewhere", xhc.getLocation());
        // The first byte after the headers must be the body's first byte, proving the parse
        // consumed nothing beyond the blank line.
        assertEquals('b', xhc.getInputStream(false).read());

        // the blank line ending the headers straddles the segment boundary
        head = "HTTP/1.1 200 OK\r\nContent-length: 300\r\nX-Filler: ";
        // Padding to 510 places the first CRLF at bytes 510 and 511 and the second at 512 and 513,
        // splitting the blank line across two segments.
        while (head.length() < 510)
            head += "x";
        String straddling = head + "\r\n\r\nbody\r\nLocation: wrong\r\n\r\n";
        xhc = new MockXDMPHttpConnection(straddling, -1);
        assertEquals(300, xhc.getContentLength());
        // The Location line after the body must not be read as a header, so location stays null.
        assertNull(xhc.getLocation());
        assertEquals('b', xhc.getInputStream(false).read());
        // reading stops right after the blank line, where a kept-alive socket may have no more
        xhc = new MockXDMPHttpConnection(straddling, -1);
        byte[] buf = new byte[1024];
        // The first call fills exactly 512 bytes; the second returns only the 2 bytes that end the
        // blank line, showing the read stops there instead of waiting for more data.
        assertEquals(512, xhc.runReadHeaders(buf, 0, 512));
        assertEquals(2, xhc.runReadHeaders(buf, 512, 512));
    }

    public void testNextResponseAfterBlankLine() throws Throwable {
        // A leading CRLF and a stray line precede the real status line; nextResponse is expected
        // to skip them and parse the response after them.
        MockXDMPHttpConnection xhc = new MockXDMPHttpConnection("\r\nxx\r\n" + validInput, -1);
        xhc.nextResponse();
        assertEquals(200, xhc.getResponseCode());
        assertEquals("Somewhere", xhc.getLocation());
    }

    public void testMessageBodyInPieces() throws Throwable {
        StringBuffer body = new StringBuffer();
        // Appends the 10-character digit run 1000 times to get exactly 10000 bytes, matching the
        // Content-length header.
        while (body.length() < 10000)
            body.append("0123456789");
        // A readMax of 100 makes the body arrive in at least 100 separate reads, so getMessageBody
        // must keep reading until Content-length bytes are collected.
        MockXDMPHttpConnection xhc = new MockXDMPHttpConnection(
            "HTTP/1.1 307 Redirect\r\nContent-length: 10000\r\n\r\n" + body + "HTTP", 100);
        assertEquals(body.toString(), xhc.getMessageBody());
        // The trailing HTTP bytes belong to the next response, so the next read returning 'H'
        // proves the body read took exactly 10000 bytes.
        assertEquals('H', xhc.getInputStream(false).read());
    }

    /**
     * MockBufferedInputStream is a modified BufferedInputStream to
     * force short reads to stress the internals.
     */
    private static class MockBufferedInputStream extends BufferedInputStream {
        /**
         * Largest number of bytes one read may return, or -1 for unrestricted reads.
         */
        private int readMax;

        public MockBufferedInputStream(InputStream inputStream, int readMax) {
            super(inputStream);
            this.readMax = readMax;
        }

        public synchronized int read(byte[] buf, int offset, int count) throws IOException {
            if (readMax == -1) {
                // Nominal case -- full read
                return super.read(buf, offset, count);
            }

            // Short read case -- short reads
            int total = 0;
            // Copies one byte at a time through super.read(), stopping at readMax bytes, at count
            // bytes, or at end of stream. For example, with readMax 4 and count 512 the call
            // returns 4.
            for (int i = 0; i < readMax; i++) {
                int ch = super.read();
                if (ch < 0) {
                    // End of stream is reported as -1 only when no byte was read in this call;
                    // otherwise the bytes already copied are returned.
                    if (i == 0) {
                        // We've seen EOS
                        return ch;
                    }
                    // We've processed some bytes, get out
                    break;
                }
                buf[offset+i] = (byte) ch;
                total++;
                if (total >= count) {
                    break;
                }
            }

            return total;
        }

        /**
         * A short-reading stream has nothing ready between reads, as a socket between packets.
         */
        public synchronized int available() throws IOException {
            // Reporting 0 in short-read mode stops the code under test from relying on available()
            // to decide whether more header data is waiting.
            return (readMax == -1) ? super.available() : 0;
        }

        /**
         * Routes the single-array form through the capped read so it honors readMax too.
         */
        public int read(byte[] buf) throws IOException {
            return read(buf, 0, buf.length);
        }
    }

    public static class MockXDMPHttpConnection extends XDMPHttpConnection {
        private BufferedInputStream bufferedStream;

        public MockXDMPHttpConnection(String response, int readMax) throws XDBCException, UnsupportedEncodingException {
            // The response text is encoded as UTF-8, so for the ASCII test data byte counts equal
            // string lengths.
            bufferedStream = new MockBufferedInputStream(new ByteArrayInputStream(
                    response.getBytes("UTF-8")), readMax);
            // getClass().getSuperclass() resolves to XDMPHttpConnection only while this class is
            // its direct subclass, which all reflective helpers below rely on.
            setSuperField("xconn", new XDMPConnection("localhost",8003));
        }

        protected InputStream getInputStream(boolean doClose) throws XDBCException {
            // Install the mock stream as the superclass's buffered input stream.
            setSuperField("bis", bufferedStream);
            // Each call stores the mock stream in the superclass field bis before returning it, so
            // the superclass reads from the same stream the test reads from afterwards.
            return bufferedStream;
        }

        public void runParseHeaders() throws Throwable {
            // Null parameter types select the no-argument parseHeaders.
            invokeSuperMethod("parseHeaders",null,null);
        }

        public int runReadHeaders(byte buf[], int offset, int count) throws Throwable {
            // The offset and count are boxed to match the int parameters, and the Integer result
            // is unboxed for the assertions.
            return ((Integer)invokeSuperMethod("readHeaders",
                    new Class[] {BufferedInputStream.class,byte[].class,int.class,int.class},
                    new Object[] {bufferedStream,buf,new Integer(offset),new Integer(count)})).intValue();
        }

        private void setSuperField(String fName, Object value) throws XDBCException {
            try {
                // Any lookup or access failure, such as a renamed field, is rethrown as an
                // XDBCException naming the field.
                Field f = getClass().getSuperclass().getDeclaredField(fName);
                f.setAccessible(true);
                f.set(this,value);
            } catch (Exception e) {
                throw new XDBCException("Cannot set field: " + fName + ", " + e);
            }
        }

        int getSuperIntField(String fName) throws XDBCException {
            try {
                Field f = getClass().getSuperclass().getDeclaredField(fName);
                f.setAccessible(true);
                return f.getInt(this);
            } catch (Exception e) {
                throw new XDBCException("Cannot get field: " + fName + ", " + e);
            }
        }

        String getSuperStringField(String fName) throws XDBCException {
            try {
                Field f = getClass().getSuperclass().getDeclaredField(fName);
                f.setAccessible(true);
                return (String) f.get(this);
            } catch (Exception e) {
                throw new XDBCException("Cannot get field: " + fName + ", " + e);
            }
        }

        private Object invokeSuperMethod(String mName, Class[] parameterTypes, Object[] args) throws Throwable {

            // getDeclaredMethod finds private methods of the superclass, which setAccessible then
            // opens for the call.
            Method m = getClass().getSuperclass().getDeclaredMethod(mName,parameterTypes);
            m.setAccessible(true);
            try {
                return m.invoke(this,args);
            } catch (InvocationTargetException e) {
                // Rethrowing the cause lets tests catch the real exception, such as XDBCException,
                // instead of the reflection wrapper.
                if (e.getCause() != null) {
                    throw e.getCause();
                } else {
                    throw e;
                }
            }
        }
    }
}
