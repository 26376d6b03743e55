/*
 * Streams one document upload to the server as a PUT request whose path and query string are built
 * by makeRequest from the URI and insert options. Written bytes first collect in an in-memory
 * buffer, and the request headers go out only when that buffer would overflow or on flush or
 * commit. From then on every write goes straight to the connection as framed chunks via
 * writeChunkHeader. commit sends the final chunk and reads responses, answering each 307 by
 * streaming the content found at the response's location, while abort and close drop the request.
 * Every constructor increments the connection class's open-insert count; commit, abort, close and
 * each header-write retry decrement it, and once http is null abort and close return at once.
 */
package com.teldavel.xdmp;

import com.teldavel.xdbc.XDBCException;
import com.teldavel.xdmp.util.XDMPLogger;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.SocketException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Locale;

/**
 * Extends OutputStream so callers can write document bytes with standard stream calls; commit is
 * the only method that closes the connection with the abort flag cleared, and only after a 200 or
 * 307 response.
 */
public class XDMPDocInsertStream extends OutputStream {
    private static XDMPLogger log = XDMPLogger.getXDMPLogger("com.teldavel.xdmp");
    /**
     * Number of reopen attempts writeHeaders allows after a SocketException; with the first try
     * this gives at most four header writes.
     */
    private static final int MAX_RETRIES = 3;
    /**
     * Kept for reopening the request in writeHeaders and for tagging error messages in commit.
     */
    private XDMPConnection conn = null;
    /**
     * Current request; replaced on each retry in writeHeaders and set to null by commit, abort and
     * close, which marks the stream finished.
     */
    private XDMPHttpConnection http = null;
    /**
     * Obtained from http only in writeHeaders, so it stays null until the headers have been sent;
     * the direct-write paths rely on buffer being null to know it is set.
     */
    private OutputStream out = null;
    private String uri;
    /**
     * Kept so that writeHeaders can open a fresh connection with the identical request path.
     */
    private String req;
    /**
     * Serves both as the pre-header buffer capacity and as the largest chunk size; 65536 unless a
     * constructor given resolve=true replaces it with resolveSize.
     */
    private int BUFFER_LIMIT = 65536;
    /**
     * Non-null until the headers are sent or the stream ends; each write method checks it to
     * choose between buffering and direct chunked output.
     */
    private byte[] buffer = new byte[BUFFER_LIMIT];
    /**
     * Count of bytes held in buffer; never exceeds BUFFER_LIMIT because bytes are only copied in
     * when they fit.
     */
    private int cursor = 0;
    /**
     * Set by writeChunkHeader when the previous header had length 0, so repeated empty non-final
     * chunks are written only once.
     */
    private boolean lastWas0 = false;
    /**
     * Response code that commit treats as a request to stream content from a location.
     */
    private static final int XDMP_HTTP_TEMPORARY_REDIRECT = 307;

    /**
     * Resolve buffer size in bytes, settable through the
     * xdmp.resolvebuf.size system property (clamped to 64K..32M).
     */
    private static int resolveSize = 1048576;

    static {
        // Integer.getInteger yields null when the property is unset or not a valid integer,
        // leaving the default of 1048576.
        Integer val = Integer.getInteger("xdmp.resolvebuf.size");

        if (val != null) {
            resolveSize = val.intValue();
            // Clamps to the range; for example 10 becomes 65536, 100000000 becomes 33554432 and
            // 2000000 is kept.
            resolveSize = (resolveSize < 33554432) ? resolveSize : 33554432;
            resolveSize = (resolveSize > 65536) ? resolveSize : 65536;
        }
    }

    /**
     * Repair level: none.
     *
     * @see #XDMPDocInsertStream(XDMPConnection,String,Locale,boolean,XDMPPermission[],String[],int,String,int,String[])
     */
    public static final int XDMP_ERROR_CORRECTION_NONE = 0;

    /**
     * Repair level: full.
     *
     * @see #XDMPDocInsertStream(XDMPConnection,String,Locale,boolean,XDMPPermission[],String[],int,String,int,String[])
     */
    public static final int XDMP_ERROR_CORRECTION_FULL = 1;

    /**
     * Documents need not be 
     * interpreted as being of any particular format.
     *
     * @see #XDMPDocInsertStream(XDMPConnection,String,Locale,boolean,XDMPPermission[],String[],int,String,int,
     * String[],int,String)
     */
    public static final int XDMP_DOC_FORMAT_NONE = 0;

    /**
     * Documents need to be 
     * interpreted as binaries.
     *
     * @see #XDMPDocInsertStream(XDMPConnection,String,Locale,boolean,XDMPPermission[],String[],int,String,int,
     * String[],int,String)
     */
    public static final int XDMP_DOC_FORMAT_BINARY = 1;
    
    /**
     * Documents need to be 
     * interpreted as text.
     *
     * @see #XDMPDocInsertStream(XDMPConnection,String,Locale,boolean,XDMPPermission[],String[],int,String,int,
     * String[],int,String)
     */  
    public static final int XDMP_DOC_FORMAT_TEXT = 2;
    
    /**
     * Documents need to be 
     * interpreted as XML.
     *
     * @see #XDMPDocInsertStream(XDMPConnection,String,Locale,boolean,XDMPPermission[],String[],int,String,int,
     * String[],int,String)
     */  
    public static final int XDMP_DOC_FORMAT_XML = 3;

    /**
     * Builds the request path '/insert?uri=...' followed by one query parameter per option that
     * differs from its default, with free-text values URL-encoded as UTF-8. For example uri 'a
     * b.xml' with every other option null, false or none and repair full yields
     * '/insert?uri=a+b.xml&resolvesiz=1048576'.
     */
    private static String makeRequest(XDMPConnection connection,
                                      String uri,
                                      Locale locale,
                                      boolean resolve,
                                      XDMPPermission[] permissions,
                                      String[] collections,
                                      int quality,
                                      String defaultNamespace,
                                      int repair,
                                      String[] placeKeys,
                                      int format,
                                      String language) throws XDBCException 
    {
        try {
            StringBuffer req = new StringBuffer();
            req.append("/insert");
            req.append("?uri=");
            req.append(URLEncoder.encode(uri, "UTF-8"));

            if (locale != null) {
                req.append("&locale=");
                req.append(locale.toString());
            }

            if (resolve) {
                req.append("&resolve");
            }

            // resolveSize is at least 65536 after the static clamp, so the resolve size is always
            // sent, even when resolve is false.
            if (resolveSize > 0) {
                req.append("&resolvesiz=");
                req.append(String.valueOf(resolveSize));
            }

            // A null array sends nothing, while an empty array sends '&noperms' explicitly;
            // collections below follow the same rule with '&nocolls'.
            if (permissions != null) {
                if (permissions.length == 0) {
                    req.append("&noperms");
                } else {
                    for (int i = 0; i < permissions.length; i++) {
                        XDMPPermission permission = permissions[i];
                        int capability = permission.getCapability();
                        String role = permission.getRole();

                        req.append("&perm=");
                        // Each permission becomes one capability letter followed by the encoded
                        // role, e.g. READ with role 'staff' gives '&perm=Rstaff'; an unrecognized
                        // capability uses 'N'.
                        switch (capability) {
                          case XDMPPermission.EXECUTE:
                            req.append("E");
                            break;
                          case XDMPPermission.INSERT:
                            req.append("I");
                            break;
                          case XDMPPermission.READ:
                            req.append("R");
                            break;
                          case XDMPPermission.UPDATE:
                            req.append("U");
                            break;
                          default:
                            req.append("N");
                            break;                            
                        }
                        req.append(URLEncoder.encode(role, "UTF-8"));
                    }
                }
            }

            if (collections != null) {
                if (collections.length == 0) {
                    req.append("&nocolls");
                } else {
                    for (int i = 0; i < collections.length; i++) {
                        String collection = collections[i];

                        req.append("&coll=");
                        req.append(URLEncoder.encode(collection,
                                                     "UTF-8"));
                    }
                }
            }            
            
            // Quality 0, equal to the none constant, sends no parameter; any other value,
            // negatives included, is sent as a decimal.
            if (quality != XDMP_ERROR_CORRECTION_NONE)  {
                req.append("&quality=");
                req.append(String.valueOf(quality));
            }

            if (defaultNamespace != null)  {
                req.append("&defaultns=");
                req.append(URLEncoder.encode(defaultNamespace, "UTF-8"));
            }

            // Only a repair level of none is sent; any other value keeps the server default
            if (repair == XDMP_ERROR_CORRECTION_NONE)  {
                req.append("&repair=none");
            }

            // Null entries are skipped, so an array holding only nulls adds nothing.
            if (placeKeys != null && placeKeys.length > 0) {	            	
                for ( int i = 0; i < placeKeys.length; i++ ) {
                    if (placeKeys[i]==null)
                        continue;
                    req.append("&placeKey=");
                    req.append(URLEncoder.encode(placeKeys[i], "UTF-8"));
                }
            }

            // No format parameter is sent for XDMP_DOC_FORMAT_NONE
            if (format != XDMP_DOC_FORMAT_NONE) {
                // Values other than the three known formats fall to default and add no parameter.
                switch (format) {
                    case XDMP_DOC_FORMAT_BINARY: {
                        req.append("&format=bin");
                        break;
                    }
                    case XDMP_DOC_FORMAT_TEXT: {
                        req.append("&format=text");
                        break;
                    }
                    case XDMP_DOC_FORMAT_XML: {
                        req.append("&format=xml");
                        break;
                    }
                    default:
                        break;
                }
            }

            if (language != null) {
                req.append("&lang=");
                req.append(URLEncoder.encode(language, "UTF-8"));
            }

            return req.toString();
        } catch (IOException e) {
            String msg = e.getMessage();

            if (msg == null) {
                msg = e.getClass().getName();
            }
            
            throw new XDBCException(msg, e);
        }
    }


    /**
     * Uses the connection's own locale and default options: no resolve, quality 0, full repair, no
     * format. Like every constructor it builds the request before incrementing the open-insert
     * count, so a failing makeRequest leaves the count unchanged.
     */
    XDMPDocInsertStream(XDMPConnection connection,
                        String uri) throws XDBCException
    {
        conn = connection;
        this.uri = uri;

        req = makeRequest(connection, uri, connection.getLocale(),
                          false, null, null, 0, null, XDMP_ERROR_CORRECTION_FULL, null, XDMP_DOC_FORMAT_NONE, null);

        XDMPConnection.incrOpenDocInserts();

        http = new XDMPHttpConnection(connection, req,
                                      "PUT", "text/xml");

        log.info("Created "+this);
    }

    /**
     * Same as the two-argument form but with a caller-chosen locale, which may be null to omit the
     * locale parameter.
     */
    XDMPDocInsertStream(XDMPConnection connection,
                        String uri,
                        Locale locale) throws XDBCException
    {
        conn = connection;
        this.uri = uri;

        req = makeRequest(connection, uri, locale,
                          false, null, null, 0, null, XDMP_ERROR_CORRECTION_FULL, null, XDMP_DOC_FORMAT_NONE, null);
        
        XDMPConnection.incrOpenDocInserts();

        http = new XDMPHttpConnection(connection, req,
                                      "PUT", "text/xml");
        
        log.info("Created "+this);
    }

    /**
     * With resolve true the buffer is reallocated at resolveSize, so up to that many bytes can be
     * held before the headers are sent, and each later chunk can be that large.
     */
    XDMPDocInsertStream(XDMPConnection connection,
                        String uri,
                        Locale locale,
                        boolean resolve) throws XDBCException
    {
        conn = connection;
        this.uri = uri;

        req = makeRequest(connection, uri, locale,
                          resolve, null, null, 0, null, XDMP_ERROR_CORRECTION_FULL, null, XDMP_DOC_FORMAT_NONE, null);

        // The field initializer has already allocated 65536 bytes; this replaces that array.
        if (resolve) {
            BUFFER_LIMIT = resolveSize;
            buffer = new byte[BUFFER_LIMIT];
        }

        XDMPConnection.incrOpenDocInserts();

        http = new XDMPHttpConnection(connection, req,
                                      "PUT", "text/xml");
        
        log.info("Created "+this);
    }

    /**
     * Adds permissions: null leaves them out of the request, an empty array sends noperms.
     */
    XDMPDocInsertStream(XDMPConnection connection,
                        String uri,
                        Locale locale,
                        boolean resolve,
                        XDMPPermission[] permissions)
      throws XDBCException
    {
        conn = connection;
        this.uri = uri;

        req = makeRequest(connection, uri, locale, resolve,
                          permissions, null, 0, null, XDMP_ERROR_CORRECTION_FULL, null, XDMP_DOC_FORMAT_NONE, null);
        
        if (resolve) {
            BUFFER_LIMIT = resolveSize;
            buffer = new byte[BUFFER_LIMIT];
        }

        XDMPConnection.incrOpenDocInserts();

        http = new XDMPHttpConnection(connection, req,
                                      "PUT", "text/xml");
        
        log.info("Created "+this);
    }

    /**
     * Adds collections with the same null and empty rules as permissions.
     */
    XDMPDocInsertStream(XDMPConnection connection,
                        String uri,
                        Locale locale,
                        boolean resolve,
                        String[] collections)
      throws XDBCException
    {
        conn = connection;
        this.uri = uri;
        
        req = makeRequest(connection, uri, locale, resolve,
                          null, collections, 0, null, XDMP_ERROR_CORRECTION_FULL, null, XDMP_DOC_FORMAT_NONE, null);

        if (resolve) {
            BUFFER_LIMIT = resolveSize;
            buffer = new byte[BUFFER_LIMIT];
        }

        XDMPConnection.incrOpenDocInserts();

        http = new XDMPHttpConnection(connection, req,
                                      "PUT", "text/xml");
        
        log.info("Created "+this);
    }

    XDMPDocInsertStream(XDMPConnection connection,
                        String uri,
                        Locale locale,
                        boolean resolve,
                        XDMPPermission[] permissions,
                        String[] collections)
      throws XDBCException
    {
        conn = connection;
        this.uri = uri;
        
        req = makeRequest(connection, uri, locale,
                          resolve, permissions, collections, 0, null, XDMP_ERROR_CORRECTION_FULL, null, XDMP_DOC_FORMAT_NONE, null);

        if (resolve) {
            BUFFER_LIMIT = resolveSize;
            buffer = new byte[BUFFER_LIMIT];
        }

        XDMPConnection.incrOpenDocInserts();

        http = new XDMPHttpConnection(connection, req,
                                      "PUT", "text/xml");
        
        log.info("Created "+this);
    }

    /**
     * Exposes quality, default namespace and repair; pass XDMP_ERROR_CORRECTION_NONE as repair to
     * send repair=none, any other value sends nothing.
     */
    XDMPDocInsertStream(XDMPConnection connection,
                        String uri,
                        Locale locale,
                        boolean resolve,
                        XDMPPermission[] permissions,
                        String[] collections,
                        int quality,
                        String defaultNamespace,
                        int repair)
      throws XDBCException
    {
        conn = connection;
        this.uri = uri;
        
        req = makeRequest(connection, uri, locale,
                          resolve, permissions, collections, quality, defaultNamespace, repair, null, XDMP_DOC_FORMAT_NONE, null);

        if (resolve) {
            BUFFER_LIMIT = resolveSize;
            buffer = new byte[BUFFER_LIMIT];
        }

        XDMPConnection.incrOpenDocInserts();

        http = new XDMPHttpConnection(connection, req,
                                      "PUT", "text/xml");
        
        log.info("Created "+this);
    }

    /**
     * Adds place keys; null entries in the array are skipped by makeRequest.
     */
    XDMPDocInsertStream(XDMPConnection connection,
            String uri,
            Locale locale,
            boolean resolve,
            XDMPPermission[] permissions,
            String[] collections,
            int quality,
            String defaultNamespace,
            int repair,
            String[] placeKeys)
    throws XDBCException
    {
    	conn = connection;
    	this.uri = uri;

    	req = makeRequest(connection, uri, locale,
    			resolve, permissions, collections, quality, defaultNamespace, repair, placeKeys, XDMP_DOC_FORMAT_NONE, null);

    	if (resolve) {
    		BUFFER_LIMIT = resolveSize;
    		buffer = new byte[BUFFER_LIMIT];
    	}

    	XDMPConnection.incrOpenDocInserts();

    	http = new XDMPHttpConnection(connection, req,
    	"PUT", "text/xml");

    	log.info("Created "+this);
    }

    /**
     * The most general constructor; format takes one of the XDMP_DOC_FORMAT_ constants, and
     * language, when non-null, is sent URL-encoded as lang.
     */
    XDMPDocInsertStream(XDMPConnection connection,
                        String uri,
                        Locale locale,
                        boolean resolve,
                        XDMPPermission[] permissions,
                        String[] collections,
                        int quality,
                        String defaultNamespace,
                        int repair,
                        String[] placeKeys,
                        int   format,
                        String language
    )  throws XDBCException
    {
        conn = connection;
        this.uri = uri;

        req = makeRequest(connection, uri, locale,
                resolve, permissions, collections, quality, defaultNamespace, repair, placeKeys, format, language);

        if (resolve) {
            BUFFER_LIMIT = resolveSize;
            buffer = new byte[BUFFER_LIMIT];
        }

        XDMPConnection.incrOpenDocInserts();

        http = new XDMPHttpConnection(connection, req,
            "PUT", "text/xml");

        log.info("Created "+this);

  }

    /**
     * Calls close, which returns at once if commit, abort or close already ran because http is
     * then null; otherwise the pending request is closed with the abort flag.
     */
    protected void finalize() throws Throwable {
        log.debug("Running finalizer for XDMPDocInsertStream "+this);
        close();
    }

    /**
     * Answers a 307 during commit by reading the location from the current response and streaming
     * the bytes found there into the request as non-final chunks, then a final chunk. A location
     * starting with 'file:' in any case is opened as a local path with the prefix removed, 'http:'
     * or 'https:' goes through URL.openStream, anything else is treated as a file path, and a null
     * location sends nothing.
     */
    private void insertEntityRef(XDMPHttpConnection http)
      throws XDBCException
    {
        try {
            String location = http.getLocation();
            OutputStream out = http.getOutputStream();
            http.getMessageBody();

            log.debug("Loading an entity reference from "+location);
            
            if (location == null) {
                return;
            } else {
                InputStream in = null;
                if (location.regionMatches(true, 0, "file:", 0, 5)) {
                    in = new FileInputStream(location.substring(5));
                } else if (location.regionMatches(true, 0, "http:", 0, 5)
                           || location.regionMatches(true, 0, "https:", 0, 6)) {
                    in = (new URL(location)).openStream();
                } else {
                    in = new FileInputStream(location);
                }
                // Reads pieces of at most BUFFER_LIMIT bytes; read never returns more than the
                // array length, so l always equals len and each piece becomes one chunk.
                byte[] buf = new byte[BUFFER_LIMIT];
                int avail = BUFFER_LIMIT;
                try {
                    for (int len = -1; (len = in.read(buf)) >= 0;) {
                        int l = (len < avail) ? len : avail;
                        writeChunkHeader(false, l);
                        out.write(buf, 0, l);
                    }
                    // buffer is already null because commit flushed before reading responses, so
                    // this writes only the final empty chunk.
                    internalFlush(true);
                } finally {
                    // The source stream is closed even when reading or writing fails.
                    in.close();
                }
                
                log.debug("Finished sending entity reference.");
            }
        } catch (IOException e) {
            String msg = e.getMessage();
            if (msg == null) {
                msg = e.getClass().getName();
            }
            throw new XDBCException(msg, e);
        }
    }

    /**
     * Sends the final chunk, then reads responses until one needs no more work. A 200 ends the
     * loop; a 307 streams the referenced content through insertEntityRef, advances to the next
     * response and loops, so several redirects in a row are each served. -1, 500, 404 and other
     * codes raise XDBCException, a 500 carrying the exception parsed from the error body.
     */
    public void commit() throws XDBCException {
        log.debug("XDMPDocInsertStream.commit()");
        // Stays true unless a 200 or 307 was seen, and is passed to http.close so a failed commit
        // closes the request with the abort flag.
        boolean doAbort=true;
        try
        {
            // Sends the headers and any still-buffered bytes if they are pending, then an empty
            // final chunk, so the request body is complete before any response is read.
            internalFlush(true);
            http.getInputStream(false);

            boolean redirected = true;

            while (redirected)
            {
                redirected = false;
                int responseCode = http.getResponseCode();
                log.debug("Http response code is " + responseCode);
                switch(responseCode) {
                    case HttpURLConnection.HTTP_OK:
                        doAbort=false;
                        break;

                    case XDMP_HTTP_TEMPORARY_REDIRECT:
                        insertEntityRef(http);
                        http.nextResponse();
                        doAbort=false;
                        redirected = true;

                        break;
                    case -1:
                        throw new XDBCException(conn.tagError("No response received -- broken server connection"));
                    case HttpURLConnection.HTTP_INTERNAL_ERROR:
                        InputStreamReader in = new InputStreamReader(http.getErrorStream());
                        throw (new XDMPErrorParser().makeException(in));
                    case HttpURLConnection.HTTP_NOT_FOUND:
                        throw new XDBCException(conn.tagError("Not Found: bad request or not an XDBC server"));
                    default:
                        String mesg = http.getResponseMessage();
                        if (mesg == null) {
                            mesg = "Unknown HTTP error: code=" +
                                http.getResponseCode();
                        }
                        throw new XDBCException(conn.tagError(mesg));
                }
            }
        } catch (IOException e) {
            String msg = e.getMessage();
            if (msg == null) {
                msg = e.getClass().getName();
            }
            throw new XDBCException(msg, e);
        } finally {
            XDMPConnection.decrOpenDocInserts();
            if (http != null) {
                http.close(doAbort);
            }
            buffer = null;
            http = null;
            out = null;
        }
        log.info("Committed "+this);
    }

    /**
     * Closes the request with the abort flag; a second call, or a call after commit or close,
     * returns at once because http is null. Failures from http.close or the counter decrement
     * reach the caller as XDBCException, with the fields cleared in any case.
     */
    public void abort() throws XDBCException {
        if (http == null) {
            // We are already closed!!!
            return;
        }

        try {
            http.close(true);
        } finally {
            XDMPConnection.decrOpenDocInserts();
            buffer = null;
            http = null;
            out = null;
        }
        log.info("Aborted "+this);
    }

    /**
     * Same as abort but fitted to OutputStream: an XDBCException from http.close becomes an
     * IOException with the same message or the class name, and a failing counter decrement is
     * swallowed. Closing without commit therefore closes the request with the abort flag set.
     */
    public void close() throws IOException {
        log.debug("XDMPDocInsertStream.close()");

        if (http == null) {
            // We are already closed!!!
            return;
        }

        try {
            http.close(true);
        } catch (XDBCException e) {
            String msg = e.getMessage();
            if (msg == null) {
                msg = e.getClass().getName();
            }
            throw new IOException(msg);
        } finally {
            try {
                XDMPConnection.decrOpenDocInserts();
            } catch (XDBCException e) {
                // Ignored while closing
            }
            buffer = null;
            http = null;
            out = null;
        }
        log.info("Closed "+this);
    }

    /**
     * Pushes everything written so far as a non-final chunk, sending the headers first if they are
     * still pending; the stream stays open for more writes.
     */
    public void flush() throws IOException {
        log.debug("XDMPDocInsertStream.flush()");
        internalFlush(false);
    }

    /**
     * With headers pending, sends them, then the cursor buffered bytes as one chunk flagged by
     * isLastChunk, and drops the buffer so later writes go direct. Otherwise sends only an empty
     * chunk, which writeChunkHeader skips when the previous chunk was empty and this one is not
     * last; e.g. flush, flush, commit after the headers gives '00', nothing, then '10'.
     */
    private void internalFlush(boolean isLastChunk) throws IOException {

        if (buffer != null) {
            // If the buffer is non-null we know that we
            // haven't sent the header yet, so send the header and
            // the stuff that is in the buffer already.
            writeHeaders(-1);
            writeChunkHeader(isLastChunk, cursor);
            out.write(buffer, 0, cursor);
            buffer = null;
        } else {
            writeChunkHeader(isLastChunk, 0);
        }

        out.flush();
    }

    /**
     * Writes the request headers, reopening the connection after a socket error.
     */
    private void writeHeaders(int size) throws IOException {
        // size is passed through to http.writeHeaders, and every caller passes -1. On each
        // SocketException the open-insert count is decremented and the request closed with the
        // abort flag; the first three failures re-increment and open a new connection from conn
        // and req, and a fourth rethrows. Body bytes are still in buffer when this runs, so a
        // reopened connection loses none of them.
        try {
            int retries = 0;

            do {
                try {
                    out = http.getOutputStream();
                    http.writeHeaders(size);
                    break;
                } catch (SocketException e) {
                    // The connection was dropped; reopen it and try again
                    log.info("Retrying writeHeaders after socket exception");
                    XDMPConnection.decrOpenDocInserts();

                    if (http != null) {
                        http.close(true);
                    }

                    if (++retries > MAX_RETRIES) {
                        throw e;
                    }

                    XDMPConnection.incrOpenDocInserts();
                    http = new XDMPHttpConnection(conn, req,
                                                  "PUT", "text/xml");
                }                
            } while (true);
        } catch (XDBCException e) {
            // Errors from opening or closing the connection become IOException carrying only the
            // message.
            throw new IOException("Exception occurred while writing " +
                                  "headers: " + e.getMessage());
        }
    }


    /**
     * Takes one of three paths. After the headers, b goes out directly in chunks of at most
     * BUFFER_LIMIT. If b would overflow the buffer, the headers are sent, the buffer plus the
     * leading part of b go out as one full chunk and the rest of b as a second chunk. Otherwise b
     * is copied into the buffer.
     */
    public void write(byte[] b) throws IOException {
        if (buffer == null) {
            int chunklen = 0;
            // Offset b.length - l walks forward; e.g. 150000 bytes with a 65536 limit gives chunks
            // of 65536, 65536 and 18928 at offsets 0, 65536 and 131072.
            for (int l = b.length; l > 0; l -= chunklen) {
                chunklen = (l > BUFFER_LIMIT) ? BUFFER_LIMIT : l;
                writeChunkHeader(false, chunklen);
                out.write(b, b.length - l, chunklen);
            }
        } else if ((cursor + b.length) > BUFFER_LIMIT) {
            writeHeaders(-1);
            // fill is the space left in the buffer; e.g. cursor 60000 and 10000 new bytes give
            // fill 5536, a first chunk of 65536 (60000 buffered plus 5536 of b) and a second chunk
            // of 4464.
            int fill = BUFFER_LIMIT - cursor;

            log.debug("Fill amount = "+fill);

            writeChunkHeader(false, cursor + fill);

            if (fill >= 0) {
                out.write(buffer, 0, cursor);
                out.write(b, 0, fill);
            } else {
                out.write(buffer, 0, cursor + fill);
            }

            writeChunkHeader(false, b.length - fill);

            if (fill >= 0) {
                out.write(b, fill, b.length - fill);
            } else {
                out.write(buffer, cursor + fill, -fill);
                out.write(b, 0, b.length);
            }

            // Headers are now sent, so every later write takes the direct path.
            buffer = null;
        } else {
            // An empty array copies nothing and leaves cursor unchanged.
            System.arraycopy(b, 0, buffer, cursor, b.length);
            cursor += b.length;
        }
    }

    /**
     * Same three paths as write(byte[]), applied to the range from off to off + len.
     */
    public void write(byte[] b, int off, int len) throws IOException {
        if (buffer == null) {
            int chunklen = 0;
            for (int l = len; l > 0; l -= chunklen) {
                chunklen = (l > BUFFER_LIMIT) ? BUFFER_LIMIT : l;
                writeChunkHeader(false, chunklen);
                // off + len - l is the start of the still-unsent remainder of the range.
                out.write(b, off + len - l, chunklen);
            }
        } else if ((cursor + len) > BUFFER_LIMIT) {
            writeHeaders(-1);
            int fill = BUFFER_LIMIT - cursor;

            log.debug("Fill amount = " + fill);

            writeChunkHeader(false, cursor + fill);

            if (fill >= 0) {
                out.write(buffer, 0, cursor);
                out.write(b, off, fill);
            } else {
                out.write(buffer, 0, cursor + fill);
            }

            // len - fill is positive because the overflow test guarantees len exceeds the free
            // space.
            writeChunkHeader(false, len - fill);

            if (fill >= 0) {
                out.write(b, off + fill, len - fill);
            } else {
                out.write(buffer, cursor + fill, -fill);
                out.write(b, off, len);
            }
            buffer = null;
        } else {
            System.arraycopy(b, off, buffer, cursor, len);
            cursor += len;
        }
    }

    /**
     * When one byte would overflow, which means cursor already equals BUFFER_LIMIT, the headers
     * are sent, the full buffer goes out as one chunk and the byte as a separate one-byte chunk.
     * Only the low eight bits of b are stored or sent.
     */
    public void write(int b) throws IOException {
        if (buffer == null) {
            writeChunkHeader(false, 1);
            out.write(b);
        } else if ((cursor + 1) > BUFFER_LIMIT) {
            writeHeaders(-1);
            writeChunkHeader(false, cursor);
            out.write(buffer, 0, cursor);
            writeChunkHeader(false, 1);
            out.write(b);
            buffer = null;
        } else {
            buffer[cursor++] = (byte) b;
        }
    }

    /**
     * Frames the next piece of body as a flag byte, the length in decimal digits and CRLF; the
     * caller then writes exactly length bytes. For example a 4464-byte non-final chunk is prefixed
     * by '04464\r\n' and the final empty chunk by '10\r\n'.
     */
    private void writeChunkHeader(boolean lastChunk, int length) throws IOException {
        // A zero-length non-final header right after another zero-length header is dropped, so
        // repeated flushes with no new data add nothing; final headers are always written.
        if (lastWas0 && !lastChunk && (length == 0)) {
            log.debug("lastWas0, skipping");
            return;
        }

        lastWas0 = (length == 0);

        log.debug("Writing chunk header [eos = " + ((lastChunk) ? "1" : "0") +
              ", len = " + length + "]");
        byte[] len = String.valueOf(length).getBytes();
        byte[] data = new byte[len.length + 3];

        // Chunk header is '1' or '0' (last chunk flag), the decimal length, then \r\n
        data[0] = ((lastChunk) ? (byte) '1' : (byte) '0');
        System.arraycopy(len, 0, data, 1, len.length);
        data[len.length + 1] = '\r';
        data[len.length + 2] = '\n';

        out.write(data, 0, len.length + 3);
    }

    /**
     * Identifies the stream in log lines by the default Object text plus the connection and
     * document URI.
     */
    public String toString() {
        StringBuffer buf = new StringBuffer(super.toString());
        buf.append("[");
        buf.append(conn);
        buf.append(" ");
        buf.append(uri);
        buf.append("]");
        return buf.toString();
    }
}
