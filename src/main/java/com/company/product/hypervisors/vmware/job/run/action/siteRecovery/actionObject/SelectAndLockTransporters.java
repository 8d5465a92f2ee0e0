/*
 * Supplies the VMware-specific pieces that the inherited select-and-lock transporter logic needs:
 * the job types it accepts and the transporter selection service it should use. The bean is
 * prototype scoped, so Spring creates a new instance for each lookup.
 */
package com.company.product.hypervisors.vmware.job.run.action.siteRecovery.actionObject;

import com.company.product.hypervisors.vmware.job.run.action.transporter.VmwareTransporterSelectionService;
import com.company.product.services.job.management.core.model.Job;
import com.company.product.services.job.run.processing.action.siteRecovery.actionObject.AbstractSelectAndLockTransporters;
import com.company.product.services.job.run.processing.service.transporterDetection.AbstractTransporterSelectionService;
import com.company.product.utils.CollectionUtils;

import java.util.Set;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

@Component("SiteRecoveryVmwareActionObjectSelectAndLockTransporters")
@Scope("prototype")
public class SelectAndLockTransporters extends AbstractSelectAndLockTransporters {
    @Autowired
    protected VmwareTransporterSelectionService vmwareTransporterSelectionService;

    /**
     * One set of four job types, built once and returned by getSupportedJobTypes. It is shared by
     * every instance, so a change to it would affect them all.
     */
    private static final Set<Job.TYPE> SUPPORTED_JOB_TYPE = CollectionUtils.set(
            Job.TYPE.BACKUP, Job.TYPE.REPLICATION, Job.TYPE.RECOVERY_VMS, Job.TYPE.FLASH_BOOT
    );

    @Override
    protected Set<Job.TYPE> getSupportedJobTypes() {
        return SUPPORTED_JOB_TYPE;
    }

    @Override
    protected AbstractTransporterSelectionService getService() {
        return vmwareTransporterSelectionService;
    }
}
