/*
 * Holds the server address and port, domain and user credentials passed to the native login;
 * getters and setters synchronize on the instance, so setServer and setUserInfo change each pair
 * together.
 */
package org.valvotor;

public class LoginInfo {
  private String serverIP;
  private String serverPort;
  private String domainName;
  private String userId;
  private String password;

  public LoginInfo(String domain, String ip, String port, String uid, String pwd) {
    domainName = domain;
    serverIP = ip;
    serverPort = port;
    userId = uid;
    password = pwd;
  }

  public synchronized String getIp() {
    return serverIP;
  }

  /**
   * Returns the user id given to the constructor or to setUserInfo.
   */
  public synchronized String getJid() {
    return userId;
  }

  public synchronized String getPassword() {
    return password;
  }

  public synchronized String getPort() {
    return serverPort;
  }

  public synchronized void setDomain(String domain) {
    domainName = domain;
  }

  public synchronized void setServer(String ip, String port) {
    serverIP = ip;
    serverPort = port;
  }

  public synchronized void setUserInfo(String uid, String pwd) {
    userId = uid;
    password = pwd;
  }


  @Override
  public String toString() {
    // Shows a fixed mask instead of the password and, unlike the getters, reads the fields without
    // taking the lock.
    return "--userId:" + userId + ",password:" + "****" + "--serverIP:" + serverIP + "--serverPort:"
        + serverPort;
  }

}
