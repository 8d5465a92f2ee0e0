/*
 * Runs Active Directory synchronization as a periodic task on the master-tenant schedule. Each run
 * checks two licensing properties, advanced user roles first and then AD integration, and calls
 * synchronizeActiveDirectory only when both are allowed. An AdGroupServiceException from that call
 * is sent to the alerter rather than rethrown.
 */
package com.company.product.services.security.ad.core;

import com.company.product.api.licensing.LicensingConstants;
import com.company.product.services.core.service.MasterTenantPeriodicUpdateService;
import com.company.product.services.i18n.Lang;
import com.company.product.services.licensing.core.LicensingService;
import com.company.product.services.security.ad.adgroup.core.AdGroupServiceException;
import com.company.product.services.util.logging.Alerter;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Service;

/**
 * Monitor Active Directory events (periodic task only for now)
 */

@Service
public class ActiveDirectoryEventHandlingService extends MasterTenantPeriodicUpdateService {

    @Autowired
    private ActiveDirectoryService activeDirectoryService;

    @Autowired
    private LicensingService licensingService;

    @Autowired
    @Qualifier("AlerterUsersRoles")
    private Alerter alerter;


    @Override
    protected String getActionName() {
        // Returns translated text, whereas getKeyDescription returns the same key untranslated.
        return Lang.get("services.active.directory.operation.refresh");
    }

    @Override
    public void runPeriodicDiscovery() {
        try {
            // service only enabled if advanced user roles is on
            if (!licensingService.canDo(LicensingConstants.PROPERTY.AUTH_ALLOW_ADVANCED_USERS_ROLES, false)) {
                return;
            }
            // service only enabled if ad integration is on.
            if (!licensingService.canDo(LicensingConstants.PROPERTY.AUTH_ALLOW_AD_INTEGRATION, false)) {
                return;
            }
            activeDirectoryService.synchronizeActiveDirectory();
        } catch (AdGroupServiceException e) {
            // Catching here lets the periodic run end normally after the error is reported.
            alerter.error(e);
        }
    }

    @Override
    protected String getKeyDescription() {
        return "services.active.directory.operation.refresh";
    }

    @Override
    protected String getKeyFreq() {
        // Returns the key of the frequency setting, not a frequency value.
        return "system.active.directory.discovery.frequency";
    }
}
