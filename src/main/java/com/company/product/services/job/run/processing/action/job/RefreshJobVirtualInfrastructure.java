/*
 * Refreshes the hypervisor inventory for the hosts and VMs that a job's objects touch. run first
 * collects hosts: the host of each source VM, plus the target LU object when it is a host or a
 * cluster expanded into its hosts, skipping hosts updated within the last three minutes.
 * Tenant-assigned hosts are refreshed through their master-tenant host as master system, and the
 * discovery vids returned then drive a synchronous tenant inventory refresh. Unless skipVmRefresh
 * is set, the job's source and target VMs are then refreshed in one request. The collected vids
 * are stored in a RefreshJobVirtualInfrastructureState added to the run context.
 */
package com.company.product.services.job.run.processing.action.job;

import com.company.product.services.authentication.runas.closures.RunAsClosure;
import com.company.product.services.core.closure.ExecuteAndReturnClosure;
import com.company.product.services.core.model.Identifiable;
import com.company.product.services.core.progress.DefaultStopListener;
import com.company.product.services.core.progress.StopListener;
import com.company.product.services.hypervisor.core.HypervisorDiscoveryService;
import com.company.product.services.hypervisor.core.HypervisorDiscoveryServiceException;
import com.company.product.services.hypervisor.core.call.RefreshSourceItemsRequest;
import com.company.product.services.hypervisor.core.call.tenant.RefreshInventoryTenantsRequest;
import com.company.product.services.hypervisor.interfaces.SourceItem;
import com.company.product.services.hypervisor.interfaces.VirtualCluster;
import com.company.product.services.hypervisor.interfaces.VirtualHost;
import com.company.product.services.hypervisor.interfaces.VirtualMachine;
import com.company.product.services.i18n.Lang;
import com.company.product.services.inventory.core.InventoryUtils;
import com.company.product.services.inventory.core.MultiTenantUtils;
import com.company.product.services.inventory.core.type.InventoryTypeService;
import com.company.product.services.inventory.core.type.TypeInfo;
import com.company.product.services.job.management.core.model.Job;
import com.company.product.services.job.management.core.model.JobObject;
import com.company.product.services.job.run.jobRunner.JobRunContext;
import com.company.product.services.job.run.processing.call.RunJobActionRequest;
import com.company.product.services.job.run.processing.call.RunJobActionResponse;
import com.company.product.services.job.run.processing.strategy.job.SupportsMainRun;
import com.company.product.services.multitenancy.core.MultitenancyInfoService;
import com.company.product.services.multitenancy.core.integration.CanAssignToTenant;
import com.company.product.services.multitenancy.discovery.TenantInventoryDiscoverService;
import com.company.product.utils.CollectionUtils;
import com.company.product.utils.ValidationUtils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.config.ConfigurableBeanFactory;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

/**
 * Prototype scope gives each bean lookup its own instance, so a skipVmRefresh value set on one
 * instance does not carry over to another.
 */
@Component(RefreshJobVirtualInfrastructure.BEAN_NAME)
@Scope(ConfigurableBeanFactory.SCOPE_PROTOTYPE)
public class RefreshJobVirtualInfrastructure extends AbstractJobAction implements SupportsMainRun{

    public static final String BEAN_NAME = "RefreshJobVirtualInfrastructure";

    /**
     * Skip window shared by hosts and non-clustered VMs: an item updated 2 minutes ago still has
     * updated plus 3 minutes in the future and is skipped, while one updated 4 minutes ago is
     * refreshed.
     */
    private static final int REFRESH_SKIPPING_INTERVAL_MINUTES = 3;

    @Autowired
    private HypervisorDiscoveryService hypervisorDiscoveryService;
    
    @Autowired
    private TenantInventoryDiscoverService tenantInventoryDiscoverService;

    /**
     * When true, run leaves out the VM step only; hosts and master-tenant inventories are still
     * refreshed.
     */
    private boolean skipVmRefresh = false;

    /**
     * Returns skipped when the job service says infrastructure refresh should be skipped.
     * Otherwise it returns stopped or succeeded by the context's stop flag at the end, even if
     * single refreshes failed. It returns failed, not retryable, only when something outside the
     * per-item try blocks throws.
     */
    @Override
    public RunJobActionResponse run(final RunJobActionRequest request) {
        try {
            if (jobService.shouldSkipInfrastructureRefresh()) {
                return RunJobActionResponse.skipped();
            }
            JobRunContext jobRunContext = request.getContext();
            Job job = jobRunContext.getJob();
            // Delegates to the run context's stop flag; it is handed only to the VM refresh
            // request.
            StopListener stopListener = createStopListener(jobRunContext);

            RefreshJobVirtualInfrastructureState state = new RefreshJobVirtualInfrastructureState();
            // The state is attached before anything is refreshed, and vids are added as soon as
            // they are collected, so a vid counts as refreshed even if its refresh later throws.
            jobRunContext.addActionState(state);
            // refresh hosts
            Collection<VirtualHost> hostList = collectHosts(job);
            state.addRefreshedVidSet(hostList.stream().map(InventoryTypeService::toVid).collect(Collectors.toSet()));
            List<String> diVidsMaster = new ArrayList<>();
            for (VirtualHost host : hostList) {
                // Stopping only ends the host loop; the master-tenant and VM steps below still
                // run, and the final response becomes stopped.
                if (jobRunContext.isStopped()) {
                    break;
                }
                try {
                	//MT aware host refresh
                	if (MultiTenantUtils.isAssignedHost(host)) {
	                    // A null result means multitenancy is off, or the master refresh failed or
	                    // produced no discovery vid, so there is nothing to refresh at tenant
	                    // level.
	                    String diVidMaster = refreshHostInMasterTenantIfHaving(host);
	                    if(diVidMaster!=null){
	                    	diVidsMaster.add(diVidMaster);
	                    }
					}else{
	                    hypervisorDiscoveryService.refresh(host);
					}
                } catch (Exception e) {
                    // One host failing is reported and the remaining hosts are still refreshed.
                    alerter.error(e);
                }
            }
            // refresh VMs in master tenant if having
            if(CollectionUtils.isNotNullAndNotEmpty(diVidsMaster)){
	            // Each discovery vid gets a synchronous tenant inventory refresh for the current
	            // tenant identifier, run as master system. Throwable is caught so one vid's
	            // failure does not stop the rest.
	            for(final String vid : diVidsMaster){
            		try {
						final RefreshInventoryTenantsRequest refreshRequest = new RefreshInventoryTenantsRequest();
						refreshRequest.setAsync(false);
						refreshRequest
								.setTenantUuid(MultitenancyInfoService.getTenantIdentifier())
								.setDiscoverItemVid(vid);
						
						new RunAsClosure() {

							@Override
							public <T> T execute() throws Exception {
								tenantInventoryDiscoverService.refreshTenantInventory(refreshRequest);
								return null;
							}
							
						}.runAsMasterSystem();
					} catch (Throwable t) {
						alerter.error(t);
					}
	            }
            }
            // refresh used VMs
            if (!skipVmRefresh) {
                try {
                    // The VM list may be empty; the refresh request is still sent with it.
                    Collection<SourceItem> vmList = collectUsedVirtualMachines(job);
                    state.addRefreshedVidSet(vmList.stream().map(InventoryTypeService::toVid).collect(Collectors.toSet()));
                    hypervisorDiscoveryService.refresh(new RefreshSourceItemsRequest(vmList, stopListener));
                } catch (Exception e) {
                    alerter.error(e);
                }
            }
            
            return jobRunContext.isStopped() ? RunJobActionResponse.stopped() : RunJobActionResponse.succeeded();
        } catch (Throwable t) {
            alerter.error(t);
            // A failure at this level is marked as not retryable.
            return RunJobActionResponse.failed(t).setCanRetry(false);
        }
    }
    
    /**
     * Returns null when multitenancy mode is off or the host is not assigned. Otherwise it splits
     * the host's master-tenant vid into type and id and loads that master host as master system.
     * It then refreshes the master host and returns its discovery vid. Any failure is reported and
     * yields null.
     */
    private String refreshHostInMasterTenantIfHaving(final VirtualHost assignedHost) {
    	try {
    		if(!MultitenancyInfoService.isMultitenancyModeEnabled()
					|| !MultiTenantUtils.isAssignedHost(assignedHost)){
    			return null;
    		}
			String masterVid = ((CanAssignToTenant) assignedHost).getMasterTenantVid();
			final TypeInfo  typeInfo = InventoryTypeService.getTypeInfoFromVid(masterVid);
			final Long id = InventoryTypeService.getIdFromVid(masterVid);
			
			return new RunAsClosure(){

				@Override
				public <T> T execute() {
					VirtualHost hostMaster = (VirtualHost) gr.get(typeInfo.getClazz(), id);
					// A missing master host is reported with the id that was looked up.
					if(hostMaster==null){
						alerter.error(Lang.get("services.mt.refresh.host.not.found", new Object[]{id}));
					}
					try {
						hypervisorDiscoveryService.refresh(hostMaster);
						return (T) hypervisorDiscoveryService.getDiVidFromHost(hostMaster);
					} catch (Exception e) {
						alerter.error(e);
					}
					return null;
				}
				
			}.runAsMasterSystem();
    	} catch (Throwable t) {
            alerter.error(t);
            return null;
        }
    }

    /**
     * Runs inside a read closure on a reattached copy of the job. It maps each resolvable source
     * and target VM by vid so a VM shared by several job objects is refreshed once. A vid rejected
     * by resolveVm is never put in the map, so it is resolved, and its skip logged, again for each
     * object that names it.
     */
    private Collection<SourceItem> collectUsedVirtualMachines(final Job initialJob) throws Exception {
        return gr.readAndReturn(new ExecuteAndReturnClosure() {
            @Override
            public <T> T execute() throws Exception {
                Job job = gr.reattach(initialJob);
                Map<String, VirtualMachine> vmMap = new HashMap<>();
                for (JobObject jo : job.getObjects()) {
                    String sourceVid = jo.getSourceVid();
                    String targetVid = jo.getTargetVid();
                    if (!vmMap.containsKey(sourceVid)) {
                        VirtualMachine vm = resolveVm(sourceVid);
                        if (vm != null) {
                            vmMap.put(sourceVid, vm);
                        }
                    }
                    if (!vmMap.containsKey(targetVid)) {
                        VirtualMachine targetVm = resolveVm(targetVid);
                        if (targetVm != null) {
                            vmMap.put(targetVid, targetVm);
                        }
                    }
                }
                return (T) vmMap.values();
            }
        });
    }

    /**
     * Returns null for an invalid or non-VM vid, for a VM not found, and for a non-clustered VM
     * inside the skip window. Clustered VMs are returned whatever their update time.
     */
    private VirtualMachine resolveVm(String vmVid) {
        VirtualMachine vm = null;
        if (ValidationUtils.isValidVid(vmVid) && InventoryTypeService.isVm(vmVid)) {
            vm = InventoryUtils.get(gr, vmVid);
            //do not refresh a non-clustered VM if updated less than 3 min. ago
            if (vm != null && vm.getUpdated() != null && !vm.isClustered() && vm.getUpdated().plusMinutes(REFRESH_SKIPPING_INTERVAL_MINUTES).isAfterNow()) {
                alerter.l7info("services.jobrunner.job.action.refresh.skip", new Object[]{vm.getName(), vm.getUpdated()});
                vm = null;
            }
        }
        return vm;
    }

    /**
     * Like collectUsedVirtualMachines, this reads within a closure on the reattached job. Hosts
     * are keyed by vid, so a host reached from several job objects or clusters appears once in the
     * result.
     */
    private Collection<VirtualHost> collectHosts(final Job initialJob) throws Exception {
        return gr.readAndReturn(new ExecuteAndReturnClosure() {
            @Override
            public <T> T execute() throws Exception {
                Job job = gr.reattach(initialJob);
                Map<String, VirtualHost> hostMap = new HashMap<>();
                for (JobObject jo : job.getObjects()) {
                    String sourceVid = jo.getSourceVid();
                    if (InventoryTypeService.isVm(sourceVid)) {
                        VirtualMachine sourceVm = InventoryUtils.get(gr, sourceVid);
                        VirtualHost host = sourceVm == null ? null : sourceVm.getHost();
                        if (host != null) {
                            addHostToMap(hostMap, host);
                        }
                    }
                    String targetLuVid = jo.getTargetLuVid();
                    // addHostToMap ignores any target LU object that is neither a cluster nor a
                    // host.
                    Identifiable targetLuObject = InventoryUtils.get(gr, targetLuVid);
                    if (targetLuObject != null) {
                        addHostToMap(hostMap, targetLuObject);
                    }
                }
                return (T) hostMap.values();
            }
        });
    }

    /**
     * adds the host, or the hosts of a cluster, to the map
     */
    private void addHostToMap(Map<String, VirtualHost> hostMap, Identifiable container) throws HypervisorDiscoveryServiceException {
        // A cluster is expanded through the discovery service, and each member host is checked
        // against the map and the skip window one by one. Objects of any other type add nothing.
        if (container instanceof VirtualCluster) {
            Collection<? extends VirtualHost> listHosts = hypervisorDiscoveryService.getClusterContents((VirtualCluster) container);
            for (VirtualHost host : listHosts) {
                String hostVid = InventoryTypeService.toVid(host);
                // A host skipped by shouldRefresh is not stored, so it is checked, and logged,
                // again if another object leads to it.
                if (!hostMap.containsKey(hostVid) && shouldRefresh(host)) {
                    hostMap.put(hostVid, host);
                }
            }
        } else if (container instanceof VirtualHost) {
            String hostVid = InventoryTypeService.toVid(container);
            if (!hostMap.containsKey(hostVid) && shouldRefresh((VirtualHost) container)) {
                hostMap.put(hostVid, (VirtualHost) container);
            }
        }
    }

    /**
     * A null host or a host with no update time counts as needing refresh.
     */
    private boolean shouldRefresh(VirtualHost virtualHost) {
        //do not refresh Host if updated less than 3 min. ago
        if (virtualHost != null && virtualHost.getUpdated() != null && virtualHost.getUpdated().plusMinutes(REFRESH_SKIPPING_INTERVAL_MINUTES).isAfterNow()) {
            alerter.l7info("services.jobrunner.job.action.refresh.skip", new Object[]{virtualHost.getName(), virtualHost.getUpdated()});
            return false;
        }
        return true;
    }

    private StopListener createStopListener(final JobRunContext jobRunContext) {
        return new DefaultStopListener() {
            @Override
            public boolean isStopped() {
                return jobRunContext.isStopped();
            }
        };
    }

    /**
     * Fluent setter returning this so it can be chained after the bean is obtained.
     */
    public RefreshJobVirtualInfrastructure setSkipVmRefresh(boolean value) {
        this.skipVmRefresh = value;
        return this;
    }

    @Override
    public int getRunWeight(JobRunContext jobRunContext) {
        return 1;
    }
}
