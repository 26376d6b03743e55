package com.teldavel.xdbc;

/**
 * An XDBCWarning reports a condition that did not stop the operation.
 * Warnings are chained like exceptions.
 */
public class XDBCWarning extends XDBCException
{
  /**
   * Kept apart from the inherited next exception, so a warning's place in the warning chain and in
   * the exception chain are independent.
   */
  private XDBCWarning nextWarning = null;

  /**
   * Constructs an XDBCWarning with the given message and cause.
   *
   * @param message The warning message.
   * @param cause   The exception the warning was made from.
   */
  public XDBCWarning(String message, Throwable cause)
  {
    super(message, cause);
  }

  /**
   * Returns the next warning in the chain.
   *
   * @return The next warning, or null at the end of the chain.
   */
  public XDBCWarning getNextWarning()
  {
    return nextWarning;
  }

  /**
   * Sets the next warning in the chain.
   *
   * @param nextWarning The warning that follows this one.
   */
  public void setNextWarning(XDBCWarning nextWarning)
  {
    // Replaces any existing link; null ends the chain.
    this.nextWarning = nextWarning;
  }
}
