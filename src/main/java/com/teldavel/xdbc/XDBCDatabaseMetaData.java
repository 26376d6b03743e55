package com.teldavel.xdbc;

/**
 * Information about the database and the driver of a connection.
 */
public interface XDBCDatabaseMetaData
{
  /** Gets the major revision number of the database server. */
  int getDBMajorVersion();

  /** Gets the minor revision number of the database server. */
  int getDBMinorVersion();

  /** Gets the major revision number of the driver. */
  int getDriverMajorVersion();

  /** Gets the minor revision number of the driver. */
  int getDriverMinorVersion();

  /** Retrieves the connection that produced this object. */
  XDBCConnection getConnection();

  /** Retrieves the default transaction isolation level. */
  int getDefaultTransactionIsolation();

  /** Retrieves the current number of connections. */
  int getConnectionCount();

  /** Retrieves the current number of statements. */
  int getStatementCount();

  /** Retrieves the user name. */
  String getUserName();

  /** Retrieves whether the database is in read-only mode. */
  boolean isReadOnly();

  /** Retrieves whether a result sequence concurrency mode is supported. */
  boolean supportsResultSequenceConcurrency(int type) throws XDBCException;
}
