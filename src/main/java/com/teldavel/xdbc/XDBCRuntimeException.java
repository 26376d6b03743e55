package com.teldavel.xdbc;

/**
 * Unchecked wrapper of an XDBCException, for methods such as
 * java.util.Iterator.next that cannot throw checked exceptions.
 */
public class XDBCRuntimeException extends RuntimeException
{
  /**
   * Wraps the given exception, which becomes the cause.
   *
   * @param cause The wrapped exception.
   */
  public XDBCRuntimeException(XDBCException cause)
  {
    // A null cause throws NullPointerException here, because getMessage is called before the
    // superclass constructor runs.
    super(cause.getMessage(), cause);
  }
}
