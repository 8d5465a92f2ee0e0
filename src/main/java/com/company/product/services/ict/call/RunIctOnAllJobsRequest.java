/*
 * Describes a stoppable request to run ICT on all managed jobs, carrying a reason, an async flag
 * and the hv types to consider. The two static factories differ only in the async flag they pass
 * to the public constructor. The constructor normalises the hv type list so that any non-empty
 * selection also contains NONE.
 */
package com.company.product.services.ict.call;

import com.company.product.constants.CommonConstants;
import com.company.product.services.core.request.AbstractStoppableRequest;
import com.company.product.services.core.request.SupportsAsyncExecution;
import com.company.product.services.ict.IctService;
import lombok.Getter;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * ICT on all managed jobs
 */
@Getter
public class RunIctOnAllJobsRequest extends AbstractStoppableRequest implements SupportsAsyncExecution {

    private boolean async;
    private IctService.REASON reason;

    /**
     * List of hv types that should be taken into consideration
     */
    private List<CommonConstants.HvType> hvTypes;

    /**
     * For example, async(reason, T) for a single type T other than NONE yields async true and
     * hvTypes [T, NONE].
     */
    public static RunIctOnAllJobsRequest async(IctService.REASON reason, CommonConstants.HvType... hvTypes) {
        return new RunIctOnAllJobsRequest(reason, true, hvTypes);
    }

    public static RunIctOnAllJobsRequest sync(IctService.REASON reason, CommonConstants.HvType... hvTypes) {
        return new RunIctOnAllJobsRequest(reason, false, hvTypes);
    }

    public RunIctOnAllJobsRequest(IctService.REASON reason, boolean async, CommonConstants.HvType... hvTypes) {
        this.reason = reason;
        this.async = async;
        // Copied into an ArrayList because the list from Arrays.asList has a fixed size, and the
        // add of NONE below would throw UnsupportedOperationException on it.
        this.hvTypes = new ArrayList<>(Arrays.asList(hvTypes));
        // An empty list is left empty, and a list that already holds NONE is left as given, so
        // NONE is never added twice.
        if (this.hvTypes.isEmpty() || this.hvTypes.contains(CommonConstants.HvType.NONE)) {
            return;
        }

        // once specific hv types are requested, NONE is always included as well
        this.hvTypes.add(CommonConstants.HvType.NONE);
    }
}
