/*
 * Exposes the system email configuration to remote API clients: reading, saving, resetting and
 * test-sending, each guarded by its own permission. The settings live in the settings service
 * under seven system.email keys; toDto reads them, setEmailSettings and resetEmailSettings write
 * them, and sendTestEmail may borrow the stored password. The stored password is never returned:
 * toDto swaps any non-empty one for a marker, and the write paths swap the marker back for the
 * stored value. Failures inside each try block reach the caller wrapped in
 * MessageNotificationManagementException.
 */
package com.company.product.services.notification.message.facade;

import com.company.product.api.constants.ApiConstants;
import com.company.product.api.services.notification.message.MessageNotificationManagement;
import com.company.product.api.services.notification.message.MessageNotificationManagementException;
import com.company.product.api.services.notification.message.dto.EmailSettingsDto;
import com.company.product.api.services.notification.message.dto.GetEmailSettingsResponse;
import com.company.product.api.services.notification.message.dto.SendTestEmailReply;
import com.company.product.constants.CommonConstants;
import com.company.product.direct.server.rpc.annotations.RemotingApiAction;
import com.company.product.direct.server.rpc.annotations.RemotingApiMethod;
import com.company.product.services.core.facade.DtoHelperService;
import com.company.product.services.multitenancy.core.MultitenancyInfoService;
import com.company.product.services.notification.message.core.call.ResetNotificationsReportsTenantsSettingRequest;
import com.company.product.services.notification.message.email.EmailService;
import com.company.product.services.notification.message.email.call.SendTestEmailRequest;
import com.company.product.services.notification.message.email.call.SendTestEmailResponse;
import com.company.product.services.notification.message.report.NotificationReportService;
import com.company.product.services.security.user.core.UsersService;
import com.company.product.services.settings.core.SettingServiceException;
import com.company.product.services.settings.core.SettingsService;
import com.company.product.services.util.logging.Alerter;
import com.company.product.utils.CollectionUtils;
import com.company.product.utils.ValidationUtils;

import java.util.List;
import java.util.Objects;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.security.access.annotation.Secured;
import org.springframework.stereotype.Service;

@Service
@RemotingApiAction(MessageNotificationManagement.class)
public class MessageNotificationFacade implements MessageNotificationManagement {

    @Autowired
    @Qualifier("AlerterMain")
    protected Alerter alerter;
    @Autowired
    private EmailService emailService;
    @Autowired
    private NotificationReportService notificationReportService;

    @Autowired
    @Qualifier("SettingsService")
    private SettingsService settingsService;

    @Autowired
    private UsersService usersService;

    @RemotingApiMethod(isTenantAllowed = false, isMasterTenantAllowed = true)
    @Secured("PERMISSION_TEST_EMAIL_CONFIGURATION")
    public SendTestEmailReply sendTestEmail(EmailSettingsDto dto) throws MessageNotificationManagementException {
        try {
            // The stored password is never sent to the client; toDto returns the marker in its
            // place. When the marker comes back unchanged with the stored host and user, the stored
            // password is used, so a test needs no retyping; it is never sent to another server.
            String password = "$FAKE_PASSWORD$".equals(dto.getPassword()) && Objects.equals(dto.getHost(), settingsService.getValue("system.email.host"))
                    && Objects.equals(dto.getUsername(), settingsService.getValue("system.email.user")) ? settingsService.getValue("system.email.pass") : dto.getPassword();
            // Only encryption is converted, from the API enum to the shared one the email service
            // uses; the other fields pass through unchanged, including a null port.
            SendTestEmailRequest request = new SendTestEmailRequest()
                    .setHost(dto.getHost())
                    .setUsername(dto.getUsername())
                    .setPassword(password)
                    .setFrom(dto.getFrom())
                    .setTo(dto.getTo())
                    .setPort(dto.getPort())
                    .setConnectionEncryption(DtoHelperService.convertTo(CommonConstants.SMTP_CONNECTION_ENCRYPTION.class, dto.getConnectionEncryption()));
            SendTestEmailResponse response = emailService.sendTestEmail(request);
            // Copies success, error text and log unchanged from the service's response.
            return new SendTestEmailReply(response.isSuccess(), response.getErrorText(), response.getLog());
        } catch (Throwable t) {
            throw new MessageNotificationManagementException(t);
        }
    }


    @RemotingApiMethod(isTenantAllowed = false, isMasterTenantAllowed = true)
    @Secured("PERMISSION_VIEW_EMAIL_SETTINGS")
    public GetEmailSettingsResponse getEmailSettings() throws MessageNotificationManagementException {
        try {
            EmailSettingsDto emailSettingsDto = toDto();
            // The configured flag comes from the email service, not from the values just read.
            return new GetEmailSettingsResponse(emailSettingsDto, emailService.isConfigured());
        } catch (Throwable t) {
            throw new MessageNotificationManagementException(t);
        }
    }


    @RemotingApiMethod(isTenantAllowed = false, isMasterTenantAllowed = true)
    @Secured("PERMISSION_MANAGE_EMAIL_SETTINGS")
    public void setEmailSettings(EmailSettingsDto dto) throws MessageNotificationManagementException {
        // Runs before the try block, so a null dto fails with the validation error itself and is
        // not wrapped.
        ValidationUtils.assertNotNull(dto, "common.error.empty.value", "dto");
        try {
            // Unlike sendTestEmail, the marker alone restores the stored password, with no check
            // of host or user. Example: a client changes only the host and sends the marker back,
            // and the previously stored password is saved with the new host.
            String password = "$FAKE_PASSWORD$".equals(dto.getPassword()) ? settingsService.getValue("system.email.pass") : dto.getPassword();
            // The list alternates key and value, and setValues receives it as one array in that
            // order. A null port or encryption fails on toString here, and the catch wraps the
            // NullPointerException.
            List<String> valuesToSave = CollectionUtils.arl(
                    "system.email.host", dto.getHost(),
                            "system.email.user", dto.getUsername(),
                    "system.email.pass", password,
                            "system.email.from", dto.getFrom(),
                            "system.email.to", dto.getTo(),
                            "system.email.port", dto.getPort().toString(),
                            "system.email.ssl", dto.getConnectionEncryption().toString());
            settingsService.setValues(valuesToSave.toArray(new String[]{}));
        } catch (Throwable t) {
            throw new MessageNotificationManagementException(t);
        }
    }

    @RemotingApiMethod(isTenantAllowed = false, isMasterTenantAllowed = true)
    @Secured("PERMISSION_MANAGE_EMAIL_SETTINGS")
    public ApiConstants.RESET_EMAIL_SETTINGS_DISABLE_REASON canResetEmailSettings() throws MessageNotificationManagementException {
        try {
            // Order matters: an unconfigured system reports NOT_CONFIGURED even when users have
            // two-factor enabled, and a null result means a reset is allowed.
            if (!emailService.isConfigured())
                return ApiConstants.RESET_EMAIL_SETTINGS_DISABLE_REASON.NOT_CONFIGURED;
            // A single user with two-factor enabled is enough to block the reset.
            if (usersService.countTwoFaEnabled() > 0)
                return ApiConstants.RESET_EMAIL_SETTINGS_DISABLE_REASON.TWO_FA_ENABLED;
            return null;
        } catch (Throwable t) {
            throw new MessageNotificationManagementException(t);
        }
    }

    @RemotingApiMethod(isTenantAllowed = false, isMasterTenantAllowed = true)
    @Secured("PERMISSION_MANAGE_EMAIL_SETTINGS")
    public void resetEmailSettings() throws MessageNotificationManagementException {
        try {
            // Writes null to the same seven keys that toDto reads; toDto afterwards turns the null
            // port into null and the null encryption into NONE.
            List<String> valuesToSave = CollectionUtils.arl(
                    "system.email.host", null,
                    "system.email.user", null,
                    "system.email.pass", null,
                    "system.email.from", null,
                    "system.email.to", null,
                    "system.email.port", null,
                    "system.email.ssl", null);
            settingsService.setValues(valuesToSave.toArray(new String[]{}));
            // After the mail settings are cleared, notification report settings are reset as well.
            // In multitenant mode every tenant is covered by one request marked async; otherwise
            // only the current settings are reset.
            if (MultitenancyInfoService.isMultitenancyModeEnabled()) {
                ResetNotificationsReportsTenantsSettingRequest request = new ResetNotificationsReportsTenantsSettingRequest();
                request.setAsync(true);
                notificationReportService.resetNotificationReportsSettingsAllTenants(request);
            } else {
                notificationReportService.resetNotificationReportsSettings();
            }
        } catch (Throwable t) {
            throw new MessageNotificationManagementException(t);
        }
    }

    /**
     * Leaves isTenantAllowed at its default rather than setting it false as the system email
     * methods do.
     */
    @RemotingApiMethod(isMasterTenantAllowed = true)
    @Secured("PERMISSION_MANAGE_EMAIL_SETTINGS")
    public void resetNotificationReportSettings() throws MessageNotificationManagementException {
        try {
            notificationReportService.resetNotificationReportsSettings();
        } catch (Throwable t) {
            throw new MessageNotificationManagementException(t);
        }
    }

    @RemotingApiMethod(isMasterTenantAllowed = true)
    @Secured("PERMISSION_CHECK_EMAIL_CONFIGURATION")
    public boolean isConfigured() {
        return emailService.isConfigured();
    }

    /**
     * Reads all seven keys in one call; the indexes below rely on the values coming back in the
     * order the keys are listed.
     */
    private EmailSettingsDto toDto() throws SettingServiceException {
        List<String> emailConfigurationValues = settingsService.getValues(
                "system.email.host",
                "system.email.user",
                "system.email.pass",
                "system.email.from",
                "system.email.to",
                "system.email.port",
                "system.email.ssl");
        // A null or empty stored password is returned as is, so the client can tell that none is
        // set; any other value becomes the marker. Example: a stored port "587" becomes 587, while
        // a non-numeric port makes Integer.valueOf throw and an unknown ssl string makes valueOf
        // throw.
        EmailSettingsDto emailSettingsDto = new EmailSettingsDto()
                .setHost(emailConfigurationValues.get(0))
                .setUsername(emailConfigurationValues.get(1))
                .setPassword(emailConfigurationValues.get(2) == null || emailConfigurationValues.get(2).isEmpty() ?
                        emailConfigurationValues.get(2)
                        : "$FAKE_PASSWORD$")
                .setFrom(emailConfigurationValues.get(3))
                .setTo(emailConfigurationValues.get(4))
                .setPort(emailConfigurationValues.get(5) == null ? null : Integer.valueOf(emailConfigurationValues.get(5)))
                .setConnectionEncryption(emailConfigurationValues.get(6) == null ?
                        ApiConstants.SMTP_CONNECTION_ENCRYPTION.NONE
                        : ApiConstants.SMTP_CONNECTION_ENCRYPTION.valueOf(emailConfigurationValues.get(6)));
        return emailSettingsDto;
    }


}
