package com.teldavel.xdbc;

/**
 * An XDBCConnectionFactory creates connections to a server. newInstance
 * picks the implementation named by the system property
 * com.teldavel.xdbc.XDBCConnectionFactory.
 */
public abstract class XDBCConnectionFactory
{
  /**
   * The property is read on every newInstance call, so changing it affects only factories created
   * afterwards.
   */
  private static final String FACTORY_PROPERTY = "com.teldavel.xdbc.XDBCConnectionFactory";
  private static final String DEFAULT_FACTORY = "com.teldavel.xdmp.XDMPConnectionFactoryImpl";

  /** The default host of the connections. */
  protected String host;
  /** The default port of the connections. */
  protected int port;

  /**
   * Creates the connection factory named by the system property
   * com.teldavel.xdbc.XDBCConnectionFactory, by default
   * com.teldavel.xdmp.XDMPConnectionFactoryImpl.
   *
   * @return A new connection factory.
   *
   * @exception XDBCException The factory class could not be instantiated.
   */
  public static XDBCConnectionFactory newInstance()
    throws XDBCException
  {
    // With the property unset, the default class name is used; an empty property value is tried as
    // a class name as it stands.
    String name = System.getProperty(FACTORY_PROPERTY, DEFAULT_FACTORY);
    try {
      // The named class needs an accessible no-argument constructor and must extend this class,
      // otherwise the cast throws ClassCastException.
      return (XDBCConnectionFactory)Class.forName(name).newInstance();
    } catch (Exception e) {
      // Every failure, including ClassCastException and exceptions thrown by the constructor,
      // becomes one XDBCException with the original as its cause.
      throw new XDBCException("XDBCConnectionFactory: cannot instantiate " + name, e);
    }
  }

  /**
   * Access the default host.
   *
   * @return The default host.
   */
  public String getHost()
  {
    // Null until a subclass sets it.
    return host;
  }

  /**
   * Access the default port.
   *
   * @return The default port.
   */
  public int getPort()
  {
    // Zero until a subclass sets it.
    return port;
  }

  /**
   * Create a connection to the default host and port.
   *
   * @exception XDBCException The connection cannot be established.
   */
  public abstract XDBCConnection newXDBCConnection()
    throws XDBCException;

  /**
   * Create a connection to the given host and port.
   *
   * @param host The host system.
   * @param port The port on the host.
   *
   * @exception XDBCException The connection cannot be established.
   */
  public abstract XDBCConnection newXDBCConnection(String host, int port)
    throws XDBCException;

  /**
   * Create a connection to the given host and port, asking for
   * credentials with the given prompt.
   *
   * @param host   The host system.
   * @param port   The port on the host.
   * @param prompt The prompt string.
   *
   * @exception XDBCException The connection cannot be established.
   */
  public abstract XDBCConnection newXDBCConnection(String host, int port, String prompt)
    throws XDBCException;

  /**
   * Create a connection to the given host and port with the given
   * user name and password.
   *
   * @param host     The host system.
   * @param port     The port on the host.
   * @param userName The user name.
   * @param password The password.
   *
   * @exception XDBCException The connection cannot be established.
   */
  public abstract XDBCConnection newXDBCConnection(
    String host, int port, String userName, String password)
    throws XDBCException;
}
