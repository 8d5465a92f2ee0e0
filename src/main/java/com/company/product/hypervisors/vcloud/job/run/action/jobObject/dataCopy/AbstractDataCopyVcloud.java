/*
 * Shared base for vCloud data-copy actions, built on AbstractDataCopy. It injects the job, vCloud
 * discovery, plugin-DTO, transporter-VM resolver and settings services that subclasses use to
 * build plugin calls. It also gives subclasses two helpers: one turns off retry after a
 * differential-mode failure, and one reads the skip-outdated-tools setting.
 */
package com.company.product.hypervisors.vcloud.job.run.action.jobObject.dataCopy;

import com.company.product.hypervisors.vcloud.discovery.core.VcloudDiscoveryService;
import com.company.product.hypervisors.vcloud.job.run.action.dataCopy.VcloudTransporterVmResolver;
import com.company.product.hypervisors.vcloud.plugin.VcloudPluginDtoHelperService;
import com.company.product.services.job.management.core.JobService;
import com.company.product.services.job.run.jobRunner.JobObjectRunContext;
import com.company.product.services.job.run.processing.action.jobObject.dataCopy.AbstractDataCopy;
import com.company.product.services.job.run.processing.action.jobObject.dataCopy.call.RunDataCopyResponse;
import com.company.product.services.job.run.processing.service.differential.call.GetDifferentialModeResponse;
import com.company.product.services.settings.core.SettingsService;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;

public abstract class AbstractDataCopyVcloud extends AbstractDataCopy {

    @Autowired
    protected JobService jobService;
    @Autowired
    protected VcloudDiscoveryService vcloudDiscoveryService;
    @Autowired
    protected VcloudPluginDtoHelperService vcloudPluginDtoHelperService;
    @Autowired
    protected VcloudTransporterVmResolver vcloudTransporterVmResolver;

    @Autowired
    @Qualifier ("SettingsService")
    protected SettingsService settingsService;

    /**
     * Reads the GetDifferentialModeResponse from the per-object action state, so that state must
     * already be present, because it is dereferenced without a null check. When it asks for no
     * retry after the run, an alert is logged and the passed data-copy response is changed in
     * place so that it is not retried.
     */
    protected void prohibitRetryOnDifferentialError(JobObjectRunContext jobObjectRunContext, RunDataCopyResponse runDataCopyResponse) {
        GetDifferentialModeResponse differentialModeResponse = jobObjectRunContext.getActionState(GetDifferentialModeResponse.class);
        if (differentialModeResponse.isDoNotRetryAfterRun()) {
            alerter.l7info("vcloud.services.jobrunner.jo.action.data.copy.cbt.fail");

            runDataCopyResponse.setRetry(false);
        }

    }

    /**
     * Reads the system boolean setting for skipping the outdated VMware tools check, with false
     * passed as the default argument.
     */
    protected boolean isSkipVmwareToolOutdatedCheck() {
        return settingsService.getBooleanValue("system.vmware.skip.outdated.tools.checking", false);
    }
}
