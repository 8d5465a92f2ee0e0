package com.company.product.services.settings.core.events;

import com.company.product.services.core.annotations.N;

/**
 * Published when a setting gets a new value. It is handled in the tenant of the change.
 */
public class SettingChangedEvent {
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
        return name.equals(settingName);
    }
}
