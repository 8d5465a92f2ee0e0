/*
 * Builds a summary of visual notification states by asking each registered integration for its
 * counts. A master-level setting can switch the whole feature off, in which case an empty summary
 * is returned. Otherwise general integrations and hypervisor integrations are visited in two
 * separate passes, each filtered by the caller's permissions. Their error counts are added into an
 * overall total and an inventory-only total.
 */
package com.company.product.services.notification.visual.core;

import com.company.product.constants.CommonConstants;
import com.company.product.services.authentication.core.AuthenticationInfoService;
import com.company.product.services.authentication.runas.closures.RunAsClosure;
import com.company.product.services.integration.IntegrationHolder;
import com.company.product.services.integration.IntegrationLocatorService;
import com.company.product.services.notification.visual.core.call.GetNotificationStateResponse;
import com.company.product.services.notification.visual.core.integration.HypervisorVisualNotificationServiceIntegration;
import com.company.product.services.notification.visual.core.integration.VisualNotificationServiceIntegration;
import com.company.product.services.notification.visual.core.integration.call.VisualNotificationStateResponse;
import com.company.product.services.settings.core.SettingsService;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Service;

@Service
public class VisualNotificationService {

    @Autowired
    private IntegrationLocatorService integrationLocatorService;

    @Autowired
    @Qualifier("SettingsService")
    private SettingsService settingsService;

    public GetNotificationStateResponse getNotificationState() throws VisualNotificationServiceException {
        try {
            //check whether the service is disabled
            boolean disabled = (Boolean) new RunAsClosure() {
                @Override
                public <T> T execute() throws Exception {
                    return (T) settingsService.getBooleanValue("system.visual.notification.service.disable", false);
                }
            }.runAsMasterSystemNoException();

            return disabled ? createEmptyResponse() : createNotificationStateResponse();
        } catch (Throwable t) {
            throw new VisualNotificationServiceException(t);
        }
    }

    private GetNotificationStateResponse createEmptyResponse() {
        // Zero counts and empty maps make a disabled service look like one with nothing to report.
        return new GetNotificationStateResponse(0, 0, Collections.emptyMap(), Collections.emptyMap());
    }

    private GetNotificationStateResponse createNotificationStateResponse() throws VisualNotificationServiceException {
        int totalErrors = 0;

        Map<VisualNotificationServiceIntegration.TYPE, VisualNotificationStateResponse> stateMap = new HashMap<>();
        IntegrationHolder<VisualNotificationServiceIntegration> integrations = integrationLocatorService.getIntegrations(VisualNotificationServiceIntegration.class);
        for (Enum type : integrations.getIntegrationKeys()) {
            VisualNotificationServiceIntegration integration = integrations.get(type);
            String permissionAttribute = integration.getPermissionAttribute();
            // A null permission attribute means no check, so the integration is always included.
            if (permissionAttribute != null) {
                //check if the operation is allowed
                if (!AuthenticationInfoService.hasPermission(permissionAttribute)) {
                    continue;
                }
            }

            VisualNotificationStateResponse state = integration.getNotificationState();
            // Keys are cast to TYPE, so a key of another enum in this holder throws
            // ClassCastException, which getNotificationState wraps.
            stateMap.put((VisualNotificationServiceIntegration.TYPE) type, state);
            // Only configuration-related states add to totalErrors; the state is stored in the map
            // either way.
            if (integration.isRelatedToConfiguration()) {
                totalErrors += state.getErrorCount();
            }
        }

        int totalInventoryErrors = 0;
        Map<CommonConstants.HvType, VisualNotificationStateResponse> hypervisorStateMap = new HashMap<>();
        IntegrationHolder<HypervisorVisualNotificationServiceIntegration> hypervisorIntegrations = integrationLocatorService.getIntegrations(HypervisorVisualNotificationServiceIntegration.class);
        for (Enum hvType : hypervisorIntegrations.getIntegrationKeys()) {
            HypervisorVisualNotificationServiceIntegration integration = hypervisorIntegrations.get(hvType);
            //check if the operation is allowed
            if (AuthenticationInfoService.hasPermission(integration.getPermissionAttribute())) {
                VisualNotificationStateResponse state = integration.getNotificationState();
                hypervisorStateMap.put((CommonConstants.HvType) hvType, state);
                // Hypervisor errors count in both totals. For example, JOB with 2 errors, LICENSE
                // with 1 error and not configuration-related, and one hypervisor with 3 errors
                // give totalErrors 5 and totalInventoryErrors 3. Running counts are never summed.
                totalErrors += state.getErrorCount();
                totalInventoryErrors += state.getErrorCount();
            }
        }
        return new GetNotificationStateResponse(totalErrors, totalInventoryErrors, stateMap, hypervisorStateMap);
    }
}
