package com.teldavel.xdmp.util;

import com.teldavel.xdbc.XDBCXQueryException;
import com.teldavel.xdmp.XDMPConnection;

import java.io.BufferedReader;
import java.io.FileReader;
import java.net.Authenticator;
import java.util.StringTokenizer;
import java.util.Vector;

/**
 * An example of using the XDMPLoader to bulk load a set of 
 * files into an TeldaVel Server database.
 * 
*/

public class XDMPDocLoader {
    
    private final static int INPUTBUFFERSIZE = 8192;
    private static boolean timing = true;
 
    public static void main (String args[]) {
        
        XDMPConnection conn = null;
        BufferedReader br = null;
        
        try {
            
            // The usage check exits before the reader or connection is opened.
            if (args.length < 3)
            {
                System.err.println("XDMPDocLoader usage: java com.teldavel.xdmp.util.XDMPDocLoader <host> <port> <fileoffiles.lst>");
                System.exit(-1);
            }
            
            //first, register an authenticator.
            Authenticator.setDefault(new XDMPAuthenticator(System.getProperty("xdmp.user", "user"),
                System.getProperty("xdmp.password", "pass")));

            String host = args[0];
            int port = Integer.parseInt(args[1]);            
            String fileOfFiles = args[2];
            
            System.out.println("Connecting to database. ");
            conn = new XDMPConnection(host, port);
        
            // read in the file offiles; each line holds a source path and a
            // target URI, and an empty line ends the list.
            br = new BufferedReader(new FileReader(fileOfFiles));
            
            StringTokenizer tokenizer;
            String line;
            Vector fileNames = new Vector();
            Vector targets = new Vector();
            String filenames[] = new String[0];
            String targetnames[] = new String[0];
            
            // Each line needs at least two whitespace-separated tokens: the source path, then the
            // URI. Extra tokens are ignored. A line with one token makes nextToken throw, and the
            // generic catch prints it before anything is loaded. Reading stops at the first blank
            // line, even if more lines follow.
            while ((line = br.readLine()) != null) {
            	line = line.trim();
            	if (line.equals(""))
            	  break;
            	tokenizer = new StringTokenizer(line);
                fileNames.add(tokenizer.nextToken());
                targets.add(tokenizer.nextToken());
            }
            
		    br.close();	
		    // The reader is cleared so the finally block does not close it a second time.
		    br = null;
		    
		    // construct a loader
            XDMPLoader loader = new XDMPLoader();
            
            System.out.println("Loading...");
            // toArray allocates a String array of the right size, so the casts hold, and an empty
            // list gives empty arrays. Both arrays stay index-aligned, pairing each file with its
            // URI.
            loader.loadFiles(conn, (String[])fileNames.toArray(filenames), 
                    (String[])targets.toArray(targetnames));
            System.out.println("Complete.");
    
        } catch (XDBCXQueryException xqe) {
           System.err.println(xqe);
        } catch (Exception e) {
            e.printStackTrace(System.err);
        } finally {
            if (br != null) try { br.close(); } catch (Exception e) { }
            if (conn != null)
                try { conn.close(); } catch (Exception e) { }
        }
    }
}
