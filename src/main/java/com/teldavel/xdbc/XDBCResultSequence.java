package com.teldavel.xdbc;

import java.io.BufferedReader;
import java.io.InputStream;
import java.math.BigDecimal;
import java.util.Date;
import java.util.Iterator;

/**
 * The sequence of items a query returns, read in order. getItemType gives
 * the type code of the current item.
 */
public interface XDBCResultSequence
{
  /** Close the sequence. */
  void close() throws XDBCException;

  /** Access the statement that produced the sequence. */
  XDBCStatement getStatement();

  /** Access the result sequence concurrency. */
  int getResultSequenceConcurrency() throws XDBCException;

  /** The type code of the current item, or -1. */
  int getItemType();

  /** The type code of the next item, or -1 at the end. */
  int getNextType() throws XDBCException;

  /** Move to the next item and return it, or null at the end. */
  Object next() throws XDBCException;

  /** Move to the next item and return a reader over it. */
  BufferedReader nextReader() throws XDBCException;

  /** Move to the next item and return its raw stream. */
  InputStream nextInputStream() throws XDBCException;

  /** Is there another item? */
  boolean hasNext() throws XDBCException;

  /** An iterator over the items. */
  Iterator iterator();

  /** Set the buffer size. */
  void setBufferSize(int size);

  /** Access the buffer size. */
  int getBufferSize();

  /** Access the first warning. */
  XDBCWarning getWarnings();

  /** Clear the warnings. */
  void clearWarnings();

  /** Is the sequence closed? */
  boolean isClosed() throws XDBCException;

  /** The current item as an xs:anyURI. */
  XDBCSchemaTypes.AnyURI getAnyURI();

  /** The current item as an xs:base64Binary. */
  XDBCSchemaTypes.Base64Binary getBase64Binary();

  /** The current item as an xs:boolean. */
  XDBCSchemaTypes.Boolean getBoolean();

  /** The current item as an xs:date. */
  XDBCSchemaTypes.Date getDate();

  /** The current item as an xs:dateTime. */
  XDBCSchemaTypes.DateTime getDateTime();

  /** The current item as an xs:decimal. */
  XDBCSchemaTypes.Decimal getDecimal();

  /** The current item as an xs:integer. */
  XDBCSchemaTypes.Integer getInteger();

  /** The current item as an xs:double. */
  XDBCSchemaTypes.Double getDouble();

  /** The current item as an xs:duration. */
  XDBCSchemaTypes.Duration getDuration();

  /** The current item as a dayTimeDuration. */
  XDBCSchemaTypes.DayTimeDuration getDayTimeDuration();

  /** The current item as a yearMonthDuration. */
  XDBCSchemaTypes.YearMonthDuration getYearMonthDuration();

  /** The current item as an xs:float. */
  XDBCSchemaTypes.Float getFloat();

  /** The current item as an xs:gDay. */
  XDBCSchemaTypes.GDay getGDay();

  /** The current item as an xs:gMonth. */
  XDBCSchemaTypes.GMonth getGMonth();

  /** The current item as an xs:gMonthDay. */
  XDBCSchemaTypes.GMonthDay getGMonthDay();

  /** The current item as an xs:gYear. */
  XDBCSchemaTypes.GYear getGYear();

  /** The current item as an xs:gYearMonth. */
  XDBCSchemaTypes.GYearMonth getGYearMonth();

  /** The current item as an xs:hexBinary. */
  XDBCSchemaTypes.HexBinary getHexBinary();

  /** The current item as a node. */
  XDBCSchemaTypes.Node getNode();

  /** The current item as an xs:QName. */
  XDBCSchemaTypes.QName getQName();

  /** The current item as an xs:string. */
  XDBCSchemaTypes.String getString();

  /** The current item as an xs:time. */
  XDBCSchemaTypes.Time getTime();

  /** The current item as a text node. */
  XDBCSchemaTypes.Text getText();

  /** The current item as a binary document. */
  XDBCSchemaTypes.Binary getBinary();

  /** The current item as a float. */
  float get_float() throws XDBCException;

  /** The current item as a double. */
  double get_double() throws XDBCException;

  /** The current item as an int. */
  int get_int() throws XDBCException;

  /** The current item as a long. */
  long get_long() throws XDBCException;

  /** The current item as a boolean. */
  boolean get_boolean() throws XDBCException;

  /** The current item as a Date. */
  Date get_Date() throws XDBCException;

  /** The current item as a BigDecimal. */
  BigDecimal get_Decimal() throws XDBCException;

  /** The current item as a String. */
  String get_String() throws XDBCException;

  /** A stream over the current text or binary item. */
  InputStream getInputStream() throws XDBCException;

  /** A reader over the current text or node item. */
  BufferedReader getReader() throws XDBCException;
}
