package com.teldavel.xdbc;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.util.Date;
import java.util.GregorianCalendar;

/**
 * A statement runs queries on a connection, with the external variables
 * bound by its setters.
 */
public interface XDBCStatement
{
  /** Run a query and return its result sequence. */
  XDBCResultSequence executeQuery(String xquery) throws XDBCException;

  /** Cancel the running query. */
  void cancel() throws XDBCException;

  /** Close the statement. */
  void close() throws XDBCException;

  /** Access the connection of this statement. */
  XDBCConnection getConnection() throws XDBCException;

  /** Access the result sequence concurrency. */
  int getResultSequenceConcurrency() throws XDBCException;

  /** Access the first warning. */
  XDBCWarning getWarnings() throws XDBCException;

  /** Clear the warnings. */
  void clearWarnings() throws XDBCException;

  /** Is the statement closed? */
  boolean isClosed() throws XDBCException;

  /** Set the buffer size of the result sequences. */
  void setBufferSize(int numItems);

  /** Access the buffer size of the result sequences. */
  int getBufferSize();

  /** Set the query timeout in seconds. */
  void setQueryTimeout(int seconds) throws XDBCException;

  /** Access the query timeout in seconds. */
  int getQueryTimeout() throws XDBCException;

  /** Unbind all external variables. */
  void clearVariables() throws XDBCException;

  /** Unbind an external variable. */
  void setNull(XDBCXName name) throws XDBCException;

  /** Bind an xs:anyURI. */
  void setAnyURI(XDBCXName name, String value) throws XDBCException;

  /** Bind an xs:base64Binary. */
  void setBase64Binary(XDBCXName name, String value) throws XDBCException;

  /** Bind an xs:boolean. */
  void setBoolean(XDBCXName name, boolean value) throws XDBCException;

  /** Bind an xs:dateTime. */
  void setDateTime(XDBCXName name, Date value) throws XDBCException;

  /** Bind an xs:dateTime given in its lexical form. */
  void setDateTime(XDBCXName name, String value) throws XDBCException;

  /** Bind an xs:decimal. */
  void setDecimal(XDBCXName name, BigDecimal value) throws XDBCException;

  /** Bind an xs:decimal given in its lexical form. */
  void setDecimal(XDBCXName name, String value) throws XDBCException;

  /** Bind an xs:integer. */
  void setInteger(XDBCXName name, BigInteger value) throws XDBCException;

  /** Bind an xs:integer. */
  void setInteger(XDBCXName name, int value) throws XDBCException;

  /** Bind an xs:integer. */
  void setInteger(XDBCXName name, long value) throws XDBCException;

  /** Bind an xs:double. */
  void setDouble(XDBCXName name, double value) throws XDBCException;

  /** Bind an xs:duration. */
  void setDuration(XDBCXName name, XDBCDuration value) throws XDBCException;

  /** Bind a dayTimeDuration. */
  void setDayTimeDuration(XDBCXName name, XDBCDuration value) throws XDBCException;

  /** Bind a yearMonthDuration. */
  void setYearMonthDuration(XDBCXName name, XDBCDuration value) throws XDBCException;

  /** Bind an xs:float. */
  void setFloat(XDBCXName name, float value) throws XDBCException;

  /** Bind an xs:gDay. */
  void setGDay(XDBCXName name, GregorianCalendar date) throws XDBCException;

  /** Bind an xs:gMonth. */
  void setGMonth(XDBCXName name, GregorianCalendar date) throws XDBCException;

  /** Bind an xs:gMonthDay. */
  void setGMonthDay(XDBCXName name, GregorianCalendar date) throws XDBCException;

  /** Bind an xs:gYear. */
  void setGYear(XDBCXName name, GregorianCalendar date) throws XDBCException;

  /** Bind an xs:gYearMonth. */
  void setGYearMonth(XDBCXName name, GregorianCalendar date) throws XDBCException;

  /** Bind an xs:hexBinary. */
  void setHexBinary(XDBCXName name, String value) throws XDBCException;

  /** Bind an xs:QName given as text. */
  void setQName(XDBCXName name, String value) throws XDBCException;

  /** Bind an xs:QName. */
  void setQName(XDBCXName name, XDBCXName value) throws XDBCException;

  /** Bind an xs:string. */
  void setString(XDBCXName name, String value) throws XDBCException;

  /** Bind an xs:date. */
  void setDate(XDBCXName name, Date value) throws XDBCException;

  /** Bind an xs:date given in its lexical form. */
  void setDate(XDBCXName name, String value) throws XDBCException;

  /** Bind an xs:time. */
  void setTime(XDBCXName name, Date value) throws XDBCException;

  /** Bind an xs:time given in its lexical form. */
  void setTime(XDBCXName name, String value) throws XDBCException;

  /** Bind an untypedAtomic. */
  void setUntypedAtomic(XDBCXName name, String value) throws XDBCException;
}
