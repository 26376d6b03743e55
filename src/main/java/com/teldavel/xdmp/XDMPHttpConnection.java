/*
 * Speaks HTTP/1.1 over an XDMPSocket on behalf of an XDMPConnection. The constructor builds the
 * request header text, writeHeaders sends it through the stream from getOutputStream, and
 * getInputStream opens a buffered reader on the reply. The getters for code, message, type, length
 * and location parse the reply headers on first use and keep the results in fields until
 * nextResponse clears headersParsed. Sockets come from a static cache shared by all instances,
 * keyed by host, port, user name and password, and close hands them back to it. Once
 * getInputStream(true) shuts the output down, the socket is not reused and close will not return
 * it to the cache.
 */
package com.teldavel.xdmp;

import com.teldavel.xdbc.XDBCException;
import com.teldavel.xdmp.util.XDMPBase64;
import com.teldavel.xdmp.util.XDMPLogger;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.StringBufferInputStream;

class XDMPHttpConnection {

    private static XDMPLogger   log =
        XDMPLogger.getXDMPLogger("com.teldavel.xdmp");
    /**
     * Current socket. getSocket sets it, and close clears it once the socket is returned to the
     * cache or physically closed.
     */
    private        XDMPSocket   socket         = null;

    /**
    * Cache for XDMPSocket objects that may be reused.
    * Limit the size of the cache by using, for example,
    * -Dxdmp.conncaching.max=25 .
    */
    private static XDMPCache    socketCache     = null;

    static {
        // Read once at class load. Without the property the cache is limited to 64 sockets.
        Integer m = Integer.getInteger("xdmp.conncaching.max");
        socketCache = new XDMPCache(0,
            (m != null) ? m.intValue() : 64,
            "XDMP Socket Connection Cache");
    }

    /**
     * Set when getInputStream(true) shuts the socket's output down. From then on getSocket does
     * nothing and close will not cache the socket.
     */
    private        boolean      streamClosed    = false;
    /**
     * Request header lines, each ending in CRLF, built by the constructor and addHeader.
     * writeHeaders adds Content-Length and the closing blank line.
     */
    private        String       header  =""; 
    /**
     * True once parseHeaders has consumed the current reply's header block. The getters parse only
     * while it is false, and nextResponse resets it for the next reply.
     */
    private        boolean      headersParsed   = false;
    private        BufferedInputStream bis      = null;
    private        OutputStream os              = null;
    /**
     * Stays -1 until a status line is parsed. It and the header fields below keep the values from
     * the last reply parsed.
     */
    private        int          responseCode    = -1;
    private        String       responseMsg     = null;
    private        String       contentType     = null;
    /**
     * Stays -1 when no Content-Length header was seen, and getMessageBody then returns null.
     */
    private        int          contentLength   = -1;
    private        String       location        = null;
    /**
     * Encoded "user:password" for the basic Authorization header.
     */
    private        String       authorization   = null;
    private        XDMPConnection xconn         = null;

    /**
     * Step by which the header buffer grows, the mark limit for each header read, and the chunk
     * size used to read the body.
     */
    private static final int bufSegSize = 512;

    /* marks the start of the status line */
    private static final byte[] headStart = { 'H', 'T', 'T', 'P', '/', '1' };

    /**
     * Leaves xconn null, so only methods that use just their arguments, such as readHeaders, work
     * on this object.
     */
    XDMPHttpConnection() {}

    XDMPHttpConnection (XDMPConnection xconn, String uri, String method, String ContentType)
    throws XDBCException {
        // Only builds header text; no socket is opened until a stream is asked for. For method
        // POST and uri /eval the first line is "POST /eval HTTP/1.1".
        log.debug("XDMPHttpConnection constructor called for host=" +
            xconn.getHost() + " and port=" + xconn.getPort());

        header += method + " " + uri + " " +
            "HTTP/1.1\r\n" + "Content-Type: " + ContentType + "\r\n" +
		    "User-Agent: Java/" + System.getProperty("java.version") +
			" MarkXDBC/" + XDMP_VERSION.MAJOR +
			"." + XDMP_VERSION.MINOR + "-" +
			XDMP_VERSION.PATCH + "\r\n";
		// Host carries the port too, e.g. "Host: server:8000".
		header += "Host: " + xconn.getHost() + ":" + xconn.getPort()+"\r\n";

            header += "Accept: text/html, text/xml, image/gif, image/jpeg, */*\r\n";
		header += "Connection: keep-alive\r\n";

            // do authentication if provided
            if (xconn.userName != null && xconn.password != null) {
                if (authorization == null) {
                    // For user "u" and password "p", XDMPBase64 encodes the string "u:p". The
                    // header is added only when both user name and password are set.
                    authorization = new String(XDMPBase64.encode(xconn.userName + ":"
                                           + new String(xconn.password)));
                }
                header += "Authorization: basic " + authorization + "\r\n";
            }
            // getSocket and every error message built with tagError read xconn, so it must be set
            // before any stream is requested.
            this.xconn = xconn;
    }

        /**
        * Add a header line to the HTTP header.
        */
        public void addHeader(String hdr) {
            // An empty line would end the header block early when sent, so null and empty input
            // are ignored.
            if (hdr == null || hdr.equals("")) return;
            // Lines must be added before writeHeaders runs, or they are never sent.
            this.header += hdr + "\r\n";
        }


        /**
        * Get a new socket or a socket from
        * from the socket cache.
        */
        private void getSocket() throws XDBCException {
            /* cannot reconnect or reuse http connection once closed
            * so don't do anything
            */
            if (streamClosed ) {
                // The socket field is left as it is, so a caller that finds it null gets no
                // stream.
                return;
            }
            // Clears the streams of any earlier socket so they are never mixed with the one chosen
            // below.
            socket = null;
            bis = null;
            os = null;

            /* get a socket from the cache */
            if (XDMPSocket.cachingDisabled == false) {
                // The key uses the same host, port and credentials passed to new XDMPSocket below,
                // so a socket is reused only for the same server and login. Missing credentials
                // count as "".
                Object o = socketCache.getFreeObject(
                    XDMPSocket.makeCacheKey(xconn.getHost(),
                    xconn.getPort(),
                    (xconn.userName != null) ? xconn.userName : "",
                    (xconn.password != null) ? (new String(xconn.password)) : ""));
                if (o == null) {
                    log.debug("No cached connection found");
                } else {
                    socket = (XDMPSocket)o;
                    log.debug("Got a connection from the cache, s = " + socket);

                    // An expired cached socket is dropped from the cache and closed. The finally
                    // block nulls it, so control falls through to open a new socket.
                    if (socket.hasExpired()) {
                        log.debug("Socket has expired (on get), removing and physically closing socket, s = " + socket);
                        socketCache.removeObject(socket); // remove from cache
                        try { socket.close(); } // physically close
                        catch (Exception e) {
                            // A failure while closing the expired socket is thrown, and no new
                            // socket is opened.
                            throw new XDBCException(xconn.tagError(
								"Exception in XDMPHttpConnection.close(): " +
								e.getMessage()), e);
                        } finally { socket = null; }
                    }
                }
            }

            /* connect here to remote server */
            if (socket != null) {

                log.debug("XDMPHttpConnection getSocket: got cached socket = " + socket);

                /* got a socket from the cache,
                * nothing more to do
                */
                return;
            } else {
                try { /* get new socket */
                    // Connection errors of any kind are wrapped in an XDBCException naming the
                    // host.
                    socket = new XDMPSocket (xconn.getHost(),
                        xconn.getPort(),
                        (xconn.userName != null) ? xconn.userName : "",
                        (xconn.password != null) ? (new String(xconn.password)) : "");

                    log.debug("XDMPHttpConnection getSocket: got new socket = " + socket);

                } catch (Exception e) {
                    throw new XDBCException(xconn.tagError("Couldn't connect to host "
                        + xconn.getHost() + ": " + e.getMessage()), e);
                }
            }
        }

    /**
    * Read into buf until the blank line ending the headers is seen.
    * Returns the count of bytes from offset to just past that blank line,
    * the requested length when the buffer filled up, or -1 at end of
    * stream with nothing read.
    */
    private int readHeaders (BufferedInputStream is, byte buf[], int offset, int bufLen)
        throws IOException {

        if (buf == null) {
            throw new NullPointerException("byte buffer is null");
        }

        // The slice from offset of length bufLen must lie inside buf.
        if (offset < 0 || bufLen < 0 || (offset + bufLen) > buf.length) {
            throw new IndexOutOfBoundsException("offset=" + offset + ", length=" + bufLen);
        }

        // pos is where the next read stores bytes; remaining is the room left in the slice.
        int pos = offset;
        int remaining = bufLen;
        // The scan starts three bytes back, so a blank line split across two calls is found.
        int endlen = (offset < 3) ? 0 : offset - 3;

        while (remaining > 0) {
            // A read may return fewer bytes than asked for, so reading repeats until the blank
            // line is found, the slice is full or the stream ends.
            int nread = is.read(buf, pos, remaining);
            if (nread == -1) {
                // End of stream gives -1 only when this call stored nothing; otherwise it gives
                // the count stored.
                return (pos == offset) ? -1 : pos - offset;
            }

            // keep track of number of bytes read
            pos += nread;
            remaining -= nread;

            // Each pass compares up to four bytes starting at endlen. The && chain stops at the
            // first mismatch, and endlen moves past every byte it compared, so at least one byte
            // per pass. The guard endlen + 3 < pos keeps all four indices below pos.
            while (endlen + 3 < pos) {
                if (buf[endlen++] == '\r' &&
                    buf[endlen++] == '\n' &&
                    buf[endlen++] == '\r' &&
                    buf[endlen++] == '\n') {
                    // For "A\r\n\r\n" at offset 0, passes at endlen 0 and then 1 reach endlen 5,
                    // so the result is 5.
                    return endlen - offset;
                }
            }
        }

        // The slice filled without a blank line, so the caller must read more.
        return bufLen;
    }

    /**
    * Get header info out of the connection.
    */
    private void parseHeaders () throws XDBCException {
        // With no stream yet, opens one with getInputStream(false), which flushes the request
        // instead of shutting the output, so the socket is still eligible for the cache.
        if (bis == null) { getInputStream (false); }

        // Index in evalBuf just past the header block. The finally block skips the stream to it.
        int seekposition = 0;
        // Index in evalBuf where the next read stores bytes. It moves up by one segment each time
        // the buffer grows.
        int segStart = 0;

        try {
            log.debug("Begin parsing headers");
            headersParsed = false; //do this here in case of multiple calls

            boolean sawStart = false;
            // set when the server announced a keep-alive connection
            boolean cacheable = false;
            byte[] evalBuf = new byte[bufSegSize];
            int bufTotalSize = bufSegSize;
            int evalRead = 0;
            int start = 0;
            int end = 0;
            String line;

            while (!headersParsed) {

                log.debug("Looping, parsing headers");

                // The mark is renewed before each read, so the finally block rewinds to the start
                // of the latest segment and skips seekposition - segStart bytes.
                bis.mark(bufSegSize);

                int checkRead =
                readHeaders (bis, evalBuf, segStart, bufSegSize);

                // Running total of bytes in evalBuf. A -1 from the first read makes it negative,
                // which the next check turns into an error.
                evalRead += checkRead;

                if (evalRead < 0) {
                    throw new XDBCException(xconn.tagError(
                        "Premature end of stream reached while reading headers."));
                }

                // Four bytes or fewer in all end the headers, which covers a bare "\r\n\r\n"; so
                // does a stream that has run dry.
                if (evalRead <= 4 || checkRead < 0) {
                    headersParsed = true;
                }

                log.debug2("HTTP HEADER CONTENTS: " + new String(evalBuf, 0, evalRead));

                while (!headersParsed && end < evalRead) {

                    while (!sawStart) {
                        int h = 0;
                        // Finds the next byte equal to headStart[0], which is 'H'. This skips
                        // anything sent before the status line, such as stray line breaks.
                        while (start < evalRead && evalBuf[start] != headStart[h]) { start++; }

                        // No candidate start left in the data read so far.
                        if (start >= evalRead) {
                            throw new XDBCException(xconn.tagError(
                                "Start of headers not found while reading input stream."));
                        }

                        // The loop body is empty: the condition does the comparing and moves start
                        // and h forward together. On a mismatch h stays short of the full length,
                        // and the search repeats from where it stopped.
                        while (start < evalRead &&
                        h < headStart.length &&
                        evalBuf[start++] == headStart[h++]) {
                        }

                        // A full match of "HTTP/1" leaves start on the ".". For "HTTP/1.1 200 OK",
                        // start goes from 6 to 9, the first digit of the code.
                        if (h == headStart.length) {
                            sawStart = true;
                            // skip the rest of the protocol version, e.g. ".1 "
                            start = start+3;

                            // extract response code
                            end = start;
                            // The code runs to the next space or line break, so "200" becomes 200.
                            // A non-numeric code throws and is wrapped in the catch below.
                            while (end < evalRead) {
                                byte b = evalBuf[end];
                                if (b != ' ' && b != '\n' && b != '\r') {
                                    end++;
                                } else {
                                    break;
                                }
                            }

                            responseCode = Integer.parseInt(new String(evalBuf, start, end-start));
                            start = end;

                            // extract response message
                            while (end < evalRead) {
                                byte b = evalBuf[end];
                                if ((b != '\n') && (b != '\r')) {
                                    end++;
                                } else {
                                    break;
                                }
                            }

                            responseMsg = new String(evalBuf, start, end-start).trim();
                            // Until the blank line is found, this marks the end of the status
                            // line.
                            seekposition = end;

                            log.debug("HTTP HEADER CODE: " + responseCode);
                            log.debug("HTTP HEADER MSG: " + responseMsg);
                        }
                    }

                    // skip the line separators
                    start = end;
                    // start moves over the CR and LF bytes after the current line; start - end is
                    // then their count.
                    while (start < evalRead) {
                        byte b = evalBuf[start];
                        if (b == '\n' || b == '\r') {
                            start++;
                        } else {
                            break;
                        }
                    }

                    // Fewer than four separator bytes means a single line break between lines;
                    // four or more, as in "\r\n\r\n", marks the blank line that ends the headers.
                    // Separators or a line cut off by the end of the data are read again on the
                    // next pass.
                    if (start >= evalRead && start-end < 4) {
                        // Sets start back so that the split separators are rescanned once more
                        // data is read.
                        start = end;
                        break;
                    }
                    if (start-end < 4) {
                        // advance to end of current line
                        end = start;
                        // Finds the end of the next header line; the text between start and end is
                        // one header.
                        while (end < evalRead) {
                            byte b = evalBuf[end];
                            if ((b != '\n') && (b != '\r')) {
                                end++;
                            } else {
                                break;
                            }
                        }
                        // The line has no terminator yet, so the loop breaks to read more data
                        // first.
                        if (end >= evalRead) {
                            break;
                        }

                        line = new String(evalBuf, start, end-start);
                        log.debug2("HTTP HEADER LINE: \"" + line +
                            "\" start=" + start + ", end=" + end);

                        // Names match ignoring case, and the value begins one character after the
                        // colon, assuming a single space. "Content-Type: text/xml" gives
                        // "text/xml". A repeated header overwrites the earlier value.
                        if (line.regionMatches(true, 0, "Content-Type:", 0, 13)) {
                            contentType = line.substring(13+1);

                        } else if (line.regionMatches(true, 0, "Content-Length:", 0, 15)) {
                            // "Content-Length: 42" gives 42. A value that is not a number throws
                            // and is wrapped in the catch below.
                            contentLength = Integer.parseInt(line.substring(15+1));

                        } else if (line.regionMatches(true, 0, "Location:", 0, 9)) {
                            location = line.substring(9+1);

                        } else if (line.regionMatches(true, 0, "Connection:", 0, 11)) {
                            // if "Keep-Alive" the we know this connection can be cached
                            cacheable = "Keep-Alive".equalsIgnoreCase(line.substring(11+1));

                        } else if (line.regionMatches(true, 0, "Keep-Alive:", 0, 11)) {
                            // Splits at the first comma only, so "timeout=5, max=100" gives
                            // "timeout=5" and "max=100". Only a Timeout entry is used, matched
                            // ignoring case. It is applied only when a Connection: Keep-Alive line
                            // came earlier.
                            String hdrs[] = line.substring(11+1).split(",", 2);
                            for (int z = 0; z < hdrs.length; z++) {
                                String hdr = hdrs[z].trim();

                                if (hdr.regionMatches(true, 0, "Timeout=", 0, 8) && cacheable) {
                                    int time = Integer.parseInt(hdr.substring("Timeout=".length()));
                                    // The timeout goes to the current socket, which close later
                                    // checks through hasExpired before it caches or reuses the
                                    // socket.
                                    socket.setKeepAliveTimeout(time);
                                    log.debug("Parsed socket keep-alive timeout="+time+" from headers");
                                    }
                            }
                        }
                        // Goes on to the next line within the data already read.
                        continue;
                    }

                    // is the end of the header
                    headersParsed = true;

                    // move past \r\n\r\n
                    seekposition = end + 4;
                    // Records the body's start before leaving the inner loop, which now ends
                    // because headersParsed is set.
                    end = start;
                    log.debug2("HTTP HEADER parsing complete. start=" +
                        start + ", end=" + end);

                } // end inner loop

                if (!headersParsed)
                {
                    // Copies everything into a buffer one segment larger, and the next read
                    // appends at the old size. After the first overflow the buffer goes from 512
                    // to 1024 bytes and segStart becomes 512.
                    byte newBuf[] = new byte[bufTotalSize + bufSegSize];
                    System.arraycopy(evalBuf, 0, newBuf, 0, bufTotalSize);
                    evalBuf = newBuf;
                    segStart = bufTotalSize;
                    bufTotalSize += bufSegSize;
                    // end returns to the start of the unfinished line, so that line is scanned
                    // again once more bytes arrive.
                    end = start;
                    log.debug2("Extended headers read: buffer length now " +
                        evalBuf.length +
                        ", segStart=" + segStart + ", bufTotalSize=" + bufTotalSize);
                    log.debug2("Extended headers read: start=" +
                        start + ", end=" + end);
                }
            } // end of while loop


            } catch (Exception e) {
                e.printStackTrace();
                // An XDBCException passes through unchanged, and any other exception is wrapped
                // with the server-response message.
                if (e instanceof XDBCException) { throw (XDBCException)e; }
                throw new XDBCException(xconn.tagError(
                    "Couldn't parse server response headers: " + e.getMessage()), e);

            } finally {
                try {
                    // Runs after success and after failure alike. An IOException here replaces any
                    // exception already thrown from the try block.
                    bis.reset();
                    bis.skip(seekposition - segStart);
                    log.debug(
                    "HTTP HEADERS: reset stream and skipped " +
                    (seekposition - segStart) + " bytes.");

                } catch (IOException e) {
                e.printStackTrace();
                throw new XDBCException(xconn.tagError(
                        "Couldn't reset input stream after parsing headers: " + e.getMessage()), e);
            }

        }
    }

    /**
    * Position the stream at the next response so that its
    * headers are parsed again.
    */
    protected void nextResponse() throws XDBCException {
        try {
            log.debug("Getting next response");

            if (bis == null) {
                // getInputStream() shuts the socket's output if it has to open the stream here.
                getInputStream();
            }

            int i = 0;
            int h = 0;

            /* now parse line by line */
            int readLength = 512;
            // Only the first 512 bytes after the current position are searched for a status line.
            byte bufArr[] = new byte[readLength];

            // find first \n
            String result = null;

            // The mark lets the stream be rewound after the read below, so the status line is read
            // again later.
            bis.mark(readLength);
            int nread = bis.read (bufArr, 0, readLength);

            // Lines are read one after another, each starting at h, until one starts with HTTP/1.0
            // or HTTP/1.1; running out of bytes read first is an error.
            while (true) {
                // Scans to the next '\n'. Each line runs from h up to, but not including, that
                // '\n', so a trailing '\r' is kept.
                if (i < nread) {
                    if (bufArr[i] != '\n') {
                        i++;
                        continue;
                    }
                    result = new String (bufArr, h, i - h);
                } else {
                    throw new IOException("No status line found");
                }
                log.debug2("RESULT==>\"" + result + "\"");

                // Compares the first eight characters, ignoring case.
                if (result.regionMatches (true, 0, "HTTP/1.0", 0, 8) ||
                    result.regionMatches (true, 0, "HTTP/1.1", 0, 8)) {
                    break;
                }
                // The next line starts just after this '\n'.
                h = ++i;
            }

            // After the break, i is the index of the '\n' ending the status line, and result holds
            // the bytes of that line, so h is the line's start. The stream is
            // rewound to the mark and re-read from the line's start, where parseHeaders will find
            // it again.
            h = i - result.length(); // recalc h as the bytes to rewind
            // Clearing the flag makes the next getter call parseHeaders, which reads the status
            // line again at the new position.
            headersParsed = false;

            bis.reset();
            // For "\r\nHTTP/1.1 200 OK\r\n", the line "\r" is skipped first. The status line ends
            // at i = 18 and is 16 bytes long, so h = 2 and two bytes are skipped.
            bis.skip (h);

        } catch (Exception e) {
            e.printStackTrace();
            throw new XDBCException(xconn.tagError(
                "Couldn't parse server response headers: " + e.getMessage()), e);
        }

    }
    /**
    * Return the last content type header found
    */
    protected String getContentType() throws XDBCException {
        // Like the other getters below, this parses the reply headers only on first use. Later
        // calls return the stored value until nextResponse clears the flag.
        if (headersParsed == false) { parseHeaders(); }
        log.debug ("getContentType() returning " + contentType);
        return contentType;
    }

    /**
    * Return the last content length header found
    */
    protected int getContentLength() throws XDBCException {
        if (headersParsed == false) { parseHeaders(); }
        log.debug ("getContentLength() returning " + contentLength);
        return contentLength;
    }

    protected String getContentBoundary() throws XDBCException {
        if (headersParsed == false) { parseHeaders(); }

        // The boundary is the value of the boundary parameter, up to the next ';'. For
        // "multipart/mixed; boundary=ABC; x=y" that gives "ABC". This call assumes a Content-Type
        // header was seen, since contentType is otherwise null.
        int idx = contentType.indexOf("boundary=");
        // When no "boundary=" is present, idx is -1 and this search starts at index 8. The check
        // below then discards the result.
        int end = contentType.indexOf(';', idx + 9);

        // Needs "boundary=" to be present with at least one character after it, or null is
        // returned.
        if (idx >= 0 && contentType.length() > idx+9) {
            String b = contentType.substring(idx+9, (end < 0) ? contentType.length() : end);
            log.debug ("getContentBoundary() returning " + b);
            return b;
        }

        return null;
    }

    /**
    * Return the last response code found in the header
    */
    protected int getResponseCode() throws XDBCException {
        if (headersParsed == false) { parseHeaders(); }
        log.debug ("getResponseCode() returning " + responseCode);
        return responseCode;
    }

    /**
    * Return the last response message from the headers
    */
    protected String getResponseMessage() throws XDBCException {
        if (headersParsed == false) { parseHeaders(); }
        log.debug ("getResponseMessage() returning " + responseMsg);
        return responseMsg;
    }

    /**
    * Return the last location received from the server
    */
    protected String getLocation() throws XDBCException {
        if (headersParsed == false) { parseHeaders(); }
        log.debug ("getLocation() returning " + location);
        return location;
    }

    /**
    * Read up to content length bytes of the body as text, joining
    * the lines until an empty line or a closing html tag.
    */
    protected String getMessageBody() throws XDBCException {

        String body = "";

        if (headersParsed == false) { parseHeaders(); }

        try {
            log.debug("Getting message body.");
            // Covers both a reported length of 0 and a missing Content-Length header (-1).
            if (contentLength <= 0) {
                return null;
            }

            // Opening the stream here with getInputStream() shuts the socket's output.
            if (bis == null) { getInputStream(); }

            int i = 0;

            /* now parse line by line */
            byte chunk[] = new byte[bufSegSize];
            ByteArrayOutputStream bodyBytes = new ByteArrayOutputStream();

            String result = null;

            // The mark limit is the full content length, so reset still works after the whole body
            // has been read.
            bis.mark(contentLength);
            int nread = 0;
            int n;
            // Reads in chunks of at most 512 bytes until contentLength bytes have arrived or read
            // returns 0 or -1. For a length of 1200 the reads ask for 512, 512 and 176 bytes.
            while (nread < contentLength &&
                   (n = bis.read (chunk, 0, Math.min(chunk.length, contentLength - nread))) > 0) {
                bodyBytes.write(chunk, 0, n);
                nread += n;
            }
            byte byteArr[] = bodyBytes.toByteArray();
            // Decoded with the platform default charset.
            String bars = new String(byteArr);

            log.debug2("BUFFER==>\"" + bars + "\"");
            log.debug2("nread = " + nread);

            // Lines are appended without their '\n', and a '\r' stays. Reading stops at a line
            // with no bytes before its '\n', at a line that begins with "</html>" in any case, or
            // after the last byte. A body ending in '\n' ends on the empty line after it.
            do {
                int a = i;
                // advance to end of current line
                while (i < nread && byteArr[i] != '\n') {
                    i++;
                }
                result = new String(byteArr, a, i-a);

                log.debug2("RESULT==>\"" + result + "\"");
                log.debug2("h = " + a + " and i = " + i);
                body += result;
            } while (!result.equals("") && !result.regionMatches(true, 0, "</html>", 0, 7) && ++i <= nread);

            // Rewinds to the mark and skips nread bytes, which leaves the stream just after the
            // bytes read.
            bis.reset();
            bis.skip(nread);

        } catch (Exception e) {
            e.printStackTrace();
            throw new XDBCException(xconn.tagError(
                "Couldn't parse server response headers: " + e.getMessage()), e);
        }

        return body;
    }

    protected InputStream getInputStream() throws XDBCException {
        return getInputStream (true);
    }

    protected InputStream getInputStream (boolean closeOutput) throws XDBCException {
        log.debug("getInputStream() called: closeOutput is " + closeOutput);

        // The socket is obtained on first use. It stays null only when getSocket returned early
        // because the output was already shut.
        if (socket == null) { getSocket(); }
        if (socket == null) { return null; }
        // An existing stream is returned as is, and closeOutput then has no effect.
        if (bis != null) { return bis; }

        try {
                // Shutting the output tells the server the request is complete, but afterwards the
                // socket is never returned to the cache. The flush branch requires that
                // getOutputStream has already set os.
                if (closeOutput) {
                    streamClosed = true;
                    socket.shutdownOutput();
                } else {
                    os.flush();
                }

                bis = new BufferedInputStream(socket.getInputStream());

                log.debug("getInputStream() returning " + bis);
                return (bis);

        } catch (java.io.IOException e) {
            String t = e.getMessage();
            // Some IOExceptions have no message, so the class name is used instead.
            if ( t == null ) {
                t = e.getClass().getName();
            }
            throw new XDBCException (t, e);
        }
    }

    protected OutputStream getOutputStream() throws XDBCException {
        // The same stream is returned on every call. A new socket and stream are fetched only
        // while os is null.
        if (os != null) { return os; }

        if (socket == null) { getSocket(); }

        try {
                os = socket.getOutputStream();
                log.debug("getOutputStream() returning " + os);
                return os;

        } catch (IOException e) {
                String t = e.getMessage();
                if ( t == null ) {
                    t = e.getClass().getName();
                }

                throw new XDBCException (t, e);
        }
    }

    /* closes header with \r\n */
    protected int writeHeaders (int contentLength) throws IOException {
        // Requires that getOutputStream has already set os. Returns the number of header bytes
        // sent. A 100-byte header with contentLength 42 adds "Content-Length: 42\r\n" (20 bytes)
        // and the final CRLF (2), so it returns 122.
        int hlen = 0;
        log.debug2("writeHeaders() sending header \"" + header + "\"");
        byte bytes[] = header.getBytes();
        hlen = bytes.length;
        os.write(bytes, 0, hlen);
        // A negative contentLength sends no Content-Length line.
        if (contentLength >= 0) {
            bytes = ("Content-Length: " + contentLength + "\r\n").getBytes();
            hlen += bytes.length;
            os.write(bytes);
            log.debug2("writeHeaders() sending content-length "
                + contentLength);
        }

        // The extra CRLF forms the blank line that ends the header block.
        hlen += 2;
        os.write("\r\n".getBytes());
        os.flush();
        log.debug2("writeHeaders() return length of headers " + hlen);
        return hlen;
    }

    protected InputStream getErrorStream() throws XDBCException {
        // There is no separate error stream; the same buffered reply stream is returned, opened
        // with the output shut if needed.
        if(bis == null) {
            getInputStream();
        }
        log.debug("getErrorStream() returning " + bis);
        return bis;
    }

    protected void close(boolean abort) throws XDBCException {
        log.debug("XDMPHttpConnection close() called: socket = " + socket + ", (abort = " + abort + ")");

        // A socket goes back to the cache only when caching is on and it has not expired, its
        // output was not shut and this is not an abort. Otherwise it is removed from the cache and
        // closed below.
        if (XDMPSocket.cachingDisabled == false && socket != null) {
            if (socket.hasExpired() == false && streamClosed == false && abort == false) {
                socketCache.returnObject (socket);
                log.debug("Returned socket to cache, s = " + socket);

                // When the cache kept the socket, this object drops its reference and nothing is
                // closed. Otherwise control falls through to the physical close.
                if (socket.isCached()) {
                    socket = null;
                }
            } else {
                log.debug("Socket has expired (on return), removing socket from cache, s = " + socket);
                socketCache.removeObject(socket);
            }
        }

        // Either no socket was ever obtained or the cache now owns it.
        if (socket == null) { return; }

        try {
            log.debug("Physically closing socket " + socket);
            socket.close();
        } catch (Exception e) {
            throw new XDBCException(
                "Exception in XDMPHttpConnection.close(): " + e.getMessage(), e);
        } finally {
            // Cleared even when close throws, so a second close does nothing.
            socket = null;
        }
    }

    public String toString() {
        StringBuffer buf = new StringBuffer( super.toString() );
        buf.append("[");
        buf.append(socket);
        buf.append("]");
        return buf.toString();
    }

    private void threadLog(String msg) {log.debug("[" + Thread.currentThread().getName() + "] " + msg); }

    // TEST methods here
    private void parseHeadersTest(XDMPConnection c, BufferedInputStream b) throws XDBCException {
        // Injects a connection and a ready stream, so header parsing runs without opening a
        // socket.
        xconn = c;
        bis = b;
        parseHeaders();
    }

    //*** TEST ***
    public static void main (String[] args) {
        // Sample replies: plain ones, ones with bytes before the status line, one with too many
        // headers for one 512-byte read, and one with repeated headers.
        StringBufferInputStream sbs[] =
        {
            // regular response with start marker
            new StringBufferInputStream("HTTP/1.1 200 OK\r\nContent-Length: 0\r\nConnection: Keep-Alive\r\nKeep-Alive: timeout=1\r\n\r\n" +
            "--AAABBBCCCDDDEEEFFFGGGHHHIII"),

            // regular response
            new StringBufferInputStream("HTTP/1.1 200 OK\r\nContent-Length: 0\r\nConnection: Keep-Alive\r\nKeep-Alive: timeout=1\r\n\r\n"),

            // response many multiple keep-alives that will overflow the buffer
            new StringBufferInputStream("HTTP/1.1 200 OK\r\nContent-Length: 0\r\nConnection: Keep-Alive\r\n" +
                "Keep-Alive: timeout=1\r\n" +
                "Keep-Alive: timeout=2\r\n" +
                "Keep-Alive: timeout=3\r\n" +
                "Keep-Alive: timeout=4\r\n" +
                "Keep-Alive: timeout=5\r\n" +
                "Keep-Alive: timeout=6\r\n" +
                "Keep-Alive: timeout=7\r\n" +
                "Keep-Alive: timeout=8\r\n" +
                "Keep-Alive: timeout=9\r\n" +
                "Keep-Alive: timeout=10\r\n" +
                "Keep-Alive: timeout=11\r\n" +
                "Keep-Alive: timeout=12\r\n" +
                "Keep-Alive: timeout=13\r\n" +
                "Keep-Alive: timeout=14\r\n" +
                "Keep-Alive: timeout=15\r\n" +
                "Keep-Alive: timeout=16\r\n" +
                "Keep-Alive: timeout=17\r\n" +
                "Keep-Alive: timeout=18\r\n" +
                "Keep-Alive: timeout=19\r\n" +
                "Keep-Alive: timeout=20\r\n" +
                "Keep-Alive: timeout=21\r\n" +
                "Keep-Alive: timeout=22\r\n" +
                "Keep-Alive: timeout=23\r\n" +
                "Keep-Alive: timeout=24\r\n" +
                "Keep-Alive: timeout=25\r\n" +
                "Keep-Alive: timeout=26\r\n" +
                "Keep-Alive: timeout=27\r\n" +
                "Keep-Alive: timeout=28\r\n" +
                "Keep-Alive: timeout=29\r\n" +
                "Keep-Alive: timeout=30\r\n" +
                "\r\n" +
                "--AAABBBCCCDDDEEEFFFGGGHHHIII"),

            // regular response with multiple EOL charaters before beginning header
            new StringBufferInputStream("\r\n\r\n\r\nHTTP/1.1 200 OK\r\nContent-Length: 0\r\nConnection: Keep-Alive\r\nKeep-Alive: timeout=1\r\n\r\n" +
            "--AAABBBCCCDDDEEEFFFGGGHHHIII"),

            // multipart - regular response with start marker
            new StringBufferInputStream("HTTP/1.1 200 OK\r\nContent-Length: 0\r\nConnection: Keep-Alive\r\nKeep-Alive: timeout=1\r\n\r\n" +
            "--AAABBBCCCDDDEEEF\r\n" +
            "Content-Type: text/plain\r\n" +
            "X-Primitive: string\r\n" +
            "\r\n" +
            "foo\r\n" +
            "--AAABBBCCCDDDEEEF\r\n" +
            "Content-Type: text/plain\r\n" +
            "X-Primitive: string\r\n" +
            "\r\n" +
            "bar\r\n" +
            "--AAABBBCCCDDDEEEF--\r\n"),

            // extra response before regular response with start marker
            new StringBufferInputStream("\r\n\r\nYAHHHHOOOO\r\n" +
            "HTTP/1.1 200 OK\r\nContent-Length: 0\r\nConnection: Keep-Alive\r\nKeep-Alive: timeout=1\r\n\r\n" +
            "--AAABBBCCCDDDEEEFFFGGGHHHIII"),

            // response with many repeated headers
            new StringBufferInputStream("HTTP/1.1 200 OK\r\n" +
                "Content-Length: 0\r\n" + "Connection: Keep-Alive\r\n" + "Keep-Alive: timeout=1\r\n" +
                "Content-Length: 0\r\n" + "Connection: Keep-Alive\r\n" + "Keep-Alive: timeout=1\r\n" +
                "Content-Length: 0\r\n" + "Connection: Keep-Alive\r\n" + "Keep-Alive: timeout=1\r\n" +
                "Content-Length: 0\r\n" + "Connection: Keep-Alive\r\n" + "Keep-Alive: timeout=1\r\n" +
                "Content-Length: 0\r\n" + "Connection: Keep-Alive\r\n" + "Connection: Keep-Alive\r\n" +
                "Connection: Keep-Alive\r\n" + "Connection: Keep-Alive\r\n" + "Connection: Keep-Alive\r\n" +
                "Content-Length: 0\r\n" + "Keep-Alive: timeout=1\r\n" + "Content-Length: 0\r\n" +
                "Hey: me " + "\r\n" + "Alive: timeot=100\r\n\r\n"),
        };

        try {
            // The no-arg object has no connection, which readHeaders does not need. Each sample is
            // read into a new 512-byte buffer, and the printed count is the header length or the
            // bytes read.
            XDMPHttpConnection http = new XDMPHttpConnection();
            for (int s = 0; s < sbs.length; s++) {
                BufferedInputStream bis = new BufferedInputStream(sbs[s]);
                byte buf[] = new byte[512];
                System.out.println ("readHeaders() returns " + http.readHeaders(bis, buf, 0 , buf.length));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
