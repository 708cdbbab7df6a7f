/*
 * Mutable holder for what sending one battery alert mail needs: sender and recipients, server
 * host, port, connection type and login, plus the door, voltage and priority the alert concerns.
 * Values are kept exactly as set, and nothing here checks or converts them.
 */
package com.assaabloy.shared.dsr.chaosrouter.emailconfiguration;

import com.assaabloy.shared.dsr.model.internal.Door;

/**
 * The mail settings and content of one battery alert mail. The door is set only once sender,
 * recipient and host are known.
 */
public class EmailInfo {

    /**
     * Sender address; none of the address fields are validated here.
     */
    private String emailFrom;
    private String emailCc;
    /**
     * Main recipient; the cc address is held separately and may stay null.
     */
    private String emailTo;
    private String password;
    private String host;
    /**
     * Held as text, so a caller must parse it before using it as a number.
     */
    private String port;
    private String connection;
    private String auth;
    /**
     * The voltage reading carried with the alert; it is 0.0 until set.
     */
    private double batteryVolatge;
    private Door door;
    private boolean highPriority;
    private String msg;

    public String getEmailFrom() {
        return emailFrom;
    }

    public void setEmailFrom(String emailFrom) {
        this.emailFrom = emailFrom;
    }

    public String getEmailCc() {
        return emailCc;
    }

    public void setEmailCc(String emailCc) {
        this.emailCc = emailCc;
    }

    public String getEmailTo() {
        return emailTo;
    }

    public void setEmailTo(String emailTo) {
        this.emailTo = emailTo;
    }

    /** The password as stored in the configuration, Base64 encoded. */
    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public String getHost() {
        return host;
    }

    public void setHost(String host) {
        this.host = host;
    }

    public String getPort() {
        return port;
    }

    public void setPort(String port) {
        this.port = port;
    }

    /** "TLS" for STARTTLS; anything else means an SSL connection. */
    public String getConnection() {
        return connection;
    }

    public void setConnection(String connection) {
        this.connection = connection;
    }

    /** "true" when the mail server needs a login. */
    public String getAuth() {
        return auth;
    }

    public void setAuth(String auth) {
        this.auth = auth;
    }

    public double getBatteryVolatge() {
        return batteryVolatge;
    }

    public void setBatteryVolatge(double batteryVolatge) {
        this.batteryVolatge = batteryVolatge;
    }

    public Door getDoor() {
        return door;
    }

    public void setDoor(Door door) {
        this.door = door;
    }

    /**
     * A boolean getter named with get rather than is; the bean property name is still
     * highPriority.
     */
    public boolean getHighPriority() {
        return highPriority;
    }

    public void setHighPriority(boolean highPriority) {
        this.highPriority = highPriority;
    }

    public void setMsg(String msg) {
        this.msg = msg;
    }
}
