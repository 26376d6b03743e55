package com.teldavel.xdbc;

import java.util.Locale;
import java.util.TimeZone;

/**
 * A connection to a server: its statements, metadata, locale, time zone
 * and transaction settings.
 */
public interface XDBCConnection
{
  /** Close the connection. */
  void close() throws XDBCException;

  /** Commit a transaction. */
  void commit() throws XDBCException;

  /** Create a statement. */
  XDBCStatement createStatement() throws XDBCException;

  /** Returns the auto commit mode. */
  boolean getAutoCommit() throws XDBCException;

  /** Access the host name. */
  String getHost() throws XDBCException;

  /** Access the locale. */
  Locale getLocale() throws XDBCException;

  /** Access the time zone. */
  TimeZone getTimeZone() throws XDBCException;

  /** Access the meta data for the database. */
  XDBCDatabaseMetaData getMetaData() throws XDBCException;

  /** Access the port. */
  int getPort() throws XDBCException;

  /** Return the transaction isolation level. */
  int getTransactionIsolation() throws XDBCException;

  /** Set the transaction isolation level. */
  void setTransactionIsolation(int level) throws XDBCException;

  /** Access the first warning. */
  XDBCWarning getWarnings() throws XDBCException;

  /** Clear the warnings. */
  void clearWarnings() throws XDBCException;

  /** Is the connection closed? */
  boolean isClosed() throws XDBCException;

  /** Is the connection in read only mode? */
  boolean isReadOnly() throws XDBCException;

  /** Rollback the transaction. */
  void rollback() throws XDBCException;

  /** Set the auto commit mode. */
  void setAutoCommit(boolean val) throws XDBCException;

  /** Set the locale. */
  void setLocale(Locale val) throws XDBCException;

  /** Set the time zone. */
  void setTimeZone(TimeZone val) throws XDBCException;

  /** Set the read only mode. */
  void setReadOnly(boolean val) throws XDBCException;
}
