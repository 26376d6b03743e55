/*
 * STAND-IN: this is not the TeldaVel Server. It is a small stand-in for the
 * server's XDBC port, written for the tests and for trying the tools, since
 * the server itself cannot be had. It speaks the protocol as the client's own
 * code reads and writes it: POST /eval evaluates the query with Saxon-HE's
 * XQuery and answers with a multipart sequence of typed items; PUT /insert
 * reads a document in the client's chunk format and keeps it in memory for
 * fn:doc and fn:collection.
 *
 * Run: java com.teldavel.standin.XDBCServerStandIn <port> [user password]
 * (-Dstandin.version=... sets what xdmp:version() returns, default 3.2-1).
 */
package com.teldavel.standin;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.StringWriter;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collections;
import java.util.Hashtable;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Vector;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.xml.transform.stream.StreamSource;

import net.sf.saxon.lib.ResourceCollection;
import net.sf.saxon.om.NodeInfo;
import net.sf.saxon.om.TreeInfo;
import net.sf.saxon.resource.XmlResource;
import net.sf.saxon.s9api.BuildingStreamWriter;
import net.sf.saxon.s9api.ExtensionFunction;
import net.sf.saxon.s9api.ItemType;
import net.sf.saxon.s9api.ItemTypeFactory;
import net.sf.saxon.s9api.OccurrenceIndicator;
import net.sf.saxon.s9api.Processor;
import net.sf.saxon.s9api.QName;
import net.sf.saxon.s9api.SaxonApiException;
import net.sf.saxon.s9api.SaxonApiUncheckedException;
import net.sf.saxon.s9api.SequenceType;
import net.sf.saxon.s9api.Serializer;
import net.sf.saxon.s9api.XQueryCompiler;
import net.sf.saxon.s9api.XQueryEvaluator;
import net.sf.saxon.s9api.XdmAtomicValue;
import net.sf.saxon.s9api.XdmEmptySequence;
import net.sf.saxon.s9api.XdmItem;
import net.sf.saxon.s9api.XdmNode;
import net.sf.saxon.s9api.XdmNodeKind;
import net.sf.saxon.s9api.XdmValue;
import net.sf.saxon.s9api.XmlProcessingError;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.type.SchemaType;
import net.sf.saxon.value.AtomicValue;
import net.sf.saxon.value.DateTimeValue;

public class XDBCServerStandIn implements Runnable {

    private static final String XDMP_NS = "http://teldavel.com/xdmp";
    private static final String ERROR_NS = "http://teldavel.com/xdmp/error";
    private static final String XS_NS = "http://www.w3.org/2001/XMLSchema";
    private static final String BASE_URI = "xdbc:///";
    private static final int KEEP_ALIVE_SECONDS = 10;
    private static final List PRIMITIVES = Arrays.asList(new String[] {
        "string", "integer", "decimal", "double", "float", "boolean", "date", "dateTime",
        "time", "duration", "dayTimeDuration", "yearMonthDuration", "gDay", "gMonth",
        "gMonthDay", "gYear", "gYearMonth", "hexBinary", "base64Binary", "anyURI", "QName",
        "anySimpleType" });
    /** Calls of fn:doc, which the stand-in answers itself: a missing document is an empty sequence. */
    private static final Pattern DOC_CALL = Pattern.compile("(?<![\\w:.-])(fn:)?doc(\\s*\\()");
    private static final Pattern ENTITY =
        Pattern.compile("<!ENTITY\\s+(\\S+)\\s+SYSTEM\\s+([\"'])(.*?)\\2\\s*>");

    private final ServerSocket server;
    private final String credentials;
    private final Processor processor = new Processor(false);
    /** Stored documents by URI, the collections of each, and the trees that hold binaries. */
    private final Hashtable documents = new Hashtable();
    private final Hashtable collections = new Hashtable();
    private final Map binaries = Collections.synchronizedMap(new IdentityHashMap());
    private int connectionCount = 0;

    /**
     * Listens on 127.0.0.1 at the given port (0 for a free one) and accepts
     * requests with the given Basic credentials.
     */
    public XDBCServerStandIn(int port, String user, String password, final String version)
        throws IOException
    {
        server = new ServerSocket(port, 50, InetAddress.getByName("127.0.0.1"));
        credentials = Base64.getEncoder().encodeToString(
            (user + ":" + password).getBytes(StandardCharsets.UTF_8));
        processor.registerExtensionFunction(new ExtensionFunction() {
            public QName getName() { return new QName(XDMP_NS, "version"); }
            public SequenceType getResultType() {
                return SequenceType.makeSequenceType(ItemType.STRING, OccurrenceIndicator.ONE);
            }
            public SequenceType[] getArgumentTypes() { return new SequenceType[0]; }
            public XdmValue call(XdmValue[] args) { return new XdmAtomicValue(version); }
        });
        processor.registerExtensionFunction(new ExtensionFunction() {
            public QName getName() { return new QName(XDMP_NS, "doc"); }
            public SequenceType getResultType() {
                return SequenceType.makeSequenceType(ItemType.ANY_NODE, OccurrenceIndicator.ZERO_OR_ONE);
            }
            public SequenceType[] getArgumentTypes() {
                return new SequenceType[] {
                    SequenceType.makeSequenceType(ItemType.STRING, OccurrenceIndicator.ZERO_OR_ONE) };
            }
            public XdmValue call(XdmValue[] args) {
                Object doc = (args[0].size() == 0) ? null : documents.get(args[0].itemAt(0).getStringValue());
                return (doc == null) ? XdmEmptySequence.getInstance() : new XdmNode((NodeInfo) doc);
            }
        });
        processor.getUnderlyingConfiguration().setCollectionFinder((context, uri) -> {
            final List docs = new ArrayList();
            synchronized (documents) {
                for (Iterator i = documents.keySet().iterator(); i.hasNext(); ) {
                    Object doc = i.next();
                    String[] colls = (String[]) collections.get(doc);
                    for (int c = 0; colls != null && c < colls.length; c++) {
                        if (uri.equals(colls[c]) || uri.equals(absolute(colls[c])))
                            docs.add(new XmlResource((NodeInfo) documents.get(doc)));
                    }
                }
            }
            return new ResourceCollection() {
                public String getCollectionURI() { return uri; }
                public Iterator getResourceURIs(net.sf.saxon.expr.XPathContext c) {
                    return Collections.emptyIterator();
                }
                public Iterator getResources(net.sf.saxon.expr.XPathContext c) {
                    return docs.iterator();
                }
                public boolean isStable(net.sf.saxon.expr.XPathContext c) { return true; }
            };
        });
        Thread t = new Thread(this, "XDBCServerStandIn");
        t.setDaemon(true);
        t.start();
    }

    /** The port listened on. */
    public int getPort() {
        return server.getLocalPort();
    }

    /** How many client sockets were accepted so far. */
    public synchronized int getConnectionCount() {
        return connectionCount;
    }

    /** Stops listening. */
    public void close() throws IOException {
        server.close();
    }

    public void run() {
        try {
            while (true) {
                final Socket s = server.accept();
                synchronized (this) { connectionCount++; }
                Thread t = new Thread(() -> serve(s), "XDBCServerStandIn-conn");
                t.setDaemon(true);
                t.start();
            }
        } catch (IOException e) {
            // closed
        }
    }

    private static String absolute(String uri) {
        try {
            return URI.create(BASE_URI).resolve(uri).toString();
        } catch (IllegalArgumentException e) {
            return uri;
        }
    }

    /** Serves requests on one socket until the client closes it or it is idle too long. */
    private void serve(Socket s) {
        try {
            s.setSoTimeout(KEEP_ALIVE_SECONDS * 1000);
            InputStream in = new BufferedInputStream(s.getInputStream());
            OutputStream out = s.getOutputStream();
            while (handle(in, out)) {
            }
        } catch (SocketTimeoutException e) {
            // idle
        } catch (IOException e) {
            // client went away
        } finally {
            try { s.close(); } catch (IOException e) { }
        }
    }

    private static String readLine(InputStream in) throws IOException {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        int c;
        while ((c = in.read()) != '\n') {
            if (c == -1) {
                if (b.size() == 0)
                    return null;
                throw new IOException("truncated line");
            }
            b.write(c);
        }
        return b.toString("UTF-8").replaceAll("\r$", "");
    }

    private static byte[] readFully(InputStream in, int n) throws IOException {
        byte[] b = new byte[n];
        for (int off = 0, r; off < n; off += r) {
            if ((r = in.read(b, off, n - off)) < 0)
                throw new IOException("truncated body");
        }
        return b;
    }

    /** Reads chunks: '0' or '1' (last), the decimal length, CRLF, the bytes. */
    private static byte[] readChunks(InputStream in) throws IOException {
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        while (true) {
            String header = readLine(in);
            if (header == null || header.length() < 2)
                throw new IOException("bad chunk header");
            body.write(readFully(in, Integer.parseInt(header.substring(1))));
            if (header.charAt(0) == '1')
                return body.toByteArray();
        }
    }

    /** Query string parameters in order, each {name, value}; a bare name has value "". */
    private static Vector parseParams(String query) throws IOException {
        Vector params = new Vector();
        if (query == null || query.length() == 0)
            return params;
        String[] pairs = query.split("&");
        for (int i = 0; i < pairs.length; i++) {
            int eq = pairs[i].indexOf('=');
            String name = (eq < 0) ? pairs[i] : pairs[i].substring(0, eq);
            String value = (eq < 0) ? "" : URLDecoder.decode(pairs[i].substring(eq + 1), "UTF-8");
            params.add(new String[] { name, value });
        }
        return params;
    }

    private static String param(Vector params, String name) {
        for (int i = 0; i < params.size(); i++) {
            String[] p = (String[]) params.get(i);
            if (p[0].equals(name))
                return p[1];
        }
        return null;
    }

    private static String[] params(Vector params, String name) {
        Vector v = new Vector();
        for (int i = 0; i < params.size(); i++) {
            String[] p = (String[]) params.get(i);
            if (p[0].equals(name))
                v.add(p[1]);
        }
        return (String[]) v.toArray(new String[v.size()]);
    }

    private static void respond(OutputStream out, int code, String message, String contentType,
                                byte[] body, boolean keepAlive, String location) throws IOException {
        StringBuffer sb = new StringBuffer();
        sb.append("HTTP/1.1 ").append(code).append(' ').append(message).append("\r\n");
        if (contentType != null)
            sb.append("Content-Type: ").append(contentType).append("\r\n");
        if (location != null)
            sb.append("Location: ").append(location).append("\r\n");
        sb.append("Content-Length: ").append(body.length).append("\r\n");
        if (keepAlive) {
            sb.append("Connection: Keep-Alive\r\n");
            sb.append("Keep-Alive: timeout=").append(KEEP_ALIVE_SECONDS).append("\r\n");
        } else {
            sb.append("Connection: close\r\n");
        }
        sb.append("\r\n");
        ByteArrayOutputStream all = new ByteArrayOutputStream();
        all.write(sb.toString().getBytes(StandardCharsets.UTF_8));
        all.write(body);
        // one write, so that the client reads the whole answer at once
        out.write(all.toByteArray());
        out.flush();
    }

    /** Handles one request; returns false when the socket is to be closed. */
    private boolean handle(InputStream in, OutputStream out) throws IOException {
        String requestLine = readLine(in);
        if (requestLine == null)
            return false;
        if (requestLine.length() == 0)
            return true;
        String[] parts = requestLine.split(" ");
        String method = parts[0];
        String target = parts.length > 1 ? parts[1] : "/";
        int contentLength = -1;
        String authorization = null;
        String line;
        while ((line = readLine(in)) != null && line.length() > 0) {
            int colon = line.indexOf(':');
            if (colon < 0)
                continue;
            String name = line.substring(0, colon).trim();
            String value = line.substring(colon + 1).trim();
            if (name.equalsIgnoreCase("Content-Length"))
                contentLength = Integer.parseInt(value);
            else if (name.equalsIgnoreCase("Authorization"))
                authorization = value;
        }
        int q = target.indexOf('?');
        String path = (q < 0) ? target : target.substring(0, q);
        Vector params = parseParams((q < 0) ? null : target.substring(q + 1));
        byte[] body = (contentLength >= 0) ? readFully(in, contentLength)
            : (method.equals("PUT") ? readChunks(in) : new byte[0]);

        StringBuffer log = new StringBuffer(method + " " + path);
        for (int i = 0; i < params.size(); i++) {
            String[] p = (String[]) params.get(i);
            log.append(' ').append(p[0]).append('=').append(p[1]);
        }
        System.out.println("XDBCServerStandIn: " + log);

        boolean authorized = authorization != null
            && authorization.regionMatches(true, 0, "basic ", 0, 6)
            && authorization.substring(6).trim().equals(credentials);
        if (!authorized) {
            respond(out, 401, "Unauthorized", null, new byte[0], false, null);
            return false;
        }
        if (path.equals("/eval") && method.equals("POST"))
            return eval(out, parseParams(new String(body, StandardCharsets.US_ASCII)));
        if (path.equals("/insert") && method.equals("PUT"))
            return insert(in, out, params, body);
        respond(out, 404, "Not Found", null, new byte[0], false, null);
        return false;
    }

    private static String escape(String s) {
        if (s == null)
            return "";
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }

    /** The error document that the client's error parser reads. */
    private static byte[] errorDocument(QName code, String message, String uri, int line) {
        String c = (code == null) ? "UNKNOWN" : code.getLocalName();
        String doc = "<error xmlns=\"" + ERROR_NS + "\">"
            + "<code>" + escape(c) + "</code>"
            + "<message>" + escape(message) + "</message>"
            + "<format-string>" + escape(c + ": " + message) + "</format-string>"
            + "<retryable>false</retryable><data/><expr/>"
            + "<stack><frame><uri>" + escape(uri) + "</uri><line>" + Math.max(line, 0)
            + "</line></frame></stack></error>";
        return doc.getBytes(StandardCharsets.UTF_8);
    }

    private boolean sendError(OutputStream out, byte[] errorDoc) throws IOException {
        respond(out, 500, "Internal Server Error", "text/xml", errorDoc, false, null);
        return false;
    }

    private XdmValue externalValue(String type, String value) throws SaxonApiException {
        String local = type.substring(type.indexOf(':') + 1);
        if (local.equals("QName"))
            return new XdmAtomicValue(QName.fromClarkName(value));
        ItemType t = new ItemTypeFactory(processor).getAtomicType(new QName(XS_NS, local));
        return new XdmAtomicValue(value, t);
    }

    private boolean eval(OutputStream out, Vector form) throws IOException {
        XQueryEvaluator evaluator;
        List errors = new ArrayList();
        try {
            XQueryCompiler compiler = processor.newXQueryCompiler();
            compiler.declareNamespace("xdmp", XDMP_NS);
            compiler.setBaseURI(URI.create(BASE_URI));
            compiler.setErrorList(errors);
            evaluator = compiler.compile(
                DOC_CALL.matcher(param(form, "xquery")).replaceAll("xdmp:doc$2")).load();
            String tz = param(form, "tzoffset");
            if (tz != null)
                evaluator.getUnderlyingQueryContext().setCurrentDateTime(
                    DateTimeValue.now().adjustTimezone(Integer.parseInt(tz) / 60));
            for (int i = 0; i < form.size(); i++) {
                String[] p = (String[]) form.get(i);
                if (!p[0].startsWith("evl"))
                    continue;
                String n = p[0].substring(3);
                String ns = param(form, "evn" + n);
                evaluator.setExternalVariable(new QName(ns == null ? "" : ns, p[1]),
                    externalValue(param(form, "evt" + n), param(form, "evv" + n)));
            }
            evaluator.setResourceResolver(request -> {
                Object doc = documents.get(request.relativeUri == null ? "" : request.relativeUri);
                if (doc == null)
                    doc = documents.get(request.uri);
                if (doc == null)
                    throw new XPathException("No document at " + request.uri, "FODC0002");
                return (NodeInfo) doc;
            });
        } catch (SaxonApiException e) {
            if (!errors.isEmpty()) {
                XmlProcessingError first = (XmlProcessingError) errors.get(0);
                return sendError(out, errorDocument(first.getErrorCode(), first.getMessage(),
                    first.getLocation().getSystemId(), first.getLocation().getLineNumber()));
            }
            return sendError(out, errorDocument(e.getErrorCode(), e.getMessage(),
                e.getSystemId(), e.getLineNumber()));
        } catch (XPathException e) {
            return sendError(out, errorDocument(null, e.getMessage(), null, 0));
        }

        String boundary = "xdbc" + Long.toHexString(new Random().nextLong());
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        int items = 0;
        try {
            for (Iterator i = evaluator.iterator(); i.hasNext(); items++) {
                writeItem(body, boundary, (XdmItem) i.next());
            }
        } catch (SaxonApiUncheckedException e) {
            SaxonApiException cause = (e.getCause() instanceof SaxonApiException)
                ? (SaxonApiException) e.getCause() : new SaxonApiException(e.getCause());
            byte[] doc = errorDocument(cause.getErrorCode(), cause.getMessage(),
                cause.getSystemId(), cause.getLineNumber());
            if (items == 0)
                return sendError(out, doc);
            body.write(("\n--" + boundary + "\nContent-Type: text/xml\nX-Error: true\n\n")
                .getBytes(StandardCharsets.UTF_8));
            body.write(doc);
        } catch (SaxonApiException e) {
            return sendError(out, errorDocument(e.getErrorCode(), e.getMessage(),
                e.getSystemId(), e.getLineNumber()));
        }
        body.write(("\n--" + boundary + "--\n").getBytes(StandardCharsets.UTF_8));
        respond(out, 200, "OK", "multipart/mixed; boundary=" + boundary, body.toByteArray(),
            true, null);
        return true;
    }

    /** One part: "\n--B\n", the headers, a blank line and the item. */
    private void writeItem(ByteArrayOutputStream body, String boundary, XdmItem item)
        throws SaxonApiException, IOException
    {
        String contentType = "text/plain";
        String primitive;
        byte[] data;
        if (item instanceof XdmNode) {
            XdmNode node = (XdmNode) item;
            XdmNodeKind kind = node.getNodeKind();
            byte[] binary = (byte[]) binaries.get(node.getUnderlyingNode().getTreeInfo());
            if (kind == XdmNodeKind.DOCUMENT && binary != null) {
                contentType = "application/octet-stream";
                primitive = "binary()";
                data = binary;
            } else if (kind == XdmNodeKind.ELEMENT || kind == XdmNodeKind.DOCUMENT) {
                contentType = "text/xml";
                primitive = "node()";
                StringWriter w = new StringWriter();
                Serializer s = processor.newSerializer(w);
                s.setOutputProperty(Serializer.Property.OMIT_XML_DECLARATION, "yes");
                s.serializeNode(node);
                data = w.toString().getBytes(StandardCharsets.UTF_8);
            } else {
                primitive = (kind == XdmNodeKind.TEXT) ? "text()" : "string";
                data = node.getStringValue().getBytes(StandardCharsets.UTF_8);
            }
        } else {
            AtomicValue value = (AtomicValue) item.getUnderlyingValue();
            SchemaType type = value.getItemType();
            while (type != null && !PRIMITIVES.contains(type.getName()))
                type = type.getBaseType();
            primitive = (type == null) ? "string" : type.getName();
            data = item.getStringValue().getBytes(StandardCharsets.UTF_8);
        }
        body.write(("\n--" + boundary + "\nContent-Type: " + contentType + "\nX-Primitive: "
            + primitive + "\n\n").getBytes(StandardCharsets.UTF_8));
        body.write(data);
    }

    private boolean insert(InputStream in, OutputStream out, Vector params, byte[] body)
        throws IOException
    {
        String uri = param(params, "uri");
        String format = param(params, "format");
        try {
            NodeInfo doc;
            if ("bin".equals(format) || "text".equals(format)) {
                BuildingStreamWriter w = processor.newDocumentBuilder().newBuildingStreamWriter();
                w.writeStartDocument();
                if ("text".equals(format))
                    w.writeCharacters(new String(body, StandardCharsets.UTF_8));
                w.writeEndDocument();
                doc = w.getDocumentNode().getUnderlyingNode();
                if ("bin".equals(format))
                    binaries.put(doc.getTreeInfo(), body);
            } else {
                String text = new String(body, StandardCharsets.UTF_8);
                if (param(params, "resolve") != null) {
                    Matcher m = ENTITY.matcher(text);
                    StringBuffer resolved = new StringBuffer();
                    while (m.find()) {
                        respond(out, 307, "Temporary Redirect", null, new byte[0], true, m.group(3));
                        String entity = new String(readChunks(in), StandardCharsets.UTF_8);
                        m.appendReplacement(resolved, Matcher.quoteReplacement("<!ENTITY " + m.group(1)
                            + " \"" + entity.replace("\"", "&#34;").replace("%", "&#37;") + "\">"));
                    }
                    m.appendTail(resolved);
                    text = resolved.toString();
                }
                doc = processor.newDocumentBuilder().build(new StreamSource(
                    new ByteArrayInputStream(text.getBytes(StandardCharsets.UTF_8)), absolute(uri)))
                    .getUnderlyingNode();
            }
            synchronized (documents) {
                TreeInfo old = documents.containsKey(uri)
                    ? ((NodeInfo) documents.get(uri)).getTreeInfo() : null;
                if (old != null)
                    binaries.remove(old);
                documents.put(uri, doc);
                collections.put(uri, params(params, "coll"));
            }
        } catch (SaxonApiException e) {
            return sendError(out, errorDocument(new QName(ERROR_NS, "XDMP-DOCPARSE"),
                e.getMessage(), uri, e.getLineNumber()));
        } catch (javax.xml.stream.XMLStreamException e) {
            return sendError(out, errorDocument(null, e.getMessage(), uri, 0));
        }
        respond(out, 200, "OK", null, new byte[0], true, null);
        return true;
    }

    /** Starts the stand-in: port [user password]. */
    public static void main(String[] args) throws Exception {
        if (args.length != 1 && args.length != 3) {
            System.err.println("usage: java com.teldavel.standin.XDBCServerStandIn <port> [user password]");
            System.exit(1);
        }
        XDBCServerStandIn s = new XDBCServerStandIn(Integer.parseInt(args[0]),
            args.length > 1 ? args[1] : "user", args.length > 2 ? args[2] : "pass",
            System.getProperty("standin.version", "3.2-1"));
        System.out.println("XDBCServerStandIn listening on 127.0.0.1:" + s.getPort());
        synchronized (s) {
            s.wait();
        }
    }
}
