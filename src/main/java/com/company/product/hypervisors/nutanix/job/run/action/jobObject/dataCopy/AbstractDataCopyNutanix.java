/*
 * Shared base for Nutanix data copy actions that gives subclasses injected Nutanix discovery and
 * plugin DTO helper services. Its one helper reads the differential mode response stored earlier
 * in the object's run context. When that response says not to retry after the run, the helper logs
 * an info message and turns retry off on the data copy response.
 */
package com.company.product.hypervisors.nutanix.job.run.action.jobObject.dataCopy;

import com.company.product.hypervisors.nutanix.discovery.core.NutanixDiscoveryService;
import com.company.product.hypervisors.nutanix.plugin.NutanixPluginDtoHelperService;
import com.company.product.services.job.run.jobRunner.JobObjectRunContext;
import com.company.product.services.job.run.processing.action.jobObject.dataCopy.AbstractDataCopy;
import com.company.product.services.job.run.processing.action.jobObject.dataCopy.call.RunDataCopyResponse;
import com.company.product.services.job.run.processing.service.differential.call.GetDifferentialModeResponse;

import org.springframework.beans.factory.annotation.Autowired;

public abstract class AbstractDataCopyNutanix
    extends AbstractDataCopy
{
    @Autowired
    protected NutanixDiscoveryService nutanixDiscoveryService;

    @Autowired
    protected NutanixPluginDtoHelperService nutanixPluginDtoHelperService;

    /**
     * Call this only after a GetDifferentialModeResponse has been stored in the context, because
     * the result of getActionState is used without a null check. The helper only ever clears
     * retry: when the flag is false, the response keeps whatever retry setting it already had.
     */
    protected void prohibitRetryOnDifferentialError(
        JobObjectRunContext jobObjectRunContext,
        RunDataCopyResponse response)
    {
        GetDifferentialModeResponse getDifferentialModeResponse
            = jobObjectRunContext.getActionState(GetDifferentialModeResponse.class);
        if (getDifferentialModeResponse.isDoNotRetryAfterRun())
        {
            alerter.l7info("nutanix.services.jobrunner.jo.action.data.copy.cbt.fail");
            response.setRetry(false);
        }
    }
}
