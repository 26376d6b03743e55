package com.teldavel.xdmp;

import com.teldavel.xdbc.XDBCConnection;
import com.teldavel.xdbc.XDBCConnectionFactory;
import com.teldavel.xdbc.XDBCException;
import com.teldavel.xdmp.util.XDMPPrintHandler;

import java.io.PrintWriter;
import java.util.logging.Logger;

/**
 * The XDMPDataSource class is a factory for creating connections
 * to a TeldaVel Server.
 *
 * A XDMPDataSource object is called on to deliver a connection
 * to a TeldaVel Server.
 */
public class XDMPDataSource
{
  /**
   * newInstance picks the implementation class, and the type returned is not necessarily
   * XDMPConnectionFactoryImpl.
   */
  private XDBCConnectionFactory factory = null;
  /**
   * Stored by the setters. getConnection() uses them when both are set, and getConnection(user,
   * pass) uses its own arguments.
   */
  private String user = null;
  private String pass = null;
  private String host = null;
  private int port = 0;
  private PrintWriter  logWriter = null;
  private XDMPPrintHandler  pwHandler = null;
  /**
   * Always zero, because setLoginTimeout throws instead of storing a value.
   */
  private int timeout = 0;

  /**
   * This method constructs a new XDMPDataSource object.
   */
  public XDMPDataSource()
    throws XDBCException
  {
      factory = XDBCConnectionFactory.newInstance();
  }


  /**
   * This method constructs a new XDMPDataSource object
   * with the supplied xdbc host/port value.
   *
   * @param host The host of a XDBC server.
   * @param port A port on that host.
   *
   * @exception XDBCException  The connection factory could not be created.
   */
  public XDMPDataSource(String host, int port)
    throws XDBCException
  {
      factory = XDBCConnectionFactory.newInstance();
      this.host = host;
      this.port = port;
  }


  /**
   * Create a Connection to the database. It uses the XDBCConnectionFactory
   * with the host and port values, or the factory's defaults if none are set,
   * and with the user name and password when both have been set.
   *
   * @exception XDBCException The connection cannot be established.
   */
  public XDBCConnection getConnection()
    throws XDBCException
  {
    if (user != null && pass != null)
      return getConnection(user, pass);
    // The factory defaults are used only when neither host nor port is set. A host with port 0 is
    // still passed through as given, and so is a port with a null host.
    if (host == null && port <= 0)
      return factory.newXDBCConnection();
    else
      return factory.newXDBCConnection(host, port);
  }


  /**
   * Create a Connection to the database. It uses the XDBCConnectionFactory
   * with the host and port values and the given user and password.
   *
   * @param user The user name.
   * @param pass The password.
   *
   * @exception XDBCException The connection cannot be established.
   */
  public XDBCConnection getConnection(String user, String pass)
    throws XDBCException
  {
    // Falls back to the same defaults as the no-argument overload, but reads them from the
    // factory, because the four-argument factory method needs them explicitly.
    if (host == null && port <= 0)
      return factory.newXDBCConnection(
       factory.getHost(), factory.getPort(), user, pass);
    else
      return factory.newXDBCConnection(host, port, user, pass);
  }


  /**
   * The getLoginTimeout method gets the maximum time in seconds
   * that this data source can wait when attempting to validate
   * a connection.
   *
   * @return The data source login timeout, in seconds.
   *
   * @exception XDBCException An error occurred retrieving the timeout.
   */
  public int getLoginTimeout()
    throws XDBCException
  {
    return timeout;
  }


  /**
   * UNSUPPORTED
   * The setLoginTimeout method would set the maximum time in seconds
   * that this data source will wait when attempting to validate
   * a connection.
   *
   * @param seconds The data source login timeout, in seconds.
   *
   * @exception UnsupportedOperationException Always thrown.
   */
  public void setLoginTimeout(int seconds)
    throws XDBCException
  {
    throw new UnsupportedOperationException();
  }


  /**
   * The getLogWriter method gets the log writer for this
   * data source.
   *
   * @return The log writer for this data source.
   *
   * @exception XDBCException An error occurred retrieving the log writer.
   */
  public synchronized PrintWriter getLogWriter()
    throws XDBCException
  {
    return logWriter;
  }


  /**
   * The setLogWriter method sets the log writer for this
   * data source.
   * <p>The log writer becomes a java.util.logging Handler
   * for com.teldavel.xdmp, replacing one set by an earlier call.
   *
   * @param logWriter The log writer for this data source.
   *
   * @exception XDBCException An error occurred setting the log writer.
   */
  public synchronized void setLogWriter(PrintWriter logWriter)
    throws XDBCException
  {
    // Removes the previous handler first, so repeated calls do not log every record to every
    // writer ever set.
    if ( pwHandler != null) {
      // remove logging to the existing PrintWriter
      this.logWriter = null;
      // The logger name must match the one used in XDMPConnection, or the handler would receive
      // nothing.
      Logger.getLogger("com.teldavel.xdmp").removeHandler( pwHandler);
    }

    this.logWriter = logWriter;
    // Passing null still installs a handler around a null writer. It does not turn logging off.
    pwHandler = new XDMPPrintHandler( this.logWriter);
    Logger.getLogger("com.teldavel.xdmp").addHandler( pwHandler);
  }


  /**
   * Sets the user name.
   *
   * @param user The user name.
   */
  public void setUserName(String user)
  {
    this.user = user;
  }


  /**
   * Sets the password.
   *
   * @param pass The password.
   */
  public void setPassword(String pass)
  {
    this.pass = pass;
  }


  /**
   * Sets the host for which this data source will connect.
   *
   * @param host The host of a XDBC server.
   */
  public void setHost(String host)
  {
    this.host = host;
  }


  /**
   * Sets the port at the defined host to which this data
   * source connects.
   *
   * @param port A port on the host.
   */
  public void setPort(int port)
  {
    this.port = port;
  }
}
