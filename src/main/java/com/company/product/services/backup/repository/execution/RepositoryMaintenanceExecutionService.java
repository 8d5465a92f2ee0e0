/*
 * Wraps the maintenance-execution DAO and the GenericResolver into service calls that turn any
 * Throwable into RepoMaintenanceExecutionServiceException. An execution is first created in
 * CREATED state, then started as RUNNING, and finally given a closing state with a finish time.
 * The writes reattach the passed entity before changing it, so callers can hand over detached
 * instances. Reads delegate to the DAO under read-only transactions, and old executions are
 * removed with an alert logged for each one.
 */
package com.company.product.services.backup.repository.execution;

import com.company.product.services.backup.repository.execution.model.MaintenanceExecution;
import com.company.product.services.backup.repository.model.BackupRepository;
import com.company.product.services.core.dao.GenericResolver;
import com.company.product.services.core.dao.Restriction;
import com.company.product.services.util.logging.Alerter;
import com.company.product.utils.DatetimeUtils;

import java.util.List;
import java.util.UUID;

import org.joda.time.DateTime;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
public class RepositoryMaintenanceExecutionService {

    /**
     * Receives one info message for every execution removed by removeOlderThan.
     */
    @Autowired
    @Qualifier("AlerterJobs")
    private Alerter alerter;

    @Autowired
    private GenericResolver gr;

    @Autowired
    private RepositoryMaintenanceExecutionDao repositoryMaintenanceExecutionDao;

    public MaintenanceExecution createExecution(final BackupRepository backupRepository,
            final MaintenanceExecution.TYPE maintenanceType)
            throws RepoMaintenanceExecutionServiceException {
        try {
            // A one-element array lets the lambda hand back the new entity, since a local variable
            // captured by a lambda must be effectively final.
            final MaintenanceExecution[] execution = new MaintenanceExecution[1];
            gr.write(() -> {
                BackupRepository localBackupRepository = gr.reattach(backupRepository);
                final DateTime now = DatetimeUtils.getCurrentDatetime();
                // Sets started to the creation time as well, so a CREATED execution already has a
                // start time; startExecution later overwrites it with the real start time.
                execution[0] = new MaintenanceExecution()
                        .setName(UUID.randomUUID().toString())
                        .setRepository(localBackupRepository)
                        .setAdded(now)
                        .setStarted(now)
                        .setType(maintenanceType)
                        .setState(MaintenanceExecution.STATE.CREATED);
                gr.save(execution[0]);
            });
            return execution[0];
        } catch (Throwable t) {
            throw new RepoMaintenanceExecutionServiceException(t);
        }
    }

    public void startExecution(final MaintenanceExecution execution)
            throws RepoMaintenanceExecutionServiceException {
        try {
            gr.write(() -> {
                // Changes are made on the reattached copy, not on the caller's instance.
                MaintenanceExecution localExecution = gr.reattach(execution);
                localExecution
                        .setState(MaintenanceExecution.STATE.RUNNING)
                        .setStarted(DatetimeUtils.getCurrentDatetime());
                gr.save(localExecution);
            });
        } catch (Throwable t) {
            throw new RepoMaintenanceExecutionServiceException(t);
        }
    }

    public void removeByRepository(final BackupRepository repository)
            throws RepoMaintenanceExecutionServiceException {
        try {
            gr.removeByAttribute(MaintenanceExecution.class, null, "repository", repository);
        } catch (Throwable t) {
            throw new RepoMaintenanceExecutionServiceException(t);
        }
    }

    public void removeOlderThan(DateTime killAllBefore)
            throws RepoMaintenanceExecutionServiceException {
        try {
            // The DAO's own RepoMaintenanceExecutionServiceException is caught below and wrapped
            // again, so a closure failure ends up two causes deep.
            gr.write(() -> repositoryMaintenanceExecutionDao.removeOlderThan(killAllBefore, rme -> {
                // Logs the repository name and added time before each delete; because it reads
                // getRepository(), the repository must be loadable at that point.
                alerter.l7info("services.backup.repo.maintenance.execution.removing.execution",
                        rme.getRepository().getName(),
                        rme.getAdded());
            }));
        } catch (Throwable t) {
            throw new RepoMaintenanceExecutionServiceException(t);
        }
    }

    /**
     * Rolls back on any Throwable, not only on runtime exceptions. The started time is filled in
     * only when it is missing, so an existing start time is never moved.
     */
    @Transactional(readOnly = false, rollbackFor = Throwable.class)
    public MaintenanceExecution finishExecution(MaintenanceExecution execution,
            MaintenanceExecution.STATE state)
            throws RepoMaintenanceExecutionServiceException {
        try {
            final DateTime now = DatetimeUtils.getCurrentDatetime();
            execution = gr.reattach(execution);
            if (execution.getStarted() == null) {
                execution.setStarted(now);
            }
            execution
                    .setState(state)
                    .setFinished(now);
            // Reassigns execution from the result of save, so the caller receives the instance the
            // resolver returns.
            execution = gr.save(execution);
            return execution;
        } catch (Throwable t) {
            throw new RepoMaintenanceExecutionServiceException(t);
        }
    }

    /**
     * Marks all executions which were either not started, or started but not finished, as failed.
     */
    @Transactional(readOnly = false, rollbackFor = Throwable.class)
    public void failNotFinishedExecutions()
            throws RepoMaintenanceExecutionServiceException {
        try {
            repositoryMaintenanceExecutionDao.failNotFinishedExecutions();
        } catch (Throwable t) {
            throw new RepoMaintenanceExecutionServiceException(t);
        }
    }

    /**
     * Read-only transaction around the DAO lookup; returns null when no finished execution of that
     * type exists.
     */
    @Transactional(readOnly = true)
    public MaintenanceExecution getRecentExecution(BackupRepository repository,
            MaintenanceExecution.TYPE maintenanceType)
            throws RepoMaintenanceExecutionServiceException {
        try {
            return repositoryMaintenanceExecutionDao.getRecentExecution(repository, maintenanceType);
        } catch (Throwable t) {
            throw new RepoMaintenanceExecutionServiceException(t);
        }
    }

    @Transactional(readOnly = true)
    public List<MaintenanceExecution> getSucceededExecutions(int maxResults)
            throws RepoMaintenanceExecutionServiceException {
        try {
            return repositoryMaintenanceExecutionDao.getSucceededExecutions(maxResults);
        } catch (Throwable t) {
            throw new RepoMaintenanceExecutionServiceException(t);
        }
    }

    @Transactional(readOnly = true)
    public List<MaintenanceExecution> getRunningExecutions(int maxResults)
            throws RepoMaintenanceExecutionServiceException {
        try {
            return repositoryMaintenanceExecutionDao.getRunningExecutions(maxResults);
        } catch (Throwable t) {
            throw new RepoMaintenanceExecutionServiceException(t);
        }
    }

    @Transactional(readOnly = true)
    public List<MaintenanceExecution> getFinishedExecutions(DateTime start, DateTime finish, int maxResults)
            throws RepoMaintenanceExecutionServiceException {
        try {
            return repositoryMaintenanceExecutionDao.getFinishedExecutions(start, finish, maxResults);
        } catch (Throwable t) {
            throw new RepoMaintenanceExecutionServiceException(t);
        }
    }


    public MaintenanceExecution getLastExecution(BackupRepository repository)
            throws RepoMaintenanceExecutionServiceException {
        try {
            return gr.getSingleByAttribute(MaintenanceExecution.class, Restriction.desc("id"),
                    "repository", repository);
        } catch (Throwable t) {
            throw new RepoMaintenanceExecutionServiceException(t);
        }
    }
}
