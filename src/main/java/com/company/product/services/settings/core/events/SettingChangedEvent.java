/*
 * Carries a setting's name with its old and new value to event listeners;
 * AbstractSettingsService.store creates it only when the value really differs. Either value may be
 * null, for example when a setting with no default is set for the first time. The annotation gives
 * it a fixed uuid and id and marks it transient and silent.
 */
package com.company.product.services.settings.core.events;

import com.company.product.services.core.annotations.N;
import com.company.product.services.event.annotations.EventObject;
import com.company.product.services.event.core.interfaces.BasicEvent;

/**
 * Raised through the event service when a setting gets a new value; it is only handed to the
 * listeners, in the tenant of the change, and neither stored nor logged.
 */
@EventObject(uuid = "A2B0064B96524446A08DB58C05880EB4", id = "setting.changed", isTransient = true, isSilent = true)
public class SettingChangedEvent implements BasicEvent {
    private final String name;
    private final String oldValue;
    private final String newValue;

    public SettingChangedEvent(String name, @N String oldValue, @N String newValue) {
        this.name = name;
        this.oldValue = oldValue;
        this.newValue = newValue;
    }

    public String getName() {
        return name;
    }

    public String getOldValue() {
        return oldValue;
    }

    public String getNewValue() {
        return newValue;
    }

    /**
     * Whether the event is about the named setting.
     */
    public boolean is(String settingName) {
        // Compared with equals, so the match is exact and case-sensitive.
        return name.equals(settingName);
    }
}
