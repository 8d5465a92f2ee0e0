/*
 * Creates snapshots of vCloud machines through the plugin's ESX management service and reverts to
 * or destroys them. Revert and destroy first find the snapshot's managed object id by name. For
 * that they open a vCenter session, walk the machine's snapshot tree and close the session before
 * calling the plugin with that id. A new plugin instance is made for each call. remove applies
 * destroy to a list of savepoints whose uuids are the snapshot names, then drops the removed ones
 * from the machine in one write. Every failure reaches the caller as a SnapshotServiceException.
 */
package com.company.product.hypervisors.vcloud.discovery.core.services;

import com.company.product.api.plugin.factory.PluginConstants;
import com.company.product.api.plugin.plugins.vcloud.common.VcloudHypervisorHostInfo;
import com.company.product.api.plugin.plugins.vcloud.management.EsxManagementService;
import com.company.product.api.plugin.plugins.vcloud.management.call.CreateVmSnapshotRequest;
import com.company.product.api.plugin.plugins.vcloud.management.call.CreateVmSnapshotResponse;
import com.company.product.api.plugin.plugins.vcloud.management.call.DestroySnapshotRequest;
import com.company.product.api.plugin.plugins.vcloud.management.call.DestroySnapshotResponse;
import com.company.product.api.plugin.plugins.vcloud.management.call.RevertVmFromSnapshotRequest;
import com.company.product.api.plugin.plugins.vcloud.management.call.RevertVmFromSnapshotResponse;
import com.company.product.api.plugin.plugins.vcloud.plugin.VcloudPlugin;
import com.company.product.hypervisors.vcloud.discovery.core.model.VirtualMachine;
import com.company.product.hypervisors.vcloud.discovery.core.services.call.CreateSnapshotRequest;
import com.company.product.hypervisors.vcloud.discovery.core.services.call.RevertFromSnapshotRequest;
import com.company.product.hypervisors.vcloud.discovery.core.services.exception.SnapshotServiceException;
import com.company.product.hypervisors.vcloud.util.VcloudUtils;
import com.company.product.services.core.closure.ExecuteAndReturnClosure;
import com.company.product.services.core.dao.GenericResolver;
import com.company.product.services.i18n.Lang;
import com.company.product.services.plugin.core.PluginService;
import com.company.product.services.plugin.core.services.PluginLogServiceImpl;
import com.company.product.services.savepoint.model.Savepoint;
import com.company.product.services.util.logging.Alerter;
import com.vmware.vim25.ManagedObjectReference;
import com.vmware.vim25.VirtualMachineSnapshotInfo;
import com.vmware.vim25.VirtualMachineSnapshotTree;
import com.vmware.vim25.mo.ServiceInstance;

import java.util.ArrayList;
import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Service;

/**
 * Snapshots of vCloud machines: taken, reverted to and removed through the plugin, found by name on the vCenter.
 */
@Service("VcloudSnapshotService")
public class SnapshotService {

	@Autowired
	@Qualifier("AlerterDiscovery")
	private Alerter alerter;

	/**
	 * Handed to the plugin together with alerter through the plugin log service.
	 */
	@Autowired
	@Qualifier("AlerterDump")
	private Alerter alerterDump;

	@Autowired
	private GenericResolver gr;

	@Autowired
	private PluginService pluginService;

	/**
	 * False when the plugin could not take the snapshot.
	 */
	public boolean create(CreateSnapshotRequest request) throws SnapshotServiceException {
		try {
			CreateVmSnapshotResponse response = getEsxManagementService().createVmSnapshot(new CreateVmSnapshotRequest()
					.setHost(request.getHostInfo())
					.setMorId(request.getVmMorId())
					.setName(request.getSnapshotName()));
			// A plugin that reports failure gives a warning and a false result; only an exception
			// thrown by the call is wrapped.
			if (!response.isSuccess()) {
				alerter.l7warn("vcloud.services.vm.snapshot.create.failed", request.getSnapshotName(), request.getVmMorId(),
						response.getException() == null ? null : response.getException().getMessage());
			}
			return response.isSuccess();
		} catch (Throwable t) {
			throw new SnapshotServiceException(t);
		}
	}

	public void revert(RevertFromSnapshotRequest request) throws SnapshotServiceException {
		try {
			// The lookup opens and closes its own vCenter session; a missing snapshot is an error
			// for revert.
			String snapshotMorId = findSnapshotMorId(request.getHostInfo(), request.getVmMorId(), request.getSnapshotName());
			if (snapshotMorId == null) {
				throw new SnapshotServiceException(Lang.get("vcloud.services.vm.snapshot.not.found", request.getSnapshotName(), request.getVmMorId()));
			}
			RevertVmFromSnapshotResponse response = getEsxManagementService().revertVmFromSnapshot(new RevertVmFromSnapshotRequest()
					.setHost(request.getHostInfo())
					.setMorId(request.getVmMorId())
					.setSnapshotMorId(snapshotMorId));
			if (!response.isSuccess()) {
				throw new SnapshotServiceException(response.getException());
			}
		} catch (SnapshotServiceException e) {
			throw e;
		} catch (Throwable t) {
			throw new SnapshotServiceException(t);
		}
	}

	/**
	 * Removes the snapshot of the name. A snapshot that is not there counts as removed.
	 */
	public void destroy(VcloudHypervisorHostInfo hostInfo, String vmMorId, String snapshotName) throws SnapshotServiceException {
		try {
			String snapshotMorId = findSnapshotMorId(hostInfo, vmMorId, snapshotName);
			// A missing snapshot counts as done, with a warning, so removing a snapshot twice does
			// not fail.
			if (snapshotMorId == null) {
				alerter.l7warn("vcloud.services.vm.snapshot.not.found", snapshotName, vmMorId);
				return;
			}
			DestroySnapshotResponse response = getEsxManagementService().destroySnapshot(new DestroySnapshotRequest()
					.setHost(hostInfo)
					.setMorId(vmMorId)
					.setSnapshotMorId(snapshotMorId));
			if (!response.isSuccess()) {
				throw new SnapshotServiceException(response.getException());
			}
		} catch (SnapshotServiceException e) {
			throw e;
		} catch (Throwable t) {
			throw new SnapshotServiceException(t);
		}
	}

	/**
	 * Removes the snapshots the savepoints of a machine stand for, each named by its savepoint uuid, and drops the
	 * savepoints from the machine. Returns the uuids of the savepoints removed; one whose snapshot cannot be removed
	 * stays.
	 */
	public List<String> remove(VirtualMachine vm, List<Savepoint> candidates) throws SnapshotServiceException {
		List<String> removed = new ArrayList<>();
		try {
			// The machine is reattached inside a read so its vCenter can be reached; the host info
			// built there serves every savepoint below.
			VcloudHypervisorHostInfo hostInfo = gr.readAndReturn(new ExecuteAndReturnClosure() {
				@Override
				@SuppressWarnings("unchecked")
				public <T> T execute() {
					return (T) VcloudUtils.createHostInfo(gr.reattach(vm).getVirtualCenter());
				}
			});
			for (Savepoint savepoint : candidates) {
				try {
					// The snapshot name is the savepoint's uuid. A savepoint whose snapshot is
					// missing also counts as removed, since destroy returns quietly for it.
					destroy(hostInfo, vm.getMorId(), savepoint.getUuid());
					removed.add(savepoint.getUuid());
				} catch (Throwable t) {
					// A failed savepoint is logged and its uuid left out, so it stays on the
					// machine and the loop goes on.
					alerter.error(t);
				}
			}
			// The write happens only when something was removed; the machine is reattached again
			// because the write runs in its own unit of work.
			if (!removed.isEmpty()) {
				gr.write(() -> {
					VirtualMachine local = gr.reattach(vm);
					// A machine with no savepoint list is still saved.
					if (local.getSavepoints() != null) {
						local.getSavepoints().removeIf(sp -> removed.contains(sp.getUuid()));
					}
					gr.save(local);
				});
			}
			return removed;
		} catch (Throwable t) {
			throw new SnapshotServiceException(t);
		}
	}

	/**
	 * The managed object id of the machine's snapshot of the name, or null.
	 */
	private String findSnapshotMorId(VcloudHypervisorHostInfo hostInfo, String vmMorId, String snapshotName) throws Exception {
		try (ServiceInstance si = VcloudUtils.createServiceInstance(hostInfo)) {
			VirtualMachineSnapshotInfo info = VcloudUtils.createVm(vmMorId, si).getSnapshot();
			// A machine with no snapshot info has no snapshots, so the result is null.
			ManagedObjectReference mor = info == null ? null : findByName(info.getRootSnapshotList(), snapshotName);
			return mor == null ? null : mor.getValue();
		}
	}

	/**
	 * Depth-first, parent before children. With roots [A with child B, C], a search for "B" checks
	 * A, then finds B before it reaches C. A null name never matches, and with equal names the
	 * first found wins.
	 */
	private static ManagedObjectReference findByName(VirtualMachineSnapshotTree[] nodes, String name) {
		if (nodes == null) {
			return null;
		}
		for (VirtualMachineSnapshotTree node : nodes) {
			if (name != null && name.equals(node.getName())) {
				return node.getSnapshot();
			}
			ManagedObjectReference found = findByName(node.getChildSnapshotList(), name);
			if (found != null) {
				return found;
			}
		}
		return null;
	}

	private EsxManagementService getEsxManagementService() throws Exception {
		VcloudPlugin plugin = pluginService.createPluginInstance(PluginConstants.PLUGIN_TYPE.VCLOUD, new PluginLogServiceImpl(alerter, alerterDump));
		return plugin.getEsxManagementService();
	}
}
