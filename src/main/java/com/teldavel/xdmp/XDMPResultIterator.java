package com.teldavel.xdmp;

import com.teldavel.xdbc.XDBCException;
import com.teldavel.xdbc.XDBCRuntimeException;
import com.teldavel.xdbc.XDBCXQueryException;
import com.teldavel.xdbc.XDBCXQueryRuntimeException;

import java.util.Iterator;

/**
 *  An implementation of java.util.Iterator for the results of XDMPResultSequence.next.
 */
class XDMPResultIterator implements Iterator {
  private XDMPResultSequence results = null;

  /** Implementation of java.util.Iterator for the results of XDMPResultSequence.next.
   *  @param results XDMPResultSequence to wrap.
   */
  public XDMPResultIterator(XDMPResultSequence results) {
    super();
    this.results = results;
  }

  /** Wrapped around XDMPResultSequence.next().
   *  @return The next result.
   */
  public Object next() {
    // Iterator methods cannot throw checked exceptions, so XQuery errors are wrapped in
    // XDBCXQueryRuntimeException and other XDBC errors in XDBCRuntimeException.
    try {
      return results.next();
    } catch (XDBCXQueryException e) {
      throw new XDBCXQueryRuntimeException(e);
    } catch (XDBCException e) {
      throw new XDBCRuntimeException(e);
    }
  }

  /** Wrapped around XDMPResultSequence.hasNext().
   *  @return If XDMPResultSequence.hasNext() returns true, return true.  Otherwise return false.
   */
  public boolean hasNext() {
    try {
      return results.hasNext();
    } catch (XDBCXQueryException e) {
      throw new XDBCXQueryRuntimeException(e);
    } catch (XDBCException e) {
      throw new XDBCRuntimeException(e);
    }
  }

  /** Unsupported operation.
   */
  public void remove() {
    // Results are read in order from a stream, so there is nothing to remove.
    throw new UnsupportedOperationException();
  }

  /** String representation for debugging.  Same as superclass.toString() with the
   *  wrapped results appended.
   */
  public String toString() {
    StringBuffer buf = new StringBuffer(super.toString());
    buf.append("[");
    buf.append(results);
    buf.append("]");
    return buf.toString();
  }

}
