/*
 * Declares the settings store contract used by the services here. Values can be read as strings by
 * name, singly or in batches returned as a list or a map, and optionally for a given user. Typed
 * getters take a fallback default, and writes come in a plain and a silent variant, alongside an
 * existence check and a filtered, categorized listing. GlobalSettingsService reads its flags
 * through getBooleanValue and getIntegerValue, and its reset task uses getDefaultBooleanValue,
 * setValue and setValueSilent.
 */
package com.company.product.services.settings.core;

import com.company.product.services.authentication.user.model.User;
import com.company.product.services.settings.core.model.SettingInfo;

import java.util.Collection;
import java.util.List;
import java.util.Map;

public interface SettingsService {

    String getValue(String name) throws SettingServiceException;

    String getValue(User user, String name) throws SettingServiceException;

    List<String> getValues(Collection<String> names) throws SettingServiceException;

    List<String> getValues(String... names) throws SettingServiceException;

    List<String> getValues(User user, String... names) throws SettingServiceException;

    Map<String, String> getValuesAsMap(Collection<String> names) throws SettingServiceException;

    Map<String, String> getValuesAsMap(String... names) throws SettingServiceException;

    Map<String, String> getValuesAsMap(User user, String... names) throws SettingServiceException;

    Boolean getBooleanValue(String name, boolean defaultValue);

    /**
     * Returns the declared default for a setting rather than its stored value; the debug-mode
     * reset task restores this value.
     */
    Boolean getDefaultBooleanValue(String name) throws SettingServiceException;

    Float getFloatValue(String name, Float defaultValue);

    Integer getIntegerValue(String name, Integer defaultValue);

    Integer getIntegerValue(String name);

    Long getLongValue(String name, Long defaultValue);

    Long getLongValue(String name);

    String getStringValue(String name, String defaultValue);

    <E extends Enum> E getEnumValue(String name, Enum defaultValue, Class<E> enumClassType);

    void setValue(String name, String value) throws SettingServiceException;

    void setValueSilent(String name, String value) throws SettingServiceException;

    /**
     * SettingsServiceImpl checks this before installing each profile entry, so stored values are
     * never overwritten by a profile.
     */
    boolean exists(String name) throws SettingServiceException;

    void setValues(String... values) throws SettingServiceException;

    void setValues(User user, String... values) throws SettingServiceException;

    List<SettingInfo> getSettings(String filter, String category) throws SettingServiceException;

}
