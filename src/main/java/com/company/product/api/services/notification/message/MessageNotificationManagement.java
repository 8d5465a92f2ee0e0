/*
 * Declares the message notification calls: testing, reading, saving and resetting the SMTP
 * settings, resetting the notification report settings, and a configured check. Every call except
 * isConfigured declares MessageNotificationManagementException, so callers of the others must
 * catch or pass it on. canResetEmailSettings answers with a reason constant instead of a boolean.
 */
package com.company.product.api.services.notification.message;

import com.company.product.api.constants.ApiConstants;
import com.company.product.api.services.notification.message.dto.EmailSettingsDto;
import com.company.product.api.services.notification.message.dto.GetEmailSettingsResponse;
import com.company.product.api.services.notification.message.dto.SendTestEmailReply;

/**
 * Remote API of MessageNotificationFacade; the facade implements it.
 */
public interface MessageNotificationManagement {

    SendTestEmailReply sendTestEmail(EmailSettingsDto dto) throws MessageNotificationManagementException;

    GetEmailSettingsResponse getEmailSettings() throws MessageNotificationManagementException;

    void setEmailSettings(EmailSettingsDto dto) throws MessageNotificationManagementException;

    ApiConstants.RESET_EMAIL_SETTINGS_DISABLE_REASON canResetEmailSettings() throws MessageNotificationManagementException;

    void resetEmailSettings() throws MessageNotificationManagementException;

    void resetNotificationReportSettings() throws MessageNotificationManagementException;

    boolean isConfigured();
}
