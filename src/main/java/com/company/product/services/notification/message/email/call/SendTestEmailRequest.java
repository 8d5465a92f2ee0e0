/*
 * Carries the SMTP connection details and addresses for one test send, filled through chained
 * setters that return this. The facade builds it from a client DTO, choosing between the typed and
 * the stored password, and passes it to the email service's test-send method. Encryption uses the
 * shared SMTP encryption enum, not the API one.
 */
package com.company.product.services.notification.message.email.call;

import com.company.product.constants.CommonConstants;

public class SendTestEmailRequest {
    private String host;
    private String username;
    /**
     * Plain password as resolved by the facade, which may be the stored one rather than what the
     * client sent.
     */
    private String password;
    private String from;
    private String to;
    private CommonConstants.SMTP_CONNECTION_ENCRYPTION connectionEncryption;
    /**
     * Boxed, so a missing port stays null; unlike EmailSettings, no default port is chosen here.
     */
    private Integer port;

    public String getHost() {
        return host;
    }

    public SendTestEmailRequest setHost(String host) {
        this.host = host;
        return this;
    }

    public String getUsername() {
        return username;
    }

    public SendTestEmailRequest setUsername(String username) {
        this.username = username;
        return this;
    }

    public String getPassword() {
        return password;
    }

    public SendTestEmailRequest setPassword(String password) {
        this.password = password;
        return this;
    }

    public String getFrom() {
        return from;
    }

    public SendTestEmailRequest setFrom(String from) {
        this.from = from;
        return this;
    }

    public String getTo() {
        return to;
    }

    public SendTestEmailRequest setTo(String to) {
        this.to = to;
        return this;
    }


    public CommonConstants.SMTP_CONNECTION_ENCRYPTION getConnectionEncryption() {
        return connectionEncryption;
    }

    public SendTestEmailRequest setConnectionEncryption(CommonConstants.SMTP_CONNECTION_ENCRYPTION connectionEncryption) {
        this.connectionEncryption = connectionEncryption;
        return this;
    }

    public Integer getPort() {
        return port;
    }

    public SendTestEmailRequest setPort(Integer port) {
        this.port = port;
        return this;
    }
}
