/*
 * Base class for job management operations that holds the Spring-injected services they share:
 * locking, generic resolution, alerts, integrations, scheduling, savepoints, jobs, backup objects
 * and retention migration. The fields are filled by autowiring, so subclasses can use them only on
 * instances Spring has built.
 */
package com.company.product.services.job.management.core.operations;

import com.company.product.services.backup.object.BackupObjectService;
import com.company.product.services.core.dao.GenericResolver;
import com.company.product.services.integration.IntegrationLocatorService;
import com.company.product.services.job.management.core.JobService;
import com.company.product.services.job.management.core.scheduling.JobSchedulingService;
import com.company.product.services.savepoint.core.SavepointRetentionMigrateService;
import com.company.product.services.savepoint.core.SavepointService;
import com.company.product.services.util.lock.LockService;
import com.company.product.services.util.lock.model.LockOwner;
import com.company.product.services.util.logging.Alerter;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;

public abstract class AbstractJobManagementOperation {

    @Autowired
    protected LockService lockService;

    @Autowired
    protected GenericResolver gr;

    @Autowired
    @Qualifier("AlerterJobs")
    protected Alerter alerter;

    @Autowired
    protected IntegrationLocatorService integrationLocatorService;

    @Autowired
    protected JobSchedulingService jobSchedulingService;

    @Autowired
    protected SavepointService savepointService;

    @Autowired
    protected JobService jobService;

    @Autowired
    protected BackupObjectService backupObjectService;

    @Autowired
    protected SavepointRetentionMigrateService savepointRetentionMigrateService;

    /**
     * One lock owner identity is shared by every subclass instance. It is static and not final, so
     * reassigning it affects all operations.
     */
    protected static LockOwner DEFAULT_LOCK_OWNER = LockOwner.create("Job service");
}
