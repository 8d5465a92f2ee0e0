/*
 * Caches the values of a subclass-chosen set of settings for each tenant and keeps them current
 * from setting-change events. A tenant's map is loaded lazily on first read, through the settings
 * service run as system for that tenant, and is updated in place when a SettingChangedEvent names
 * a monitored setting. The protected accessors, the loader and the event handler all run under one
 * lock on the shared holder. Disabling a tenant drops its map, and the next read reloads it.
 */
package com.company.product.services.settings.util;

import com.company.product.services.authentication.runas.closures.RunAsClosure;
import com.company.product.services.core.annotations.N;
import com.company.product.services.event.annotations.EventListener;
import com.company.product.services.event.core.EventService;
import com.company.product.services.multitenancy.core.MultitenancyInfoService;
import com.company.product.services.multitenancy.core.lifecycle.TenantLifecycleAware;
import com.company.product.services.multitenancy.core.lifecycle.TenantLifecycleRequest;
import com.company.product.services.multitenancy.util.TenantLocal;
import com.company.product.services.settings.core.SettingsService;
import com.company.product.services.settings.core.events.SettingChangedEvent;

import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;

public abstract class AbstractSettingResolver implements TenantLifecycleAware {

    @Autowired
    @Qualifier("SettingsService")
    private SettingsService settingsService;

    @Autowired
    private EventService eventService;

    /**
     * Holds one name-to-value map per tenant and also serves as the single lock for all tenants,
     * so readers of different tenants wait on each other.
     */
    private final TenantLocal<Map<String, Object>> settings = new TenantLocal<>();

    /**
     * Method automatically injects listeners with {@link EventService}.
     */
    @Override
    public void tenantEnable(TenantLifecycleRequest request) throws Exception {
        // Listeners are registered only when the master tenant is enabled at startup, so later
        // tenant enables do not add this instance again.
        if(request.isStartup() && request.isMasterTenant()) {
            this.eventService.addListenersForInstance(this);
        }
    }

    @Override
    public void tenantDisable(TenantLifecycleRequest request) throws Exception {
        // Dropping the map forces a fresh load from the settings service the next time that tenant
        // reads.
        this.settings.remove(request.getTid());
    }

    /**
     * Handle when a {@link SettingChangedEvent} is received.
     *
     * @param event The event fired by @{@link SettingsService} when some setting is changed.
     */
    @EventListener
    private void onSettingChanged(SettingChangedEvent event) {
        Set<String> monitoredSetting = getMonitoredSettings();
        // Ignores when the settings is not monitored.
        if(!monitoredSetting.contains(event.getName())) {
            // Names outside the subclass set are never cached, so their changes are ignored.
            return;
        }

        // Updates internal settings.
        synchronized(this.settings) {
            // If this tenant has no map yet it is loaded first, and the new value then overwrites
            // the loaded one.
            Map<String, Object> settings = getCurrentSettings();
            settings.put(event.getName(), event.getNewValue());
        }
    }

    protected Object getSettingValue(String name) {
        synchronized(this.settings) {
            Map<String, Object> settings = getCurrentSettings();
            // Returns null both for a name that is not cached and for a cached setting whose value
            // is null.
            return (settings != null ? settings.get(name) : null);
        }
    }

    /**
     * Method that returns a map of requested settings.
     * The settings to be returned is concrete classes resposability.
     *
     * @return A copy of the settings map.
     */
    protected Map<String, Object> getRawSettings() {
        synchronized(this.settings) {
            Map<String, Object> settings = getCurrentSettings();
            // The copy lets callers iterate or change it without holding the lock; with no map an
            // immutable empty map is returned.
            return (settings != null ? new HashMap<>(settings) : Collections.emptyMap());
        }
    }

    /**
     * Returns true as soon as one cached entry has a non-null value and a key in the given set; a
     * null set accepts any key. With {a=null, b="x"}, the set {a} gives false, {b} gives true and
     * null gives true; an empty or missing map gives false.
     */
    protected Boolean hasNonNullValue(@N Set<String> settingsToBeNonNull) {
        synchronized(this.settings) {
            Map<String, Object> settings = getCurrentSettings();
            if(settings == null || settings.isEmpty()) {
                return false;
            }

            for(Map.Entry<String, Object> entry: settings.entrySet()) {
                if(entry.getValue() != null && (settingsToBeNonNull == null || settingsToBeNonNull.contains(entry.getKey()))) {
                    return true;
                }
            }

            return false;
        }
    }

    /**
     * Every caller already holds the lock, so at most one load runs at a time.
     */
    private Map<String, Object> getCurrentSettings() {
        Map<String, Object> settings = this.settings.get();
        if(settings == null) {
            updateInfoFor(MultitenancyInfoService.getTenantIdentifier());
            settings = this.settings.get();
        }

        return settings;
    }


    private void updateInfoFor(String tid) {

        // Retrieves value (IMPORTANT: using list to mantain order!)
        new RunAsClosure() {
            @Override
            public <T> T execute() throws Exception {
                // The LinkedHashSet fixes an iteration order so each returned value can be matched
                // to its key by position.
                Set<String> keys = new LinkedHashSet<>(getMonitoredSettings());
                List<String> values = settingsService.getValues(keys);
                Map<String, Object> value = new HashMap<>(values.size());
                // getValues must return one value per key in the same order; keys [a, b] with
                // values ["1", "2"] give {a=1, b=2}.
                int counter = 0;
                for(String key: keys) {
                    value.put(key, values.get(counter++));
                }
                settings.set(value);
                return null;
            }
        }.runAsSystemNoException(tid);
    }

    /**
     * Concrete classes set the list of settings names that can be monitored/cached.
     *
     * @return The list of monitored setting.
     */
    protected abstract Set<String> getMonitoredSettings();
}
