/*
 * Spring service that keeps the stored state and statistics of backup repositories. Each public
 * method does its work inside one GenericResolver transaction (write, writeAndReturn or
 * readAndReturn) and converts any Throwable into RepositoryServiceException. Writers first
 * reattach the repository they are given, so changes land on the session's managed entity, then
 * update its StateInfo or BackupRepositoryStats and save it. Readers query repositories by
 * attribute or load them all, and the status and storage reports are built in memory from the
 * created repositories that getCreatedRepositories returns. hasImmutableSavepoint is the only
 * method that swallows errors: it reports them through the alerter and answers false.
 */
package com.company.product.services.backup.repository;

import com.company.product.api.plugin.features.repository.call.RepositoryQueryResponse;
import com.company.product.hypervisors.aws.discovery.core.model.Bucket;
import com.company.product.hypervisors.wasabi.discovery.core.model.WasabiBucket;
import com.company.product.services.backup.object.model.BackupObject;
import com.company.product.services.backup.repository.call.GetRepositoryStatusStatisticResponse;
import com.company.product.services.backup.repository.call.GetStorageStatisticResponse;
import com.company.product.services.backup.repository.call.UpdateRepositoryStateRequest;
import com.company.product.services.backup.repository.dto.RepositoryStatusDto;
import com.company.product.services.backup.repository.dto.StorageStatisticDto;
import com.company.product.services.backup.repository.model.BackupRepository;
import com.company.product.services.backup.repository.model.BackupRepositoryStats;
import com.company.product.services.backup.repository.model.StateInfo;
import com.company.product.services.core.closure.ExecuteAndReturnClosure;
import com.company.product.services.core.dao.GenericResolver;
import com.company.product.services.core.exceptions.FeatureNotSupportedException;
import com.company.product.services.core.state.Stateful;
import com.company.product.services.i18n.Lang;
import com.company.product.services.savepoint.model.Savepoint;
import com.company.product.services.transporter.transporterHost.model.TransporterHost;
import com.company.product.services.util.logging.Alerter;
import com.company.product.utils.DatetimeUtils;

import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Objects;

import org.joda.time.DateTime;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Service;

/**
 * The director's records of its backup repositories: their state, statistics and the queries
 * over them. Talking to the repositories themselves is left to BackupDiscoveryService.
 */
@Service
public class BackupRepositoryService {

    /**
     * A repository with less free space than this is counted as low on capacity.
     */
    private static final long LOW_CAPACITY_PERCENT = 10;

    /**
     * Used only by hasImmutableSavepoint, to report the failures it swallows.
     */
    @Autowired
    @Qualifier("AlerterBackup")
    private Alerter alerter;
    /**
     * Every read, write, query and transaction in this service goes through this resolver.
     */
    @Autowired
    private GenericResolver gr;
    /**
     * Asked for the repository's own clock; getRepositoryTime falls back to local time when it
     * cannot answer.
     */
    @Autowired
    private BackupRepositoryTimeService backupRepositoryTimeService;

    /**
     * Applies every field the request supplies; the others keep their values, but a new state ends
     * the running operation (status NONE) unless a status comes with it.
     */
    public void updateRepositoryState(final UpdateRepositoryStateRequest request) throws RepositoryServiceException {
        // Any failure, including one raised inside the transaction, reaches the caller wrapped in
        // RepositoryServiceException.
        try {
            gr.write(() -> {
                // When reattach yields null, the request is dropped: nothing is changed, stamped
                // or saved.
                BackupRepository br = gr.reattach(request.getBackupRepository());
                if (br == null) {
                    return;
                }
                StateInfo stateInfo = br.getStateInfo();
                if (request.getState() != null) {
                    // The state is applied before status and progress, so a request that also
                    // carries those keeps them. For example, a new state with status S and
                    // progress 40 ends as that state, S and 40, not NONE and 0.
                    stateInfo.setState(request.getState()).setStatus(StateInfo.STATUS.NONE).setProgress(0);
                }
                if (request.getAttached() != null) {
                    stateInfo.setAttached(request.getAttached());
                    // Attaching clears any detach reason. Detaching stores the request's reason,
                    // which may itself be null.
                    stateInfo.setDetachReason(request.getAttached() ? null : request.getDetachReason());
                }
                if (request.getStatus() != null) {
                    stateInfo.setStatus(request.getStatus());
                    // Status NONE resets progress to 0, but a progress value in the same request
                    // is applied next and wins.
                    if (request.getStatus() == StateInfo.STATUS.NONE) {
                        stateInfo.setProgress(0);
                    }
                }
                if (request.getProgress() != null) {
                    stateInfo.setProgress(request.getProgress());
                }
                if (request.getInterruptSpaceReclaim() != null) {
                    stateInfo.setInterruptSpaceReclaim(request.getInterruptSpaceReclaim());
                }
                if (request.getSpaceReclaimInterrupted() != null) {
                    stateInfo.setSpaceReclaimInterrupted(request.getSpaceReclaimInterrupted());
                }
                if (request.getMaintenanceInterrupted() != null) {
                    stateInfo.setMaintenanceInterrupted(request.getMaintenanceInterrupted());
                }
                // The Updated time is stamped on every save, even when the request supplied no
                // fields.
                br.setUpdated(DatetimeUtils.getCurrentDatetime());
                gr.save(br);
            });
        } catch (Throwable t) {
            throw new RepositoryServiceException(t);
        }
    }

    /**
     * Takes in what the repository reported when it was opened or attached: its uuid and figures.
     * Pending edits become the current settings, and the repository is attached.
     */
    public BackupRepository update(final BackupRepository repository, final RepositoryQueryResponse response) throws RepositoryServiceException {
        try {
            // The closure's result is cast to T, which is how the saved repository comes back
            // typed to the caller.
            return gr.writeAndReturn(new ExecuteAndReturnClosure() {
                @Override
                public <T> T execute() throws Exception {
                    BackupRepository br = gr.reattach(repository);
                    // Staged edits become current before the attach flags are set, so the
                    // repository is marked attached with its new settings already in effect.
                    br.applyEditChanges();
                    // A response without a uuid keeps the one already stored.
                    if (response.getUuid() != null) {
                        br.setUuid(response.getUuid());
                    }
                    // Clears any pending change and marks the repository attached and consistent,
                    // with no detach reason.
                    br.getStateInfo()
                            .setChangeStatus(StateInfo.CHANGE_STATUS.NONE)
                            .setAttached(true)
                            .setDetachReason(null)
                            .setConsistent(true);
                    // A null backup count leaves the stored count as it is; only updateStats and
                    // updateBackupStats change it.
                    fillStats(br, response, null);
                    br.setUpdated(DatetimeUtils.getCurrentDatetime());
                    return (T) gr.save(br);
                }
            });
        } catch (Throwable t) {
            throw new RepositoryServiceException(t);
        }
    }

    /**
     * Refreshes the space figures from the response and always overwrites the backup count with
     * the given one. Unlike update, it leaves state, settings and the Updated time alone.
     */
    public BackupRepository updateStats(final BackupRepository repository, final RepositoryQueryResponse response, final long backupCount) throws RepositoryServiceException {
        try {
            return gr.writeAndReturn(new ExecuteAndReturnClosure() {
                @Override
                public <T> T execute() throws Exception {
                    BackupRepository br = gr.reattach(repository);
                    fillStats(br, response, backupCount);
                    return (T) gr.save(br);
                }
            });
        } catch (Throwable t) {
            throw new RepositoryServiceException(t);
        }
    }

    /**
     * Recounts the backup objects the repository holds.
     */
    public void updateBackupStats(final BackupRepository repository) throws RepositoryServiceException {
        try {
            gr.write(() -> {
                BackupRepository br = gr.reattach(repository);
                // A stats row is created the first time one is needed.
                BackupRepositoryStats stats = br.getStats() == null ? new BackupRepositoryStats() : br.getStats();
                // Counts the BackupObject rows whose repository field is this repository, then
                // converts the count to long.
                stats.setBackupCount((long) gr.getInstanceCount(BackupObject.class, null, BackupObject.FIELD_REPOSITORY, br));
                br.setStats(stats);
                gr.save(br);
            });
        } catch (Throwable t) {
            throw new RepositoryServiceException(t);
        }
    }

    /**
     * Only non-null figures in the response overwrite the stored ones; the rest keep their
     * previous values. Nothing is saved here, so the caller must save the repository inside its
     * own transaction.
     */
    private void fillStats(BackupRepository br, RepositoryQueryResponse response, Long backupCount) {
        BackupRepositoryStats stats = br.getStats() == null ? new BackupRepositoryStats() : br.getStats();
        if (response.getTotalSize() != null) {
            stats.setCapacity(response.getTotalSize());
        }
        if (response.getFreeSize() != null) {
            stats.setFreeSpace(response.getFreeSize());
        }
        if (response.getAllocatedSize() != null) {
            stats.setAllocated(response.getAllocatedSize());
            // Consumed is taken from the allocated size as well, so after any response that
            // carries it the two figures are equal.
            stats.setConsumed(response.getAllocatedSize());
        }
        if (response.getCompressionRatio() != null) {
            stats.setCompressionRatio(response.getCompressionRatio());
        }
        if (response.getDeduplicationRatio() != null) {
            stats.setDeduplicationRatio(response.getDeduplicationRatio());
        }
        if (response.getObjectLockSupported() != null) {
            stats.setObjectLockSupported(response.getObjectLockSupported());
        }
        if (backupCount != null) {
            stats.setBackupCount(backupCount);
        }
        br.setStats(stats);
    }

    public void remove(final BackupRepository repository) throws RepositoryServiceException {
        try {
            // Reattaching first means the removal applies to the managed entity and not to a
            // detached copy.
            gr.write(() -> gr.remove(gr.reattach(repository)));
        } catch (Throwable t) {
            throw new RepositoryServiceException(t);
        }
    }

    /**
     * Refuses a repository whose transporter and path another repository already uses.
     */
    public void checkBackupRepositoryPathInUse(final BackupRepository br) throws RepositoryServiceException {
        try {
            List<BackupRepository> others = gr.readAndReturn(new ExecuteAndReturnClosure() {
                @Override
                public <T> T execute() {
                    // Both the desired path and the desired transporter host must match; the same
                    // path on another transporter is allowed.
                    return (T) gr.getMultipleByAttribute(BackupRepository.class, null,
                            BackupRepository.PATH_DESIRED_FIELD, br.getPathDesired(),
                            BackupRepository.TRANSPORTER_HOST_DESIRED_FIELD, br.getTransporterHostDesired());
                }
            });
            for (BackupRepository other : others) {
                // A saved repository finds itself in the results, so only a different id counts as
                // a conflict. A new repository has a null id, so any match at all is refused.
                if (!Objects.equals(other.getId(), br.getId())) {
                    throw new RepositoryServiceException(Lang.get("services.backup.repo.path.in.use", br.getPathDesired(), other.getName()));
                }
            }
        } catch (RepositoryServiceException e) {
            // Rethrown as it is, so its localized message reaches the caller instead of becoming
            // the cause of another wrapper.
            throw e;
        } catch (Throwable t) {
            throw new RepositoryServiceException(t);
        }
    }

    /**
     * Object stores report their own clock; for other repositories this machine's time is used.
     */
    public DateTime getRepositoryTime(BackupRepository br) {
        try {
            return backupRepositoryTimeService.getRepositoryServerTime(br);
        } catch (FeatureNotSupportedException e) {
            // FeatureNotSupportedException is how the time service says the repository has no
            // clock of its own.
            return DatetimeUtils.getCurrentDatetime();
        }
    }

    /**
     * True when a savepoint of the repository is still locked by the repository at its time.
     */
    public boolean hasImmutableSavepoint(final BackupRepository repository) {
        try {
            return gr.readAndReturn(new ExecuteAndReturnClosure() {
                @Override
                public <T> T execute() {
                    BackupRepository br = gr.reattach(repository);
                    // A repository that is missing, or that has no immutable object lock, never
                    // reports a locked savepoint.
                    if (br == null || !br.isImmutableObjectLockSupported()) {
                        return (T) Boolean.FALSE;
                    }
                    // Lock expiry is judged by the repository's clock, because that is the clock
                    // the lock follows.
                    long now = getRepositoryTime(br).getMillis();
                    for (BackupObject bo : gr.getMultipleByAttribute(BackupObject.class, null, BackupObject.FIELD_REPOSITORY, br)) {
                        for (Savepoint sp : bo.getSavepoints()) {
                            // Returns at the first savepoint that has not expired, so the scan
                            // stops as soon as one is found.
                            if (!sp.isImmutableExpired(now)) {
                                return (T) Boolean.TRUE;
                            }
                        }
                    }
                    return (T) Boolean.FALSE;
                }
            });
        } catch (Throwable t) {
            // Any failure is reported and answered as false, meaning no immutable savepoint.
            alerter.error(t);
            return false;
        }
    }

    /**
     * Repositories whose creation is done (not pending).
     */
    public List<BackupRepository> getCreatedRepositories() throws RepositoryServiceException {
        try {
            List<BackupRepository> created = new ArrayList<>();
            // Every repository is loaded and filtered in memory; the read transaction ends before
            // the loop runs.
            for (BackupRepository br : getAll()) {
                if (!br.getStateInfo().getChangeStatus().createIsPending()) {
                    created.add(br);
                }
            }
            return created;
        } catch (Throwable t) {
            throw new RepositoryServiceException(t);
        }
    }

    /**
     * Counts the created repositories by condition: inaccessible, detached, in maintenance, low on
     * free space, or good.
     */
    public GetRepositoryStatusStatisticResponse getRepositoryStatus() throws RepositoryServiceException {
        // Each repository falls into exactly one bucket, the first that matches in this order:
        // detached, inaccessible, maintenance, low capacity, good. The five counts therefore add
        // up to the total passed to the response.
        List<BackupRepository> repositories = getCreatedRepositories();
        RepositoryStatusDto status = new RepositoryStatusDto();
        int inaccessible = 0, detached = 0, maintenance = 0, lowCapacity = 0, good = 0;
        for (BackupRepository br : repositories) {
            StateInfo stateInfo = br.getStateInfo();
            // A null attached flag counts as detached.
            if (!Boolean.TRUE.equals(stateInfo.getAttached())) {
                detached++;
            } else if (!br.isAccessible()) {
                inaccessible++;
            } else if (stateInfo.getStatus().isMaintenance() || stateInfo.getStatus() == StateInfo.STATUS.REPAIRING) {
                maintenance++;
            } else if (br.hasCapacity() && br.getCapacity() > 0 && br.getFreeSpace() * 100 < br.getCapacity() * LOW_CAPACITY_PERCENT) {
                lowCapacity++;
            } else {
                good++;
            }
        }
        status.setInaccessibleCount(inaccessible)
                .setDetachedCount(detached)
                .setMaintenanceCount(maintenance)
                .setLowerCapacityCount(lowCapacity)
                .setGoodCount(good);
        return new GetRepositoryStatusStatisticResponse(repositories.size(), status);
    }

    /**
     * Sums the space figures of the created repositories.
     */
    public GetStorageStatisticResponse getSumStorageValues() throws RepositoryServiceException {
        StorageStatisticDto sum = new StorageStatisticDto();
        for (BackupRepository br : getCreatedRepositories()) {
            // The sums are kept in BigInteger so that totals across many repositories cannot
            // overflow a long. Each figure is rebuilt with add and set back, because BigInteger is
            // immutable.
            sum.setFreeSpace(sum.getFreeSpace().add(BigInteger.valueOf(br.getFreeSpace())))
                    .setConsumed(sum.getConsumed().add(BigInteger.valueOf(br.getConsumed())))
                    .setAllocated(sum.getAllocated().add(BigInteger.valueOf(br.getAllocated())))
                    .setCapacity(sum.getCapacity().add(BigInteger.valueOf(br.getCapacity())));
        }
        return new GetStorageStatisticResponse(sum);
    }

    public int getAssignedRepositoryCount(final TransporterHost th) throws RepositoryServiceException {
        // Counts the repositories whose desired transporter host is th.
        return getAssigned(th).size();
    }

    /**
     * The Amazon EBS repository kept on the transporter's volumes, or null.
     */
    public BackupRepository getAssignedAmazonEbsRepository(final TransporterHost th) throws RepositoryServiceException {
        // Returns the first match in query order; more than one EBS repository on a transporter is
        // not detected.
        for (BackupRepository br : getAssigned(th)) {
            if (br.getTypeDesired() == BackupRepository.TYPE.AMAZON_EBS) {
                return br;
            }
        }
        return null;
    }

    public List<BackupRepository> getByBuckets(final List<Bucket> buckets) throws RepositoryServiceException {
        // Matches repositories whose bucket attribute is any of the given buckets.
        return getByAttributeValues("bucket", buckets);
    }

    public List<BackupRepository> getByWasabiBuckets(final List<WasabiBucket> buckets) throws RepositoryServiceException {
        return getByAttributeValues("wasabiBucket", buckets);
    }

    private List<BackupRepository> getAssigned(final TransporterHost th) throws RepositoryServiceException {
        return getByAttributeValues(BackupRepository.TRANSPORTER_HOST_DESIRED_FIELD, Collections.singletonList(th));
    }

    /**
     * Matches repositories whose attribute equals any of the given values.
     */
    private List<BackupRepository> getByAttributeValues(final String attribute, final List<?> values) throws RepositoryServiceException {
        // A null or empty list returns an empty list without querying.
        if (values == null || values.isEmpty()) {
            return new ArrayList<>();
        }
        try {
            return gr.readAndReturn(new ExecuteAndReturnClosure() {
                @Override
                public <T> T execute() {
                    return (T) gr.getMultipleByAttribute(BackupRepository.class, null, attribute, values);
                }
            });
        } catch (Throwable t) {
            throw new RepositoryServiceException(t);
        }
    }

    /**
     * Throws the raw Exception; getCreatedRepositories, its only caller, wraps it.
     */
    private List<BackupRepository> getAll() throws Exception {
        return gr.readAndReturn(new ExecuteAndReturnClosure() {
            @Override
            public <T> T execute() {
                return (T) gr.getAll(BackupRepository.class);
            }
        });
    }
}
