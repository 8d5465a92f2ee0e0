/*
 * Runs the localization start-up maintenance when the master tenant is enabled at startup. Three
 * service calls run in a fixed order: import bundles from user data, restore corrupted modules
 * from backup, then upgrade all modules. Each call has its own wrapper, so a failure is sent to
 * the alerter and the later steps still run.
 */
package com.company.product.services.util.expert.localization.core;

import com.company.product.services.multitenancy.core.lifecycle.TenantLifecycleAware;
import com.company.product.services.multitenancy.core.lifecycle.TenantLifecycleRequest;
import com.company.product.services.util.logging.Alerter;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Service;

@Service
public class ExpertLocalizationEventHandlingService implements TenantLifecycleAware {

    @Autowired
    @Qualifier("AlerterMain")
    private Alerter alerter;

    @Autowired
    private ExpertLocalizationService expertLocalizationService;


    @Override
    public void tenantEnable(TenantLifecycleRequest request) throws Exception {
        // Other tenants, and enables that are not at startup, skip all three steps.
        if (request.isMasterTenant()) {
            if (request.isStartup()) {
                importLocalizationBundlesFromUserdata();
                restoreCorruptedLocalizationModulesFromBackup();
                upgradeAllLocalizationModules();
            }
        }
    }

    private void importLocalizationBundlesFromUserdata() {
        // The exception is reported and not rethrown, so this step can never make tenantEnable
        // fail.
        try {
            expertLocalizationService.importLocalizationBundlesFromUserdata();
        } catch (Exception e) {
            alerter.error(e);
        }
    }

    private void restoreCorruptedLocalizationModulesFromBackup() {
        try {
            expertLocalizationService.restoreCorruptedLocalizationModulesFromBackup();
        } catch (Exception e) {
            alerter.error(e);
        }
    }

    private void upgradeAllLocalizationModules() {
        try {
            expertLocalizationService.upgradeAllLocalizationModules();
        } catch (Exception e) {
            alerter.error(e);
        }
    }
}
