/*
 * Serves VMware data to global search: detail views for replicas and protected items, and SQL
 * query lists for the protected, unprotected and replica searches. Each detail view loads the
 * inventory object by class and id through the resolver. It then asks the replica or protected
 * item service which jobs use that object as source or target, and packs both into a response. A
 * protected item vid is split into a type and an id. Machines take the VM path and every other
 * type takes the container path. Each detail method wraps any Throwable in
 * GlobalSearchServiceException.
 */
package com.company.product.hypervisors.vmware.globalsearch.facade;

import com.company.product.api.constants.ApiConstants;
import com.company.product.api.hypervisors.vmware.globalsearch.dto.item.vm.VmInfoDto;
import com.company.product.api.hypervisors.vmware.globalsearch.dto.replica.ReplicaVmwareInfoDto;
import com.company.product.api.services.globalsearch.dto.ItemDto;
import com.company.product.api.services.globalsearch.dto.protecteditem.ProtectedItemDetailResponse;
import com.company.product.api.services.globalsearch.dto.protecteditem.container.ContainerInfoDto;
import com.company.product.api.services.globalsearch.dto.replica.ReplicaDetailResponse;
import com.company.product.api.services.globalsearch.dto.replica.ReplicaInfoDto;
import com.company.product.api.services.globalsearch.dto.shared.JobItemDto;
import com.company.product.dto.Pair;
import com.company.product.hypervisors.vmware.discovery.core.model.Cluster;
import com.company.product.hypervisors.vmware.discovery.core.model.Datacenter;
import com.company.product.hypervisors.vmware.discovery.core.model.EsxHost;
import com.company.product.hypervisors.vmware.discovery.core.model.Folder;
import com.company.product.hypervisors.vmware.discovery.core.model.VirtualCenter;
import com.company.product.hypervisors.vmware.discovery.core.model.VirtualMachine;
import com.company.product.hypervisors.vmware.discovery.core.services.ClusterService;
import com.company.product.hypervisors.vmware.discovery.core.services.VirtualCenterService;
import com.company.product.hypervisors.vmware.discovery.core.services.vm.VirtualMachineService;
import com.company.product.hypervisors.vmware.globalsearch.facade.query.search.protecteditem.GlobalSearchVmwareProtectedItemQuery;
import com.company.product.hypervisors.vmware.globalsearch.facade.query.search.replica.GlobalSearchVmwareReplicaQuery;
import com.company.product.hypervisors.vmware.globalsearch.facade.query.search.unprotecteditem.GlobalSearchVmwareUnprotectedItemQuery;
import com.company.product.services.core.dao.GenericResolver;
import com.company.product.services.core.exceptions.FeatureNotSupportedException;
import com.company.product.services.core.facade.DtoHelperService;
import com.company.product.services.core.model.Hierarchical;
import com.company.product.services.core.model.Identifiable;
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
public class GlobalSearchVmwareIntegration implements GlobalSearchHypervisorIntegration {

	/**
	 * The resolver is shared by all detail methods to load inventory entities by class and id.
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
	private VirtualCenterService virtualCenterService;
	@Autowired
	private VirtualMachineService virtualMachineService;

	/**
	 * Overall info of a VMware replica and the jobs that use it as source or target.
	 */
	@Override
	public ReplicaDetailResponse getReplicaDetail(Long id) throws GlobalSearchServiceException {
		try {
			VirtualMachine vm = gr.get(VirtualMachine.class, id);
			// The vid handed to the job lookup is rebuilt from the loaded machine, so jobs are
			// matched by its inventory identity rather than the raw id.
			List<JobItemDto> jobs = globalSearchReplicaService.getJobsUseReplicaAsEitherSourceOrTarget(InventoryTypeService.toVid(vm));
			// The job count comes from the same list that is set as the response's jobs, so the
			// two always agree.
			ReplicaInfoDto replicaInfo = new ReplicaVmwareInfoDto()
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
			// Catching Throwable also takes runtime errors raised while reading the machine, so
			// callers only ever see GlobalSearchServiceException.
			throw new GlobalSearchServiceException(t);
		}
	}

	/**
	 * Left empty: VMware items get no subtype update, and calling it changes nothing.
	 */
	@Override
	public void updateSubTypeItem(ItemDto item) {

	}

	/**
	 * A virtual machine shows where it lies; a vCenter, datacenter, cluster or folder shows its parent and how many
	 * items it holds, a host its parent and how many machines run on it.
	 */
	@Override
	public ProtectedItemDetailResponse getProtectedItemDetail(String vid) throws GlobalSearchServiceException {
		try {
			Pair<String, Long> pair = InventoryTypeService.fromVid(vid);
			// The type half of the vid is converted to the VMware type enum; a failure here or in
			// the split lands in the catch below.
			ApiConstants.VMWARE_TYPE vmwareType = DtoHelperService.convertTo(ApiConstants.VMWARE_TYPE.class, pair.getOne());
			// Only VM takes the machine view; every other type, including unsupported ones, goes
			// to getContainerDetail, which decides what it accepts.
			switch (vmwareType) {
				case VM:
					return getVmwareVmDetail(pair.getTwo());
				default:
					return getContainerDetail(pair.getTwo(), vmwareType);
			}
		} catch (Throwable t) {
			throw new GlobalSearchServiceException(t);
		}
	}

	@Override
	public String getSubTypeString(Object subType) {
		// Returns null for any subtype, so VMware items carry no subtype label.
		return null;
	}

	@Override
	public List<String> buildProtectedItemQuery(String searchText) {
		// A fresh builder is made per call, so no state carries over between searches; the result
		// may hold several SQL statements.
		return new GlobalSearchVmwareProtectedItemQuery().buildSqlQueries(searchText);
	}

	@Override
	public List<String> buildUnprotectedItemQuery(String searchText) {
		return new GlobalSearchVmwareUnprotectedItemQuery().buildSqlQueries(searchText);
	}

	@Override
	public List<String> buildReplicaQuery(String searchText) {
		return new GlobalSearchVmwareReplicaQuery().buildSqlQueries(searchText);
	}

	// ------ private -------

	private ProtectedItemDetailResponse getVmwareVmDetail(Long id) throws GlobalSearchServiceException {
		try {
			VirtualMachine vm = gr.get(VirtualMachine.class, id);
			List<JobItemDto> jobs = globalSearchProtectedItemService.getJobsUseProtectedItemAsEitherSourceOrTarget(InventoryTypeService.toVid(vm));
			VmInfoDto vmInfo = new VmInfoDto()
				.setDatastores(vm.getStorages())
				.setNetworks(vm.getNetworks())
				.setHost(vm.getHost().getName())
				.setSize(vm.getCapacityKb())
				.setAllocatedSize(vm.getAllocatedKb());
			return new ProtectedItemDetailResponse().setJobs(jobs).setItemInfo(vmInfo);
		} catch (Throwable t) {
			// When reached from getProtectedItemDetail, the outer catch wraps this exception a
			// second time.
			throw new GlobalSearchServiceException(t);
		}
	}

	/**
	 * Other types than vCenter, datacenter, cluster, folder and host throw FeatureNotSupportedException, which the catch
	 * wraps.
	 */
	private ProtectedItemDetailResponse getContainerDetail(Long id, ApiConstants.VMWARE_TYPE vmwareType) throws GlobalSearchServiceException {
		try {
			// Each branch sets the child count and assigns container; the default branch throws,
			// so container is always set once the switch ends normally.
			ContainerInfoDto containerInfo = new ContainerInfoDto();
			Hierarchical container;
			switch (vmwareType) {
				case VMWARE_VC:
					VirtualCenter vc = gr.get(VirtualCenter.class, id);
					// A vCenter is counted through virtualCenterService, while datacenter, cluster
					// and folder counts all go through clusterService.
					containerInfo.setChildren(virtualCenterService.countDescendants(vc));
					container = vc;
					break;
				case VMWARE_DATACENTER:
					Datacenter dc = gr.get(Datacenter.class, id);
					containerInfo.setChildren(clusterService.countDescendantsByDatacenter(dc));
					container = dc;
					break;
				case VMWARE_CLUSTER:
					Cluster cluster = gr.get(Cluster.class, id);
					containerInfo.setChildren(clusterService.countDescendants(cluster));
					container = cluster;
					break;
				case VMWARE_FOLDER:
					Folder folder = gr.get(Folder.class, id);
					containerInfo.setChildren(clusterService.countDescendantsByFolder(folder));
					container = folder;
					break;
				case VMWARE_ESX:
					EsxHost host = gr.get(EsxHost.class, id);
					// Only the first element of the returned pair is used as the child count; the
					// false flag is passed as is.
					containerInfo.setChildren(virtualMachineService.countByEsxHost(host, false).getOne());
					container = host;
					break;
				default:
					throw new FeatureNotSupportedException();
			}
			// Root objects with no parent leave the parent name unset; the parent is cast to
			// Identifiable to read its name, and a parent of another type would throw into the
			// catch.
			if (container.getParent() != null) {
				containerInfo.setParent(((Identifiable) container.getParent()).getName());
			}
			List<JobItemDto> jobs = globalSearchProtectedItemService.getJobsUseProtectedItemAsEitherSourceOrTarget(
					InventoryTypeService.toVid(container));
			return new ProtectedItemDetailResponse().setJobs(jobs).setItemInfo(containerInfo);
		} catch (Throwable t) {
			throw new GlobalSearchServiceException(t);
		}
	}
}
