package com.teldavel.xdmp.util;

import com.teldavel.xdbc.XDBCXQueryException;
import com.teldavel.xdmp.XDMPConnection;

import java.io.File;
import java.io.FilenameFilter;
import java.net.Authenticator;

/*
* This class provides a basic interface for loading TeldaVel XML documents
* from a specified directory into TeldaVel. It is a simple wrapper around
* XDMPLoader.
 */



public class XDMPDirLoader {

  public static void main(String argv[]) {
    XDMPConnection conn = null;
    try {
      // Host, port and directory are required. The suffix filter is optional.
      if (argv.length < 3) {
        System.err.println("XDMPDirLoader usage: java com.teldavel.xdmp.util.XDMPDirLoader <host> <port> <directory> [< file suffix filter>]");
        System.exit(-1);
      }
      Authenticator.setDefault(new XDMPAuthenticator(System.getProperty("xdmp.user", "user"),
          System.getProperty("xdmp.password", "pass")));

      String host =  argv[0];
      int port = Integer.parseInt(argv[1]);
      String filter = null;
      String dirName = argv[2];

      // Optional filter parameter, process only file names with
      // matching  suffix. By default all files are processed.
      if (argv.length > 3) {
        filter = argv[3];
      }

      System.out.println("Connecting to database. ");
      conn = new XDMPConnection(host, port);

      java.io.File dir = new java.io.File(dirName);
      XDMPDirLoader.XMLFileFilter ff = null;
      // With no filter, a null is passed to list, which returns every name.
      if (filter  != null) {
        ff = new XDMPDirLoader.XMLFileFilter(filter);
      }
      // list returns null if dirName is not a readable directory, and the next line then throws
      // into the generic handler.
      String[] uri_array = dir.list(ff);
      String[] filepath_array = new String[uri_array.length];
      for (int i = 0; i < uri_array.length; i++) {
        // filepath_array holds full paths made of directory, separator and name. uri_array keeps
        // the bare names.
        filepath_array[i] = dirName + System.getProperty("file.separator") + uri_array[i];
      }
      XDMPLoader loader = new XDMPLoader(true);
      System.out.println("Loading...");

      loader.loadFiles(conn, filepath_array, uri_array);

      System.out.println("Complete.");

    } catch (XDBCXQueryException e) {

      System.err.println(e);

    } catch (Exception e) {
      e.printStackTrace(System.err);

    } finally {

      // Close errors are ignored so they do not replace an earlier error report.
      if (conn != null) {

        try {
          conn.close();
        } catch (Exception ignore) {}

      }
    }

  }


  /*
  * Implementation of FilenameFilter for filtering file
  * names.
   */


  public static class XMLFileFilter implements FilenameFilter {
    private String suffix = null;

    public XMLFileFilter(String suffix) {
      this.suffix = suffix;
    }

    public boolean accept(File dir, String name) {
      if (suffix == null) {
        return true;
      } else {
        // Matching is case-sensitive and dir is not used.
        return name.endsWith(suffix);
      }
    }
  }
}
