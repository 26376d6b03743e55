package com.teldavel.xdbc;

/**
 * An XDBCException reports an error from the XDBC library or the server.
 * Exceptions can be chained, so that one call may report several errors.
 */
public class XDBCException extends Exception
{
  /**
   * This link is separate from getCause: the cause is the error behind this one, while next holds
   * further errors reported by the same call. Null ends the chain.
   */
  private XDBCException next = null;

  /**
   * Constructs an XDBCException with the given message.
   *
   * @param message The error message.
   */
  public XDBCException(String message)
  {
    super(message);
  }

  /**
   * Constructs an XDBCException with the given message and cause.
   *
   * @param message The error message.
   * @param cause   The exception that caused this one.
   */
  public XDBCException(String message, Throwable cause)
  {
    super(message, cause);
  }

  /**
   * Returns the next exception in the chain.
   *
   * @return The next exception, or null at the end of the chain.
   */
  public XDBCException getNextException()
  {
    return next;
  }

  /**
   * Sets the next exception in the chain.
   *
   * @param next The exception that follows this one.
   */
  public void setNextException(XDBCException next)
  {
    // Replaces any existing link, so appending to a longer chain means walking to its last element
    // first.
    this.next = next;
  }
}
