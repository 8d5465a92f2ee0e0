/*
 * Refreshes the storages a job uses, once before the job via run and once after via postRun, both
 * through doRefresh. Used storages are gathered from target storage vids, the repositories of
 * source backup objects, and the storage targets of component mappings that are not skipped.
 * Alongside them comes a count of job objects with no target vid. Backup repositories are
 * discovered through BackupService, tape storages and unknown vids are skipped, and anything else
 * is refreshed through the hypervisor discovery service. The main run stores the no-target count,
 * and post-run compares its own count with it to choose full discovery.
 */
package com.company.product.services.job.run.processing.action.job;

import com.company.product.constants.ResourceConstants;
import com.company.product.dto.ImmutablePair;
import com.company.product.dto.Pair;
import com.company.product.services.backup.core.BackupService;
import com.company.product.services.backup.core.call.DiscoverBackupRepositoryRequest;
import com.company.product.services.backup.core.call.InterruptSpaceReclaimRequest;
import com.company.product.services.backup.core.exception.BackupServiceException;
import com.company.product.services.backup.object.model.BackupObject;
import com.company.product.services.backup.repository.model.BackupRepository;
import com.company.product.services.core.closure.ExecuteAndReturnClosure;
import com.company.product.services.core.model.Identifiable;
import com.company.product.services.hypervisor.core.HypervisorDiscoveryService;
import com.company.product.services.hypervisor.core.HypervisorDiscoveryServiceException;
import com.company.product.services.hypervisor.interfaces.Storage;
import com.company.product.services.i18n.Lang;
import com.company.product.services.inventory.core.InventoryUtils;
import com.company.product.services.inventory.core.type.InventoryTypeService;
import com.company.product.services.inventory.core.type.TypeInfo;
import com.company.product.services.job.management.core.model.ComponentMapping;
import com.company.product.services.job.management.core.model.Job;
import com.company.product.services.job.management.core.model.JobObject;
import com.company.product.services.job.run.jobRunner.JobRunContext;
import com.company.product.services.job.run.processing.call.RunJobActionRequest;
import com.company.product.services.job.run.processing.call.RunJobActionResponse;
import com.company.product.services.job.run.processing.strategy.job.SupportsMainRun;
import com.company.product.services.job.run.processing.strategy.job.SupportsPostRun;
import com.company.product.services.savepoint.model.Savepoint;
import com.company.product.services.tape.core.model.TargetTapeBackupStorage;

import java.util.Collection;
import java.util.HashSet;
import java.util.Set;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.config.ConfigurableBeanFactory;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

@Component(RefreshStorageInfo.BEAN_NAME)
@Scope(ConfigurableBeanFactory.SCOPE_PROTOTYPE)
public class RefreshStorageInfo extends AbstractJobAction implements SupportsMainRun, SupportsPostRun {

    public static final String BEAN_NAME = "RefreshStorageInfo";
    @Autowired
    private BackupService backupService;
    @Autowired
    private HypervisorDiscoveryService hypervisorDiscoveryService;
    /**
     * Set only by the main run. If postRun runs on an instance whose run did not, this is still 0.
     */
    private int emptyTargetVidCountInitial;

    @Override
    public RunJobActionResponse run(final RunJobActionRequest request) {
        // false marks the pre-job pass: remember the no-target count and use synchronous
        // repository refreshes.
        return doRefresh(request.getContext(),false);
    }

    @Override
    public int getRunWeight(JobRunContext jobRunContext) {
        return 1;
    }

    @Override
    public RunJobActionResponse postRun(RunJobActionRequest request) {
        // true marks the post-job pass, which may trigger full repository discovery.
        return doRefresh(request.getContext(),true);
    }

    @Override
    public int getPostRunWeight(JobRunContext jobRunContext) {
        return 1;
    }
    
    /**
     * Returns stopped only when the main run sees the stop flag; post-run ignores it and refreshes
     * every storage. Every other outcome, including errors while collecting, is reported and
     * returned as succeeded.
     */
    private RunJobActionResponse doRefresh(final JobRunContext jobRunContext,boolean postJobRun) {
        try {
            Pair<Integer, Collection<String>> response = collectUsedStorages(jobRunContext.getJob());
            Collection<String> storageVidList = response.getTwo();
            boolean hasBackupObjectNameChanged = false;
            if(!postJobRun){
                emptyTargetVidCountInitial=response.getOne();
            }else{
                // Name changes matter only after the job, so this extra read happens in post-run
                // alone.
                hasBackupObjectNameChanged = hasAnyBackupObjectNameChanged(jobRunContext.getJob());
            }
            for (String storageVid : storageVidList) {
                if (!postJobRun && jobRunContext.isStopped()) {
                    return RunJobActionResponse.stopped();
                }
                try {
                    Identifiable storage = InventoryUtils.get(gr, storageVid);
                    // Unknown vids and tape target storages are passed over without error.
                    if (storage == null 
                    		||  storage instanceof TargetTapeBackupStorage) {
                        // not found by reference or it's a tape storage
                        continue;
                    }
                    if (storage instanceof BackupRepository) {
                        runRepositoryRefresh((BackupRepository) storage, postJobRun, response.getOne(),hasBackupObjectNameChanged);
                        continue;
                    } 
                    // Any other object found is handled as a hypervisor Storage. A failure for one
                    // storage is reported and the loop goes on.
                    runOtherStorageRefresh((Storage) storage);
                } catch (Throwable t) {
                    alerter.error(t);
                }
            }
            return RunJobActionResponse.succeeded();
        } catch (Throwable t) {
            alerter.error(t);
        }
        return RunJobActionResponse.succeeded();
    }

    /**
     * The main run always does a synchronous refresh. Post-run does a full synchronous discovery
     * when a backup object name changed or the no-target count changed, and an asynchronous
     * refresh otherwise. For example, if run counted 2 objects without target vid and post-run
     * counts 0, 2 != 0 selects full discovery.
     */
    private void runRepositoryRefresh(BackupRepository storage,boolean postJobRun,Integer emptyTargetVidCount,boolean hasBackupObjectNameChanged) throws BackupServiceException {
        boolean doFullDiscovery = false;
        if(postJobRun){
            doFullDiscovery = hasBackupObjectNameChanged || emptyTargetVidCountInitial != emptyTargetVidCount;
        }
        if(doFullDiscovery){
            // Space reclaim is interrupted before full discovery when its state allows. If the
            // interrupt fails it is reported and discovery still goes ahead.
            if (storage.getStateInfo().canBeInterrupted()) {
                try {
                    InterruptSpaceReclaimRequest request = new InterruptSpaceReclaimRequest().setBr(storage)
                            .setReason(Lang.get("services.backup.maintenance.stop.reason.by.job"));
                    backupService.interruptSpaceReclaim(request);
                } catch (BackupServiceException e) {
                    // report that the space reclaim could not be stopped
                    alerter.error(e);
                }
            }
            DiscoverBackupRepositoryRequest request = DiscoverBackupRepositoryRequest.buildSilentSyncFull(storage);
            this.backupService.discover(request);
        }else{
            this.backupService.discover(
                    postJobRun? DiscoverBackupRepositoryRequest.buildSilentAsyncRefresh(storage):
                            DiscoverBackupRepositoryRequest.buildSilentSyncRefresh(storage));
        }
    }

    private void runOtherStorageRefresh(Storage storage) throws HypervisorDiscoveryServiceException {
        hypervisorDiscoveryService.refresh(storage);
    }

    /**
     * The pair holds the number of job objects whose target vid is null and the deduplicated set
     * of storage vids. The set keeps a repository used by many objects to a single refresh.
     */
    private Pair<Integer,Collection<String>> collectUsedStorages(final Job initialJob) throws Exception {
        return gr.readAndReturn(new ExecuteAndReturnClosure() {
            @Override
            public <T> T execute() throws Exception {
                Job job = gr.reattach(initialJob);
                int noTargetVidCount = 0;
                //add used storages
                Set<String> usedStorages = new HashSet<>(5);
                for (JobObject jo : job.getObjects()) {
                	if (jo.getTargetVid() == null) {
                		noTargetVidCount++;
                	}
                	if (jo.getTargetStorageVid() != null) {
                		usedStorages.add(jo.getTargetStorageVid());
                	}
                    if (InventoryTypeService.isBackup(jo.getSourceVid())) {
                        //get repository from source BO
                        BackupObject backupObject = InventoryUtils.get(gr, jo.getSourceVid());
                        if (backupObject != null && backupObject.getRepository() != null) {
                            String repositoryVid = InventoryTypeService.toVid(backupObject.getRepository());
                            usedStorages.add(repositoryVid);
                        }
                    }
                	//storages targeted by component mappings
                	for (ComponentMapping cm: jo.getComponentMappings()) {
                		// Skipped mappings and non-storage targets are left out.
                		if (!cm.isSkipped() && cm.getTargetVid() != null 
                				&& InventoryTypeService.isStorage(cm.getTargetVid())) {
                            usedStorages.add(cm.getTargetVid());
                			
                		}
                	}
                }
                ImmutablePair pair = new ImmutablePair(noTargetVidCount,usedStorages);
                return (T) pair;
            }
        });
    }
    
    /**
     * Returns true at the first job object whose target is a backup object and whose last
     * savepoint name differs from that backup object's name. Objects without a target vid, with
     * other target types or without a savepoint do not count.
     */
    private Boolean hasAnyBackupObjectNameChanged(final Job initialJob) throws Exception {
        return gr.readAndReturn(new ExecuteAndReturnClosure() {
            @Override
            public <T> T execute() throws Exception {
                Job job = gr.reattach(initialJob);
                for (JobObject jo : job.getObjects()) {
                    if (jo.getTargetVid() != null) {
                        TypeInfo targetTypeInfo = InventoryTypeService
                                .getTypeInfoFromVid(jo.getTargetVid());
                        if (targetTypeInfo.getType() == ResourceConstants.TYPE.BACKUP_OBJECT) {
                            // The second part of the parsed vid is the id used to load the backup
                            // object.
                            BackupObject bo = gr.get(
                                    BackupObject.class, InventoryTypeService.fromVid(jo.getTargetVid())
                                            .getTwo());
                            Savepoint lastSp = bo.getLastSavepoint();
                            if (lastSp != null
                                    && !lastSp.getName().equals(bo.getName())) {
                                return (T) Boolean.TRUE;
                            }
                        }
                    }

                }
                return (T) Boolean.FALSE;
            }
        });
    }
}
