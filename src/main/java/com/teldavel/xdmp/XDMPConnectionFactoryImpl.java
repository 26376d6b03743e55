package com.teldavel.xdmp;

import com.teldavel.xdbc.XDBCConnection;
import com.teldavel.xdbc.XDBCConnectionFactory;
import com.teldavel.xdbc.XDBCException;

/**
 * The XDMPConnectionFactoryImpl class is a factory for creating connections
 * to a TeldaVel Server.
 */
public class XDMPConnectionFactoryImpl extends XDBCConnectionFactory
{
  /**
   * Constructs a new XDMPConnectionFactoryImpl object with the default
   * host and port.
   */
  public XDMPConnectionFactoryImpl() {
    // Defaults used by the no-argument newXDBCConnection, through the getters on the base class.
    host = "localhost";
    port = 8002;
  }


  /**
   * Create a connection using the stored host and port.
   *
   * @exception XDBCException The connection cannot be established.
   */
  public XDBCConnection newXDBCConnection()
  throws XDBCException
  {
    // Uses the constructor without a prompt, so credentials come only from a default
    // Authenticator, if one is installed.
    return new XDMPConnection(super.getHost(), super.getPort());
  }


  /**
   * Create a connection using the host and port provided.
   *
   * @param host  The host system.
   * @param port  The port on the host system.
   *
   * @exception XDBCException The connection cannot be established.
   */
  public XDBCConnection newXDBCConnection(String host, int port)
  throws XDBCException
  {
    return new XDMPConnection(host, port);
  }


  /**
   * Create a connection using the host, port and prompt provided.
   *
   * @param host    The host system.
   * @param port    The port on the host.
   * @param prompt  The prompt string.
   *
   * @exception XDBCException The connection cannot be established.
   */
  public XDBCConnection newXDBCConnection(
    String host, 
    int port, 
    String prompt) 
  throws XDBCException
  {
    return new XDMPConnection(host, port, prompt);
  }


  /**
   * Create a connection using the host, port, user name,
   * and password provided.
   *
   * @param host      The host system.
   * @param port      The port on the host.
   * @param userName  The user name.
   * @param password  The password.
   *
   * @exception XDBCException The connection cannot be established.
   */
  public XDBCConnection newXDBCConnection(
    String host, 
    int    port, 
    String userName, 
    String password)
    throws XDBCException
  {
    // Passes the password string along as given. A null password makes the XDMPConnection
    // constructor throw NullPointerException.
    return new XDMPConnection(host, port, userName, password);
  }
}
