/*
 * Carries the reason, a single hv type and an async flag for a stoppable ICT run on monitoring.
 * The values are set only by the constructor and read through Lombok getters.
 */
package com.company.product.services.ict.call;

import com.company.product.constants.CommonConstants;
import com.company.product.services.core.request.AbstractStoppableRequest;
import com.company.product.services.core.request.SupportsAsyncExecution;
import com.company.product.services.ict.IctService;
import lombok.Getter;

@Getter
public class RunIctOnMonitoringRequest extends AbstractStoppableRequest implements SupportsAsyncExecution {

    private IctService.REASON reason;
    /**
     * One hv type, unlike the list in the all-jobs request; it is stored as given, with no NONE
     * handling.
     */
    private CommonConstants.HvType hvType;
    private boolean async;

    public RunIctOnMonitoringRequest(IctService.REASON reason, CommonConstants.HvType hvType, boolean async) {
        this.reason = reason;
        this.async = async;
        this.hvType = hvType;
    }
}
