package com.teldavel.xdmp.util;

import com.teldavel.xdbc.XDBCXQueryException;
import com.teldavel.xdmp.XDMPConnection;

import java.io.File;
import java.io.FilenameFilter;
import java.net.Authenticator;

/**
 * An example of using the XDMPLoader to bulk load a set of 
 * files into an TeldaVel Server database.
 * 
*/

public class XDMPDirLoaderX {

    public static void main (String args[]) {
        
        XDMPConnection conn = null;
        
        try {
            
            // The usage check exits before any connection exists, so there is nothing to close.
            if (args.length < 3)
            {
                System.err.println("XDMPDirLoaderX usage: java com.teldavel.xdmp.util.XDMPDirLoaderX <host> <port> <directory> [< file suffix filter>]");
                System.exit(-1);
            }
            
            //first, register an authenticator.
            Authenticator.setDefault(new XDMPAuthenticator(System.getProperty("xdmp.user", "user"),
                System.getProperty("xdmp.password", "pass")));

            String host = args[0];
            int port = Integer.parseInt(args[1]);            
            String directory = args[2];
            
            // Provide an optional file filter.
            String filter = null;
            if (args.length > 3)
                filter = args[3];
            
            System.out.println("Connecting to database. ");
            conn = new XDMPConnection(host, port);
            
            //load the files in the provided directory
            File dir = new File(directory);
            // The canonical path gives the real directory name even for inputs like "." or
            // "data/". For example, with a working directory of /tmp/data, "." yields "data".
            String dirName = new File(dir.getCanonicalPath()).getName();
            
            System.out.println("Directory base name is " + dirName);     
            
            XMLFileFilter xmlFilter = null;
            if (filter != null)
                xmlFilter = new XMLFileFilter(filter);
            
            // With a null filter, every entry is listed, including subdirectories. If the path is
            // not a readable directory, list returns null and the length read below throws. The
            // generic catch then prints that exception.
            String files[] = dir.list(xmlFilter);
        
            // construct the arrays to pass to the loader - First is the path 
            // to the file, second is the document URI for the database.
            String targets[] = new String[files.length];
            for (int x = 0; x < files.length; ++x) {
                // The bare name must be taken before files[x] is overwritten with the full path.
                targets[x] = files[x];
                files[x] = directory + System.getProperty("file.separator") + 
                    files[x];
                // For example, directory "in" with name "a.xml" gives the file path "in/a.xml"
                // with the platform separator. It gives the URI "in/a.xml", which always uses "/".
                targets[x] = dirName + "/" + targets[x];
            }
            
            // construct a loader, pass true for splitting xml content.
            XDMPLoader loader = new XDMPLoader(true);
            
            System.out.println("Loading...");
            loader.loadFiles(conn, files, targets);
            System.out.println("Complete.");
    
        } catch (XDBCXQueryException xqe) {
           System.err.println(xqe);
        } catch (Exception e) {
            e.printStackTrace(System.err);
        } finally {
            if (conn != null)
                try { conn.close(); } catch (Exception e) { }
        }
    }
    
    
    // accepts file names ending in the given suffix, or all names when no suffix is set.
    public static class XMLFileFilter implements FilenameFilter {
        
        private String suffix = null;
        
        public XMLFileFilter(String filter) {
            suffix = filter;
        }
        
        public boolean accept(File dir, String name) {
            if (suffix == null)
                return true;
            // The match is case-sensitive, so ".XML" does not match ".xml".
            return name.endsWith(suffix);
        }
    }
}
