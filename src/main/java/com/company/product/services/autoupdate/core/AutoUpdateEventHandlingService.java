/*
 * Acts once, at the master tenant's startup. It reads the update state name left in the settings
 * and hands it to AutoUpdateService, which loads it into memory and writes it back. A state that
 * was still in progress when the product stopped is turned into a failure with the interrupted
 * message.
 */
package com.company.product.services.autoupdate.core;

import com.company.product.services.autoupdate.core.dto.AutoUpdateState;
import com.company.product.services.i18n.Lang;
import com.company.product.services.multitenancy.core.lifecycle.TenantLifecycleAware;
import com.company.product.services.multitenancy.core.lifecycle.TenantLifecycleRequest;
import com.company.product.services.settings.core.SettingsConstants;
import com.company.product.services.settings.core.SettingsService;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Service;

/**
 * On startup of the master tenant, takes over the stored update state; a download or an update
 * that was running when the product stopped is marked as failed.
 */
@Service
public class AutoUpdateEventHandlingService implements TenantLifecycleAware {

    @Autowired
    private AutoUpdateService autoUpdateService;

    @Autowired
    @Qualifier("SettingsService")
    private SettingsService settingsService;

    @Override
    public void tenantEnable(TenantLifecycleRequest request) throws Exception {
        // Other tenants and later enable events are ignored.
        if (!(request.isMasterTenant() && request.isStartup())) {
            return;
        }
        String stored = settingsService.getValue(SettingsConstants.SYSTEM_AUTO_UPDATE_STATE);
        AutoUpdateState.STATE state;
        try {
            // A missing value, or a name that matches no constant, gives ABSENT rather than an
            // exception.
            state = stored == null ? AutoUpdateState.STATE.ABSENT : AutoUpdateState.STATE.valueOf(stored);
        } catch (IllegalArgumentException e) {
            state = AutoUpdateState.STATE.ABSENT;
        }
        // DOWNLOADING is tested before isRunning, so an interrupted download is reported as a
        // download failure. Any other running state becomes a product update failure.
        if (AutoUpdateState.STATE.DOWNLOADING.equals(state)) {
            autoUpdateService.updateState(AutoUpdateState.STATE.DOWNLOAD_FAILED, Lang.get("autoupdate.interrupted"), null);
        } else if (state.isRunning()) {
            autoUpdateService.updateState(AutoUpdateState.STATE.UPDATE_PRODUCT_FAILED, Lang.get("autoupdate.interrupted"), null);
        } else {
            // A state that is not running is taken over as it was, with no failure reason and no
            // progress listener.
            autoUpdateService.updateState(state, null, null);
        }
    }
}
