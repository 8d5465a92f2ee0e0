/*
 * Sends periodic HTML digest emails about new alarms and notifications, once for each enabled
 * tenant and the master. For each tenant, run executes createDigestEmails as system. That method
 * stops early unless messaging is configured, errors or warnings are enabled and recipients are
 * set. It then applies a throttle and fetches non-critical and critical digests for events above
 * two stored high-water ids. Each non-empty digest becomes one email with a title and an HTML
 * body. State shared between runs lives in settings: the last creation time, the count for the
 * current hour, and the two max event ids. The throttle writes those settings before any data is
 * fetched, and the max ids are saved before the emails are sent.
 */
package com.company.product.services.event.core.operations;

import com.company.product.services.authentication.runas.closures.RunAsClosure;
import com.company.product.services.branding.core.BrandingResolver;
import com.company.product.services.event.core.EventServiceException;
import com.company.product.services.event.mining.EventDataMiningService;
import com.company.product.services.event.mining.call.GetDigestEmailInfoRequest;
import com.company.product.services.event.mining.call.GetDigestEmailInfoResponse;
import com.company.product.services.event.mining.dto.DigestEmailInfo;
import com.company.product.services.event.mining.dto.DigestEmailNotificationGroup;
import com.company.product.services.event.mining.dto.DigestEmailNotificationItem;
import com.company.product.services.i18n.Lang;
import com.company.product.services.i18n.RenderingUtils;
import com.company.product.services.multitenancy.core.MultitenancyInfoService;
import com.company.product.services.multitenancy.util.TenantInfo;
import com.company.product.services.notification.message.core.MessageNotificationService;
import com.company.product.services.notification.message.core.MessageNotificationServiceException;
import com.company.product.services.notification.message.core.MessageNotificationSettingsResolver;
import com.company.product.services.settings.core.SettingServiceException;
import com.company.product.services.settings.core.SettingsService;
import com.company.product.services.util.logging.Alerter;
import com.company.product.services.util.version.VersionService;
import com.company.product.utils.DatetimeUtils;
import com.company.product.utils.LocaleUtils;
import com.company.product.utils.NetUtils;

import java.text.MessageFormat;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.joda.time.DateTime;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Component;

/**
 * Operation for periodic run, that creates digest EMAIL message for alarms and
 * notifications in specific group if new alarms or notifications exist.
 *
 */
@Component
public class CreateDigestEmailOperation {

    @Autowired
    @Qualifier("AlerterMain")
    private Alerter alerter;

    @Autowired
    private MessageNotificationSettingsResolver messageNotificationSettingsResolver;

    @Autowired
    @Qualifier("SettingsService")
    private SettingsService settingsService;

    @Autowired
    private EventDataMiningService eventDataMiningService;

    @Autowired
    private MultitenancyInfoService multitenancyInfoService;

    @Autowired
    private MessageNotificationService messageNotificationService;

    @Autowired
    private BrandingResolver brandingResolver;

    /**
     * Single quotes are escape characters in MessageFormat patterns, so each doubled quote renders
     * as one literal quote. Without the doubling, the style text would be read as quoted and the
     * attribute would break.
     */
    private static final String CRITICAL_HEADER = "<h4 style=''color: #d04437''>{0}</h4>";
    private static final String GROUPS_NAME_ROW_FORMAT = "<h4 style=''margin-bottom: 10px;''>{0}</h4>";
    /**
     * Opens a list item and a nested list. GROUP_NAME_ROW_END_TAG closes both after the group's
     * items have been appended in appendGroupsToDescription.
     */
    private static final String GROUP_NAME_ROW_FORMAT = "<li>{0}<ul style=''margin: 6px''>";
    private static final String GROUP_NAME_ROW_END_TAG = "</ul></li>";
    private static final String DATE_AND_TITLE_ROW_FORMAT = "<li>{0} {1}</li>";
    private static final String DESCRIPTION_ROW_FORMAT = "<div style=''margin-bottom: 10px;''>{0}</div>";
    private static final String OMITTED_TEXT_ROW_FORMAT = "<p>{0}</p>";
    /**
     * Appended as is, not through MessageFormat, so it needs no quote escaping.
     */
    private static final String ROW_BREAK = "<br/>";

    /**
     * Generating digest emails for each tenant.
     */
    public void run() {
        // Keys are tenant ids. The values are not used here.
        Map<String, TenantInfo> tenants = multitenancyInfoService.getEnabledTenantsWithMaster();
        for (String tid : tenants.keySet()) {

            try {
                // The closure runs createDigestEmails as system for the tenant id tid, so the
                // settings and event queries below are made once for each tenant in turn.
                new RunAsClosure() {
                    @Override
                    public <T> T execute() throws Exception {
                        createDigestEmails();
                        return null;
                    }
                }.runAsSystemNoException(tid);

            } catch (Throwable t) {
                // Catching Throwable means a failure for one tenant is logged and the loop goes on
                // to the next tenant.
                alerter.error(t);
            }
        }
    }

    /**
     * Create digest emails if they are due.
     */
    private void createDigestEmails() throws SettingServiceException, EventServiceException, MessageNotificationServiceException {

        // Returns before any setting is read or written, so the throttle state is left untouched
        // while messaging is not configured.
        if (!messageNotificationService.isConfigured()) {

            // message notification service is not configured
            return;
        }

        Boolean sendErrors = messageNotificationSettingsResolver.isSendErrors();
        Boolean sendWarnings = messageNotificationSettingsResolver.isSendWarnings();
        String emailNotificationsRecipients = messageNotificationSettingsResolver.getRecipientsAddress();

        // Sending needs at least one of errors or warnings enabled and a non-empty recipients
        // string. For example, errors on, warnings off and recipients empty gives false.
        boolean sendNotificationsEnabled = (sendErrors || sendWarnings) && emailNotificationsRecipients != null
                && !emailNotificationsRecipients.isEmpty();

        if (!sendNotificationsEnabled) {

            // Send warnings and send errors are disabled
            // or missing recipients address
            return;
        }

        Boolean isLimitEmailNotification = messageNotificationSettingsResolver.isLimitEmailNotification();
        Integer emailNotificationFrequency = messageNotificationSettingsResolver.getEmailNotificationFrequency();
        Integer notificationsPerHour = messageNotificationSettingsResolver.getEmailNotificationsPerHour();

        // Minutes between digests when limiting is off. With the last creation at 10:00, the next
        // digest is due at 10:05 or later.
        Integer defaultDigestEmailCreationInterval = 5;
        Integer notificationsInCurrentHour = messageNotificationSettingsResolver.getEmailNotificationsInCurrentHour();
        DateTime lastCreationDateTime = messageNotificationSettingsResolver.getEmailLastCreationDateTime();
        List<String> skippedEventNameList = messageNotificationSettingsResolver.getSkippedEventNameList();

        // Besides deciding, this call can write the last creation time and the hourly counter.
        // That happens even if the digest fetched later turns out empty and no email is sent.
        Boolean shouldCreateDigestEmailNow = shouldCreateDigestEmailNow(isLimitEmailNotification, emailNotificationFrequency,
                notificationsPerHour, notificationsInCurrentHour, defaultDigestEmailCreationInterval, lastCreationDateTime);

        if (!shouldCreateDigestEmailNow) {

            /* Current execution is out time interval set for sending emails.
                Next call of this method will check this condition again. */
            return;
        }

        // get last max ids
        String lastMaxEventIdSetting = settingsService.getValue("system.email.last.max.event.id");
        // A missing or empty setting starts from id 0. Text that is not numeric makes parseLong
        // throw, which ends this tenant's run and is logged by run.
        Long lastMaxEventId = (lastMaxEventIdSetting != null && !lastMaxEventIdSetting.isEmpty()) ?
                Long.parseLong(lastMaxEventIdSetting) : 0;

        String lastMaxCriticalEventIdSetting = settingsService.getValue("system.email.last.max.critical.event.id");
        Long lastMaxCriticalEventId = (lastMaxCriticalEventIdSetting != null && !lastMaxCriticalEventIdSetting.isEmpty()) ?
                Long.parseLong(lastMaxCriticalEventIdSetting) : 0;

        alerter.l7info("services.event.create.digest.emails.starts", String.join(",", skippedEventNameList), sendErrors, sendWarnings);

        // One request object is reused for both queries. Each setter returns the request, so the
        // second call overwrites the critical flag and the last id set for the first call.
        GetDigestEmailInfoRequest request = new GetDigestEmailInfoRequest()
                .setIsSendErrors(sendErrors)
                .setIsSendWarnings(sendWarnings)
                .setSkipEventNames(skippedEventNameList);

        GetDigestEmailInfoResponse response = eventDataMiningService.getDigestEmailInfo(request.setCritical(false)
                .setLastMaxEventId(lastMaxEventId));

        GetDigestEmailInfoResponse responseCritical = eventDataMiningService.getDigestEmailInfo(request.setCritical(true)
                .setLastMaxEventId(lastMaxCriticalEventId));

        // Only a positive max id is saved. When it is null or 0, the old value stays, and the next
        // run queries from the same point.
        Long maxEventId = response.getMaxEventId();
        if (maxEventId != null && maxEventId > 0) {
            // The id is saved before the email is sent, so if sending fails, these events are not
            // picked up again on a later run.
            settingsService.setValue("system.email.last.max.event.id", maxEventId.toString());
        }

        Long maxCriticalEventId = responseCritical.getMaxEventId();
        if (maxCriticalEventId != null && maxCriticalEventId > 0) {
            settingsService.setValue("system.email.last.max.critical.event.id", maxCriticalEventId.toString());
        }

        // The non-critical digest is sent first, then the critical one, each as a separate email
        // with the same recipients.
        createDigestEmail(response.getDigestEmailInfo(), false, emailNotificationsRecipients);
        createDigestEmail(responseCritical.getDigestEmailInfo(), true, emailNotificationsRecipients);
    }

    private void createDigestEmail(DigestEmailInfo digestEmailInfo, boolean isCritical, String emailNotificationsRecipients) throws MessageNotificationServiceException {
        // A null digest and an empty digest both end here. The logged text differs, because
        // getDigestEmailMessage picks a message key by whether the digest is null.
        if (digestEmailInfo == null || digestEmailInfo.isEmptyNotificationAndAlarm()) {

            // :: EMPTY RESULT SET
            alerter.l7info("services.event.task.not.create.digest.emails", getDigestEmailMessage(digestEmailInfo));
            return;
        }

        // The same hostname is used for the title prefix and for the product line in the body.
        String hostname = NetUtils.getHostname();
        // get digestEmailTitle
        String title = getDigestEmailTitle(digestEmailInfo, hostname, isCritical);

        // get digestEmailDescription
        String description = getDigestEmailDescription(digestEmailInfo, hostname, isCritical);
        if (!description.isEmpty()) {
            messageNotificationService.sendNotification(title, description, emailNotificationsRecipients, null, true);
        }
    }

    /**
     * Returns the text for the log line in createDigestEmail: one message key when no digest info
     * came back, another when it has no new alarms or notifications.
     */
    private String getDigestEmailMessage(DigestEmailInfo digestEmailInfo) {
        return digestEmailInfo == null ?
                Lang.get("services.event.digest.emails.info.null") :
                Lang.get("services.event.digest.emails.new.alarm.and.notification.empty");
    }

    /**
     * Builds the body in this order: an optional critical header, the product, version and host
     * line, an optional tenant line, the system group, job groups, item groups, and an optional
     * note about omitted messages. Event names, titles and descriptions go through escapeHtml,
     * while localized texts are inserted as they are.
     */
    private String getDigestEmailDescription(DigestEmailInfo digestEmailInfo, String hostname, boolean isCritical) {
        // The locale's timestamp pattern is read once and used for every item date in the body.
        String DATE_FORMAT = LocaleUtils.getTimestampFormat4();
        StringBuilder descriptionBuilder = new StringBuilder();

        if (isCritical) {
            descriptionBuilder.append(MessageFormat.format(CRITICAL_HEADER,
                    Lang.get("services.event.digest.emails.critical.error.text")));
        }

        descriptionBuilder.append(Lang.get("services.event.digest.emails.product.version",
                brandingResolver.getProductName(),
                VersionService.getProductVersion().getVersion(),
                RenderingUtils.prettyEmpty(hostname)));

        String tenantName = getTenantName();
        if (tenantName != null && !tenantName.isEmpty()) {
            descriptionBuilder.append(ROW_BREAK).append(Lang.get("services.event.digest.emails.tenant.name", tenantName));
        }

        DigestEmailNotificationGroup systemGroup = digestEmailInfo.getSystemDigestEmailNotificationGroup();
        if (systemGroup != null) {
            // Items of the system group are appended straight after its heading. Job and item
            // groups instead get the li and ul wrapper from appendGroupsToDescription.
            descriptionBuilder.append(MessageFormat.format(GROUPS_NAME_ROW_FORMAT, RenderingUtils.escapeHtml(systemGroup.getNotificationGroupName())));
            List<DigestEmailNotificationItem> details = systemGroup.getDigestEmailNotificationItems();
            // Collections.sort sorts in place using the items' natural order. It changes the list
            // held by the group, so that list must be modifiable.
            Collections.sort(details);
            for (DigestEmailNotificationItem detail : details) {
                descriptionBuilder.append(MessageFormat.format(DATE_AND_TITLE_ROW_FORMAT,
                        com.company.product.utils.RenderingUtils.prettyDate(detail.getNotificationDate(), DATE_FORMAT),
                        RenderingUtils.escapeHtml(detail.getTitle())));
                descriptionBuilder.append(MessageFormat.format(DESCRIPTION_ROW_FORMAT, RenderingUtils.escapeHtml(detail.getDescription())));
            }
        }

        List<DigestEmailNotificationGroup> jobGroups = digestEmailInfo.getJobDigestEmailNotificationGroups();
        if (jobGroups != null && jobGroups.size() > 0) {
            descriptionBuilder.append(MessageFormat.format(GROUPS_NAME_ROW_FORMAT, Lang.get("services.event.digest.emails.group.jobs")));
            // Groups are sorted in place by their natural order before they are rendered, and each
            // group's items are sorted again inside appendGroupsToDescription.
            Collections.sort(jobGroups);
            appendGroupsToDescription(DATE_FORMAT, descriptionBuilder, jobGroups);
        }

        List<DigestEmailNotificationGroup> itemGroups = digestEmailInfo.getItemDigestEmailNotificationGroups();
        if (itemGroups != null && itemGroups.size() > 0) {
            descriptionBuilder.append(MessageFormat.format(GROUPS_NAME_ROW_FORMAT, Lang.get("services.event.digest.emails.group.items")));
            Collections.sort(itemGroups);
            appendGroupsToDescription(DATE_FORMAT, descriptionBuilder, itemGroups);
        }

        Integer olderMessagesOmitted = digestEmailInfo.getOlderMessagesOmitted();
        // The note is added only for a positive count. A null or zero count adds nothing.
        if (olderMessagesOmitted != null && olderMessagesOmitted > 0) {
            String omittedNote =Lang.get("services.event.digest.emails.older.messages.omitted",olderMessagesOmitted);
            descriptionBuilder.append(MessageFormat.format(OMITTED_TEXT_ROW_FORMAT, omittedNote));
        }

        return descriptionBuilder.toString();
    }

    /**
     * Renders job groups and item groups alike. For each group it writes an opening list item with
     * the escaped group name, then its items sorted in place as date-and-title rows followed by
     * description rows, then the closing tag.
     */
    private void appendGroupsToDescription(String DATE_FORMAT, StringBuilder descriptionBuilder, List<DigestEmailNotificationGroup> groupList) {
        for (DigestEmailNotificationGroup jobGroup : groupList) {
            descriptionBuilder.append(MessageFormat.format(GROUP_NAME_ROW_FORMAT, RenderingUtils.escapeHtml(jobGroup.getNotificationGroupName())));
            List<DigestEmailNotificationItem> details = jobGroup.getDigestEmailNotificationItems();
            Collections.sort(details);
            for (DigestEmailNotificationItem detail : details) {
                descriptionBuilder.append(MessageFormat.format(DATE_AND_TITLE_ROW_FORMAT,
                        com.company.product.utils.RenderingUtils.prettyDate(detail.getNotificationDate(), DATE_FORMAT),
                        RenderingUtils.escapeHtml(detail.getTitle())));
                descriptionBuilder.append(MessageFormat.format(DESCRIPTION_ROW_FORMAT, RenderingUtils.escapeHtml(detail.getDescription())));
            }
            descriptionBuilder.append(GROUP_NAME_ROW_END_TAG);
        }
    }

    /**
     * The title is the warning prefix if critical, then the host prefix, then the tenant prefix,
     * then the count text. For example, a critical digest on host h1 with no tenant and 2 alarms
     * gives the warning prefix, the prefix for h1, and the alarm title with 2 and the plural alarm
     * word.
     */
    private String getDigestEmailTitle(DigestEmailInfo digestEmailInfo, String hostname, boolean isCritical) {
        String hostnamePrefix = "";
        String tenantPrefix = "";

        // These Integer values are unboxed to int when passed to getEmailTitle.
        Integer numberOfAlarms = digestEmailInfo.getNumberOfAlarms();
        Integer numberOfNotifications = digestEmailInfo.getNumberOfNotifications();

        String title = getEmailTitle(numberOfAlarms, numberOfNotifications);

        if (hostname != null && !hostname.isEmpty()) {
            hostnamePrefix = Lang.get("services.event.digest.emails.prefix", hostname);
        }
        String tenantName = getTenantName();
        if (tenantName != null && !tenantName.isEmpty()) {
            tenantPrefix = Lang.get("services.event.digest.emails.prefix", tenantName);
        }
        title = (isCritical ? Lang.get("services.event.digest.emails.warning.prefix") : "") + hostnamePrefix + tenantPrefix + title;
        return title;
    }

    private String getEmailTitle(int numberOfAlarms, int numberOfNotifications) {
        // pluralText chooses between the singular and plural word according to the count.
        String alarmText = RenderingUtils.pluralText(numberOfAlarms, Lang.get("common.alarm"), Lang.get("common.alarms"));
        String notificationText =
                RenderingUtils.pluralText(numberOfNotifications, Lang.get("common.notification"), Lang.get("common.notifications"));

        String title;
        // Alarms and notifications both above zero use the combined title. Alarms only uses the
        // single title with the alarm count. Every other case, including zero of both, falls to
        // the else branch and uses the notification count.
        if (numberOfAlarms > 0) {
            if (numberOfNotifications > 0) {
                title = Lang.get("services.event.digest.emails.alarm.and.notification.title",
                        numberOfAlarms, alarmText, numberOfNotifications, notificationText);
            } else {
                title = Lang.get("services.event.digest.emails.alarm.or.notification.title", numberOfAlarms, alarmText);
            }
        } else { // numberOfNotifications > 0
            title = Lang.get("services.event.digest.emails.alarm.or.notification.title", numberOfNotifications, notificationText);
        }
        return title;
    }

    /**
     * Checks if digest email should be created. If limit email notifications
     * setting turned on, the amount of emails per hour should be less than
     * notificationsPerHour.
     *
     * @param isLimitEmailNotification     is Limit Email Notification
     * @param emailNotificationFrequency   email Notification Frequency interval
     * @param notificationsPerHour         amount of notifications per Hour
     * @param notificationsInCurrentHour   notifications all ready sent in current hour
     * @param DIGEST_EMAIL_CREATION_PERIOD current job.interval in minutes
     * @param lastCreationDateTime         last creation timestamp
     * @return true if the digest email should be created now
     * @throws SettingServiceException if a setting cannot be saved
     */
    private Boolean shouldCreateDigestEmailNow(Boolean isLimitEmailNotification,
                                               Integer emailNotificationFrequency,
                                               Integer notificationsPerHour,
                                               Integer notificationsInCurrentHour,
                                               Integer DIGEST_EMAIL_CREATION_PERIOD, DateTime lastCreationDateTime) throws SettingServiceException {

        // One timestamp is used for every comparison and write in this call, so all the checks see
        // the same moment.
        DateTime now = DatetimeUtils.getCurrentDatetime();
        boolean shouldCreateDigestEmail;

        // On the first run, now is stored and used as the last creation time. With limiting off,
        // now plus 5 minutes is later than now, so the first digest comes only on a later run.
        if (lastCreationDateTime == null) {
            setLastCreationDateTime(now);
            lastCreationDateTime = now;
        }

        // resetting setting system.email.notifications.in.current.hour to 0 on new hour beginning.
        if (now.getMinuteOfHour() == 0) {
            setNotificationsInCurrentHour(0);
            notificationsInCurrentHour = 0;
        }

        if (!isLimitEmailNotification) {

            // Limits are not set up. Sending notifications every DIGEST_EMAIL_CREATION_PERIOD minutes.
            shouldCreateDigestEmail = lastCreationDateTime.plusMinutes(DIGEST_EMAIL_CREATION_PERIOD).getMillis() <= now.getMillis();
            if (shouldCreateDigestEmail) {
                setLastCreationDateTime(now);
            }

        } else {

            // Both conditions must hold. For example, with a frequency of 15, a limit of 3 per
            // hour and 3 already counted, this gives false even 20 minutes after the last digest.
            if (
                    // We should wait until set frequency interval between emails ends
                    (lastCreationDateTime.plusMinutes(emailNotificationFrequency).getMillis() <= now.getMillis())

                            &&

                            // Should not exceed set maximum number of notifications per hour.
                            (notificationsPerHour > notificationsInCurrentHour)) {

                shouldCreateDigestEmail = true;
                // The counter goes up when a digest is judged due, before any data is fetched, so
                // an empty digest still uses up a slot for the hour.
                setNotificationsInCurrentHour(notificationsInCurrentHour + 1);
                setLastCreationDateTime(now);

            } else {
                shouldCreateDigestEmail = false;
            }
        }

        return shouldCreateDigestEmail;
    }

    /**
     * Saves number of notifications sent in current hour.
     *
     * @param notificationsInCurrentHour number of sent notifications
     * @throws SettingServiceException if the setting cannot be saved
     */
    private void setNotificationsInCurrentHour(Integer notificationsInCurrentHour) throws SettingServiceException {
        // Stored as decimal text in the setting system.email.notifications.in.current.hour.
        settingsService.setValue("system.email.notifications.in.current.hour", notificationsInCurrentHour.toString());
    }

    /**
     * Saves last email creation timestamp.
     *
     * @param lastCreationDateTime timestamp
     * @throws SettingServiceException if the setting cannot be saved
     */
    private void setLastCreationDateTime(DateTime lastCreationDateTime) throws SettingServiceException {
        // Stored as the text of Joda DateTime.toString, which is ISO-8601.
        settingsService.setValue("system.email.last.creation.datetime", lastCreationDateTime.toString());
    }

    private String getTenantName() {
        // Returns an empty string when multitenancy mode is off. Callers treat an empty name as no
        // tenant, so no tenant prefix or tenant line is added.
        return (MultitenancyInfoService.isMultitenancyModeEnabled() ? multitenancyInfoService.getTenantInfo().getName() : "");
    }
}
