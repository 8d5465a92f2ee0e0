/*
 * Emails a user's login details when a notification channel is configured, otherwise raises an
 * alert and returns normally. The body comes from rendering the generatePassword template with the
 * branding logo URL, display name, username and password, and the subject from a localized key
 * filled with the product name. Any failure along the way surfaces as UserServiceException.
 */
package com.company.product.services.security.user.core.operation;

import com.company.product.services.authentication.user.UserServiceException;
import com.company.product.services.branding.core.BrandingResolver;
import com.company.product.services.i18n.Lang;
import com.company.product.services.notification.message.core.MessageNotificationService;
import com.company.product.services.util.logging.Alerter;
import com.company.product.services.util.templating.TemplateEngineService;
import com.company.product.services.util.templating.util.TemplatingContext;
import com.company.product.services.util.version.VersionService;
import com.company.product.utils.ObjectUtils;

import java.io.File;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Component;

@Component
public class SendUserInformationOperation {

    @Autowired
    private BrandingResolver brandingResolver;
    @Autowired
    protected TemplateEngineService templateEngineService;
    @Autowired
    protected MessageNotificationService messageNotificationService;
    @Autowired
    @Qualifier("AlerterUsersRoles")
    private Alerter alerter;

    private static final String TEMPLATE_NAME = "generatePassword";

    public void sendUserInfo(final String username, final String name, final String password, final String email) throws UserServiceException {
        try {
            // With no channel nothing is queued and no exception is thrown; the caller learns of
            // it only through the alert.
            if (!messageNotificationService.isConfigured()) {
                alerter.l7error("services.user.send.email.account.no.account");
            } else {
                final TemplatingContext context = new TemplatingContext();
                final String logoPath = this.brandingResolver.getSettings().getLogoPath();
                // Converts the logo path into a file URL string for the template; a relative path
                // is resolved against the working directory.
                context.putVariable("logoUrl", new File(logoPath).toURI().toURL().toExternalForm());
                // Falls back to the username when name is null, so name null and username admin
                // gives admin.
                context.putVariable("name", ObjectUtils.firstNonNull(name, username));
                context.putVariable("username", username);
                context.putVariable("password", password);
                final String message = this.templateEngineService.process(TEMPLATE_NAME, context);
                final String subject = Lang.get("services.user.send.email.account.creation", VersionService.getProductVersion().getProductName());
                this.messageNotificationService.queueNotification(subject, message, email, null, true);
            }
        } catch (Throwable t) {
            throw new UserServiceException(t);
        }
    }
}
