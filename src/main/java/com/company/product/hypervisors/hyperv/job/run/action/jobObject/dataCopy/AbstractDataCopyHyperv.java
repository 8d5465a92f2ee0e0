/*
 * Base for the Hyper-V data copy actions. It injects the discovery, plugin DTO helper and
 * quiescing services that its subclasses use to build plugin calls. It also adds a helper that
 * stops a data copy from being retried after a differential tracking error.
 */
package com.company.product.hypervisors.hyperv.job.run.action.jobObject.dataCopy;

import com.company.product.api.plugin.factory.services.vss.QuiescingService;
import com.company.product.hypervisors.hyperv.discovery.core.HypervDiscoveryService;
import com.company.product.hypervisors.hyperv.plugin.HypervPluginDtoHelperService;
import com.company.product.services.job.run.jobRunner.JobObjectRunContext;
import com.company.product.services.job.run.processing.action.jobObject.dataCopy.AbstractDataCopy;
import com.company.product.services.job.run.processing.action.jobObject.dataCopy.call.RunDataCopyResponse;
import com.company.product.services.job.run.processing.service.differential.call.GetDifferentialModeResponse;

import org.springframework.beans.factory.annotation.Autowired;

public abstract class AbstractDataCopyHyperv extends AbstractDataCopy {

    @Autowired
    protected HypervDiscoveryService hypervDiscoveryService;

    @Autowired
    protected HypervPluginDtoHelperService hypervPluginDtoHelperService;

    @Autowired
    protected QuiescingService quiescingService;

    /**
     * Expects an earlier action to have stored a GetDifferentialModeResponse in the context,
     * because that state is read and dereferenced with no null check.
     */
    protected void prohibitRetryOnDifferentialError(JobObjectRunContext context, RunDataCopyResponse response) {
        GetDifferentialModeResponse differentialModeResponse = context.getActionState(GetDifferentialModeResponse.class);
        // The retry flag is cleared only when the differential mode step asked for no retry after
        // the run. In that case an info alert is logged as well. Otherwise the response is left as
        // it was.
        if (differentialModeResponse.isDoNotRetryAfterRun()) {
            alerter.l7info("hyperv.services.jobrunner.jo.action.data.copy.rct.fail");
            response.setRetry(false);
        }
    }
}
