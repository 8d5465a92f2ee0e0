/*
 * Base class for services that decide how a job run should use differential tracking. Each
 * subclass turns an AbstractGetDifferentialModeRequest into a GetDifferentialModeResponse through
 * getDifferentialMode. The alerter, resolver, licensing and event-rendering services are injected
 * into protected fields that subclasses share. The helper methods let a subclass inspect the
 * plugin call error history and raise job events. alarm sends an event at error severity and
 * notification at warning severity, both under the job-execution source, and the describe
 * overloads build the JobTypeDescriptor those events carry.
 */
package com.company.product.services.job.run.processing.service.differential;

import com.company.product.api.plugin.misc.call.ExtendedCallResult;
import com.company.product.constants.CommonConstants;
import com.company.product.services.core.dao.GenericResolver;
import com.company.product.services.event.EventConstants;
import com.company.product.services.event.core.interfaces.BasicEvent;
import com.company.product.services.event.core.interfaces.JobAware;
import com.company.product.services.event.rendering.EventRenderingService;
import com.company.product.services.event.rendering.descriptor.JobTypeDescriptor;
import com.company.product.services.job.run.processing.service.differential.call.AbstractGetDifferentialModeRequest;
import com.company.product.services.job.run.processing.service.differential.call.GetDifferentialModeResponse;
import com.company.product.services.licensing.core.LicensingService;
import com.company.product.services.util.logging.Alerter;

import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;

public abstract class AbstractDifferentialSelectionService {

    @Autowired
    @Qualifier("AlerterJobs")
    protected Alerter alerter;

    @Autowired
    protected GenericResolver gr;

    @Autowired
    protected LicensingService licensingService;

    @Autowired
    protected EventRenderingService eventRenderingService;

    /**
     * Each concrete selection service implements this. The request carries the VM, job, retry
     * state and requested modes, and the response carries the chosen mode and fallback action.
     */
    public abstract GetDifferentialModeResponse getDifferentialMode(AbstractGetDifferentialModeRequest request);

    /**
     * Returns true only when the last entry in the history is HYPERVISOR_DIFFERENTIAL_ERROR, and
     * an empty history gives false. The list must not be null. For example, [another reason,
     * HYPERVISOR_DIFFERENTIAL_ERROR] yields true, while [HYPERVISOR_DIFFERENTIAL_ERROR, another
     * reason] yields false.
     */
    protected boolean isCbtErrorOnLastCall(List<ExtendedCallResult.REASON> pluginCallErrorHistory) {
        return !pluginCallErrorHistory.isEmpty() && ExtendedCallResult.REASON.HYPERVISOR_DIFFERENTIAL_ERROR.equals(pluginCallErrorHistory.get(pluginCallErrorHistory.size() - 1));
    }

    public <T extends BasicEvent & JobAware> void alarm(T event) {
        alerter.alarmError(EventConstants.SOURCE.JOB_EXECUTION, event);
    }

    public JobTypeDescriptor describe(EventConstants.ACTIVITY activity, CommonConstants.HvType hvType) {
        return eventRenderingService.describe(activity, hvType);
    }

    public <T extends BasicEvent & JobAware> void notification(T event) {
        alerter.alarmWarning(EventConstants.SOURCE.JOB_EXECUTION, event);
    }

    /**
     * Same as the two-argument describe, but also hands the source vid to the rendering service.
     */
    public JobTypeDescriptor describe(EventConstants.ACTIVITY activity, CommonConstants.HvType hvType, String sourceVid) {
        return eventRenderingService.describe(activity, hvType, sourceVid);
    }
}
