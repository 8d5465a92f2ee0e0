/*
 * Checks whether a backup repository may be removed, and carries out the removal. canRemove
 * gathers blocking jobs and, depending on the multitenancy role, the owning tenant, a tenant
 * draft, or the lock state. run takes an exclusive lock, delegates to doRemoveRepository and
 * always releases the lock. doRemoveRepository then works in a fixed order. It may detach the
 * repository, deletes its mappings, maintenance entries, backup objects and record in one write,
 * and may destroy the physical storage. It reports the outcome as an event and, on a non-master
 * tenant, clears the tenant reference on the master's copy.
 */
package com.company.product.services.backup.core.operation;

import com.company.product.api.plugin.features.repository.model.PluginBackupRepository;
import com.company.product.services.authentication.runas.closures.RunAsClosure;
import com.company.product.services.backup.core.call.RemoveBackupRepositoryRequest;
import com.company.product.services.backup.core.event.BackupObjectBulkRemovedEvent;
import com.company.product.services.backup.core.event.BackupRepositoryRemoveFailedAlarm;
import com.company.product.services.backup.core.event.BackupRepositoryRemovedEvent;
import com.company.product.services.backup.core.exception.BackupServiceException;
import com.company.product.services.backup.discovery.REPOSITORY_RESULT;
import com.company.product.services.backup.discovery.call.RepositoryCallResponse;
import com.company.product.services.backup.object.model.BackupObject;
import com.company.product.services.backup.repository.execution.RepositoryMaintenanceExecutionService;
import com.company.product.services.backup.repository.model.BackupRepository;
import com.company.product.services.backup.volume.call.DeleteRepositoryVolumesRequest;
import com.company.product.services.core.closure.ExecuteClosure;
import com.company.product.services.core.model.Identifiable;
import com.company.product.services.core.request.misc.OperationCheckResponse;
import com.company.product.services.event.EventConstants;
import com.company.product.services.event.PlatformEventConstants;
import com.company.product.services.i18n.Lang;
import com.company.product.services.inventory.core.MultiTenantUtils;
import com.company.product.services.inventory.core.type.InventoryTypeService;
import com.company.product.services.job.management.core.call.GetDependentJobsRequest;
import com.company.product.services.job.management.core.call.GetDependentJobsResponse;
import com.company.product.services.job.management.core.model.Job;
import com.company.product.services.multitenancy.core.MultitenancyInfoService;
import com.company.product.services.multitenancy.fencing.MultitenancyFencingService;
import com.company.product.services.multitenancy.tenant.model.Tenant;
import com.company.product.services.multitenancy.tenant.model.TenantDraft;
import com.company.product.services.selfbackup.core.SelfBackupService;
import com.company.product.services.util.lock.LockServiceException;
import com.company.product.services.util.lock.LockingConstants;
import com.company.product.services.util.lock.model.LockContainer;
import com.company.product.services.util.lock.model.LockedStatus;
import com.company.product.utils.Utils;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component (value="RemoveRepositoryOperation")
public class RemoveRepositoryOperation extends AbstractRepositoryDiscoveryOperation {


    @Autowired private SelfBackupService selfBackupService;
    @Autowired private RepositoryMaintenanceExecutionService repositoryMaintenanceExecutionService;
    @Autowired private MultitenancyFencingService multitenancyFencingService;


    
    // Removal is allowed only if no blocking item was found and, for an assigned repository
    // outside master mode, no relevant lock is held.
    public OperationCheckResponse canRemove(final BackupRepository br) throws BackupServiceException {

        try {

            // A set is used, so an item returned more than once is listed only once in the
            // response.
            final Set<Identifiable> blockingItems = new HashSet<Identifiable>(10);
            final GetDependentJobsResponse response = jobService.getDependentJobs(GetDependentJobsRequest.create(br, Job.FILTER_TYPE.ALL));
            blockingItems.addAll(response.getBlockingJobs());

            boolean canProceed = true;
            
            // On the master tenant, a repository linked to a tenant, or to a pending tenant draft,
            // counts as blocked by that tenant or draft.
            if(MultitenancyInfoService.isMultitenancyModeEnabled() && MultitenancyInfoService.isMasterTenant()){

                Tenant tenant = br.getTenant();
                
                if(tenant != null) {
                    
                    blockingItems.add(tenant);
                }
                else{
                    
                    TenantDraft tenantDraft = multitenancyFencingService.getDependantTenantDraft(br);
                    
                    if(tenantDraft != null){
                        
                        blockingItems.add(tenantDraft);
                    }
                }
            }
            else{
                
                // An assigned repository on a tenant is checked against locks instead. Any
                // exclusive lock on its desired transporter host blocks removal, as does any
                // exclusive or shared lock on the repository itself. For example, one shared lock
                // on the repository makes canProceed false even with no blocking jobs.
                if(MultiTenantUtils.isAssignedRepository(br)){
                    
                    LockedStatus transporterLockedStatus = lockService.getLockedStatus(br.getTransporterHostDesired());
                    
                    LockedStatus lockedStatus = lockService.getLockedStatus(br);
                    
                    canProceed = !transporterLockedStatus.isExclusive() && !lockedStatus.isExclusive() && !lockedStatus.isShared();
                }
            }

            // No target job is given, so the second argument is null.
            return new OperationCheckResponse(new ArrayList<Identifiable>(blockingItems),null, blockingItems.isEmpty() && canProceed);

        } catch (final Throwable t) {

            throw new BackupServiceException(t);
        }
    }




    // The lock stays null if lockExclusively throws before returning. The finally block passes it
    // to unlock either way.
    public void run(final RemoveBackupRepositoryRequest request) throws BackupServiceException {

        LockContainer lock = null;
        BackupRepository br = gr.reattach(request.getBackupRepository());
        final boolean silent = request.isSilent();

        try {

            lock = lockExclusively(br, toLockOwner(Lang.get("services.backup.repo.lock.br.remove")),
                    LockingConstants.LOCK_REASON.DELETE_BACKUP_REPOSITORY);
            // The repository is reattached again once the lock is held, so removal works on the
            // instance obtained after locking.
            br = gr.reattach(br);
            doRemoveRepository(br, request.isDestroy(), silent);

        } catch (final Throwable t) {

            // A failure is swallowed without an alarm only when three things hold together. No
            // granted lock exists, the error is a LockServiceException, and the request asks to
            // skip on lock failure. Every other failure raises a warning alarm and is rethrown
            // wrapped.
            if ( (lock != null && !lock.notGranted()) || (! (t instanceof LockServiceException)) || (!request.isSkipOnLockFail())) {
                
                alerter.alarmWarning(EventConstants.SOURCE.BACKUP, (new BackupRepositoryRemoveFailedAlarm(br, Utils.getDescription(t))).setTransient(silent));
                throw new BackupServiceException(t);
            }

        } finally {

            lockService.unlock(lock);
        }
    }


    



    // Detach and destroy are mutually exclusive. Detach applies only when deletePhysical is false,
    // and destroy only when it is true.
    private void doRemoveRepository(BackupRepository original, final boolean deletePhysical, final boolean silent) throws Exception {

        PluginBackupRepository pbr = null;
        DeleteRepositoryVolumesRequest deleteVolumesRequest = null;

        // The plugin form and, for Amazon EBS, the volume delete request are built before the
        // write block removes the repository record.
        if(deletePhysical){

            pbr = toPluginType(original, false);

            if(original.getType() == BackupRepository.TYPE.AMAZON_EBS){

                deleteVolumesRequest = constructDeleteVolumesRequest(original);
            }
        }

        alerter.clearAlarmsForItem(original);

        // A repository is detached only when it is kept physically and is currently attached.
        // wasDetached records whether the detach call returned OK.
        boolean doDetach = !deletePhysical && original.getStateInfo().getAttached();
        boolean wasDetached = false;

        if (doDetach) {

            // detach if not being destroyed
            RepositoryCallResponse detachResponse = backupDiscoveryService.detach(original);

            wasDetached = detachResponse.getResult() == REPOSITORY_RESULT.OK;
        }

        final BackupRepository finalBr = original;
        // Single-element arrays let the lambda pass out the savepoint ids and the removed backup
        // objects, since locals it captures must be effectively final.
        final List<BackupObject>[] deletedBackupObjectList = new ArrayList[1];
        final List<Long>[] deletedSavepointIdList = new List[1];
        
        gr.write(() -> {
            selfBackupService.removeMapping(finalBr);
            repositoryMaintenanceExecutionService.removeByRepository(finalBr);
            // The savepoint ids are read before removeBy deletes the backup objects that hold
            // them.
            deletedSavepointIdList[0] = backupObjectService.getSavepointIds(finalBr);
            deletedBackupObjectList[0] = backupObjectService.removeBy(finalBr);
            repositoryService.remove(finalBr);
        });
        
        // The bulk-removed event is only sent when at least one backup object was removed.
        if(!deletedBackupObjectList[0].isEmpty()){

            alerter.eventInfo(EventConstants.SOURCE.BACKUP, new BackupObjectBulkRemovedEvent(deletedBackupObjectList[0], deletedSavepointIdList[0], true));
        }
        
        
        boolean wasDestroyed = false;

        // Physical destruction is skipped for a repository assigned to a non-master tenant in
        // multitenancy mode. It still leaves the inventory.
        if(deletePhysical &&
                (!MultitenancyInfoService.isMultitenancyModeEnabled() || 
                    MultitenancyInfoService.isMasterTenant() || 
                    ! MultiTenantUtils.isAssignedRepository(original)
                )
            ){
            
            try{

                RepositoryCallResponse response = backupDiscoveryService.destroyBackupRepository(pbr);

                wasDestroyed = response.getResult() == REPOSITORY_RESULT.OK;
                
                if(original.getType() == BackupRepository.TYPE.AMAZON_EBS){
                    
                    volumeManagerService.deleteRepositoryVolumes(deleteVolumesRequest);
                }
            }
            catch(final Throwable t){
               
                alerter.error(t);
            }
        }
        
        // The severity is INFO only when each requested action succeeded and each action not
        // requested did not happen. For example, destroy requested on a non-master tenant's
        // assigned repository skips the destroy block. deletePhysical true against wasDestroyed
        // false gives WARNING.
        alerter.event(deletePhysical == wasDestroyed && doDetach == wasDetached ? PlatformEventConstants.SEVERITY.INFO : PlatformEventConstants.SEVERITY.WARNING, EventConstants.SOURCE.BACKUP, 
                (new BackupRepositoryRemovedEvent(original.getId(), original.getUuid(), original.getName(), deletePhysical, wasDestroyed, doDetach, wasDetached)).setTransient(silent));
        
        
        // This condition matches the case that skipped physical destruction, so such a repository
        // is instead unlinked on the master side.
        if(MultitenancyInfoService.isMultitenancyModeEnabled() && ! MultitenancyInfoService.isMasterTenant() && MultiTenantUtils.isAssignedRepository(original)){
            
            // The local tenant identifier is read here, outside the system run below, and then
            // used in the message.
            final String localTenantVid = MultitenancyInfoService.getTenantIdentifier();
            
            // clear the tenant reference on the master tenant's copy of the repository
            new RunAsClosure() {
                public <T> T execute() throws Exception {

                    gr.write(new ExecuteClosure() {
                        @Override
                        public void execute() {

                            // The master copy is found through the master-tenant vid stored on the
                            // removed repository, converted to an id.
                            BackupRepository masterTenantBr = gr.get(BackupRepository.class, InventoryTypeService.getIdFromVid(original.getMasterTenantVid()));

                            masterTenantBr.setTenant(null);

                            gr.save(masterTenantBr);

                            alerter.l7info("services.mt.removed.repo.reference", masterTenantBr.getName(), InventoryTypeService.toVid(masterTenantBr), localTenantVid);
                        }
                    });

                    return null;
                }
            }.runAsSystem("0");
        }
    }
}
