/*
 * Streams local files into the database, pairing files[i] with uris[i]. Each file is read in
 * chunks of up to 64 KB into a document insert stream opened on the connection for its URI, and
 * the stream is then committed. A server error marked retryable restarts the same pair; any other
 * failure stops the run and is printed to standard error. With timing on, it prints the start and
 * end times, the kilobytes loaded and the load rate.
 */
package com.teldavel.xdmp.util;

import com.teldavel.xdbc.XDBCXQueryException;
import com.teldavel.xdmp.XDMPConnection;
import com.teldavel.xdmp.XDMPDocInsertStream;

import java.io.FileInputStream;
import java.util.Date;

public class XDMPLoader {
    private final static int INPUTBUFFERSIZE = 65536;
	/**
	 * Static, so the boolean constructor changes timing for every loader in the JVM, not only the
	 * new instance.
	 */
	private static boolean timing = true;
    private static boolean debug = false;
    /**
     * Running byte total shared by all loaders and not reset in loadFiles, so the report of a
     * later call also counts bytes from earlier calls.
     */
    private static long bcount = 0;

	public XDMPLoader() {
		super();
	}
	
    public XDMPLoader(boolean timing) {
    	this.timing = timing;
    }

    public void loadFiles(XDMPConnection conn, String[] files, String[] uris) {
        XDMPDocInsertStream is = null;
        FileInputStream fis = null;
        byte []buf = new byte[INPUTBUFFERSIZE];
        long start = 0, stop = 0;
        double diff = 0;
        
        if (timing) {
            start = System.currentTimeMillis();
            System.out.println("== Start time is " + (new Date(start)));
        }
        
        // loop through files and uris
        try {
        	// The loop stops at the shorter array, so extra files or URIs are ignored.
        	for (int i = 0; i < files.length && i < uris.length; i++) {
        		long before = bcount;
        		try {
        			String file = files[i];
        			String uri = uris[i];
        			
        			if (debug)
        				System.out.println("Loading file = \"" + file + "\", uri = \"" + uri + "\"");

                    is = conn.openDocInsertStream(uri);
                    if (debug)
                        System.out.println("Opening file " + file + "...");
                    fis = new FileInputStream(file);
                    
                    int amt = -1;
                    if (debug)
                        System.out.println("Writing bytes to database:");
                    while ((amt = fis.read(buf)) >= 0) {
                        is.write(buf, 0, amt);
                        bcount += amt;
                    }
                    fis.close();
                    fis = null;
                    if (debug)
                        System.out.println("Committing.");
                    // After the commit the stream is set to null, so the finally block only closes
                    // a stream left open by a failure.
                    is.commit();
                    is = null;
                    
            	} catch (XDBCXQueryException e) {
                    // retry the same file if the server allows it
                    if (e.getRetryable()) {
                        // Cancels the loop increment so the same file and URI pair is tried again,
                        // and uncounts its bytes.
                        bcount = before;
                        i--;
                    }
                    else {
                        // A non-retryable error reaches the outer handler, which prints it and
                        // abandons the remaining files. Other exceptions, such as a missing file,
                        // bypass this handler and also end the run.
                        throw e;
                    }
            	}
            }

    	} catch (XDBCXQueryException e) {
            System.err.println(e);
    	} catch (Exception e) {
            e.printStackTrace(System.err);
    	} finally {
            if (fis != null)
                try { fis.close(); } catch (Exception e) {}
        	
            if (is != null)
                try { is.close(); } catch (Exception e) {}
    	}

        if (timing) {
            stop = System.currentTimeMillis();
            diff = (double)(stop - start);
            System.out.println("== End time is " + (new Date(stop)));
            diff /= 1000.0;
            // Kilobytes use integer division: 3,145,728 bytes gives 3072, and with diff 2.0 the
            // rate is 1536.0 kb/sec. A zero diff gives an infinite or NaN rate.
            System.out.println("== Loaded " + (bcount / 1024) + " kbytes in " + diff + " seconds.");
            System.out.println("== Load rate is " + (bcount / 1024) / diff + " kb/sec.");
        }
    }
}
