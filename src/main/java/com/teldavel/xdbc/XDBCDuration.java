package com.teldavel.xdbc;

/**
 * An XDBCDuration holds an XQuery duration in its lexical form,
 * for example "P1Y2M3DT4H5M6.7S" or "-PT30M".
 */
public class XDBCDuration
{
  /**
   * The lookaheads need at least one character after P and after T, so "P", "PT" and "P1YT" are
   * rejected. Parts must appear in Y, M, D, H, M, S order, and only seconds may have a fraction.
   */
  private static final String LEXICAL_FORM =
    "-?P(?=.)(\\d+Y)?(\\d+M)?(\\d+D)?(T(?=.)(\\d+H)?(\\d+M)?(\\d+(\\.\\d+)?S)?)?";

  private String duration;

  /**
   * Constructs a duration from its lexical form.
   *
   * @param duration The lexical form, such as "P1DT2H".
   * @exception IllegalArgumentException The text is not a duration.
   */
  public XDBCDuration(String duration)
  {
    // Surrounding white space is accepted and dropped; a null argument throws
    // NullPointerException, not IllegalArgumentException.
    this.duration = duration.trim();
    if (!this.duration.matches(LEXICAL_FORM))
      throw new IllegalArgumentException("Invalid duration: " + duration);
  }

  /**
   * Gives the lexical form of the duration.
   *
   * @return The lexical form.
   */
  public String toString()
  {
    return duration;
  }
}
