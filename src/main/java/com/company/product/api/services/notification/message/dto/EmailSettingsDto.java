/*
 * Holds one SMTP configuration with chainable setters; the same type is passed to sendTestEmail
 * and setEmailSettings and comes back inside GetEmailSettingsResponse.
 */
package com.company.product.api.services.notification.message.dto;

import com.company.product.api.constants.ApiConstants;
import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

/**
 * SMTP settings as the client edits them; a stored password comes back as a marker, never in clear.
 */
@Getter
@Setter
@Accessors(chain = true)
public class EmailSettingsDto {
    private String host;
    private String username;
    private String password;
    private String from;
    private String to;
    /**
     * Integer, so an unset port is null rather than 0.
     */
    private Integer port;
    private ApiConstants.SMTP_CONNECTION_ENCRYPTION connectionEncryption;
}
