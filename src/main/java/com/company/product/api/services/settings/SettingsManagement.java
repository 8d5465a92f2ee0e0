/*
 * Reads and writes string settings one key at a time or many through varargs, and shares
 * SettingsManagementException with the expert and user settings interfaces.
 */
package com.company.product.api.services.settings;

import java.util.List;

/**
 * Remote API of SettingsFacade; the facade implements it.
 */
public interface SettingsManagement {

    String getValue(String key) throws SettingsManagementException;

    List<String> getValues(String... keys) throws SettingsManagementException;

    void setValue(String key, String value) throws SettingsManagementException;

    void setValues(String... keyValuePairs) throws SettingsManagementException;
}
