/*
 * Holds a notification type and a permission name to check, set through chained setters that
 * return the same instance, with getters and toString from Lombok; both fields stay null until
 * set.
 */
package com.company.product.services.notification.visual.core.integration.call;

import com.company.product.services.notification.visual.core.integration.VisualNotificationServiceIntegration;

import lombok.Getter;
import lombok.ToString;

@ToString
@Getter
public class VisualNotificationStateRequest {

    private VisualNotificationServiceIntegration.TYPE type;
    private String permissionCheck;

    public VisualNotificationStateRequest setType(VisualNotificationServiceIntegration.TYPE type) {
        this.type = type;
        return this;
    }

    public VisualNotificationStateRequest setPermissionCheck(String permissionCheck) {
        this.permissionCheck = permissionCheck;
        return this;
    }
}
