/*
 * Supplies the Hyper-V parts to the shared select-and-lock transporter step: the transporter
 * selection service to use and the set of job types it accepts.
 */
package com.company.product.hypervisors.hyperv.job.run.action.siteRecovery.actionObject;

import com.company.product.hypervisors.hyperv.job.run.action.transporter.HypervTransporterSelectionService;
import com.company.product.services.job.management.core.model.Job;
import com.company.product.services.job.run.processing.action.siteRecovery.actionObject.AbstractSelectAndLockTransporters;
import com.company.product.services.job.run.processing.service.transporterDetection.AbstractTransporterSelectionService;
import com.company.product.utils.CollectionUtils;

import java.util.Set;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

@Component("SiteRecoveryHypervActionObjectSelectAndLockTransporters")
@Scope("prototype")
public class SelectAndLockTransporters extends AbstractSelectAndLockTransporters {

    @Autowired
    protected HypervTransporterSelectionService hypervTransporterSelectionService;

    /**
     * Fixed set of four job types: backup, replication, VM recovery and flash boot. The same
     * static instance is returned on every call.
     */
    private static final Set<Job.TYPE> SUPPORTED_JOB_TYPE = CollectionUtils.set(
            Job.TYPE.BACKUP,
            Job.TYPE.REPLICATION,
            Job.TYPE.RECOVERY_VMS,
            Job.TYPE.FLASH_BOOT
    );

    @Override
    protected Set<Job.TYPE> getSupportedJobTypes() {
        return SUPPORTED_JOB_TYPE;
    }

    @Override
    protected AbstractTransporterSelectionService getService() {
        // The Hyper-V selection service is injected here and handed to the base class through this
        // method.
        return hypervTransporterSelectionService;
    }
}
