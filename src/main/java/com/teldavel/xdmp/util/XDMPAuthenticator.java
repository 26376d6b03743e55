package com.teldavel.xdmp.util;

import java.net.Authenticator;
import java.net.InetAddress;
import java.net.PasswordAuthentication;
import java.net.UnknownHostException;
import java.util.HashMap;
import java.util.Map;

/**
 * Implementation of Authenticator class used to provide the
 * username and password authentication information. 
 *
 * <pre>
 * Example usage:
 *
 *   XDMPAuthenticator auth = new XDMPAuthenticator(user, password);
 *   // Add additional credentials.
 *   auth.setCredentials(<host name>,
 *                       <port number>,
 *                       <realm>,
 *                       <user name>,
 *                       <password>);
 *
 * </pre>
 *
 *
 *
 * 
 * @see com.teldavel.xdmp.XDMPConnection
 * @see com.teldavel.xdbc.XDBCConnection
 *
 */

public class XDMPAuthenticator extends Authenticator {
  private String username;
  private char[] passwd;
  private Map credentials = null;

  /**
   * XDMPAuthenticator constructor.
   * @param user The default username.
   * @param password The default password.
   */
  public XDMPAuthenticator(String user, String password) {
    // A null password throws NullPointerException here. The characters are copied into a new array
    // that serves as the default password.
    int len = password.length();
    char[] passwd = new char[len];
    password.getChars(0, len, passwd, 0);
    this.username = user;
    this.passwd = passwd;
    // Extra credentials are keyed by "address:port:realm" strings built by makeKey.
    this.credentials = new HashMap();
  }
  

  /**
   * Set username and password credentials for the specified authentication realm.
   * @param host A valid IP address or DNS host name.
   * @param port The port number of the realm.
   * @param realm THe name of the realm.
   * @param user The user's name.
   * @param password The user's password.
   *
   * @see java.net.PasswordAuthentication
   */
  public void setCredentials(String host,
                             int port,
                             String realm,
                             String user,
                             String password)
    throws UnknownHostException 
  {
    int len = password.length();
    char[] passwd = new char[len];
    password.getChars(0, len, passwd, 0);
    PasswordAuthentication pa = new PasswordAuthentication(user, passwd);
    // The host is resolved first, so an unknown host throws UnknownHostException before anything
    // is stored and the map is left unchanged.
    InetAddress siteAddr = InetAddress.getByName(host);
    // A later call with the same resolved address, port and realm replaces the earlier entry.
    credentials.put(makeKey(siteAddr, port, realm), pa);
    
  }


  /**
   * Returns a new <code>PasswordAuthentication</code> instance with the defaut
   * user information provide during construction (unless an overiding credential
   * has been specified for this context with a call to {@link #setCredentials}.
   *
   * @see java.net.Authenticator
   * @see java.net.PasswordAuthentication
   * @see #setCredentials
   */
  protected PasswordAuthentication getPasswordAuthentication() {
    PasswordAuthentication result = null;
    InetAddress site = getRequestingSite();
    int port = getRequestingPort();
    String realmName = getRequestingPrompt();

    // Lookup order is the exact realm first, then the realm-less entry for the same site and port,
    // then the constructor defaults.
    result = (PasswordAuthentication) 
         credentials.get(makeKey(site, port, realmName));
        
    if (result != null) {
      return result;
    } else {
      // strip the realm and try again with the generic site name
      if (realmName != null) {
         // An entry stored with a null realm has a key ending in ":", so it acts as a catch-all
         // for every realm on that site and port.
         result = (PasswordAuthentication) 
                      credentials.get(makeKey(site, port, null));
      }
      if (result != null) {
        return result;
      } else {
        // roll over to our defaults.
        return new PasswordAuthentication(username, passwd);
      }
    }

  }

 
  /**
   * Returns a description of this <code>XDMPAuthenticator</code>.
   * @return The textual representation  
   * of this object in the form:
   * <code>Classname[username]</code>.
   *
   */
  public String toString() {
    StringBuffer sb = new StringBuffer(super.toString());
    sb.append("[");
    sb.append(username);
    sb.append("]");
    return sb.toString();
  }


  /**
   * Returns a lookup key for the provided arguments. A null address, as for a site
   * that was not resolved, matches no stored entry.
   */
  private String makeKey(InetAddress addrObj, int port, String realmName) {
    StringBuffer sb = new StringBuffer();
    sb.append((addrObj == null) ? "" : addrObj.getHostAddress());
    sb.append(":");
    sb.append(String.valueOf(port));
    sb.append(":");
    if ( realmName != null) {
       sb.append(realmName);    
    }
    return sb.toString();
  }



}
