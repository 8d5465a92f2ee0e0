/*
 * Contract for hypervisor-specific notification sources; unlike the general contract it defaults
 * to a fixed inventory permission, and the service always checks it before counting errors.
 */
package com.company.product.services.notification.visual.core.integration;

import com.company.product.services.notification.visual.core.VisualNotificationServiceException;
import com.company.product.services.notification.visual.core.integration.call.VisualNotificationStateResponse;

public interface HypervisorVisualNotificationServiceIntegration {

    VisualNotificationStateResponse getNotificationState() throws VisualNotificationServiceException;

    default String getPermissionAttribute() {
        return "PERMISSION_SHOW_CONFIGURATION_INVENTORY";
    }
}
