package com.teldavel.xdbc;

/**
 * An XDBCXName is an expanded XQuery name: a namespace and a local name.
 * It names the external variables of a statement.
 */
public class XDBCXName
{
  private String namespace;
  private String localName;

  /**
   * Constructs an XDBCXName.
   *
   * @param namespace The namespace URI, or null for no namespace.
   * @param localName The local name.
   */
  public XDBCXName(String namespace, String localName)
  {
    this.namespace = namespace;
    this.localName = localName;
  }

  /**
   * Access the namespace URI.
   *
   * @return The namespace URI, or null.
   */
  public String getNamespace()
  {
    return namespace;
  }

  /**
   * Access the local name.
   *
   * @return The local name.
   */
  public String getLocalName()
  {
    return localName;
  }

  /**
   * Gives the name as "{namespace}localName", or the local name alone
   * when there is no namespace.
   *
   * @return The name in Clark notation.
   */
  public String toQNameString()
  {
    // Null and "" give the bare local name, matching equals, which treats the two as the same
    // namespace.
    if (namespace == null || namespace.equals(""))
      return localName;
    return "{" + namespace + "}" + localName;
  }

  /**
   * Two names are equal when their namespaces and local names are; a null
   * namespace equals the empty one, as both are sent as no namespace.
   *
   * @param o The object to compare with.
   * @return True if o names the same name.
   */
  public boolean equals(Object o)
  {
    if (!(o instanceof XDBCXName))
      return false;
    XDBCXName x = (XDBCXName)o;
    // ns turns null into "", so new XDBCXName(null, "x") equals new XDBCXName("", "x"), while
    // local names are compared exactly.
    return same(ns(namespace), ns(x.namespace)) && same(localName, x.localName);
  }

  /**
   * A hash code built from both parts of the name.
   *
   * @return The hash code.
   */
  public int hashCode()
  {
    // The namespace must be normalized as in equals; otherwise names that are equal could hash
    // differently. A null local name adds 0.
    return ns(namespace).hashCode() * 31
      + (localName == null ? 0 : localName.hashCode());
  }

  private static String ns(String namespace)
  {
    return (namespace == null) ? "" : namespace;
  }

  private static boolean same(String a, String b)
  {
    // Null equals only null.
    return (a == null) ? (b == null) : a.equals(b);
  }
}
