/*
 * Contract for general notification sources, keyed by TYPE. By default an integration needs no
 * permission and its errors count toward the total; override getPermissionAttribute or
 * isRelatedToConfiguration to change either.
 */
package com.company.product.services.notification.visual.core.integration;

import com.company.product.services.notification.visual.core.VisualNotificationServiceException;
import com.company.product.services.notification.visual.core.integration.call.VisualNotificationStateResponse;

public interface VisualNotificationServiceIntegration {

    public enum TYPE {
        JOB,
        INVENTORY,
        TRANSPORTER,
        REPOSITORY,
        TAPE,
        ACTIVITY,
        LICENSE,
        MONITORING
    }

    default String getPermissionAttribute() {
        return null;
    }

    VisualNotificationStateResponse getNotificationState() throws VisualNotificationServiceException;

    default boolean isRelatedToConfiguration() {
        return true;
    }
}
