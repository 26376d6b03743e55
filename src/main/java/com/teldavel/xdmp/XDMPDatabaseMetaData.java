package com.teldavel.xdmp;

import com.teldavel.xdbc.XDBCConnection;
import com.teldavel.xdbc.XDBCDatabaseMetaData;
import com.teldavel.xdbc.XDBCException;
import com.teldavel.xdbc.XDBCResultSequence;

/**
 * Holds no state of its own. It reads from, and writes the server version into, the connection it
 * wraps.
 */
class XDMPDatabaseMetaData implements XDBCDatabaseMetaData {

  private XDMPConnection conn = null;

  /**
   * Constructs a new XDMPDatabaseMetaData object.
   */
  public XDMPDatabaseMetaData(XDMPConnection conn) {
    this.conn = conn;
  }

  /**
   * Returns the first item of the query result only if its type code is 20. An empty result,
   * another type, or any exception gives null.
   */
  private String   queryDatabaseString(String qstr)  {

    String returnValue = null;
    if ( conn != null && qstr != null) {
      try {
        // Each call creates a new statement, and closes the result sequence once read so that it
        // frees its slot in XDMPConnection's open-result limit.
        XDBCResultSequence result = 
          conn.createStatement().executeQuery(qstr);

        if (result.hasNext()) {
          result.next();
          // 20 is the string item type
          if (result.getItemType() == 20)
            returnValue = result.getString().asString();
        }
        result.close();
      } catch (Exception e) {
        // a failed query yields null
        returnValue = null;
      }
    }
    return returnValue;
  }

  /**
   * Queries the server on every call; nothing is cached. If both queries fail, the version fields
   * keep their last values, which start at zero.
   */
  private void   setDBVersion()
  {

    int    dotIndex           = 0;
    int    nextPos            = 0;

    String dbver = queryDatabaseString("xdmp:version()");
    if (dbver == null) {
      // Fallback query, used when the first one does not return a string.
      dbver = queryDatabaseString("xqe:version()");
    }
    if ( dbver != null && !dbver.equals("") ) {
      dotIndex = dbver.indexOf('.');
      // A version with no dot, or starting with one, leaves both fields as they are.
      if ( dotIndex > 0) { 
        // Integer.parseInt throws NumberFormatException on text that is not a number, and nothing
        // here catches it.
        conn.dbMajorVersion = Integer.parseInt( dbver.substring(0, dotIndex));
        int beta,minorEnd;
        beta = minorEnd = 0;
        // the minor version ends at the next '.', else at a '-', else at the end
        nextPos = dbver.indexOf('.', dotIndex+1);
        // For example, "3.2.1" gives minor 2, "3.2-1" gives minor 2, and "3.2" gives minor 2.
        if (nextPos <= 0) {
          beta = dbver.indexOf('-', dotIndex+1);
          if ( beta <= 0) {
            minorEnd = dbver.length();
          } else {
            minorEnd = beta;
          }
        } else {
          minorEnd = nextPos;
        }
        conn.dbMinorVersion = Integer.parseInt( dbver.substring(dotIndex+1, minorEnd));
      } 
    }
  }

  /**
   * Gets the major revision number of the database server.
   *
   * @return The major revision number.
   */
  public int getDBMajorVersion() {
    // Each getter triggers a fresh server round trip, and the round trip updates both fields.
    this.setDBVersion();
    return conn.dbMajorVersion;
  }


  /**
   * Retrieves the database's minor version number.
   *
   * @return The minor revision number.
   */
  public int getDBMinorVersion() {
    this.setDBVersion();
    return conn.dbMinorVersion;
  }

  /**
   * Gets the major revision number of the driver.
   *
   * @return The major revision number.
   */
  public int getDriverMajorVersion() {
    return conn.driverMajorVersion;
  }


  /**
   * Retrieves the driver's minor version number.
   *
   * @return The minor revision number.
   */
  public int getDriverMinorVersion() {
    return conn.driverMinorVersion;
  }


  /**
   * Retrieves the connection that produced this metadata object.
   *
   * @return The connection that produced this object.
   */
  public XDBCConnection getConnection() {
    return conn;
  }


  /**
   * Retrieves the default transaction isolation level.
   *
   * @return The default isolation level.
   */
  public int getDefaultTransactionIsolation() {
    return conn.isolationLevel;
  }


  /**
   * Retrieve the current number of connections.
   *
   * @return The number of connection objects not yet collected.
   */
   public int getConnectionCount() {
     return XDMPConnection.connectionCount;
   }


  /**
   * Retrieve the current number of created statement objects.
   *
   * @return The number of created statements objects.
   */
   public int getStatementCount() {
     return conn.statementCount;
   }


  /**
   * Retrieves the user name as known to this database.
   *
   * @return The database user name.
   */
  public String getUserName() {
    return conn.userName;
  }


  /**
   * Retrieves whether this database is in read-only mode.
   *
   * @return True if in read-only mode.
   */
  public boolean isReadOnly() {
    return conn.readOnly;
  }


  /**
   * Retrieves whether the requested concurrency mode
   * is supported for result sequences.
   *
   * @return True if the requested concurrency mode is supported.
   */
  public boolean supportsResultSequenceConcurrency(int type) throws XDBCException {
    switch (type) {
    // Only type 0 is supported. Type 1 is recognized but unsupported, and any other value counts
    // as an invalid argument.
    case 0:
      return true;
    case 1:
      return false;
    default:
      throw new XDBCException(
        "XDMPDatabaseMetaData supportsResultSequenceConcurrency(): invalid type argument");
    }
  }


  /**
   * Gives a string representation of this metadata object.
   *
   * @return A string representation of this metadata object.
   */
  public String toString() {
    StringBuffer sb = new StringBuffer(super.toString());
    sb.append("[");
    sb.append(conn);
    sb.append("]");
    return sb.toString();
  }
}
