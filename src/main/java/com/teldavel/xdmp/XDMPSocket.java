package com.teldavel.xdmp;

import com.teldavel.xdbc.XDBCException;
import com.teldavel.xdmp.util.XDMPBase64;
import com.teldavel.xdmp.util.XDMPLogger;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketAddress;
import java.net.UnknownHostException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * XDMPSocket wraps the streams of a socket connection and can be cached.
 * General connection values are tweaked in the connect method.
 */
class XDMPSocket extends Socket implements XDMPICacheable {

	
  private String host;
  private int port;
  private String user;
  private String pass;
  private String cachekey = null;
  private boolean cached = false;
  private InputStream is;
  private OutputStream os;
  private static MessageDigest md = null;
  private static XDMPBase64 b64e = null;
  private long keepAliveTimeout = 0;
  private long starttime = 0;
  static private int sendsize = 128 * 1024;
  
  // Determine whether or not to do connection caching
  public static boolean cachingDisabled = false;
  static {
    String cap = System.getProperty("xdmp.conncaching.enabled");
    if( cap != null && (cap.equalsIgnoreCase("false") || cap.equalsIgnoreCase("no")) ) {
      cachingDisabled = true;
    }
    if (!cachingDisabled) {
      if (md == null) {
        try {
            md = MessageDigest.getInstance("MD5");
        } catch(NoSuchAlgorithmException e) {
            md = null;
        }
      }
      if(b64e == null) {
	    	b64e = new XDMPBase64();
      }
    }
  }

  private static XDMPLogger log = XDMPLogger.getXDMPLogger("com.teldavel.xdmp");

  public XDMPSocket(String host, int port, String user, String pass) 
    throws UnknownHostException, IOException {
    super();
    this.host = host;
    this.port = port;
    this.user = user;
    this.pass = pass;
    connect(new InetSocketAddress(host, port));
  }


  public void connect(SocketAddress endpoint) throws IOException {
    // Set before super.connect so they apply while the connection is set up; 128 KB each way.
    setSendBufferSize(sendsize);
    setReceiveBufferSize(sendsize);
    setTcpNoDelay(true);
    setSoLinger(false, 0);
    // TCP keep-alive is on only when caching is disabled.
    setKeepAlive(cachingDisabled);
    super.connect(endpoint);    
  }


  public InputStream getInputStream() throws IOException {
	  	if (is == null) {
	  		is = super.getInputStream();
	  	}
	  	log.debug2("XDMPSocket: getInputStream() returning "+is);
	  	return is;
  }


  public OutputStream getOutputStream() throws IOException {
  		if (os == null) {
  			os = super.getOutputStream();
  		}
  		log.debug2("XDMPSocket: getOutputStream() returning "+os);
  		return os;
  }

  
  public void setKeepAliveTimeout(int timeout) {
	  // Seconds to milliseconds, e.g. 30 becomes 30000. starttime restarts only for a positive
	  // timeout.
	  keepAliveTimeout = timeout*1000;
	  if(keepAliveTimeout > 0){
	      starttime = System.currentTimeMillis();
	  }
  }
  
  
  public String toString() {
    StringBuffer sb = new StringBuffer(super.toString());
    sb.append("[");
    sb.append("XDMPSocket: ");
    sb.append("user="+this.user);
    sb.append(",pass=********");
    sb.append("]");
    return sb.toString();
  }

  
  /**
   * Synchronized because md is one static digest shared by every caller, and reset, update and
   * digest must not interleave.
   */
  synchronized public static String makeCacheKey(String host, int port, 
    String user, String pass)
    throws XDBCException {
    // Return the MD5 hash of the socket's cache key
    if (md == null)  {
      throw new XDBCException(
        "Couldn't initialize MessageDigest for cache key encryption.");
    }
    String key = host + '|' + String.valueOf(port) + '|' + user + '|' + pass;
    md.reset();
    md.update(key.getBytes());
    byte[] hashedBytes = md.digest();
    // Prevent strange artifacts in the hashed bytes and b64 encode to a
    // printable string
    char[] encodedChars = b64e.encode(hashedBytes);
    return new String(encodedChars);
  }
  
  
  public String getCacheKey() {
    if (cachekey == null) {
      try {
        cachekey = makeCacheKey(host, port, user, pass);
      } catch (XDBCException e) {
        // Without a digest, the key falls back to the unhashed joined string, which still
        // separates host, port, user and pass.
        cachekey = host + '|' + String.valueOf(port) + '|' + user + '|' + pass;
      }
    }
    return cachekey;
  }
  
  
  public boolean hasExpired() {
	  // Return true for any of the following cases:
	  // - connection caching is disabled
	  // - keep alive has not been explicitly enabled
	  // - the returned endtime has already elapsed
	  
	  long now  = System.currentTimeMillis();
	  log.debug2("XDMPSocket.hasExpired(): endtime="+(keepAliveTimeout+starttime)+" and current time="+now);
	  // Expired when caching is off or the timeout is not positive. Otherwise it expires only once
	  // starttime is set and starttime plus timeout is before now, so a socket with starttime 0
	  // never expires here.
	  return cachingDisabled || (keepAliveTimeout <= 0) || (starttime > 0 //if 0, connection has not yet been used, so this is the first time (nothing to expire even though keep alive has been enabled)
	    		  && (starttime + keepAliveTimeout) < now);
  }
  
  public void setCached(boolean cached) {
    // A disabled cache forces false whatever is passed.
    this.cached = !cachingDisabled && cached;
  }
  
  public boolean isCached() {
    return !cachingDisabled && cached;
  }
  
  
}
