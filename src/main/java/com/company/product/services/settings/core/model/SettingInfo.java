/*
 * Holds a setting's name, current value and default as text for getSettings listings, which leave
 * both values null for password settings; all fields are final and set once by the constructor.
 */
package com.company.product.services.settings.core.model;

/**
 * A setting with its current and default value. Password values are left out.
 */
public class SettingInfo {
    private final String name;
    private final String value;
    private final String defaultValue;

    public SettingInfo(String name, String value, String defaultValue) {
        this.name = name;
        this.value = value;
        this.defaultValue = defaultValue;
    }

    public String getName() {
        return name;
    }

    public String getValue() {
        return value;
    }

    public String getDefaultValue() {
        return defaultValue;
    }
}
