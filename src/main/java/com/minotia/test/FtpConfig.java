package com.minotia.test;

import android.text.TextUtils;

/**
 * Address and account of the FTP server that takes the uploaded logs.
 */
public class FtpConfig {
    private String ip;
    private int port;
    private String username;
    private String password;

    public FtpConfig(String ip, int port, String username, String password) {
        this.ip = ip;
        this.port = port;
        this.username = username;
        this.password = password;
    }

    /**
     * A server address, a port in 1..65535 and a user name are needed; the password may be empty.
     */
    public boolean isValid() {
        return !TextUtils.isEmpty(ip) && port > 0 && port <= 65535 && !TextUtils.isEmpty(username);
    }

    public String getIp() {
        return ip;
    }

    public int getPort() {
        return port;
    }

    public String getUsername() {
        return username;
    }

    public String getPassword() {
        return password;
    }
}
