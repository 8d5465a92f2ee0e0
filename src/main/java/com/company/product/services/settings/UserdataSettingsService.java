/*
 * Declares access to the settings in the userdata config.properties file, which can be read before
 * the database is up: raw string lookups, integer and boolean reads that fall back to a nullable
 * default, and writes that persist the file at once and may fail with IOException.
 */
package com.company.product.services.settings;

import com.company.product.services.core.annotations.N;

import java.io.IOException;

/**
 * The settings of "userdata/config.properties", read before the database is available.
 */
public interface UserdataSettingsService {

    String getValue(String key);

    Integer getIntegerValue(String key, @N Integer defaultValue);

    Boolean getBooleanValue(String key, @N Boolean defaultValue);

    /**
     * Sets the key and writes the file.
     */
    void addSetting(String key, String value) throws IOException;

    /**
     * Drops the keys and writes the file.
     */
    void removeSettings(String... keys) throws IOException;
}
