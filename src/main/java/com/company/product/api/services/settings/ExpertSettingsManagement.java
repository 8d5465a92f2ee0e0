/*
 * Reads and writes string settings by key, one at a time or several at once through varargs.
 * Failures surface as the checked SettingsManagementException.
 */
package com.company.product.api.services.settings;

import java.util.List;

/**
 * Remote API of ExpertSettingsFacade; the facade implements it.
 */
public interface ExpertSettingsManagement {

    List<String> getValues(String... keys) throws SettingsManagementException;

    String getValue(String key) throws SettingsManagementException;

    void setValue(String key, String value) throws SettingsManagementException;

    void setValues(String... keyValuePairs) throws SettingsManagementException;
}
