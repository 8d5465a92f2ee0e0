/*
 * Result of a visual notification query: two error totals plus per-type and per-hypervisor state
 * maps, held in final fields with getters and toString generated by Lombok.
 */
package com.company.product.services.notification.visual.core.call;

import com.company.product.constants.CommonConstants;
import com.company.product.services.notification.visual.core.integration.VisualNotificationServiceIntegration;
import com.company.product.services.notification.visual.core.integration.call.VisualNotificationStateResponse;

import java.util.Map;

import lombok.Getter;
import lombok.ToString;

@ToString
@Getter
public class GetNotificationStateResponse {

    /**
     * As built by the service, this is the sum of configuration-related general errors and all
     * hypervisor errors.
     */
    private final int totalErrors;
    private final int totalInventoryErrors;
    private final Map<VisualNotificationServiceIntegration.TYPE, VisualNotificationStateResponse> state;
    private final Map<CommonConstants.HvType, VisualNotificationStateResponse> hypervisorState;

    public GetNotificationStateResponse(int totalErrors, int totalInventoryErrors, Map<VisualNotificationServiceIntegration.TYPE, VisualNotificationStateResponse> state, Map<CommonConstants.HvType, VisualNotificationStateResponse> hypervisorState) {
        this.totalErrors = totalErrors;
        this.totalInventoryErrors = totalInventoryErrors;
        // The maps are stored as passed, without copying, so the disabled case holds immutable
        // empty maps.
        this.state = state;
        this.hypervisorState = hypervisorState;
    }
}
