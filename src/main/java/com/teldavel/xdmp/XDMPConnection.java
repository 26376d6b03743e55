package com.teldavel.xdmp;

import com.teldavel.xdbc.XDBCConnection;
import com.teldavel.xdbc.XDBCDatabaseMetaData;
import com.teldavel.xdbc.XDBCException;
import com.teldavel.xdbc.XDBCStatement;
import com.teldavel.xdbc.XDBCWarning;
import com.teldavel.xdmp.util.XDMPLogger;

import java.net.Authenticator;
import java.net.InetSocketAddress;
import java.net.PasswordAuthentication;
import java.util.Locale;
import java.util.TimeZone;

/**
 * A XDMPConnection object represents a connection to a TeldaVel Server.
 *
 * <P>The state of a connection includes:</P>
 * <OL>
 *  <LI>Transaction: commit, rollback</LI>
 *  <LI>Update Handling: auto commit</LI>
 *  <LI>Read mode: read and write, read only</LI>
 *  <LI>User: authentication and authorization</LI>
 *  <LI>Locale: a Java Locale name</LI>
 *  <LI>Time zone: a TimeZone name or offset</LI>
 * </OL>
 *
 * @see XDMPDatabaseMetaData
 * @see XDMPDocInsertStream
 * @see XDMPStatement
 */
public class XDMPConnection implements XDBCConnection
{
  /**
   * All connections share this one logger, named for the package, which
   * XDMPDataSource.setLogWriter also attaches its handler to.
   */
  private static XDMPLogger log = XDMPLogger.getXDMPLogger("com.teldavel.xdmp");

  // Version and state fields read by XDMPDatabaseMetaData.
  int    dbMajorVersion    = 0;
  int    dbMinorVersion    = 0;
  /**
   * Fixed at compile time and reported through XDMPDatabaseMetaData; they do not depend on the
   * server.
   */
  int    driverMajorVersion= XDMP_VERSION.MAJOR;
  int    driverMinorVersion= XDMP_VERSION.MINOR;
  int    driverPatchVersion= XDMP_VERSION.PATCH;
  /**
   * Raised by each new XDMPStatement and lowered when it is finalized.
   */
  int    statementCount    = 0;
  String userName          = null;
  /**
   * Kept as a char array so the caller-side copy can be cleared; it stays null when no credentials
   * are supplied.
   */
  char[] password          = null;
  boolean readOnly         = false;
  Locale  locale           = Locale.getDefault();
  TimeZone timezone        = TimeZone.getDefault();
  /**
   * setTransactionIsolation accepts only this value, so 4 is in effect the only isolation level.
   */
  int    isolationLevel    = 4;
  /**
   * setAutoCommit rejects any change, so auto commit is always on.
   */
  boolean autoCommit       = true;
  String host              = null;
  int    port              = 0;

  /**
   * The resolved address; getHost and getPort read from it rather than from the host and port
   * fields.
   */
  private InetSocketAddress isa = null;
  private XDBCWarning warnings = null;
  private boolean     isClosed = false;

  /**
   * Shared by every connection and changed under the class lock. It goes up in the constructors
   * and down in finalize, so it counts connections that have not yet been collected, not
   * connections left open.
   */
  static int connectionCount = 0;

  /**
   * These limits are JVM-wide. They cap result sequences and insert streams across all connections
   * together, not per connection.
   */
  private static int maxOpenResults   = 32;
  private static int numOpenResults   = 0;
  private static int maxOpenDocInserts= 32;
  private static int numOpenDocInserts= 0;

  // read system properties and overwrite defaults
  static {
    // Integer.getInteger yields null when the property is missing or not a number, and then the
    // default of 32 stays.
    Integer tempMaxOpenResults
                 = Integer.getInteger("xdmp.maxOpenResultSequences");
    Integer tempMaxOpenDocInserts
                 = Integer.getInteger("xdmp.maxOpenDocInsertStreams");

    // A negative value is ignored, but zero is accepted and blocks every result sequence from
    // opening.
    if (tempMaxOpenResults != null && tempMaxOpenResults.intValue() >= 0)
      maxOpenResults = tempMaxOpenResults.intValue();

    if (tempMaxOpenDocInserts != null && tempMaxOpenDocInserts.intValue() >= 0)
      maxOpenDocInserts = tempMaxOpenDocInserts.intValue();
  }


  /**
   * This constructor creates a XDBCConnection object, connected to
   * the given host and port using the given prompt as a realm.
   * 
   * @param host    The host to connect to.
   * @param port    The XDBC port to connect to.
   * @param prompt  The prompt that appears when getting a password.
   *
   * @exception XDBCException  The host and port could not be resolved.
   */
  public XDMPConnection(
    String host,
    int    port,
    String prompt)
    throws XDBCException
  {
    // Creating the InetSocketAddress already attempts a name lookup, so resolution fails here
    // rather than on first use.
    isa = new InetSocketAddress(host, port);

    // Checked before connectionCount is incremented, so a host that cannot be resolved never
    // counts as a connection.
    if (isa.isUnresolved())
      throw new XDBCException("XDMPConnection: unable to resolve host and port " + isa + " ");

    synchronized (XDMPConnection.class) { connectionCount++; }

    // This goes through the JVM-wide default Authenticator. When none is installed it returns
    // null, and the connection has no user name or password.
    PasswordAuthentication pa 
      = Authenticator.requestPasswordAuthentication(
          isa.getAddress(), 
          port, 
          "http", 
          prompt, 
          "");
    // A null result leaves userName and password null rather than failing the constructor.
    if (pa != null) {
      userName = pa.getUserName();
      password = pa.getPassword();
    }

    // Stored only after the checks succeed; tagError and the metadata read these fields.
    this.host = host;
    this.port = port;

    log.info("Created " + this);
  }

  /**
   * This constructor creates a XDBCConnection object, connected to
   * the given host and port.
   * 
   * @param host  The host to connect to.
   * @param port  The XDBC port to connect to.
   *
   * @exception XDBCException  The host and port could not be resolved.
   */
  public XDMPConnection(
    String host, 
    int    port) 
    throws XDBCException
  {
    this(host, port, null);
  }

  /**
   * This constructor creates a XDBCConnection object, connected to
   * the given host and port with the given username and password.
   * 
   * @param host  The host to connect to.
   * @param port  The port to connect to.
   * @param userName  The name of the user.
   * @param passwordString The user's password.
   *
   * @exception XDBCException  The host and port could not be resolved.
   */
  public XDMPConnection(
    String host, 
    int    port,
    String userName, 
    String passwordString) 
    throws XDBCException
  {
    // Resolution works the same way as in the prompting constructor, but no Authenticator is
    // consulted here.
    isa = new InetSocketAddress(host, port);

    if (isa.isUnresolved())
      throw new XDBCException("XDMPConnection: unable to resolve host and port " + isa + " ");

    synchronized (XDMPConnection.class) { connectionCount++; }

    // copy the password to a character array
    char[] passwordCharArr = new char[passwordString.length()];

    // A null passwordString throws NullPointerException one line earlier, after connectionCount
    // has already been incremented.
    passwordString.getChars(0, passwordCharArr.length, passwordCharArr, 0);

    this.host = host;
    this.port = port;
    this.userName = userName;
    this.password = passwordCharArr;

    log.info("Created " + this);
  }

  /**
   * Decrements the connection count when this object is collected.
   */
  protected void finalize() {
    // Runs only when the garbage collector finalizes the object, and close() does not decrement
    // the count. The count therefore lags behind the close calls.
    synchronized (XDMPConnection.class) { connectionCount--; }
  }


  /**
   * Appends the host and port to a message, for example "timeout [localhost:8002]".
   */
  String tagError(String message) {
    return message + " [" + host + ":" + port + "]";
  }

  /**
   * Close the connection.
   * 
   * @exception XDBCException  An error occurred closing the connection.
   */
  public void close() throws XDBCException {
    // Makes close idempotent: only the first call logs. Nothing is released here apart from the
    // flag.
    if (isClosed == false) {
      isClosed = true;
      log.info("Closed " + this);
    }
  }

  /**
   * Commit a transaction.
   *
   * @exception XDBCException        The connection has been closed.
   * @exception UnsupportedOperationException Commits are currently not supported.
   */
  public void commit()
    throws XDBCException 
  {
    // Even on an open connection, commit always fails, since transactions are only auto-committed.
    if (isClosed)
      throw new XDBCException("XDMPConnection closed.");
    else
      throw new UnsupportedOperationException();
  }

  /**
   * Create a statement.
   *
   * @exception XDBCException The connection has been closed.
   */
  public XDBCStatement createStatement() throws XDBCException {
    if (isClosed)
      throw new XDBCException("XDMPConnection closed.");
    else
      return new XDMPStatement(this);
  }


  /**
   * Open a document insert stream for inserting documents.
   *
   * @see XDMPDocInsertStream
   *
   * @param uri A unique document uri within one database.
   *
   * @exception XDBCException  The connection is closed or read-only.
   */
  public XDMPDocInsertStream openDocInsertStream(String uri)
  throws XDBCException
  {
    // Only this overload checks readOnly. The other overloads check just isClosed. Since
    // setReadOnly cannot change the flag, it is always false anyway.
    if (isClosed)
      throw new XDBCException("XDMPConnection closed.");
    else if (readOnly)
      throw new XDBCException("XDMPConnection is read-only.");
    else
     return new XDMPDocInsertStream(this, uri);
  }

  /**
   * Open a document insert stream for inserting documents.
   *
   * @see XDMPDocInsertStream
   *
   * @param uri A unique document uri within one database.
   * @param locale The locale for documents in this stream.
   *
   * @exception XDBCException  The connection has been closed.
   */
  public XDMPDocInsertStream openDocInsertStream(String uri, Locale locale)
    throws XDBCException
  {
    if (isClosed)
      throw new XDBCException("XDMPConnection closed.");
    else
      return new XDMPDocInsertStream(this, uri, locale);
  }

  /**
   * Open a document insert stream for inserting documents.
   *
   * @see XDMPDocInsertStream
   *
   * @param uri A unique document uri within one database.
   * @param locale The locale for documents in this stream.
   * @param overwrite Whether to overwrite the document if it already exists.
   *
   * @exception XDBCException  The connection has been closed.
   */
  public XDMPDocInsertStream openDocInsertStream(
    String  uri, 
    Locale  locale,
    boolean overwrite)
  throws XDBCException
  {
    if (isClosed)
      throw new XDBCException("XDMPConnection closed.");
    else
      return new XDMPDocInsertStream(this, uri, locale, overwrite);
  }

  /**
   * Open a document insert stream for inserting documents.
   *
   * @see XDMPDocInsertStream
   *
   * @param uri A unique document uri within one database.
   * @param locale The locale for documents in this stream.
   * @param overwrite Whether to overwrite the document if it already exists.
   * @param permissions The permissions for documents in this stream.
   *
   * @exception XDBCException  The connection has been closed.
   */
  public XDMPDocInsertStream openDocInsertStream(
    String             uri, 
    Locale             locale,
    boolean            overwrite,
    XDMPPermission[]   permissions)
  throws XDBCException
  {
    if ( isClosed) {
      throw new XDBCException("XDMPConnection closed.");
    } else {
      return new XDMPDocInsertStream(this, uri, locale, overwrite, permissions);
    }
  }

  /**
   * Open a document insert stream for inserting documents.
   *
   * @see XDMPDocInsertStream
   *
   * @param uri A unique document uri within one database.
   * @param locale The locale for documents in this stream.
   * @param overwrite Whether to overwrite the document if it already exists.
   * @param collections The collection URI's for documents in this stream.
   *
   * @exception XDBCException  The connection has been closed.
   */
  public XDMPDocInsertStream openDocInsertStream(
    String    uri,
    Locale    locale,
    boolean   overwrite,
    String[]  collections)
    throws XDBCException
  {
    if (isClosed)
      throw new XDBCException("XDMPConnection closed.");
    else
      return new XDMPDocInsertStream(this, uri, locale, overwrite, collections);
  }

  /**
   * Open a document insert stream for inserting documents.
   *
   * @see XDMPDocInsertStream
   *
   * @param uri A unique document uri within one database.
   * @param locale The locale for documents in this stream.
   * @param overwrite Whether to overwrite the document if it already exists.
   * @param permissions The permissions for documents in this stream.
   * @param collections The collection URI's for documents in this stream.
   *
   * @exception XDBCException  The connection has been closed.
   */
  public XDMPDocInsertStream openDocInsertStream(
    String             uri, 
    Locale             locale,
    boolean            overwrite,
    XDMPPermission[]   permissions,
    String[]           collections)
  throws XDBCException
  {
    if ( isClosed) {
      throw new XDBCException("XDMPConnection closed.");
    } else {
      return new XDMPDocInsertStream(this, uri, locale, overwrite, permissions,
                                     collections);
    }
  }

  /**
   * Open a document insert stream for inserting documents.
   *
   * @see XDMPDocInsertStream
   *
   * @param uri A unique document uri within one database.
   * @param locale The locale for documents in this stream.
   * @param overwrite Whether to overwrite the document if it already exists.
   * @param permissions The permissions for documents in this stream.
   * @param collections The collection URI's for documents in this stream.
   * @param format The format for documents in this stream.
   * @param forest The forest for documents in this stream, sent as their place key.
   * @param tempTTL Not sent: the insert request has no parameter for it.
   *
   * @exception XDBCException  The connection has been closed.
   */
  public XDMPDocInsertStream openDocInsertStream(
    String             uri,
    Locale             locale,
    boolean            overwrite,
    XDMPPermission[]   permissions,
    String[]           collections,
    int                format,
    String             forest,
    int                tempTTL)
  throws XDBCException
  {
    if ( isClosed) {
      throw new XDBCException("XDMPConnection closed.");
    } else {
      return new XDMPDocInsertStream(
        this, uri, locale, overwrite, permissions, collections,
        0, null, XDMPDocInsertStream.XDMP_ERROR_CORRECTION_FULL, (forest == null) ? null : new String[] {forest},
        format, null);
    }
  }

  /**
   * Open a document insert stream for inserting documents.
   *
   * @see XDMPDocInsertStream
   *
   * @param uri A unique document uri within one database.
   * @param locale The locale for documents in this stream.
   * @param overwrite Whether to overwrite the document if it already exists.
   * @param permissions The permissions for documents in this stream.
   * @param collections The collection URI's for documents in this stream.
   * @param format The format for documents in this stream.
   * @param forest The forest for documents in this stream, sent as their place key.
   * @param tempTTL Not sent: the insert request has no parameter for it.
   * @param temporalCollectionURIs Not sent: the insert request has no parameter for it.
   *
   * @exception XDBCException  The connection has been closed.
   */
  public XDMPDocInsertStream openDocInsertStream(
    String             uri,
    Locale             locale,
    boolean            overwrite,
    XDMPPermission[]   permissions,
    String[]           collections,
    int                format,
    String             forest,
    int                tempTTL,
    String[]           temporalCollectionURIs)
  throws XDBCException
  {
    if ( isClosed) {
      throw new XDBCException("XDMPConnection closed.");
    } else {
      return new XDMPDocInsertStream(
        this, uri, locale, overwrite, permissions, collections,
        0, null, XDMPDocInsertStream.XDMP_ERROR_CORRECTION_FULL, (forest == null) ? null : new String[] {forest},
        format, null);
    }
  }

  /**
   * Open a document insert stream for inserting documents.
   *
   * @see XDMPDocInsertStream
   *
   * @param uri A unique document uri within one database.
   * @param locale The locale for documents in this stream.
   * @param overwrite Whether to overwrite the document if it already exists.
   * @param permissions The permissions for documents in this stream.
   * @param collections The collection URI's for documents in this stream.
   * @param format The format for documents in this stream.
   * @param forest The forest for documents in this stream, sent as their place key.
   * @param tempTTL Not sent: the insert request has no parameter for it.
   * @param temporalCollectionURIs Not sent: the insert request has no parameter for it.
   * @param retentionTime Not sent: the insert request has no parameter for it.
   * @param retentionRule Not sent: the insert request has no parameter for it.
   *
   * @exception XDBCException  The connection has been closed.
   */
  public XDMPDocInsertStream openDocInsertStream(
    String             uri,
    Locale             locale,
    boolean            overwrite,
    XDMPPermission[]   permissions,
    String[]           collections,
    int                format,
    String             forest,
    int                tempTTL,
    String[]           temporalCollectionURIs,
    int                retentionTime,
    String             retentionRule)
  throws XDBCException
  {
    if ( isClosed) {
      throw new XDBCException("XDMPConnection closed.");
    } else {
      return new XDMPDocInsertStream(
        this, uri, locale, overwrite, permissions, collections,
        0, null, XDMPDocInsertStream.XDMP_ERROR_CORRECTION_FULL, (forest == null) ? null : new String[] {forest},
        format, null);
    }
  }

  /**
   * Returns the auto commit mode for this connection.
   *
   * @return The auto commit mode.
   *
   * @exception XDBCException  An error occurred retrieving the auto commit value.
   **/
  public boolean getAutoCommit() throws XDBCException {
    // Unlike the factory methods, getters and setters like this one do not check whether the
    // connection is closed.
    return autoCommit;
  }

  /**
   * Access the host name for this connection.
   *
   * @return The host connection.
   *
   * @exception XDBCException  An error occurred retrieving the host.
   **/
  public String getHost() throws XDBCException {
     // May trigger a reverse lookup, and can differ from the host string passed to the
     // constructor.
     return isa.getHostName();
  }

  /**
   * Access the locale for this connection.
   *
   * @return The locale for this connection.
   *
   * @exception XDBCException An error occurred retrieving the locale.
   **/
  public Locale getLocale() throws XDBCException {
    return locale;
  }

  /**
   * Access the time zone for this connection.
   *
   * @return The time zone for this connection.
   *
   * @exception XDBCException An error occurred retrieving the time zone.
   **/
  public TimeZone getTimeZone()
  throws XDBCException
  {
     return timezone;
  }

  /**
   * Access the meta data for the database being connected to.
   *
   * @return The meta data for the database.
   *
   * @exception XDBCException The connection has been closed.
   **/
  public XDBCDatabaseMetaData getMetaData() throws XDBCException {
    if (isClosed)
      throw new XDBCException("XDMPConnection closed.");
    else
      return new XDMPDatabaseMetaData(this);
  }

  /**
   * Access the port connection for this connection.
   *
   * @return The port connection.
   *
   * @exception XDBCException An error occurred retrieving the port.
   **/
  public int getPort() throws XDBCException {
     return isa.getPort();
  }

  /**
   * Return the transaction isolation level for this connection.
   *
   * @return The transaction isolation level.
   *
   * @exception XDBCException An error occurred retrieving the isolation level.
   **/
  public int getTransactionIsolation() throws XDBCException {
     return isolationLevel;
  }

  /**
   * Set the transaction isolation level for this connection.
   *
   * @param level The transaction isolation level.
   *
   * @exception XDBCException An error occurred setting the isolation level.
   * @exception UnsupportedOperationException The level differs from the current one.
   **/
  public void setTransactionIsolation(int level) throws XDBCException {
    // Only the current value is accepted, which makes this a no-op check. Any other level throws.
    if (level != isolationLevel)
      throw new UnsupportedOperationException();
    isolationLevel = level;
  }

  /**
   * Access the list of warnings.
   *
   * @return The first warning in the list of warnings.
   *
   * @exception XDBCException An error occurred retrieving the warnings.
   **/
  public XDBCWarning getWarnings() throws XDBCException {
     // Nothing in this class sets warnings, so this returns null unless a caller elsewhere in the
     // package does.
     return warnings;
  }

  /**
   * Clear the list of warnings for this connection.
   *
   * @exception XDBCException A problem occurred clearing the warnings.
   **/
  public void clearWarnings() throws XDBCException {
    warnings = null;
  }

  /**
   * Is the connection closed?
   *
   * @return True if the connection is closed.
   *
   * @exception XDBCException A problem occurred determining if the connection is closed.
   **/
  public boolean isClosed() throws XDBCException {
    return isClosed;
  }

  /**
   * Is the connection in read only mode?
   *
   * @return True if the connection is in read only mode.
   *
   * @exception XDBCException A problem occurred determining the read only mode.
   **/
  public boolean isReadOnly() throws XDBCException {
    return readOnly;
  }

  /**
   * Rollback the transaction.
   *
   * @exception XDBCException The connection has been closed.
   * @exception UnsupportedOperationException Rollbacks are currently not supported.
   **/
  public void rollback()
  throws XDBCException
  {
    if (isClosed)
      throw new XDBCException("XDMPConnection closed.");
    else
      throw new UnsupportedOperationException();
  }

  /**
   * Set the auto commit mode for the connection.
   *
   * @param val The auto commit mode (boolean).
   *
   * @exception XDBCException An error occurred setting the auto commit mode.
   * @exception UnsupportedOperationException The mode differs from the current one.
   **/
  public void setAutoCommit(boolean val) throws XDBCException {
    // Only the current value, true, is allowed. Asking for false throws.
    if (val != autoCommit)
      throw new UnsupportedOperationException();
    this.autoCommit = val;
  }

  /**
   * Set the locale for the connection.
   *
   * @param val The locale for the connection.
   *
   * @exception XDBCException An error occurred setting the locale.
   **/
  public void setLocale(Locale val) throws XDBCException {
    // There is no null check, so a null locale is stored as it is.
    locale = val;
  }

  /**
   * Set the time zone for the connection.
   *
   * @param val The time zone for the connection.
   *
   * @exception XDBCException An error occurred setting the time zone.
   **/
  public void setTimeZone(TimeZone val)
  throws XDBCException
  {
    timezone = val;
  }

  /**
   * Sets the read only mode for the connection.
   *
   * @param val Read only mode for the connection (boolean).
   *
   * @exception XDBCException An error occurred setting the read only mode.
   * @exception UnsupportedOperationException The mode differs from the current one.
   **/
  public void setReadOnly(boolean val) throws XDBCException {
    // Only the current value, false, is accepted, so a connection can never become read-only.
    if (val != readOnly)
      throw new UnsupportedOperationException();
    readOnly = val;
  }
  

  /**
   * Gives a string representation of this connection object.
   *
   * @return A string representation of this connection object.
   */
  public String toString() {
    StringBuffer sb = new StringBuffer(super.toString());
    sb.append("[");
    sb.append(isa);
    sb.append("]");
    return sb.toString();
  }


  /**
   * Set the maximum number of open XDMPResultSequence objects permitted.
   * This method can be used to adjust the limit to suit the specific
   * capabilities of the using client VM.
   *
   * @param val The maximum number of permitted open result sequences
   *            (negative values are ignored).
   */
  public static void setMaxOpenResultSequences(int val) {
    // Changes the JVM-wide limit right away. Lowering it below the current open count blocks new
    // opens until the count drops. It is not synchronized with incrOpenResults.
    if (val >= 0)
      maxOpenResults = val;
  }

  /**
   * Get the maximum number of open XDMPResultSequence objects permitted.
   *
   * @return The maximum number of permitted open result sequences.
   */
   public static int getMaxOpenResultSequences() {
     return maxOpenResults;
   }

  /**
   * Increment count of open XDMPResultSequence objects.
   *
   * @exception XDBCException  The maximum number of open result sequence
   *                           objects has been exceeded.
   */
  static synchronized void incrOpenResults()
  throws XDBCException
  {
    // Each successful call must be paired with decrOpenResults, or the slot stays taken for the
    // life of the JVM.
    if (numOpenResults < maxOpenResults) {
      numOpenResults++;
      log.debug("incrOpenResults: number of open result sequences is now "
        + numOpenResults);
    }
    else
      throw new XDBCException(
        "Maximum number of open result sequences exceeded.");
  }

  /**
   * Decrement count of open XDMPResultSequence objects, not going below zero.
   */
  static synchronized void decrOpenResults()
  throws XDBCException
  {
    // The count is clamped at zero, so an extra decrement is harmless but hides a mismatched
    // pairing.
    if (numOpenResults > 0)
      numOpenResults--;
    log.debug("decrOpenResults: number of open result sequences is now "
      +numOpenResults);
  }

  /**
   * Set the maximum number of open XDMPDocInsertStream objects permitted.
   * This method can be used to adjust the limit to suit the specific
   * capabilities of the using client VM.
   *
   * @param val The maximum number of permitted open document insert streams
   *            (negative values are ignored).
   */
  public static void setMaxOpenDocInsertStreams(int val) {
    // Works the same way as setMaxOpenResultSequences, but for insert streams.
    if (val >= 0)
      maxOpenDocInserts = val;
  }

  /**
   * Get the maximum number of open XDMPDocInsertStream objects permitted.
   *
   * @return The maximum number of permitted open document insert streams.
   */
   public static int getMaxOpenDocInsertStreams() {
     return maxOpenDocInserts;
   }

  /**
   * Increment count of open XDMPDocInsertStream objects.
   *
   * @exception XDBCException  The maximum number of open document insert stream
   *                           objects has been exceeded.
   */
  static synchronized void incrOpenDocInserts()
  throws XDBCException
  {
    // Each successful call must be paired with decrOpenDocInserts. The counter is shared with
    // every connection in the JVM.
    if (numOpenDocInserts < maxOpenDocInserts) {
      numOpenDocInserts++;
      log.debug("incrOpenDocInserts: number of open doc insert streams is now "
        + numOpenDocInserts);
    }
    else
      throw new XDBCException(
        "Maximum number of open document insert streams exceeded.");
  }

  /**
   * Decrement count of open XDMPDocInsertStream objects, not going below zero.
   */
  static synchronized void decrOpenDocInserts()
  throws XDBCException
  {
    // The count is clamped at zero, so a duplicate release does not make it negative.
    if (numOpenDocInserts > 0)
      numOpenDocInserts--;
    log.debug("decrOpenDocInserts: number of open doc insert streams is now "
      +numOpenDocInserts);
  }

}
