/*
 * Ties the shared select-and-lock transporters step to VMware by handing it the VMware transporter
 * selection service and the job types it accepts. It is a prototype-scoped component registered
 * under a VMware site-recovery name, so each lookup gets a new instance.
 */
package com.company.product.hypervisors.vmware.job.run.action.siteRecovery;

import com.company.product.hypervisors.vmware.job.run.action.transporter.VmwareTransporterSelectionService;
import com.company.product.services.job.management.core.model.Job;
import com.company.product.services.job.run.processing.action.siteRecovery.AbstractSelectAndLockTransporters;
import com.company.product.services.job.run.processing.service.transporterDetection.AbstractTransporterSelectionService;
import com.company.product.utils.CollectionUtils;

import java.util.Set;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

@Component("SiteRecoveryVmwareSelectAndLockTransporters")
@Scope("prototype")
public class SelectAndLockTransporters extends AbstractSelectAndLockTransporters  {

    @Autowired
    protected VmwareTransporterSelectionService vmwareTransporterSelectionService;

    /**
     * A fixed set of four job types, static and shared by all instances, that this step reports as
     * supported.
     */
    private static final Set<Job.TYPE> SUPPORTED_JOB_TYPE = CollectionUtils.set(Job.TYPE.BACKUP, Job.TYPE.REPLICATION, Job.TYPE.RECOVERY_VMS, Job.TYPE.FLASH_BOOT);

    @Override
    protected Set<Job.TYPE> getSupportedJobTypes() {
        return SUPPORTED_JOB_TYPE;
    }

    @Override
    protected AbstractTransporterSelectionService getService() {
        // The injected VMware service is returned as the general selection service type that the
        // base step works with.
        return vmwareTransporterSelectionService;
    }
}
