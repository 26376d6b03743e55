/*
 * Runs the library's public jobs end to end against an XDBCServerStandIn started in this JVM:
 * typed reads, variable binding, errors, document inserts, entity resolution, metadata, connection
 * routes, open-object limits and socket reuse. One server and one shared XDMPConnection are made
 * once in start() and used by every test, so a test that changes JVM-wide state, such as the
 * default Authenticator or the static open limits, puts it back in a finally block. The helpers
 * query, single and insert hold the common steps, and single closes each sequence it opens, so it
 * never keeps a result-sequence slot.
 */
package com.teldavel.xdmp;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.teldavel.standin.XDBCServerStandIn;
import com.teldavel.xdbc.XDBCConnection;
import com.teldavel.xdbc.XDBCConnectionFactory;
import com.teldavel.xdbc.XDBCDatabaseMetaData;
import com.teldavel.xdbc.XDBCDuration;
import com.teldavel.xdbc.XDBCException;
import com.teldavel.xdbc.XDBCResultSequence;
import com.teldavel.xdbc.XDBCSchemaTypes;
import com.teldavel.xdbc.XDBCStatement;
import com.teldavel.xdbc.XDBCXName;
import com.teldavel.xdbc.XDBCXQueryException;
import com.teldavel.xdbc.XDBCXQueryRuntimeException;
import com.teldavel.xdmp.util.XDMPAuthenticator;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.net.Authenticator;
import java.net.ServerSocket;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Iterator;
import java.util.Locale;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The library's jobs, run through XDMPConnection and XDMPDataSource against
 * the server stand-in started in this JVM.
 */
public class TestLibraryJobs {

    private static XDBCServerStandIn server;
    private static int port;
    private static XDMPConnection conn;

    @BeforeClass
    public static void start() throws Exception {
        // Port 0 lets the system pick a free port, which getPort then reports. The credentials and
        // the version string "3.2-1" are what the login and metadata tests check against.
        server = new XDBCServerStandIn(0, "user", "pass", "3.2-1");
        port = server.getPort();
        conn = new XDMPConnection("localhost", port, "user", "pass");
    }

    @AfterClass
    public static void stop() throws Exception {
        server.close();
    }

    private static XDBCResultSequence query(XDBCConnection c, String xquery) throws XDBCException {
        return c.createStatement().executeQuery(xquery);
    }

    /**
     * Asserts that the query gives at least one item, reads the first as a string and closes the
     * sequence. Closing matters under limitsOpenResultsAndInserts, where only one sequence may be
     * open.
     */
    private static String single(XDBCConnection c, String xquery) throws XDBCException {
        XDBCResultSequence rs = query(c, xquery);
        assertTrue(rs.hasNext());
        rs.next();
        String s = rs.get_String();
        rs.close();
        return s;
    }

    /**
     * Bytes are written as UTF-8 and committed. Only a committed stream stores its document, as
     * insertsAndReadsBackDocuments shows for abort and close.
     */
    private static void insert(XDMPDocInsertStream is, String text) throws Exception {
        is.write(text.getBytes("UTF-8"));
        is.commit();
    }

    @Test
    public void readsItemsOfEveryType() throws Exception {
        XDBCResultSequence rs = query(conn,
            "(xs:anyURI('http://a/b'), xs:base64Binary('aGVsbG8='), true(), xs:date('2004-05-06Z'),"
            + " xs:dateTime('2004-05-06T07:08:09.5+01:00'), 1.5, 42, 2.5e0, xs:duration('P1Y2M3DT4H'),"
            + " xs:dayTimeDuration('P1DT2H'), xs:yearMonthDuration('P1Y2M'), xs:float(0.25),"
            + " xs:gDay('---17'), xs:gMonth('--05'), xs:gMonthDay('--05-17'), xs:gYear('2004'),"
            + " xs:gYearMonth('2004-05'), xs:hexBinary('0FB7'), <a x='1'>t</a>,"
            + " QName('http://x', 'p:loc'), 'str', xs:time('07:08:09Z'), text {'txt'},"
            + " xs:untypedAtomic('untyped'))");
        // Each rs.next() moves to one item of the query in order, and the getter after it must
        // match that item's type. The test expects code 0 for xs:anyURI, 18 for the element, 22
        // for the text node, 20 for xs:string, 3 for xs:date, 21 for xs:time and 23 for a binary
        // document.
        rs.next(); assertEquals(0, rs.getItemType());
        assertEquals("http://a/b", rs.getAnyURI().asString());
        rs.next(); assertEquals("hello", new String(rs.getBase64Binary().asBinaryData(), "UTF-8"));
        rs.next(); assertTrue(rs.get_boolean());
        // The date literal has zone Z, so the expected value is midnight UTC as epoch
        // milliseconds, 1083801600000.
        rs.next(); assertEquals(1083801600000L, rs.get_Date().getTime());
        // At +01:00, 07:08:09.5 is 06:08:09.5 UTC, so the value is 1083801600000 + 21600000 +
        // 480000 + 9500 = 1083823689500.
        rs.next(); assertEquals(1083823689500L, rs.getDateTime().asDate().getTime());
        rs.next(); assertEquals(new BigDecimal("1.5"), rs.get_Decimal());
        rs.next(); assertEquals(42, rs.get_int());
        assertEquals(42L, rs.get_long());
        assertEquals(BigInteger.valueOf(42), rs.getInteger().asBigInteger());
        rs.next(); assertEquals(2.5, rs.get_double(), 0);
        rs.next(); assertEquals("P1Y2M3DT4H", rs.getDuration().asDuration().toString());
        rs.next(); assertEquals("P1DT2H", rs.getDayTimeDuration().asDuration().toString());
        rs.next(); assertEquals("P1Y2M", rs.getYearMonthDuration().asString());
        rs.next(); assertEquals(0.25f, rs.get_float(), 0);
        rs.next(); assertEquals(17, rs.getGDay().asGregorianCalendar().get(Calendar.DAY_OF_MONTH));
        rs.next(); assertEquals(Calendar.MAY, rs.getGMonth().asGregorianCalendar().get(Calendar.MONTH));
        rs.next(); assertEquals(17, rs.getGMonthDay().asGregorianCalendar().get(Calendar.DAY_OF_MONTH));
        rs.next(); assertEquals(2004, rs.getGYear().asGregorianCalendar().get(Calendar.YEAR));
        rs.next(); assertEquals(Calendar.MAY, rs.getGYearMonth().asGregorianCalendar().get(Calendar.MONTH));
        rs.next(); assertArrayEquals(new byte[] {0x0f, (byte) 0xb7}, rs.getHexBinary().asBinaryData());
        rs.next(); assertEquals(18, rs.getItemType());
        assertEquals("1", ((org.w3c.dom.Element) rs.getNode().asNode()).getAttribute("x"));
        rs.next(); assertEquals("p:loc", rs.getQName().asString());
        rs.next(); assertEquals("str", rs.get_String());
        // An xs:time is read as a time on day zero of the epoch: 07:08:09Z is 25200000 + 480000 +
        // 9000 = 25689000 ms.
        rs.next(); assertEquals(25689000L, rs.getTime().asDate().getTime());
        rs.next(); assertEquals(22, rs.getItemType());
        assertEquals("txt", rs.getText().asString());
        // xs:untypedAtomic comes last, and only get_String is used for it.
        rs.next(); assertEquals("untyped", rs.get_String());
        assertFalse(rs.hasNext());
        // Past the last item, next returns null instead of throwing.
        assertNull(rs.next());
        rs.close();

        XDBCStatement st = conn.createStatement();
        st.setBufferSize(131072);
        // The last item is 40000 × "abcd" = 160000 characters, longer than the 131072 buffer size
        // set on the statement.
        rs = st.executeQuery("('a', <b/>, 'c', text {'d'}, string-join((1 to 40000) ! 'abcd'))");
        assertEquals(20, rs.getNextType());
        // getNextType only looks ahead: calling it twice gives the same code and does not move
        // past the first item.
        assertEquals(20, rs.getNextType());
        Iterator it = rs.iterator();
        assertTrue(it.hasNext());
        assertEquals("a", ((XDBCSchemaTypes.String) it.next()).asString());
        // Interleaves the iterator with nextReader and nextInputStream to show they all advance
        // one shared position in the sequence.
        assertEquals(18, rs.getNextType());
        assertEquals("<b/>", rs.nextReader().readLine());
        InputStream in = rs.nextInputStream();
        assertEquals('c', in.read());
        rs.next();
        assertEquals("d", rs.get_String());
        rs.next();
        assertEquals(160000, rs.get_String().length());
        // -1 marks the end of the sequence.
        assertEquals(-1, rs.getNextType());
        rs.close();
    }

    @Test
    public void bindsExternalVariables() throws Exception {
        XDBCStatement st = conn.createStatement();
        // Names of every external variable the query declares. "n" gets a default value in the
        // declaration, so unbinding it still leaves the query valid.
        String[] names = {"s", "i", "l", "dt", "d", "t", "dur", "dtd", "ymd",
                          "gd", "gm", "gmd", "gy", "gym", "q", "u", "n"};
        GregorianCalendar cal = new GregorianCalendar(conn.getTimeZone());
        // set leaves the milliseconds the calendar got from the current time, which is why the
        // dateTime check at 1332 compares whole seconds.
        cal.set(2004, Calendar.MAY, 17, 7, 8, 9);
        Date when = cal.getTime();
        st.setString(new XDBCXName("", "s"), "first");
        // A null namespace and "" give equal XDBCXName keys, so this binding replaces "first" and
        // the query sees "text".
        st.setString(new XDBCXName(null, "s"), "text");
        st.setInteger(new XDBCXName("", "i"), 42);
        // The value is larger than a long can hold, so it can only travel as an xs:integer through
        // the BigInteger overload.
        st.setInteger(new XDBCXName("", "l"), new BigInteger("12345678901234567890"));
        st.setDateTime(new XDBCXName("", "dt"), when);
        st.setDate(new XDBCXName("", "d"), "2004-05-17");
        st.setTime(new XDBCXName("", "t"), "07:08:09");
        st.setDuration(new XDBCXName("", "dur"), new XDBCDuration("P1Y2M3DT4H"));
        st.setDayTimeDuration(new XDBCXName("", "dtd"), new XDBCDuration("PT5M"));
        st.setYearMonthDuration(new XDBCXName("", "ymd"), new XDBCDuration("-P3Y"));
        // One calendar feeds all five g-type setters, and each read-back checks only the field
        // that type keeps: day 17, month May, year 2004.
        st.setGDay(new XDBCXName("", "gd"), cal);
        st.setGMonth(new XDBCXName("", "gm"), cal);
        st.setGMonthDay(new XDBCXName("", "gmd"), cal);
        st.setGYear(new XDBCXName("", "gy"), cal);
        st.setGYearMonth(new XDBCXName("", "gym"), cal);
        st.setQName(new XDBCXName("", "q"), new XDBCXName("http://x", "loc"));
        st.setUntypedAtomic(new XDBCXName("", "u"), "raw");
        st.setString(new XDBCXName("", "n"), "bound");
        // Unbinding after binding means the declared default 'unbound' is what comes back at 1346.
        st.setNull(new XDBCXName("", "n"));
        StringBuffer q = new StringBuffer();
        for (int i = 0; i < names.length; i++)
            q.append("declare variable $" + names[i] + " external" + (names[i].equals("n") ? " := 'unbound';" : ";"));
        q.append("($s, $i, $l, $dt, $d, $t, $dur, $dtd, $ymd, $gd, $gm, $gmd, $gy, $gym, $q,"
            + " namespace-uri-from-QName($q), $u instance of xs:untypedAtomic, $n)");
        XDBCResultSequence rs = st.executeQuery(q.toString());
        rs.next(); assertEquals("text", rs.get_String());
        rs.next(); assertEquals(42, rs.get_int());
        rs.next(); assertEquals(new BigInteger("12345678901234567890"), rs.getInteger().asBigInteger());
        rs.next(); assertEquals(when.getTime() / 1000, rs.getDateTime().asDate().getTime() / 1000);
        rs.next(); assertEquals(3, rs.getItemType());
        rs.next(); assertEquals(21, rs.getItemType());
        rs.next(); assertEquals("P1Y2M3DT4H", rs.getDuration().asString());
        rs.next(); assertEquals("PT5M", rs.getDayTimeDuration().asString());
        rs.next(); assertEquals("-P3Y", rs.getYearMonthDuration().asString());
        rs.next(); assertEquals(17, rs.getGDay().asGregorianCalendar().get(Calendar.DAY_OF_MONTH));
        rs.next(); assertEquals(Calendar.MAY, rs.getGMonth().asGregorianCalendar().get(Calendar.MONTH));
        rs.next(); assertEquals(Calendar.MAY, rs.getGMonthDay().asGregorianCalendar().get(Calendar.MONTH));
        rs.next(); assertEquals(2004, rs.getGYear().asGregorianCalendar().get(Calendar.YEAR));
        rs.next(); assertEquals(2004, rs.getGYearMonth().asGregorianCalendar().get(Calendar.YEAR));
        // The QName was bound with no prefix, so its text is "loc". The namespace comes back
        // through namespace-uri-from-QName as an xs:anyURI.
        rs.next(); assertEquals("loc", rs.getQName().asString());
        rs.next(); assertEquals("http://x", rs.getAnyURI().asString());
        rs.next(); assertTrue(rs.get_boolean());
        rs.next(); assertEquals("unbound", rs.get_String());
        rs.close();
    }

    @Test
    public void reportsQueryErrors() throws Exception {
        try {
            // The newline puts the syntax error on the second line, and
            // XDBCXQueryException.toString writes each frame as ", line N".
            query(conn, "1 +\n+");
            fail("no error");
        } catch (XDBCXQueryException e) {
            assertTrue(e.toString(), e.toString().contains("XPST0003"));
            assertTrue(e.toString(), e.toString().contains("line 2"));
        }
        // The error is raised only at the third item, so the first item is still read normally.
        // The failure appears while iterating, not when executeQuery returns.
        XDBCResultSequence rs = query(conn,
            "for $i in 1 to 3 return if ($i = 3) then error(QName('', 'BOOM'), 'boom') else $i");
        rs.next();
        assertEquals(1, rs.get_int());
        Iterator it = rs.iterator();
        try {
            // Iterator.next cannot throw checked exceptions, so the query error comes wrapped in
            // XDBCXQueryRuntimeException. Its cause's toString has the "code: message" form.
            it.next();
            fail("no error");
        } catch (XDBCXQueryRuntimeException e) {
            assertTrue(e.getCause().toString(), e.getCause().toString().contains("BOOM: boom"));
        }
        rs.close();
    }

    @Test
    public void insertsAndReadsBackDocuments() throws Exception {
        insert(conn.openDocInsertStream("/jobs/plain.xml"), "<root>plain</root>");
        insert(conn.openDocInsertStream("/jobs/coll.xml", Locale.US, false,
            new XDMPPermission[] {new XDMPPermission(XDMPPermission.READ, "reader")},
            new String[] {"jobs"}), "<root>in collection</root>");
        // The text and binary formats are chosen by the sixth argument. The other options are null
        // or zero.
        insert(conn.openDocInsertStream("/jobs/t.txt", null, false, null, null,
            XDMPDocInsertStream.XDMP_DOC_FORMAT_TEXT, null, 0), "some text");
        byte[] bytes = {0, 1, 2, (byte) 0xff};
        XDMPDocInsertStream bin = conn.openDocInsertStream("/jobs/b.bin", null, false, null, null,
            XDMPDocInsertStream.XDMP_DOC_FORMAT_BINARY, null, 0);
        bin.write(bytes);
        bin.commit();

        assertEquals("plain", single(conn, "string(doc('/jobs/plain.xml')/root)"));
        assertEquals("in collection", single(conn, "string(collection('jobs')/root)"));
        XDBCResultSequence rs = query(conn, "(doc('/jobs/t.txt')/text(), doc('/jobs/b.bin'))");
        rs.next();
        assertEquals("some text", rs.get_String());
        rs.next();
        // The binary document is read back through getBinary and must keep its bytes, including 0
        // and 0xff, unchanged.
        assertEquals(23, rs.getItemType());
        assertArrayEquals(bytes, rs.getBinary().asBinaryData());
        rs.close();

        StringBuffer big = new StringBuffer("<big>");
        // Makes a document of at least 1200000 bytes. Neither it nor the unclosed "<big>" element
        // is ever stored, because neither stream commits.
        while (big.length() < 1200000)
            big.append("<x>filler</x>");
        byte[] data = big.toString().getBytes("UTF-8");
        XDMPDocInsertStream aborted = conn.openDocInsertStream("/jobs/aborted.xml");
        aborted.write(data);
        aborted.abort();
        XDMPDocInsertStream closed = conn.openDocInsertStream("/jobs/closed.xml");
        closed.write(data);
        closed.close();
        // Both abort and close without commit must leave no document, so both doc-available calls
        // give false.
        assertEquals("false false",
            single(conn, "doc-available('/jobs/aborted.xml') || ' ' || doc-available('/jobs/closed.xml')"));
    }

    @Test
    public void resolvesExternalEntities() throws Exception {
        File entity = File.createTempFile("entity", ".txt");
        entity.deleteOnExit();
        FileOutputStream out = new FileOutputStream(entity);
        out.write("resolved text".getBytes("UTF-8"));
        out.close();
        // a stream opened before one that resolves keeps its own buffer size
        XDMPDocInsertStream beside = conn.openDocInsertStream("/jobs/beside.xml");
        // The third argument true turns on resolution of the external entity, whose SYSTEM path
        // points at the temporary file.
        insert(conn.openDocInsertStream("/jobs/resolve.xml", Locale.US, true),
            "<!DOCTYPE doc [<!ENTITY e SYSTEM \"" + entity.getAbsolutePath() + "\">]><doc>&e;</doc>");
        assertEquals("resolved text", single(conn, "string(doc('/jobs/resolve.xml')/doc)"));
        StringBuffer big = new StringBuffer("<big>");
        // Starting from "<big>", 5 characters, each append adds 13. The loop stops at the first n
        // with 5 + 13n ≥ 100000, which is n = 7692. That is the count checked at 1427.
        while (big.length() < 100000)
            big.append("<x>filler</x>");
        insert(beside, big.append("</big>").toString());
        assertEquals("7692", single(conn, "string(count(doc('/jobs/beside.xml')//x))"));

        // an entity that cannot be read leaves no half-written request for the next query
        try {
            // The entity path does not exist, so the insert fails, and the message is expected to
            // name that path.
            insert(conn.openDocInsertStream("/jobs/missing.xml", Locale.US, true),
                "<!DOCTYPE doc [<!ENTITY e SYSTEM \"" + entity.getAbsolutePath() + ".gone\">]><doc>&e;</doc>");
            fail("missing entity accepted");
        } catch (XDBCException e) {
            assertTrue(e.getMessage(), e.getMessage().contains(".gone"));
        }
        // A plain query afterwards must still work on the same connection.
        assertEquals("after", single(conn, "'after'"));
    }

    @Test
    public void reportsMetaData() throws Exception {
        XDBCDatabaseMetaData md = conn.getMetaData();
        // Asks forty times so that repeated calls keep giving the version from the server's
        // "3.2-1" string, major 3 and minor 2.
        for (int i = 0; i < 40; i++) {
            assertEquals(3, md.getDBMajorVersion());
            assertEquals(2, md.getDBMinorVersion());
        }
        assertEquals(2, md.getDriverMajorVersion());
        assertEquals(2, md.getDriverMinorVersion());
        assertTrue(md.getConnectionCount() >= 1);
        int statements = md.getStatementCount();
        // The statement count must grow by exactly one for each createStatement.
        conn.createStatement();
        assertEquals(statements + 1, md.getStatementCount());
        assertEquals("ok", single(conn, "'ok'"));
    }

    @Test
    public void connectsThroughFactoryDataSourceAndAuthenticator() throws Exception {
        // newInstance builds the class named by the system property, or XDMPConnectionFactoryImpl
        // by default.
        XDBCConnection c = XDBCConnectionFactory.newInstance()
            .newXDBCConnection("localhost", port, "user", "pass");
        assertEquals("1", single(c, "'1'"));
        assertEquals("2", single(new XDMPDataSource("localhost", port).getConnection("user", "pass"), "'2'"));
        XDMPDataSource ds = new XDMPDataSource();
        ds.setHost("localhost");
        ds.setPort(port);
        ds.setUserName("user");
        ds.setPassword("pass");
        assertEquals("3", single(ds.getConnection(), "'3'"));

        XDMPAuthenticator auth = new XDMPAuthenticator("nobody", "wrong");
        // Credentials for this host, port and realm. Any other request gets the constructor's
        // defaults, "nobody" and "wrong".
        auth.setCredentials("localhost", port, "realm", "user", "pass");
        Authenticator.setDefault(auth);
        try {
            // With no address to match, the request gets the default user "nobody".
            assertEquals("nobody", Authenticator.requestPasswordAuthentication(
                null, port, "http", "realm", "basic").getUserName());
            // The prompt "realm" makes the connection ask the Authenticator, which supplies the
            // matching credentials.
            assertEquals("4", single(XDBCConnectionFactory.newInstance()
                .newXDBCConnection("localhost", port, "realm"), "'4'"));
            try {
                // A data source without credentials ends up with the default "nobody" login, which
                // the server rejects.
                single(new XDMPDataSource("localhost", port).getConnection(), "'5'");
                fail("wrong credentials accepted");
            } catch (XDBCException e) {
                assertTrue(e.getMessage(), e.getMessage().startsWith("Unauthorized"));
            }
        } finally {
            // The default Authenticator is JVM-wide, so it is cleared even if an assertion fails.
            Authenticator.setDefault(null);
        }
    }

    @Test
    public void limitsOpenResultsAndInserts() throws Exception {
        try {
            // The limit is static and shared by every connection, which is why the finally block
            // sets it back to 32.
            XDMPConnection.setMaxOpenResultSequences(1);
            // Binding and then closing a ServerSocket gives a port number with nothing listening
            // on it.
            ServerSocket closed = new ServerSocket(0);
            closed.close();
            try {
                query(new XDMPConnection("localhost", closed.getLocalPort(), "user", "pass"), "0");
                fail("closed port answered");
            } catch (XDBCException e) {
                assertTrue(e.getMessage(), e.getMessage().startsWith("Couldn't connect"));
            }
            XDBCResultSequence open = query(conn, "1");
            try {
                query(conn, "2");
                fail("limit not enforced");
            } catch (XDBCException e) {
                assertEquals("Maximum number of open result sequences exceeded.", e.getMessage());
            }
            open.close();
            // With the limit at one, this query succeeds only because reading past the end with
            // next, as at 1510, releases the sequence. Likewise, nextInputStream returning null at
            // 1513 releases "4" before "5" runs.
            XDBCResultSequence read = query(conn, "3");
            read.next();
            assertNull(read.next());
            XDBCResultSequence streamed = query(conn, "4");
            streamed.nextInputStream();
            assertNull(streamed.nextInputStream());
            query(conn, "5").close();

            XDMPConnection.setMaxOpenDocInsertStreams(1);
            XDMPDocInsertStream is = conn.openDocInsertStream("/jobs/limit.xml");
            try {
                conn.openDocInsertStream("/jobs/limit2.xml");
                fail("limit not enforced");
            } catch (XDBCException e) {
                assertEquals("Maximum number of open document insert streams exceeded.", e.getMessage());
            }
            is.close();
            conn.openDocInsertStream("/jobs/limit2.xml").close();
        } finally {
            XDMPConnection.setMaxOpenResultSequences(32);
            XDMPConnection.setMaxOpenDocInsertStreams(32);
        }
    }

    @Test
    public void reusesOneSocketForSeveralQueries() throws Exception {
        XDMPConnection c = new XDMPConnection("localhost", port, "user", "pass");
        // The first query opens the socket before counting, so the loop measures only reuse.
        single(c, "'0'");
        int before = server.getConnectionCount();
        for (int i = 0; i < 5; i++)
            assertEquals(String.valueOf(i), single(c, "'" + i + "'"));
        // The server's connection count does not change, so all five queries went over the one
        // socket already open.
        assertEquals(before, server.getConnectionCount());

        XDMPSocket socket = new XDMPSocket("localhost", port, "user", "secret");
        // The password passed to XDMPSocket must not appear in its toString.
        assertFalse(socket.toString(), socket.toString().contains("secret"));
        socket.close();
    }
}
