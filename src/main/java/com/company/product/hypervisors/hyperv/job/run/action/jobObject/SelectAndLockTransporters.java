/*
 * Hyper-V version of the step that picks and locks transporters for a job object. The shared base
 * class does the selection and locking. This subclass supplies the job types it accepts, the
 * Hyper-V selection service the base calls through getService, and a fixed run weight.
 */
package com.company.product.hypervisors.hyperv.job.run.action.jobObject;

import com.company.product.hypervisors.hyperv.job.run.action.transporter.HypervTransporterSelectionService;
import com.company.product.services.job.management.core.model.Job;
import com.company.product.services.job.run.jobRunner.JobObjectRunContext;
import com.company.product.services.job.run.processing.action.jobObject.AbstractSelectAndLockTransporters;
import com.company.product.services.job.run.processing.service.transporterDetection.AbstractTransporterSelectionService;
import com.company.product.utils.CollectionUtils;

import java.util.Set;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

/**
 * Prototype scope makes Spring build a new instance each time this bean name is looked up, so
 * instances do not share state.
 */
@Component(SelectAndLockTransporters.BEAN_NAME)
@Scope("prototype")
public class SelectAndLockTransporters extends AbstractSelectAndLockTransporters {
    public final static String BEAN_NAME = "HypervSelectAndLockTransporters";
    @Autowired
    protected HypervTransporterSelectionService hypervTransporterSelectionService;

    /**
     * The five job types this step accepts, handed to the base class through getSupportedJobTypes.
     */
    private final static Set<Job.TYPE> SUPPORTED_JOB_TYPE = CollectionUtils.set(
            Job.TYPE.BACKUP,
            Job.TYPE.REPLICATION,
            Job.TYPE.RECOVERY_VMS,
            Job.TYPE.FLASH_BOOT,
            Job.TYPE.REPLICA_FAILBACK
    );

    @Override
    protected Set<Job.TYPE> getSupportedJobTypes() {
        return SUPPORTED_JOB_TYPE;
    }

    @Override
    protected AbstractTransporterSelectionService getService() {
        return hypervTransporterSelectionService;
    }

    @Override
    public int getRunWeight(JobObjectRunContext jobObjectRunContext) {
        // A constant 3 that does not depend on the context passed in.
        return 3;
    }
}
