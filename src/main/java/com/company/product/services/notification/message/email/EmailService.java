package com.company.product.services.notification.message.email;

import com.company.product.constants.CommonConstants;
import com.company.product.services.event.EventConstants;
import com.company.product.services.i18n.Lang;
import com.company.product.services.notification.message.email.call.SendEmailRequest;
import com.company.product.services.notification.message.email.call.SendTestEmailRequest;
import com.company.product.services.notification.message.email.call.SendTestEmailResponse;
import com.company.product.services.notification.message.email.dto.EmailSettings;
import com.company.product.services.notification.message.email.dto.MessageAttachmentInfo;
import com.company.product.services.notification.message.email.event.EmailCannotBeSentEvent;
import com.company.product.services.notification.message.email.event.EmailSentEvent;
import com.company.product.services.notification.message.email.util.AttachmentFileDataSource;
import com.company.product.services.settings.core.SettingsService;
import com.company.product.services.settings.interfaces.EmailMultitenancyServiceAware;
import com.company.product.services.util.logging.Alerter;
import com.company.product.utils.Utils;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import javax.mail.Session;

import org.apache.commons.mail.Email;
import org.apache.commons.mail.EmailException;
import org.apache.commons.mail.HtmlEmail;
import org.apache.commons.mail.MultiPartEmail;
import org.apache.commons.mail.SimpleEmail;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Service;

/**
 * Sends email through the SMTP server of the settings (system.email.*). A message goes to the
 * request's recipients, or to the default recipient of the settings when it names none.
 */
@Service
public class EmailService implements EmailMultitenancyServiceAware {

    private static final int TIMEOUT_MS = 60_000;

    @Autowired
    @Qualifier("SettingsService")
    private SettingsService settingsService;

    @Autowired
    @Qualifier("AlerterMain")
    private Alerter alerter;

    @Override
    public boolean isConfigured() {
        try {
            return getSettings().isValid();
        } catch (Throwable t) {
            alerter.error(t);
            return false;
        }
    }

    public void sendEmail(SendEmailRequest request) throws EmailServiceException {
        List<AttachmentFileDataSource> sources = new ArrayList<>();
        try {
            EmailSettings settings = getSettings();
            if (!settings.isValid()) {
                throw new EmailServiceException(Lang.get("services.email.not.configured"));
            }
            Email email = createEmail(request, sources);
            configure(email, settings);
            String to = request.getTo() == null || request.getTo().isEmpty() ? settings.getTo() : request.getTo();
            for (String address : splitAddresses(to)) {
                email.addTo(address);
            }
            for (String address : splitAddresses(request.getCc())) {
                email.addCc(address);
            }
            if (request.getReplyTo() != null && !request.getReplyTo().isEmpty()) {
                email.addReplyTo(request.getReplyTo());
            }
            email.setSubject(request.getSubject());
            email.send();
            alerter.eventInfo(EventConstants.SOURCE.SETTINGS, new EmailSentEvent(to, request.getSubject()));
        } catch (Throwable t) {
            alerter.eventError(EventConstants.SOURCE.SETTINGS, new EmailCannotBeSentEvent(t));
            throw t instanceof EmailServiceException ? (EmailServiceException) t : new EmailServiceException(t);
        } finally {
            for (AttachmentFileDataSource source : sources) {
                source.closeAndKill();
            }
            if (request.getAttachments() != null) {
                for (MessageAttachmentInfo attachment : request.getAttachments()) {
                    if (attachment.isDeleteWhenDone()) {
                        attachment.getFile().delete();
                    }
                }
            }
        }
    }

    /**
     * Sends a test message with the given settings instead of the stored ones, and returns the
     * SMTP conversation.
     */
    public SendTestEmailResponse sendTestEmail(SendTestEmailRequest request) {
        ByteArrayOutputStream log = new ByteArrayOutputStream();
        try (PrintStream debugOut = new PrintStream(log, true, StandardCharsets.UTF_8.name())) {
            EmailSettings settings = new EmailSettings(request.getHost(), request.getUsername(), request.getPassword(), request.getFrom(),
                    request.getTo(), request.getPort(), request.getConnectionEncryption(), getSettings().getLocalHostMode(),
                    getSettings().getLocalHostName(), getSettings().getTlsVersion());
            SimpleEmail email = new SimpleEmail();
            configure(email, settings);
            Session session = email.getMailSession();
            session.setDebug(true);
            session.setDebugOut(debugOut);
            for (String address : splitAddresses(request.getTo())) {
                email.addTo(address);
            }
            email.setSubject(Lang.get("services.email.test.subject"));
            email.setMsg(Lang.get("services.email.test.text"));
            email.send();
            return new SendTestEmailResponse();
        } catch (Throwable t) {
            return new SendTestEmailResponse(Utils.getDescription(t), new String(log.toByteArray(), StandardCharsets.UTF_8));
        }
    }

    private EmailSettings getSettings() throws Exception {
        List<String> values = settingsService.getValues("system.email.host", "system.email.user", "system.email.pass",
                "system.email.from", "system.email.to", "system.email.port", "system.email.ssl",
                "system.email.smtp.localhost.mode", "system.email.smtp.localhost.name", "system.email.smtp.tls.version");
        return new EmailSettings(values.get(0), values.get(1), values.get(2), values.get(3), values.get(4),
                values.get(5) == null || values.get(5).isEmpty() ? null : Integer.valueOf(values.get(5)),
                values.get(6) == null || values.get(6).isEmpty() ? null : CommonConstants.SMTP_CONNECTION_ENCRYPTION.valueOf(values.get(6)),
                values.get(7) == null || values.get(7).isEmpty() ? CommonConstants.SMTP_LOCAL_HOST_MODE.DEFAULT : CommonConstants.SMTP_LOCAL_HOST_MODE.valueOf(values.get(7)),
                values.get(8),
                values.get(9) == null || values.get(9).isEmpty() ? CommonConstants.SMTP_TLS_VERSION.DEFAULT : CommonConstants.SMTP_TLS_VERSION.valueOf(values.get(9)));
    }

    private Email createEmail(SendEmailRequest request, List<AttachmentFileDataSource> sources) throws EmailException {
        boolean hasAttachments = request.getAttachments() != null && !request.getAttachments().isEmpty();
        Email email;
        if (request.isHtml()) {
            HtmlEmail html = new HtmlEmail();
            html.setHtmlMsg(request.getMessage());
            email = html;
        } else if (hasAttachments) {
            MultiPartEmail multiPart = new MultiPartEmail();
            if (request.getMessage() != null && !request.getMessage().isEmpty()) {
                multiPart.setMsg(request.getMessage());
            }
            email = multiPart;
        } else {
            email = new SimpleEmail().setMsg(request.getMessage());
        }
        if (hasAttachments) {
            for (MessageAttachmentInfo attachment : request.getAttachments()) {
                AttachmentFileDataSource source = new AttachmentFileDataSource(attachment.getFile());
                sources.add(source);
                ((MultiPartEmail) email).attach(source, attachment.getDisplayName(), attachment.getDisplayName());
            }
        }
        email.setCharset(StandardCharsets.UTF_8.name());
        return email;
    }

    private static void configure(Email email, EmailSettings settings) throws EmailException {
        email.setHostName(settings.getHost());
        email.setSocketConnectionTimeout(TIMEOUT_MS);
        email.setSocketTimeout(TIMEOUT_MS);
        email.setFrom(settings.getFrom());
        if (settings.hasAuth()) {
            email.setAuthentication(settings.getUser(), settings.getPassword());
        }
        CommonConstants.SMTP_CONNECTION_ENCRYPTION encryption = settings.getConnectionEncryption();
        if (encryption == CommonConstants.SMTP_CONNECTION_ENCRYPTION.SSL_REQUIRED) {
            email.setSSLOnConnect(true);
            email.setSslSmtpPort(String.valueOf(settings.getPort()));
        } else {
            email.setSmtpPort(settings.getPort());
            email.setStartTLSEnabled(encryption == CommonConstants.SMTP_CONNECTION_ENCRYPTION.TLS_IF_AVAILABLE
                    || encryption == CommonConstants.SMTP_CONNECTION_ENCRYPTION.TLS_REQUIRED);
            email.setStartTLSRequired(encryption == CommonConstants.SMTP_CONNECTION_ENCRYPTION.TLS_REQUIRED);
        }
        if (settings.getTlsVersion() == CommonConstants.SMTP_TLS_VERSION.TLS_V1_2) {
            email.getMailSession().getProperties().setProperty("mail.smtp.ssl.protocols", "TLSv1.2");
        } else if (settings.getTlsVersion() == CommonConstants.SMTP_TLS_VERSION.TLS_V1_3) {
            email.getMailSession().getProperties().setProperty("mail.smtp.ssl.protocols", "TLSv1.3");
        }
        if (settings.getLocalHostMode() == CommonConstants.SMTP_LOCAL_HOST_MODE.HOSTNAME && settings.getLocalHostName() != null) {
            email.getMailSession().getProperties().setProperty("mail.smtp.localhost", settings.getLocalHostName());
        }
    }

    private static List<String> splitAddresses(String addresses) {
        List<String> result = new ArrayList<>();
        if (addresses != null) {
            for (String address : addresses.split("[,;]")) {
                if (!address.trim().isEmpty()) {
                    result.add(address.trim());
                }
            }
        }
        return result;
    }
}
