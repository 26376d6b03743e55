package com.teldavel.xdbc;

import java.io.InputStream;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.util.GregorianCalendar;

/**
 * The item types of a result sequence, one nested interface per type,
 * each with the conversions of its values.
 */
public interface XDBCSchemaTypes
{
  /** An xs:anyURI item. */
  interface AnyURI {
    /** The URI as text. */
    java.lang.String asString();
  }

  /** An xs:base64Binary item. */
  interface Base64Binary {
    /** The base64 text as bytes. */
    byte[] as_byte_array();
    /** The base64 text. */
    java.lang.String asString();
    /** The decoded bytes. */
    byte[] asBinaryData();
  }

  /** A binary document item. */
  interface Binary {
    /** The bytes. */
    byte[] as_byte_array();
    /** A stream over the bytes. */
    InputStream asInputStream();
    /** The bytes. */
    byte[] asBinaryData();
  }

  /** An xs:boolean item. */
  interface Boolean {
    /** The value as a Boolean. */
    java.lang.Boolean asBoolean();
    /** The value as a boolean. */
    boolean as_boolean();
  }

  /** An xs:date item. */
  interface Date {
    /** The value as a Date. */
    java.util.Date asDate();
  }

  /** An xs:dateTime item. */
  interface DateTime {
    /** The value as a Date. */
    java.util.Date asDate();
  }

  /** A dayTimeDuration item. */
  interface DayTimeDuration {
    /** The lexical form. */
    java.lang.String asString();
    /** The value as a duration. */
    XDBCDuration asDuration();
  }

  /** An xs:decimal item. */
  interface Decimal {
    /** The value as a BigDecimal. */
    BigDecimal asBigDecimal();
  }

  /** An xs:double item. */
  interface Double {
    /** The value as a Double. */
    java.lang.Double asDouble();
    /** The value as a double. */
    double as_double();
  }

  /** An xs:duration item. */
  interface Duration {
    /** The lexical form. */
    java.lang.String asString();
    /** The value as a duration. */
    XDBCDuration asDuration();
  }

  /** An xs:float item. */
  interface Float {
    /** The value as a Float. */
    java.lang.Float asFloat();
    /** The value as a float. */
    float as_float();
  }

  /** An xs:gDay item. */
  interface GDay {
    /** The value as a calendar. */
    GregorianCalendar asGregorianCalendar();
  }

  /** An xs:gMonth item. */
  interface GMonth {
    /** The value as a calendar. */
    GregorianCalendar asGregorianCalendar();
  }

  /** An xs:gMonthDay item. */
  interface GMonthDay {
    /** The value as a calendar. */
    GregorianCalendar asGregorianCalendar();
  }

  /** An xs:gYear item. */
  interface GYear {
    /** The value as a calendar. */
    GregorianCalendar asGregorianCalendar();
  }

  /** An xs:gYearMonth item. */
  interface GYearMonth {
    /** The value as a calendar. */
    GregorianCalendar asGregorianCalendar();
  }

  /** An xs:hexBinary item. */
  interface HexBinary {
    /** The hex text as bytes. */
    byte[] as_byte_array();
    /** The hex text. */
    java.lang.String asString();
    /** The decoded bytes. */
    byte[] asBinaryData();
  }

  /** An xs:integer item. */
  interface Integer {
    /** The value as a BigInteger. */
    BigInteger asBigInteger();
    /** The value as an Integer. */
    java.lang.Integer asInteger();
    /** The value as an int. */
    int as_int();
  }

  /** An element or document node item. */
  interface Node {
    /** The serialized node. */
    java.lang.String asString();
    /** The node parsed to a DOM element. */
    org.w3c.dom.Node asNode();
  }

  /** An xs:QName item. */
  interface QName {
    /** The name as text. */
    java.lang.String asString();
  }

  /** An xs:string item. */
  interface String {
    /** The value. */
    java.lang.String asString();
  }

  /** A text node item. */
  interface Text {
    /** The text. */
    java.lang.String asString();
    /** A stream over the text. */
    InputStream asInputStream();
  }

  /** An xs:time item. */
  interface Time {
    /** The value as a Date. */
    java.util.Date asDate();
  }

  /** A yearMonthDuration item. */
  interface YearMonthDuration {
    /** The lexical form. */
    java.lang.String asString();
    /** The value as a duration. */
    XDBCDuration asDuration();
  }
}
