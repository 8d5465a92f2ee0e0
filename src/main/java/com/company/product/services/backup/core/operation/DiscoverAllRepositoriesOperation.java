/*
 * Runs synchronous discovery for each repository in name order by building one
 * DiscoverBackupRepositoryRequest per repository and passing it to DiscoverRepositoryOperation.
 * Repositories with pending changes or in detached state are skipped. With
 * skipOnTransporterBusyWithJob, a repository is also skipped when it, or another repository on its
 * transporter host, is locked by a job run. A failure for one repository is only reported and the
 * loop goes on; only a failure outside that per-repository call is wrapped in a
 * BackupServiceException.
 */
package com.company.product.services.backup.core.operation;

import com.company.product.services.backup.core.call.DiscoverAllBackupRepositoryRequest;
import com.company.product.services.backup.core.call.DiscoverBackupRepositoryRequest;
import com.company.product.services.backup.core.exception.BackupServiceException;
import com.company.product.services.backup.repository.model.BackupRepository;
import com.company.product.services.core.request.AbstractRequest;
import com.company.product.services.transporter.transporterHost.model.TransporterHost;
import com.company.product.services.util.lock.LockUtils;
import com.company.product.services.util.lock.model.LockedStatus;

import java.util.Collection;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component("DiscoverAllRepositoriesOperation")
public class DiscoverAllRepositoriesOperation extends AbstractRepositoryOperation {

    @Autowired private DiscoverRepositoryOperation discoverRepositoryOperation;

    public void run(DiscoverAllBackupRepositoryRequest request) throws BackupServiceException {
        doDiscoverAll(request.getDiscoveryType(), request.getDiscoveryFallbackType(), request.getPreferredErrorTarget(),
                request.isSilent(), request.isSkipOnLockFail(), request.isSkipOnTransporterBusyWithJob(),
                request.getInitiator());
    }

    private void doDiscoverAll(final DiscoverBackupRepositoryRequest.DISCOVERY_TYPE discoveryType,
            final DiscoverBackupRepositoryRequest.DISCOVERY_TYPE discoveryFallbackType,
            AbstractRequest.ERROR_TARGET preferredErrorTarget, final boolean silent, final boolean skipOnLockFail,
            boolean skipOnTransporterBusyWithJob, AbstractRequest.INITIATOR initiator)
            throws BackupServiceException {

        try {
            alerter.l7info("services.backup.repo.discovery.all.start", initiator, silent, skipOnLockFail);

            Collection<BackupRepository> repositories = gr.getAllSortedByName(BackupRepository.class);

            for (BackupRepository br : repositories) {
                br = gr.reattach(br);
                // Repositories with pending changes or in detached state are left out without any
                // log entry.
                if (br.getStateInfo().getChangeStatus().hasChanges() || !br.getStateInfo().getAttached()) {
                    continue;
                }
                if (skipOnTransporterBusyWithJob && !canStartDiscovery(br, repositories)) {
                    alerter.l7info("services.backup.repo.discovery.all.skip.repo", br.getName());
                    continue;
                }

                // discover repository
                DiscoverBackupRepositoryRequest brRequest = new DiscoverBackupRepositoryRequest()
                        .setBr(br)
                        .setDiscoveryType(discoveryType)
                        .setDiscoveryFallbackType(discoveryFallbackType);
                // Because the request is synchronous, repositories are discovered one after
                // another in the sorted order.
                brRequest
                        .setAsync(false) // we take all locks synchronously
                        .setPreferredErrorTarget(preferredErrorTarget)
                        .setSilent(silent)
                        .setSkipOnLockFail(skipOnLockFail) // we prefer to skip each, rather than skipping
                                                           // all repositories
                        .setInitiator(initiator);

                try {
                    discoverRepositoryOperation.run(brRequest);
                } catch (Throwable t) {
                    alerter.error(t);
                }
            }

        } catch (Throwable t) {
            throw new BackupServiceException(t);
        }
    }

    /**
     * Returns false if this repository, or any repository in the list with the same transporter
     * host id, is locked by a job run. For example, with repositories A and B on one host and a
     * job holding B, discovery of A is skipped.
     */
    private boolean canStartDiscovery(BackupRepository br, Collection<BackupRepository> repositories) {

        boolean result = true;
        if (isLockedByJobRun(br)) {
            return false;
        }

        // check if another repository on the same transporter is locked by a running job
        TransporterHost assignedTransporter = br.getTransporterHost();
        for (BackupRepository backupRepository : repositories) {
            if (assignedTransporter.getId().equals(backupRepository.getTransporterHost().getId())) {
                if (isLockedByJobRun(backupRepository)) {
                    return false;
                }
            }
        }

        return result;
    }

    /**
     * Reads the current lock status from the lock service and lets LockUtils decide whether a job
     * run holds it.
     */
    private boolean isLockedByJobRun(BackupRepository backupRepository) {

        LockedStatus lockedStatus = lockService.getLockedStatus(backupRepository);

        return LockUtils.isLockedByJobRun(lockedStatus);
    }
}
