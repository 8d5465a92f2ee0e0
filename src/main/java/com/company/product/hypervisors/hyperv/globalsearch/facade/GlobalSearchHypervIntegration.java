/*
 * Answers global search requests for Hyper-V inventory: it builds detail responses for replica VMs
 * and for protected VMs, clusters and hosts, and hands out the SQL queries that find protected,
 * unprotected and replica items. Detail methods load the entity by id through the generic resolver
 * and turn it back into a vid. They then fetch, from the shared search services, the jobs that use
 * that vid as source or target. Protected item details branch on the type encoded in the vid: VMs
 * get VM info, while clusters and hosts get container info. Every Throwable is rethrown as
 * GlobalSearchServiceException.
 */
package com.company.product.hypervisors.hyperv.globalsearch.facade;

import com.company.product.api.constants.ApiConstants;
import com.company.product.api.hypervisors.hyperv.globalseach.dto.item.vm.VmInfoDto;
import com.company.product.api.hypervisors.hyperv.globalseach.dto.replica.ReplicaHypervInfoDto;
import com.company.product.api.services.globalsearch.dto.ItemDto;
import com.company.product.api.services.globalsearch.dto.protecteditem.ProtectedItemDetailResponse;
import com.company.product.api.services.globalsearch.dto.protecteditem.container.ContainerInfoDto;
import com.company.product.api.services.globalsearch.dto.replica.ReplicaDetailResponse;
import com.company.product.api.services.globalsearch.dto.replica.ReplicaInfoDto;
import com.company.product.api.services.globalsearch.dto.shared.JobItemDto;
import com.company.product.dto.Pair;
import com.company.product.hypervisors.hyperv.discovery.core.model.HypervCluster;
import com.company.product.hypervisors.hyperv.discovery.core.model.HypervHost;
import com.company.product.hypervisors.hyperv.discovery.core.model.VirtualMachine;
import com.company.product.hypervisors.hyperv.discovery.core.services.ClusterService;
import com.company.product.hypervisors.hyperv.discovery.core.services.host.HostService;
import com.company.product.hypervisors.hyperv.globalsearch.facade.query.search.protecteditem.GlobalSearchHypervProtectedItemQuery;
import com.company.product.hypervisors.hyperv.globalsearch.facade.query.search.replica.GlobalSearchHypervReplicaQuery;
import com.company.product.hypervisors.hyperv.globalsearch.facade.query.search.unprotecteditem.GlobalSearchHypervUnprotectedItemQuery;
import com.company.product.services.core.dao.GenericResolver;
import com.company.product.services.core.exceptions.FeatureNotSupportedException;
import com.company.product.services.core.facade.DtoHelperService;
import com.company.product.services.globalsearch.facade.GlobalSearchServiceException;
import com.company.product.services.globalsearch.facade.integration.GlobalSearchHypervisorIntegration;
import com.company.product.services.globalsearch.facade.integration.protecteditem.GlobalSearchProtectedItemService;
import com.company.product.services.globalsearch.facade.integration.replica.GlobalSearchReplicaService;
import com.company.product.services.hypervisor.interfaces.VmSummaryProvider;
import com.company.product.services.inventory.core.type.InventoryTypeService;

import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class GlobalSearchHypervIntegration implements GlobalSearchHypervisorIntegration {

	/**
	 * Loads inventory entities by class and database id; all three detail builders start from it.
	 */
	@Autowired
	private GenericResolver gr;
	@Autowired
	private GlobalSearchReplicaService globalSearchReplicaService;
	@Autowired
	private GlobalSearchProtectedItemService globalSearchProtectedItemService;
	@Autowired
	private ClusterService clusterService;
	@Autowired
	private HostService hostService;

	/**
	 * Spring fills the autowired fields after this no-argument constructor runs, so none of them
	 * may be used here.
	 */
	public GlobalSearchHypervIntegration() {
	}

	/**
	 * Overall info of Hyper-V virtual machine
	 * Replication related job list
	 */
	@Override
	public ReplicaDetailResponse getReplicaDetail(Long id) throws GlobalSearchServiceException {
		// The builder chain dereferences the host and the last savepoint, so a VM without either
		// throws here and the catch below reports it as GlobalSearchServiceException. The
		// savepoint count comes from the full savepoint collection and the job count from the
		// fetched job list.
		try {
			// get replica vm
			VirtualMachine vm = gr.get(VirtualMachine.class, id);

			// get replication related job list
			List<JobItemDto> jobs = globalSearchReplicaService.getJobsUseReplicaAsEitherSourceOrTarget(InventoryTypeService.toVid(vm));

			// build replica info
			ReplicaInfoDto replicaInfo = new ReplicaHypervInfoDto()
				.setName(vm.getName())
				.setHost(vm.getHost().getName())
				.setDatastores(vm.getStorages())
				.setNetworks(vm.getNetworks())
				.setSize(vm.getCapacityKb())
				.setAllocatedSize(vm.getAllocatedKb())
				.setSavePointCount(vm.getSavepoints().size())
				.setLastCreatedSavePoint(vm.getLastSavepoint().getCreated())
				.setJobCount(jobs.size())
				.setPoweredOn(vm.getPowerState() == VmSummaryProvider.POWER_STATE.ON);

			return new ReplicaDetailResponse().setJobs(jobs).setReplicaInfo(replicaInfo);
		} catch (Throwable t) {
			throw new GlobalSearchServiceException(t);
		}
	}

	@Override
	public void updateSubTypeItem(ItemDto item) {

	}

	/**
	 * Detail info of ProtectedItem of virtual machine is different with one of container (cluster/host)
	 */
	@Override
	public ProtectedItemDetailResponse getProtectedItemDetail(String vid) throws GlobalSearchServiceException {
		try {
			// The vid holds a type string and a numeric id. The type string is converted to
			// HYPERV_TYPE; only HYPERV_VM takes the VM path, and every other value goes to the
			// container path.
			Pair<String, Long> pair = InventoryTypeService.fromVid(vid);
			ApiConstants.HYPERV_TYPE hypervType = DtoHelperService.convertTo(ApiConstants.HYPERV_TYPE.class, pair.getOne());
			switch (hypervType) {
				case HYPERV_VM:
					return getHypervVmDetail(pair.getTwo());
				default:
					// A type that is neither cluster nor host fails inside getContainerDetail, and
					// its already wrapped exception is caught here and wrapped once more.
					return getContainerDetail(pair.getTwo(), hypervType);
			}
		} catch (Throwable t) {
			throw new GlobalSearchServiceException(t);
		}
	}

	@Override
	public String getSubTypeString(Object subType) {
		return null;
	}

	@Override
	public List<String> buildProtectedItemQuery(String searchText) {
		// GlobalSearchHypervProtectedItemQuery has no fields, so a fresh instance per call carries
		// no state; it returns three SQL strings, for VMs, clusters and hosts.
		return new GlobalSearchHypervProtectedItemQuery().buildSqlQueries(searchText);
	}

	@Override
	public List<String> buildUnprotectedItemQuery(String searchText) {
		return new GlobalSearchHypervUnprotectedItemQuery().buildSqlQueries(searchText);
	}

	@Override
	public List<String> buildReplicaQuery(String searchText) {
		return new GlobalSearchHypervReplicaQuery().buildSqlQueries(searchText);
	}

	// ------ private -------

	private ProtectedItemDetailResponse getHypervVmDetail(Long id) throws GlobalSearchServiceException {
		try {
			// get hypervVm
			VirtualMachine vm = gr.get(VirtualMachine.class, id);

			// get protect item related job list
			List<JobItemDto> jobs = globalSearchProtectedItemService.getJobsUseProtectedItemAsEitherSourceOrTarget(InventoryTypeService.toVid(vm));

			// Protected VM info carries storage, network, host and size data but, unlike the
			// replica view, no savepoint or power state fields.
			VmInfoDto vmInfo = new VmInfoDto()
				.setDatastores(vm.getStorages())
				.setNetworks(vm.getNetworks())
				.setHost(vm.getHost().getName())
				.setSize(vm.getCapacityKb())
				.setAllocatedSize(vm.getAllocatedKb());

			return new ProtectedItemDetailResponse().setJobs(jobs).setItemInfo(vmInfo);
		} catch (Throwable t) {
			throw new GlobalSearchServiceException(t);
		}
	}

	/**
	 * Each case resolves the entity, derives its vid for the job lookup and counts descendants
	 * with the matching service. The default throws, which is why vid is always assigned before
	 * the job query. The parent name is set only when a parent exists, so a top-level cluster or
	 * host leaves it unset.
	 */
	private ProtectedItemDetailResponse getContainerDetail(Long id, ApiConstants.HYPERV_TYPE hypervType) throws GlobalSearchServiceException {
		try {
			ProtectedItemDetailResponse detailResponse = new ProtectedItemDetailResponse();
			ContainerInfoDto containerInfo = new ContainerInfoDto();
			String vid;
			switch (hypervType) {
				case HYPERV_CLUSTER:
					HypervCluster c = gr.get(HypervCluster.class, id);
					vid = InventoryTypeService.toVid(c);
					if (c.getParent() != null)
						containerInfo.setParent(c.getParent().getName());
					containerInfo.setChildren(clusterService.countDescendants(c));
					break;
				case HYPERV_HOST:
					HypervHost hypervHost = gr.get(HypervHost.class, id);
					vid = InventoryTypeService.toVid(hypervHost);
					if (hypervHost.getParent() != null)
						containerInfo.setParent(hypervHost.getParent().getName());
					containerInfo.setChildren(hostService.countDescendants(hypervHost));
					break;
				default:
					throw new FeatureNotSupportedException();
			}

			// get protect item related job list
			List<JobItemDto> jobs = globalSearchProtectedItemService.getJobsUseProtectedItemAsEitherSourceOrTarget(vid);

			return detailResponse.setJobs(jobs).setItemInfo(containerInfo);
		} catch (Throwable t) {
			throw new GlobalSearchServiceException(t);
		}
	}

}
