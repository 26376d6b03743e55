/*
 * Thread form of the file loader. The connection, file array and URI array are set through the
 * setters before start(), and run() then streams each file in 8 KB chunks into a committed
 * document at its paired URI. The first error of any kind ends the run and is printed to standard
 * error. With timing on, the start and end are printed as raw milliseconds, followed by the
 * elapsed seconds.
 */
package com.teldavel.xdmp.util;

import com.teldavel.xdbc.XDBCXQueryException;
import com.teldavel.xdmp.XDMPConnection;
import com.teldavel.xdmp.XDMPDocInsertStream;

import java.io.FileInputStream;

public class XDMPLoaderThread extends Thread {
    private final static int INPUTBUFFERSIZE = 8192;
	/**
	 * Static, so the boolean constructor sets timing for all loader threads, not just this one.
	 */
	private static boolean timing = true;
    private static boolean debug = false;
	private XDMPConnection conn;
	private String[] files;
	private String[] uris;

	public XDMPLoaderThread() {
		super();
	}
	
    public XDMPLoaderThread(boolean timing) {
    	this.timing = timing;
    }

    public void setConnection(XDMPConnection conn) {
    	this.conn = conn;
    }
    
    public void setFiles(String[] files) {
    	this.files = files;
    }

    public void setURIs(String[] uris) {
    	this.uris = uris;
    }

    public void loadFiles() {
        XDMPDocInsertStream is = null;
        FileInputStream fis = null;
        byte []buf = new byte[INPUTBUFFERSIZE];
        long start = 0, stop = 0;
        double diff = 0;
        
        if (timing) {
            start = System.currentTimeMillis();
            System.out.println("== Start time is " + start);
        }
        
    	try {

            // The loop runs to the shorter array. A null array or connection throws here or below
            // and lands in the generic handler, which prints the stack trace.
            for (int i = 0; i < files.length && i < uris.length; i++) {
                String file = files[i];
                String uri = uris[i];
                // A null or empty file or URI ends the whole load, not just this entry. The
                // finally block still runs, but the timing report after it is skipped.
                if ((file == null) || (file.equals(""))) { return; }
                else if ((uri == null) || (uri.equals(""))) { return; }
    			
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
                }

                fis.close();
                fis = null;
                if (debug)
                    System.out.println("Committing.");
                // The stream is nulled after the commit, so finally closes only an uncommitted
                // one.
                is.commit();
                is = null;
            } // end loop over files and uris
                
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
            System.out.println("== End time is " + stop);
            diff = (double)(stop - start)/1000.0;
            System.out.println("== Difference is " + diff + " seconds.");
        }
    }
    
    public void run() {
    	this.loadFiles();
    }
}
