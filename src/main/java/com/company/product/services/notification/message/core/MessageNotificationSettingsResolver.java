/*
 * Reads the email notification settings this resolver monitors and converts each raw value to a
 * typed result. Every getter returns null when the setting has no value, except the skipped-event
 * list, which returns an empty list.
 */
package com.company.product.services.notification.message.core;

import com.company.product.services.core.exceptions.FeatureNotSupportedException;
import com.company.product.services.multitenancy.core.MultitenancyInfoService;
import com.company.product.services.settings.util.AbstractSettingResolver;
import com.company.product.utils.CollectionUtils;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Set;

import org.joda.time.DateTime;
import org.springframework.stereotype.Component;

@Component
public class MessageNotificationSettingsResolver extends AbstractSettingResolver {

    /**
     * Keys returned by getMonitoredSettings, and every getter here reads a key from this set.
     */
    private static final Set<String> MONITORED_SETTINGS = CollectionUtils.set(
            "system.email.send.errors",
            "system.email.send.warnings",
            "system.email.recipient.list",
            "system.email.limit.notification",
            "system.email.notification.frequency",
            "system.email.notifications.per.hour",
            "system.email.notifications.in.current.hour",
            "system.email.last.creation.datetime",
            "system.email.to",
            "system.email.notifications.skip.event.list"
    );

    @Override
    protected Set<String> getMonitoredSettings() {
        return MONITORED_SETTINGS;
    }

    public String getDefaultAddress() {

        // In multitenancy mode only the master tenant has a default address, and any other tenant
        // gets FeatureNotSupportedException.
        if (MultitenancyInfoService.isMultitenancyModeEnabled()) {
            if (!MultitenancyInfoService.isMasterTenant()) {
                throw new FeatureNotSupportedException("there is no default address for tenants");
            }
        }

        Object value = this.getSettingValue("system.email.to");
        return value == null ? null : String.valueOf(value);
    }

    public Boolean isSendErrors() {
        Object value = this.getSettingValue("system.email.send.errors");
        // Boolean.valueOf yields true only for "true" in any letter case, so any other text, such
        // as "yes", gives false.
        return value == null ? null : Boolean.valueOf(value.toString());
    }

    public Boolean isSendWarnings() {
        Object value = this.getSettingValue("system.email.send.warnings");
        return value == null ? null : Boolean.valueOf(value.toString());
    }

    public String getRecipientsAddress() {
        Object value = this.getSettingValue("system.email.recipient.list");
        return value == null ? null : String.valueOf(value);
    }

    public Boolean isLimitEmailNotification() {
        Object value = this.getSettingValue("system.email.limit.notification");
        return value == null ? null : Boolean.valueOf(value.toString());
    }

    public List<String> getSkippedEventNameList() {

        // The value is cast to String, unlike the other getters, which call toString.
        String value = (String) this.getSettingValue("system.email.notifications.skip.event.list");

        // Splits on runs of whitespace, semicolons and commas, so "a, b;c" gives [a, b, c]. A
        // leading separator yields an empty first entry, and the returned list has a fixed size.
        return value == null || value.isEmpty() ? Collections.emptyList() : Arrays.asList(value.split("[\\s;,]+"));
    }

    public Integer getEmailNotificationFrequency() {
        Object value = this.getSettingValue("system.email.notification.frequency");
        // Integer.valueOf throws NumberFormatException for non-numeric text such as "5 min".
        return value == null ? null : Integer.valueOf(value.toString());
    }

    public Integer getEmailNotificationsPerHour() {
        Object value = this.getSettingValue("system.email.notifications.per.hour");
        return value == null ? null : Integer.valueOf(value.toString());
    }

    public Integer getEmailNotificationsInCurrentHour() {
        Object value = this.getSettingValue("system.email.notifications.in.current.hour");
        return value == null ? null : Integer.valueOf(value.toString());
    }

    public DateTime getEmailLastCreationDateTime() {
        Object value = this.getSettingValue("system.email.last.creation.datetime");
        // Parsed with DateTime.parse, so the stored text must be ISO-8601 or parsing throws.
        return value == null ? null : DateTime.parse(value.toString());
    }

}
