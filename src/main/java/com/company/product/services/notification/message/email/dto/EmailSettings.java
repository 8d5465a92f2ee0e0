/*
 * Holds one SMTP configuration for sending mail, set only through the constructor and read through
 * getters. The full constructor picks a port when none is given. isValid checks the fields needed
 * to connect and address a message, and hasAuth decides whether a login is attempted. The
 * no-argument constructor leaves every field null, so such an instance is never valid.
 */
package com.company.product.services.notification.message.email.dto;

import com.company.product.constants.CommonConstants;

public class EmailSettings {

    private String host;
    private String user;
    private String password;
    private String from;
    private String to;
    private CommonConstants.SMTP_CONNECTION_ENCRYPTION connectionEncryption;
    private Integer port;
    private CommonConstants.SMTP_LOCAL_HOST_MODE localHostMode;
    private String localHostName;
    private CommonConstants.SMTP_TLS_VERSION tlsVersion;

    public EmailSettings(String host, String user, String password, String from, String to, Integer port, CommonConstants.SMTP_CONNECTION_ENCRYPTION connectionEncryption, CommonConstants.SMTP_LOCAL_HOST_MODE localHostMode, String localHostName, CommonConstants.SMTP_TLS_VERSION tlsVersion) {
        this.host = host;
        this.user = user;
        this.password = password;
        this.from = from;
        this.to = to;
        this.connectionEncryption = connectionEncryption;
        this.localHostMode = localHostMode;
        this.localHostName = localHostName;
        this.tlsVersion = tlsVersion;
        // A null port is chosen by encryption: SSL_REQUIRED gives 465, and any other value, null
        // included, gives 25. An explicit port is kept even when it is 0, which isValid then
        // rejects.
        this.port = port == null ? (CommonConstants.SMTP_CONNECTION_ENCRYPTION.SSL_REQUIRED.equals(connectionEncryption) ? 465 : 25) : port;
    }

    public EmailSettings() {
    }

    public CommonConstants.SMTP_TLS_VERSION getTlsVersion() {
        return tlsVersion;
    }

    public CommonConstants.SMTP_LOCAL_HOST_MODE getLocalHostMode() {
        return localHostMode;
    }

    public String getLocalHostName() {
        return localHostName;
    }

    public String getHost() {
        return host;
    }

    public String getUser() {
        return user;
    }

    public String getPassword() {
        return password;
    }

    public Integer getPort() {
        return port;
    }

    public String getFrom() {
        return from;
    }

    public String getTo() {
        return to;
    }

    public CommonConstants.SMTP_CONNECTION_ENCRYPTION getConnectionEncryption() {
        return connectionEncryption;
    }

    /**
     * User and password are not checked, so settings without a login still count as valid; an
     * empty string counts the same as null.
     */
    public boolean isValid() {
        return host != null && !host.isEmpty() && from != null && !from.isEmpty() && to != null && !to.isEmpty() && port != null && port != 0 && connectionEncryption != null;
    }

    /**
     * Decided by the user alone, so a user with a null or empty password still counts as needing
     * auth.
     */
    public boolean hasAuth() {
        return user != null && !user.isEmpty();
    }
}
