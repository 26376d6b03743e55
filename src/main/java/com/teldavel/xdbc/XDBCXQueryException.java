package com.teldavel.xdbc;

/**
 * An XDBCXQueryException reports an error raised by the server while
 * evaluating a query, with the error code, the message and the stack
 * of frames where it happened.
 */
public class XDBCXQueryException extends XDBCException
{
  private String   code;
  private String   formatString;
  private boolean  retryable;
  private String[] data;
  private Frame[]  stack;

  /**
   * Constructs an XDBCXQueryException from the parts of a server error.
   *
   * @param code         The error code.
   * @param message      The error message.
   * @param formatString The format string of the message.
   * @param retryable    Whether the failed request may be tried again.
   * @param data         The data items of the error, or null.
   * @param stack        The stack frames of the error, or null.
   */
  public XDBCXQueryException(
    String   code,
    String   message,
    String   formatString,
    boolean  retryable,
    String[] data,
    Frame[]  stack)
  {
    super(message);
    this.code = code;
    this.formatString = formatString;
    this.retryable = retryable;
    // The arrays are kept as given, not copied, so changes the caller makes later show up in
    // toString.
    this.data = data;
    this.stack = stack;
  }

  /**
   * Whether the request that failed may be tried again.
   *
   * @return True if the request may be retried.
   */
  public boolean getRetryable()
  {
    return retryable;
  }

  /**
   * Gives the code, the message and, for each frame, its uri, line and
   * variables.
   *
   * @return A string representation of this exception.
   */
  public String toString()
  {
    // Uses the runtime class name, so a subclass prints its own name.
    StringBuffer sb = new StringBuffer(getClass().getName());
    sb.append(": ");
    sb.append(code);
    sb.append(": ");
    sb.append(getMessage());
    // With a null stack the text is only "Name: code: message".
    for (int i = 0; stack != null && i < stack.length; i++) {
      sb.append("\n  in ");
      sb.append(stack[i].uri == null ? "" : stack[i].uri);
      sb.append(", line ");
      sb.append(stack[i].line);
      // A null variables array is skipped; a null name or value prints as "null". Frame fields not
      // shown here (operation, contextItem, contextPosition) are never printed.
      for (int j = 0; stack[i].variables != null && j < stack[i].variables.length; j++) {
        sb.append("\n    $");
        sb.append(stack[i].variables[j].name);
        sb.append(" = ");
        sb.append(stack[i].variables[j].value);
      }
    }
    return sb.toString();
  }

  /**
   * One frame of the stack of a query error.
   */
  public static class Frame
  {
    /**
     * The fields are package-private, so code outside this package can read them only through
     * toString.
     */
    String     uri;
    int        line;
    String     operation;
    Variable[] variables;
    String     contextItem;
    int        contextPosition;

    /**
     * Constructs a frame.
     *
     * @param uri             The module the frame is in.
     * @param line            The line in that module.
     * @param operation       The operation being evaluated.
     * @param variables       The variables in scope, or null.
     * @param contextItem     The context item.
     * @param contextPosition The context position.
     */
    public Frame(String uri, int line, String operation, Variable[] variables,
                 String contextItem, int contextPosition)
    {
      this.uri = uri;
      this.line = line;
      this.operation = operation;
      this.variables = variables;
      this.contextItem = contextItem;
      this.contextPosition = contextPosition;
    }
  }

  /**
   * A variable in scope in a frame, with its value as text.
   */
  public static class Variable
  {
    String name;
    String value;

    /**
     * Constructs a variable.
     *
     * @param name  The variable name.
     * @param value The value as text.
     */
    public Variable(String name, String value)
    {
      this.name = name;
      this.value = value;
    }
  }
}
