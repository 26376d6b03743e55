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
*
* This class is a multi-threaded version. The number of threads is set
* as an argument to this class. The XDMPConnection objects may be shared
* between multiple threads in an application.
*
 */



public class XDMPDirLoaderMT {

    private static final boolean timing = true;
    /**
     * A value of 0 makes the chunk division below throw ArithmeticException.
     */
    private static int nthreads = 1;

    public static void main(String argv[]) {
      XDMPConnection conn = null;

      try {
        if (argv.length < 3) {
            System.err.println("XDMPDirLoaderMT usage: java com.teldavel.xdmp.util.XDMPDirLoaderMT <host> <port> <directory> [< file suffix filter>] [<no. threads>]");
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

          // Optional number of threads parameter.
          if (argv.length > 4) {
             nthreads = Integer.parseInt(argv[4]);
          }

          System.out.println("Connecting to database. ");
          conn = new XDMPConnection(host, port);

          java.io.File dir = new java.io.File(dirName);
          XDMPDirLoaderMT.XMLFileFilter ff = null;
          if (filter  != null) {
              ff = new XDMPDirLoaderMT.XMLFileFilter(filter);
          }
          String[] uri_array = dir.list(ff);
          String[] filepath_array = new String[uri_array.length];
          for (int i = 0; i < uri_array.length; i++) {
              filepath_array[i] = dirName  + System.getProperty ("file.separator") + uri_array[i];
          }

          long t0 = 0;
          long t1 = 0;
          double diff = 0;
          System.out.println("Loading " +
                           uri_array.length + " files...");
          t0 = System.currentTimeMillis();
          System.out.println("== Start time is " + t0);

// Assign load tasks to threads. Generate the arguments for the threads.

          int load_unit = (uri_array.length / nthreads) +
                          ((uri_array.length % nthreads) > 0 ? 1 : 0);
          XDMPLoaderThread[] thrds = new XDMPLoaderThread[nthreads];
          String[] filesToLoad;
          String[] uris;
          int thCount = 0;
          System.out.println("Files per thread is " + load_unit);
          // Rounding up can start fewer threads than asked for. For example, 4 files over 3
          // threads gives 2 per thread and only 2 threads, so thCount never exceeds nthreads.
          for  (int j = 0; j < uri_array.length; j = j + load_unit) {
            // The last chunk keeps length load_unit, so its unused slots stay null.
            uris = new String[load_unit];
            filesToLoad = new String[load_unit];
            for (int k = 0; k < load_unit; k++) {
              if (((j + k) < uri_array.length) ) {
                // As in XDMPDirLoader, uris gets the bare names and filesToLoad gets the full
                // paths.
                uris[k] = uri_array[j + k];
                filesToLoad[k] = filepath_array[j + k];
              }

            }

            thrds[thCount] = new XDMPLoaderThread(false);
            // All threads share one connection.
            thrds[thCount].setConnection(conn);
            thrds[thCount].setFiles(filesToLoad);
            thrds[thCount].setURIs(uris);
            thrds[thCount++].start();
            
          }
          System.out.println("Finished spawning " + thCount + " threads.");
          // All threads are joined before the timing is read and before the connection is closed
          // in finally.
          for (int i = 0; i < thCount; i++) {
            if (thrds[i].isAlive()) {
              thrds[i].join();
            }
          }

          t1 = System.currentTimeMillis();
          System.out.println("== End time is " + t1);
          // Milliseconds become seconds, so 2500 ms prints 2.5.
          diff = (double)  (t1 - t0) / 1000;
          System.out.println("== Difference is " + diff + " seconds.");
          System.out.println("All threads complete.");

      } catch (XDBCXQueryException e) {

          System.err.println(e);

      } catch (Exception e) {
            e.printStackTrace(System.err);

      } finally {
          if (conn != null) {
              try {
                  conn.close();
              } catch (Exception ignore) {;}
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
      // An empty suffix accepts every name, the same as null.
      if ((suffix == null) || suffix.equals("")) {
        return true;
      } else {
        return name.endsWith(suffix);
      }
    }
  }

}
