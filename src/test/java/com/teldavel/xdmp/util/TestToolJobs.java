/*
 * Drives each command-line tool by calling its main by reflection, with stdout captured and stdin
 * optionally replaced. The tools run against an XDBCServerStandIn that start opens on a free port
 * before the tests and stop closes after. Tools that load files read temporary directories made by
 * directory, and the stored documents are checked with query over a fresh XDMPConnection. All
 * tests share one server, and each uses its own file names. The logging test starts a separate JVM
 * so the logger configuration property is read at startup, then checks an in-process data source's
 * log writer.
 */
package com.teldavel.xdmp.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.teldavel.standin.XDBCServerStandIn;
import com.teldavel.xdbc.XDBCResultSequence;
import com.teldavel.xdmp.XDMPConnection;
import com.teldavel.xdmp.XDMPDataSource;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.PrintStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.logging.Level;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The command-line tools, called with arguments as a user types them, and the
 * library's logging, against the server stand-in started in this JVM.
 */
public class TestToolJobs {

    /**
     * Shared by every test: created in start and closed in stop.
     */
    private static XDBCServerStandIn server;
    private static String port;

    @BeforeClass
    public static void start() throws Exception {
        // Port 0 lets the server take any free port; getPort reports the one taken, which the
        // tools receive as text.
        server = new XDBCServerStandIn(0, "user", "pass", "3.2-1");
        port = String.valueOf(server.getPort());
    }

    @AfterClass
    public static void stop() throws Exception {
        server.close();
    }

    /** Runs a tool's main and returns what it printed on standard output. */
    private static String run(String tool, String[] args, String stdin) throws Exception {
        PrintStream out = System.out;
        InputStream in = System.in;
        ByteArrayOutputStream captured = new ByteArrayOutputStream();
        try {
            // Autoflush is on, so everything main prints reaches the buffer before it is read.
            System.setOut(new PrintStream(captured, true, "UTF-8"));
            // With stdin null the current System.in is kept; the finally resets it either way.
            if (stdin != null)
                System.setIn(new ByteArrayInputStream(stdin.getBytes("UTF-8")));
            // An exception thrown by main arrives wrapped in InvocationTargetException and fails
            // the test. The finally restores both streams first, so later output is not lost.
            Class.forName("com.teldavel.xdmp.util." + tool)
                .getMethod("main", new Class[] {String[].class}).invoke(null, new Object[] {args});
        } finally {
            System.setOut(out);
            System.setIn(in);
        }
        return captured.toString("UTF-8");
    }

    /**
     * Opens a new connection per call, runs the query and returns the first item as a string; the
     * tests use it to read back what a tool stored.
     */
    private static String query(String xquery) throws Exception {
        XDBCResultSequence rs = new XDMPConnection("localhost", server.getPort(), "user", "pass")
            .createStatement().executeQuery(xquery);
        rs.next();
        String s = rs.get_String();
        rs.close();
        return s;
    }

    private static File directory(String name, String[] files) throws Exception {
        // The nanoTime suffix keeps directories from different tests and runs apart.
        File dir = new File(System.getProperty("java.io.tmpdir"), name + System.nanoTime());
        dir.mkdirs();
        // deleteOnExit deletes in reverse order of registration, so the directory, registered
        // first, goes after its files.
        dir.deleteOnExit();
        for (int i = 0; i < files.length; i++) {
            File f = new File(dir, files[i]);
            f.deleteOnExit();
            FileOutputStream out = new FileOutputStream(f);
            // Each document's text is its own file name, which the read-back queries compare
            // against.
            out.write(("<doc>" + files[i] + "</doc>").getBytes("UTF-8"));
            out.close();
        }
        return dir;
    }

    @Test
    public void clientPrintsSaxEventsOfNodes() throws Exception {
        // With only host and port, the query is read from stdin. The node is printed as SAX
        // events, and the string item's type line follows them.
        String out = run("XDMPClient", new String[] {"localhost", port}, "(<a><b>hi</b></a>, 'skipped')");
        assertTrue(out, out.contains("XDMPClient: type = 18\nstartDocument\nstartElement: a\n"
            + "startElement: b\ncharacters: hi\nendElement: b\nendElement: a\nendDocument\n"
            + "XDMPClient: type = 20\n"));
        // A third argument is taken as the query itself.
        out = run("XDMPClient", new String[] {"localhost", port, "<x>y</x>"}, null);
        assertTrue(out, out.contains("startElement: x\ncharacters: y\nendElement: x"));
        // the credentials come from the xdmp.user and xdmp.password settings
        System.setProperty("xdmp.password", "wrong");
        try {
            out = run("XDMPClient", new String[] {"localhost", port, "<x>y</x>"}, null);
            // With the wrong password, none of the query's events are printed.
            assertFalse(out, out.contains("startElement: x"));
        } finally {
            // Cleared so the wrong password does not reach later runs.
            System.clearProperty("xdmp.password");
        }
    }

    @Test
    public void domClientDumpsItems() throws Exception {
        // Three items (an element node, a dayTimeDuration and an integer) are each printed in
        // their own format.
        String out = run("XDMPDOMClient", new String[] {"localhost", port,
            "(<a><b>hi</b></a>, xs:dayTimeDuration('PT5M'), 7)"}, null);
        assertTrue(out, out.contains("[NAME=a, TYPE=ELEMENT_NODE]"));
        assertTrue(out, out.contains("[NAME=#text, TYPE=TEXT_NODE, VALUE=\"hi\"]"));
        assertTrue(out, out.contains("DayTimeDuration result value is \"PT5M\""));
        assertTrue(out, out.contains("Integer result value is \"7\""));
    }

    @Test
    public void dumpDocPrintsStoredDocument() throws Exception {
        File dir = directory("dump", new String[] {"dumped.xml"});
        // The loader stores the file under its bare name, which XDMPDumpDoc then fetches.
        run("XDMPDirLoader", new String[] {"localhost", port, dir.getPath()}, null);
        String out = run("XDMPDumpDoc", new String[] {"localhost", port, "dumped.xml"}, null);
        // The dump is indented: the text node sits on its own line, two spaces in.
        assertTrue(out, out.endsWith("<doc>\n  dumped.xml\n</doc>\n"));
        out = run("XDMPDumpDoc", new String[] {"localhost", port, "missing.xml"}, null);
        // A URI with no document prints a no-results notice instead.
        assertTrue(out, out.contains("QUERY PRODUCED NO RESULTS"));
    }

    @Test
    public void dirLoaderLoadsMatchingFiles() throws Exception {
        File dir = directory("dir", new String[] {"d1.xml", "d2.xml", "d3.txt"});
        // The ".xml" argument leaves d3.txt unloaded, as doc-available returning false below
        // confirms.
        String out = run("XDMPDirLoader", new String[] {"localhost", port, dir.getPath(), ".xml"}, null);
        assertTrue(out, out.contains("Complete."));
        assertEquals("d1.xml d2.xml false",
            query("string(doc('d1.xml')) || ' ' || string(doc('d2.xml')) || ' ' || doc-available('d3.txt')"));
    }

    @Test
    public void multiThreadedDirLoaderLoadsAllFiles() throws Exception {
        File dir = directory("mt", new String[] {"m1.xml", "m2.xml", "m3.xml", "m4.xml", "m5.xml"});
        // The last argument, 2, sets the thread count; all five files must arrive across the two
        // threads.
        String out = run("XDMPDirLoaderMT", new String[] {"localhost", port, dir.getPath(), ".xml", "2"}, null);
        assertTrue(out, out.contains("Finished spawning 2 threads."));
        assertEquals("m1.xml m2.xml m3.xml m4.xml m5.xml",
            query("string-join(for $i in 1 to 5 return string(doc('m' || $i || '.xml')), ' ')"));
    }

    @Test
    public void dirLoaderXUsesDirectoryNames() throws Exception {
        File dir = directory("x", new String[] {"x1.xml"});
        run("XDMPDirLoaderX", new String[] {"localhost", port, dir.getPath(), ".xml"}, null);
        // This loader prefixes each URI with the directory's name.
        assertEquals("x1.xml", query("string(doc('" + dir.getName() + "/x1.xml'))"));
    }

    @Test
    public void docLoaderLoadsListedFiles() throws Exception {
        File dir = directory("list", new String[] {"l1.xml", "l2.xml"});
        File list = new File(dir, "files.lst");
        list.deleteOnExit();
        FileOutputStream out = new FileOutputStream(list);
        // Each list line holds a file path and the URI to store it under, separated by a space.
        out.write((new File(dir, "l1.xml").getPath() + " /listed/one.xml\n"
            + new File(dir, "l2.xml").getPath() + " /listed/two.xml\n").getBytes("UTF-8"));
        out.close();
        run("XDMPDocLoader", new String[] {"localhost", port, list.getPath()}, null);
        assertEquals("l1.xml l2.xml",
            query("string(doc('/listed/one.xml')) || ' ' || string(doc('/listed/two.xml'))"));
    }

    @Test
    public void logsAtTheConfiguredLevel() throws Exception {
        File config = File.createTempFile("logging", ".properties");
        config.deleteOnExit();
        FileOutputStream out = new FileOutputStream(config);
        out.write(("com.teldavel.xdmp.level=INFO\n"
            + "com.teldavel.xdmp.handlers=java.util.logging.ConsoleHandler\n"
            + "java.util.logging.ConsoleHandler.level=INFO\n").getBytes("UTF-8"));
        out.close();
        // A separate JVM reads xdmp.logger.config at startup. Its stderr, where ConsoleHandler
        // writes, is merged into the output read below.
        Process p = new ProcessBuilder(new String[] {
            new File(System.getProperty("java.home"), "bin/java").getPath(),
            "-Dxdmp.logger.config=" + config.getPath(),
            "-cp", System.getProperty("java.class.path"),
            "com.teldavel.xdmp.util.XDMPClient", "localhost", port, "'q'"}).redirectErrorStream(true).start();
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        byte[] buf = new byte[4096];
        // Reads until the child closes its output at exit, then waits for it.
        for (int n; (n = p.getInputStream().read(buf)) > 0; )
            printed.write(buf, 0, n);
        p.waitFor();
        String log = printed.toString("UTF-8");
        // At INFO the connection's creation is logged, and no line with "Executing query" appears.
        assertTrue(log, log.contains("INFO: Created com.teldavel.xdmp.XDMPConnection"));
        assertFalse(log, log.contains("Executing query"));

        // Uses the same logger name as the configuration keys above, now in this JVM.
        XDMPLogger logger = XDMPLogger.getXDMPLogger("com.teldavel.xdmp");
        StringWriter written = new StringWriter();
        XDMPDataSource ds = new XDMPDataSource("localhost", server.getPort());
        try {
            logger.setLevel(Level.INFO);
            // the writer's handler keeps its own level, SEVERE when no property sets it
            ds.setLogWriter(new PrintWriter(written));
            ds.getConnection("user", "pass");
            assertEquals("", written.toString());
            // Only after this second setLevel, which follows setLogWriter, does a connection's
            // INFO message reach the writer, as the final assertion shows.
            logger.setLevel(Level.INFO);
            ds.getConnection("user", "pass");
        } finally {
            // The shared logger is left at SEVERE so other tests in this JVM do not log at INFO.
            logger.setLevel(Level.SEVERE);
        }
        assertTrue(written.toString(), written.toString().contains("INFO: Created com.teldavel.xdmp.XDMPConnection"));
    }
}
