/*
 * Turns notification requests into stored Notification records that a separate send operation
 * later delivers by email. Callers either queue a notification, which falls back to the configured
 * recipient list, or send it, which stores it and then runs the queued-send operation at once.
 * Both entry points first check that the email service is configured, then save the record inside
 * the resolver's write call, and wrap any failure in MessageNotificationServiceException. The
 * scheduled task in the event handling service calls sendQueuedNotifications to process records
 * left in the queue.
 */
package com.company.product.services.notification.message.core;

import com.company.product.services.authentication.runas.closures.RunAsClosure;
import com.company.product.services.core.annotations.N;
import com.company.product.services.core.dao.GenericResolver;
import com.company.product.services.i18n.Lang;
import com.company.product.services.notification.message.core.model.Notification;
import com.company.product.services.notification.message.core.model.NotificationAttachment;
import com.company.product.services.notification.message.core.operations.SendQueuedNotificationsOperation;
import com.company.product.services.notification.message.email.EmailService;
import com.company.product.services.notification.message.report.NotificationReportService;
import com.company.product.services.util.logging.Alerter;
import com.company.product.utils.DatetimeUtils;
import com.company.product.utils.ObjectUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.joda.time.DateTime;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Service;

@Service
public class MessageNotificationService {

    @Autowired
    @Qualifier("AlerterMain")
    private Alerter alerter;

    @Autowired
    private EmailService emailService;

    @Autowired
    private GenericResolver gr;

    @Autowired
    private MessageNotificationSettingsResolver messageNotificationSettingsResolver;

    @Autowired
    private SendQueuedNotificationsOperation sendQueuedNotificationsOperation;

    @Autowired
    NotificationReportService notificationReportService;

    /**
     * Used as an exclusive end index in create, so stored titles keep at most 254 characters.
     */
    private final int MAX_NOTIFICATION_TITLE_LENGTH = 255;

    public boolean isConfigured() {
        return emailService.isConfigured();
    }

    /**
     * Returns false without storing anything when email is not configured or no recipient address
     * can be found, and returns true once the record is saved.
     */
    public boolean queueNotification(String title, String description, @N String recipientList,
                                     @N Map<String, Boolean> attachmentToKillFlag, boolean useHtml)
            throws MessageNotificationServiceException {

        try {

            if (!this.emailService.isConfigured()) {
                this.alerter.l7warn(Lang.get("services.notification.cannot.send"));
                return false;
            }

            // A null or empty list falls back to the recipient list from settings. The request is
            // dropped with a warning only if that list is also null or empty.
            if (recipientList == null || recipientList.isEmpty()) {
                recipientList = this.messageNotificationSettingsResolver.getRecipientsAddress();

                if (recipientList == null || recipientList.isEmpty()) {
                    this.alerter.l7warn(Lang.get("services.notification.cannot.send.address"));
                    return false;
                }
            }

            // Copied into a final local because the lambda below cannot capture recipientList
            // after it has been reassigned.
            final String finalAddress = recipientList;

            this.gr.write(() -> {
                create(title, description, finalAddress, attachmentToKillFlag, useHtml);
            });
        } catch (Throwable t) {
            throw new MessageNotificationServiceException(t);
        }

        return true;
    }
    
    /**
     * Queues the notification and then sends all queued notifications right away.
     */
    public boolean sendNotification(String title, String description, @N String recipientList,
                                     @N Map<String, Boolean> attachmentToKillFlag, boolean useHtml)
            throws MessageNotificationServiceException {

        try {

            if (!this.emailService.isConfigured()) {
                this.alerter.l7warn(Lang.get("services.notification.cannot.send"));
                return false;
            }            

            // Unlike queueNotification, recipientList is stored as given, with no fallback to the
            // settings list.
            this.gr.write(() -> {
                create(title, description, recipientList, attachmentToKillFlag, useHtml);
            });
            
            // Runs only after the write call has returned.
            this.sendQueuedNotificationsOperation.run();
        } catch (Throwable t) {
            throw new MessageNotificationServiceException(t);
        }

        return true;
    }    
    
    /**
     * Builds and saves one Notification in state CREATED with zero retries and no last try, using
     * the same timestamp for the record and for its attachments.
     */
    private void create(@N String title, @N String description, @N String recipientList,
                            @N Map<String, Boolean> attachmentToKillFlag, boolean useHtml) throws MessageNotificationServiceException {

        try {

            DateTime now = DatetimeUtils.getCurrentDatetime();

            // A null title or description is replaced by a localized default.
            if (title == null) {
                title = Lang.get("services.notification.default.title");
            }

            // A 300-character title keeps characters 0 to 253, and a title of 254 characters or
            // fewer is kept whole.
            title = StringUtils.substring(title, 0, MAX_NOTIFICATION_TITLE_LENGTH - 1);

            final Notification notification = new Notification()
                    .setTitle(title)
                    .setDescription(ObjectUtils.firstNonNull(description, Lang.get("services.notification.default.description")))
                    .setRetryCount(0)
                    .setLastTry(null)
                    .setRecipientList(recipientList)
                    .setState(Notification.STATE.CREATED)
                    .setUseRichFormat(useHtml)
                    .setAdded(now);

            // Each map key is a file path, and its value is the kill flag stored on that
            // attachment. A null map leaves the notification without attachments.
            if (attachmentToKillFlag != null) {

                List<NotificationAttachment> attachments = new ArrayList<>(attachmentToKillFlag.size());

                for (String filePath : attachmentToKillFlag.keySet()) {
                    attachments.add(new NotificationAttachment(filePath, attachmentToKillFlag.get(filePath), notification, now));
                }

                notification.setAttachments(attachments);
            }

            this.gr.save(notification);
        } catch (Throwable t) {
            throw new MessageNotificationServiceException(t);
        }

    }

    /**
     * Package-private entry point run by the periodic task that the event handling service
     * schedules for the master tenant.
     */
    void sendQueuedNotifications() {
        this.sendQueuedNotificationsOperation.run();
    }

    /**
     * When email is not configured, resets the notification report settings as the system user of
     * the given tenant. Failures are only reported through the alerter and are never thrown.
     */
    private void checkNotificationReportSettings(String tenantUuid) {
        try {

            if (!this.emailService.isConfigured()) {
                new RunAsClosure() {
                    @Override
                    public <T> T execute() throws Exception {

                        MessageNotificationService.this.notificationReportService.resetNotificationReportsSettings();

                        return null;
                    }
                }.runAsSystem(tenantUuid);
            }

        } catch (Throwable t) {
            this.alerter.error(t);
        }
    }

}
