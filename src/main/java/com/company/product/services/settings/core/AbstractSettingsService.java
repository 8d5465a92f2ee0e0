/*
 * Reads and writes named settings through the GenericResolver, each row keyed by name and owning
 * user, where a null user means installation-wide. Subclasses supply the owner through
 * getOwnerParameter and must set the defaults map; a name with no stored row reads the map's
 * default, and getSettings reads the map without a null check. Every typed getter goes through
 * getValueOrNull, which logs a failure and returns null, so typed reads fall back to their default
 * instead of throwing. store reads the old value, saves the encoded new one, and only then
 * publishes a change event if the value differs.
 */
package com.company.product.services.settings.core;

import com.company.product.services.authentication.user.model.User;
import com.company.product.services.core.annotations.N;
import com.company.product.services.core.dao.GenericResolver;
import com.company.product.services.event.EventConstants;
import com.company.product.services.event.core.EventService;
import com.company.product.services.event.core.EventServiceException;
import com.company.product.services.i18n.Lang;
import com.company.product.services.settings.core.events.SettingChangedEvent;
import com.company.product.services.settings.core.model.Setting;
import com.company.product.services.settings.core.model.SettingInfo;
import com.company.product.services.settings.core.model.SettingMetadata;
import com.company.product.services.util.logging.Alerter;
import com.company.product.utils.hibernate.encryption.DatabaseEncryptionUtils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.TreeSet;

import org.apache.commons.codec.binary.Base64;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;

/**
 * Settings stored in the current tenant's database, one row per name and owner. A setting that is
 * not stored reads as its default from the default settings map. Password settings are stored
 * encrypted and read back in plain text.
 *
 * Changing a value raises a {@link SettingChangedEvent}, unless it is set silently or does not
 * change.
 */
public abstract class AbstractSettingsService implements SettingsService {

    @Autowired
    @Qualifier("AlerterMain")
    protected Alerter alerter;

    @Autowired
    protected GenericResolver gr;

    @Autowired
    private EventService eventService;

    /**
     * Name to metadata that gives the default value and the password flag; while it is null, every
     * unstored setting reads null and no setting counts as a password.
     */
    private Map<String, SettingMetadata> defaultSettingsMap;

    /**
     * The user whose settings are read and written, or null for the installation's settings.
     */
    protected abstract User getOwnerParameter();

    protected void setDefaultSettingsMap(Map<String, SettingMetadata> defaultSettingsMap) {
        this.defaultSettingsMap = defaultSettingsMap;
    }

    @Override
    public String getValue(String name) throws SettingServiceException {
        return getValue(getOwnerParameter(), name);
    }

    @Override
    public String getValue(@N User user, String name) throws SettingServiceException {
        try {
            Setting setting = find(user, name);
            // A stored row wins even when its value is null; only a missing row falls back to the
            // default.
            return setting == null ? getDefaultValue(name) : decode(name, setting.getValue());
        } catch (Throwable t) {
            // Any failure, a decryption error included, reaches the caller wrapped as
            // SettingServiceException.
            throw new SettingServiceException(t);
        }
    }

    @Override
    public List<String> getValues(Collection<String> names) throws SettingServiceException {
        return getValues(getOwnerParameter(), names.toArray(new String[0]));
    }

    @Override
    public List<String> getValues(String... names) throws SettingServiceException {
        return getValues(getOwnerParameter(), names);
    }

    @Override
    public List<String> getValues(@N User user, String... names) throws SettingServiceException {
        // One entry per requested name, in order; a duplicate name is read and listed twice.
        List<String> values = new ArrayList<>(names.length);
        for (String name : names) {
            values.add(getValue(user, name));
        }
        return values;
    }

    @Override
    public Map<String, String> getValuesAsMap(Collection<String> names) throws SettingServiceException {
        return getValuesAsMap(getOwnerParameter(), names.toArray(new String[0]));
    }

    @Override
    public Map<String, String> getValuesAsMap(String... names) throws SettingServiceException {
        return getValuesAsMap(getOwnerParameter(), names);
    }

    @Override
    public Map<String, String> getValuesAsMap(@N User user, String... names) throws SettingServiceException {
        // The LinkedHashMap keeps the request order, and a duplicate name collapses to one entry.
        Map<String, String> values = new LinkedHashMap<>();
        for (String name : names) {
            values.put(name, getValue(user, name));
        }
        return values;
    }

    @Override
    public Boolean getBooleanValue(String name, boolean defaultValue) {
        String value = getValueOrNull(name);
        // Boolean.valueOf gives true only for "true" in any case, so "yes" or "1" reads false,
        // while an empty value reads as the default.
        return value == null || value.isEmpty() ? defaultValue : Boolean.valueOf(value);
    }

    @Override
    public Boolean getDefaultBooleanValue(String name) throws SettingServiceException {
        String value = getDefaultValue(name);
        return value == null ? null : Boolean.valueOf(value);
    }

    @Override
    public Float getFloatValue(String name, @N Float defaultValue) {
        String value = getValueOrNull(name);
        // Text that is not a number throws NumberFormatException to the caller; only lookup
        // failures fall back to the default.
        return value == null || value.isEmpty() ? defaultValue : Float.valueOf(value);
    }

    @Override
    public Integer getIntegerValue(String name, @N Integer defaultValue) {
        String value = getValueOrNull(name);
        // The value is trimmed first, so " 42 " reads 42.
        return value == null || value.isEmpty() ? defaultValue : Integer.valueOf(value.trim());
    }

    @Override
    public Integer getIntegerValue(String name) {
        return getIntegerValue(name, null);
    }

    @Override
    public Long getLongValue(String name, @N Long defaultValue) {
        String value = getValueOrNull(name);
        return value == null || value.isEmpty() ? defaultValue : Long.valueOf(value.trim());
    }

    @Override
    public Long getLongValue(String name) {
        return getLongValue(name, null);
    }

    @Override
    public String getStringValue(String name, @N String defaultValue) {
        String value = getValueOrNull(name);
        // Unlike the other getters, an empty value is returned as is, not replaced by the default.
        return value == null ? defaultValue : value;
    }

    @Override
    public <E extends Enum> E getEnumValue(String name, @N Enum defaultValue, Class<E> enumClassType) {
        String value = getValueOrNull(name);
        if (value == null || value.isEmpty()) {
            return (E) defaultValue;
        }
        try {
            // The stored text must match a constant's name exactly, including case.
            return (E) Enum.valueOf(enumClassType, value);
        } catch (IllegalArgumentException e) {
            // An unknown constant is logged as a warning and the default is used instead of
            // failing.
            alerter.l7warn("services.setting.bad.enum", name, value);
            return (E) defaultValue;
        }
    }

    @Override
    public void setValue(String name, @N String value) throws SettingServiceException {
        store(getOwnerParameter(), name, value, true);
    }

    @Override
    public void setValueSilent(String name, @N String value) throws SettingServiceException {
        // Same as setValue, but no SettingChangedEvent is raised even when the value changes.
        store(getOwnerParameter(), name, value, false);
    }

    @Override
    public boolean exists(String name) throws SettingServiceException {
        try {
            return find(getOwnerParameter(), name) != null;
        } catch (Throwable t) {
            throw new SettingServiceException(t);
        }
    }

    @Override
    public void setValues(String... values) throws SettingServiceException {
        setValues(getOwnerParameter(), values);
    }

    /**
     * Takes names and values in turns: name, value, name, value.
     */
    @Override
    public void setValues(@N User user, String... values) throws SettingServiceException {
        if (values.length % 2 != 0) {
            // Three values, for example, are rejected before any pair is stored.
            throw new SettingServiceException(Lang.get("services.setting.odd.values", values.length));
        }
        for (int i = 0; i < values.length; i += 2) {
            // Pairs are stored in order, each through its own store call and change event.
            store(user, values[i], values[i + 1], true);
        }
    }

    /**
     * The known settings whose name contains the filter and starts with the category, both
     * optional, in name order.
     */
    @Override
    public List<SettingInfo> getSettings(@N String filter, @N String category) throws SettingServiceException {
        List<SettingInfo> result = new ArrayList<>();
        // The TreeSet sorts the names; a setting stored in the database but absent from the
        // defaults map is never listed.
        for (String name : new TreeSet<>(defaultSettingsMap.keySet())) {
            if ((filter == null || name.contains(filter)) && (category == null || name.startsWith(category))) {
                boolean password = defaultSettingsMap.get(name).isPassword();
                // For password settings both the current value and the default are left null.
                result.add(new SettingInfo(name, password ? null : getValue(name), password ? null : getDefaultValue(name)));
            }
        }
        return result;
    }

    private String getValueOrNull(String name) {
        try {
            return getValue(name);
        } catch (SettingServiceException e) {
            alerter.error(e);
            // Errors are logged and turned into null, so the typed getters use their defaults.
            return null;
        }
    }

    private String getDefaultValue(String name) {
        SettingMetadata metadata = defaultSettingsMap == null ? null : defaultSettingsMap.get(name);
        // String.valueOf turns a default that is not a string into text, for example the number 5
        // into "5".
        return metadata == null || metadata.getDefaultValue() == null ? null : String.valueOf(metadata.getDefaultValue());
    }

    private Setting find(@N User user, String name) {
        // Looks up the single row matching both the name and the user.
        return gr.getSingleByAttribute(Setting.class, null, Setting.FIELD_NAME, name, Setting.FIELD_USER, user);
    }

    private void store(@N User user, String name, @N String value, boolean publish) throws SettingServiceException {
        String oldValue;
        try {
            Setting setting = find(user, name);
            // The old value is decoded to plain text so that the comparison and the event use the
            // same form as the new value.
            oldValue = setting == null ? getDefaultValue(name) : decode(name, setting.getValue());
            if (setting == null) {
                // A new row gets its name and owner before the value is set and saved.
                setting = new Setting().setName(name).setUser(user);
            }
            gr.save(setting.setValue(encode(name, value)));
        } catch (Throwable t) {
            throw new SettingServiceException(t);
        }
        // Objects.equals treats two nulls as equal, so storing the same value, or storing the
        // default into a missing row, raises no event.
        if (publish && !Objects.equals(oldValue, value)) {
            try {
                eventService.eventInfo(EventConstants.SOURCE.SETTINGS, new SettingChangedEvent(name, oldValue, value));
            } catch (EventServiceException e) {
                // The row has already been saved when a failed event is reported.
                throw new SettingServiceException(e);
            }
        }
    }

    private boolean isPassword(String name) {
        SettingMetadata metadata = defaultSettingsMap == null ? null : defaultSettingsMap.get(name);
        return metadata != null && metadata.isPassword();
    }

    private String encode(String name, @N String value) throws Exception {
        // Null and non-password values pass through unchanged; password values are encrypted and
        // then Base64-encoded into text for the TEXT column.
        return value == null || !isPassword(name) ? value : Base64.encodeBase64String(DatabaseEncryptionUtils.encrypt(value));
    }

    private String decode(String name, @N String value) throws Exception {
        // An empty stored value is returned as is, without decryption.
        return value == null || value.isEmpty() || !isPassword(name) ? value : DatabaseEncryptionUtils.decrypt(Base64.decodeBase64(value));
    }
}
