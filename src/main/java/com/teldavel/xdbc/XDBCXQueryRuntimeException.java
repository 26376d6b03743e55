package com.teldavel.xdbc;

/**
 * Unchecked wrapper of an XDBCXQueryException.
 */
public class XDBCXQueryRuntimeException extends XDBCRuntimeException
{
  /**
   * Wraps the given query exception, which becomes the cause.
   *
   * @param cause The wrapped exception.
   */
  public XDBCXQueryRuntimeException(XDBCXQueryException cause)
  {
    // Only the parameter type is narrower; message and cause are set as in XDBCRuntimeException.
    super(cause);
  }
}
