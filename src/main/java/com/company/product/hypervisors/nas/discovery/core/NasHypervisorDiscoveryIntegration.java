/*
 * Adapts the generic HypervisorDiscoveryIntegration contract to NAS. Discovery refreshes,
 * file-share refresh, removal checks and orphan refresh become NasDiscoveryService calls, and
 * NasDiscoveryServiceException is rewrapped as HypervisorDiscoveryServiceException. Generic
 * requests are copied into NAS request types, and their discovery items are cast to
 * NasDiscoveryItem. VM, storage and host operations either throw FeatureNotSupportedException,
 * return null, false or a fixed response, or do nothing. Support information describes one
 * synthetic host, and transporter lookups go to NasDiscoveryItemService.
 */
package com.company.product.hypervisors.nas.discovery.core;

import com.company.product.hypervisors.nas.discovery.core.call.RefreshAllDiscoveryItemsRequest;
import com.company.product.hypervisors.nas.discovery.core.call.RefreshDiscoveryItemRequest;
import com.company.product.hypervisors.nas.discovery.core.model.NasDiscoveryItem;
import com.company.product.hypervisors.nas.discovery.core.model.NasFileShare;
import com.company.product.hypervisors.nas.discovery.core.services.NasDiscoveryItemService;
import com.company.product.hypervisors.nas.discovery.core.services.exception.NasDiscoveryServiceException;
import com.company.product.services.core.exceptions.FeatureNotSupportedException;
import com.company.product.services.core.model.Identifiable;
import com.company.product.services.core.progress.StopListener;
import com.company.product.services.core.request.misc.OperationCheckResponse;
import com.company.product.services.hypervisor.core.HypervisorDiscoveryServiceException;
import com.company.product.services.hypervisor.core.call.ChangeVmPowerStateRequest;
import com.company.product.services.hypervisor.core.call.CollectSupportInformationForHostsResponse;
import com.company.product.services.hypervisor.core.call.DescribeExceptionResponse;
import com.company.product.services.hypervisor.core.call.DestroyVirtualMachineRequest;
import com.company.product.services.hypervisor.core.call.DoVmSnapshotActionRequest;
import com.company.product.services.hypervisor.core.call.DoVmSnapshotActionResponse;
import com.company.product.services.hypervisor.core.call.GetVirtualMachinesRequest;
import com.company.product.services.hypervisor.core.call.ListTransporterHostResponse;
import com.company.product.services.hypervisor.core.call.RefreshAllRequest;
import com.company.product.services.hypervisor.core.call.RefreshRequest;
import com.company.product.services.hypervisor.core.call.RemoveDiscoveryItemRequest;
import com.company.product.services.hypervisor.core.dto.HostInfo;
import com.company.product.services.hypervisor.core.integration.HypervisorDiscoveryIntegration;
import com.company.product.services.hypervisor.interfaces.DiscoveryItem;
import com.company.product.services.hypervisor.interfaces.SourceItem;
import com.company.product.services.hypervisor.interfaces.Storage;
import com.company.product.services.hypervisor.interfaces.VirtualCluster;
import com.company.product.services.hypervisor.interfaces.VirtualHost;
import com.company.product.services.hypervisor.interfaces.VirtualMachine;
import com.company.product.services.multitenancy.MultitenancyConstants;
import com.company.product.services.transporter.transporterHost.model.TransporterHost;
import com.company.product.utils.Utils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class NasHypervisorDiscoveryIntegration implements HypervisorDiscoveryIntegration {
	@Autowired
	private NasDiscoveryService nasDiscoveryService;
	@Autowired
	private NasDiscoveryItemService nasDiscoveryItemService;

	@Override
	public void refresh(RefreshRequest request) throws HypervisorDiscoveryServiceException {
		try {
			// copyTo fills a fresh NAS request from the generic one, which then receives the
			// discovery item. The cast throws ClassCastException if the item is not a
			// NasDiscoveryItem, and the catch below does not handle that.
			RefreshDiscoveryItemRequest serviceRequest = request.copyTo(new RefreshDiscoveryItemRequest()).setDiscoveryItem((NasDiscoveryItem) request.getDiscoveryItem());

			nasDiscoveryService.refresh(serviceRequest);
		} catch (NasDiscoveryServiceException e) {
			throw new HypervisorDiscoveryServiceException(e);
		}
	}

	@Override
	public void refreshAll(RefreshAllRequest request) throws HypervisorDiscoveryServiceException {
		try {
			// Unlike the single-item refresh, no discovery item is attached to this request.
			RefreshAllDiscoveryItemsRequest serviceRequest = request.copyTo(new RefreshAllDiscoveryItemsRequest());

			nasDiscoveryService.refreshAll(serviceRequest);
		} catch (NasDiscoveryServiceException e) {
			throw new HypervisorDiscoveryServiceException(e);
		}
	}

	/**
	 * Storage and VM refreshes are not supported here and throw at once.
	 */
	@Override
	public Storage refresh(Storage storage) throws HypervisorDiscoveryServiceException {
		throw new FeatureNotSupportedException();
	}

	@Override
	public VirtualMachine refresh(VirtualMachine virtualMachine, StopListener stopListener) throws HypervisorDiscoveryServiceException {
		throw new FeatureNotSupportedException();
	}

	/**
	 * Refreshes shares one at a time in iteration order. The first item that is not a NasFileShare
	 * throws out of the loop, so earlier shares stay refreshed and later ones are skipped. The
	 * reattached share returned by the service is discarded.
	 */
	@Override
	public void refresh(Collection<SourceItem> sourceItems, StopListener stopListener) throws HypervisorDiscoveryServiceException {
		try {
			for(SourceItem fileShare : sourceItems)
				if(fileShare instanceof NasFileShare)
					nasDiscoveryService.refresh((NasFileShare) fileShare, stopListener);
				else
					throw new FeatureNotSupportedException();
		} catch (NasDiscoveryServiceException e) {
			throw new HypervisorDiscoveryServiceException(e);
		}
	}

	@Override
	public boolean exists(VirtualMachine virtualMachine) throws HypervisorDiscoveryServiceException {
		throw new FeatureNotSupportedException();
	}

	/**
	 * Reports every source item as not running, without inspecting it.
	 */
	@Override
	public boolean isRunning(SourceItem sourceItem) throws HypervisorDiscoveryServiceException {
		return false;
	}

	@Override
	public OperationCheckResponse canRemove(DiscoveryItem discoveryItem) throws HypervisorDiscoveryServiceException {
		return nasDiscoveryService.canRemove(discoveryItem);
	}

	/**
	 * Returns a fixed response built from an empty list, null and true, whatever the discovery
	 * item is.
	 */
	@Override
	public OperationCheckResponse canRemoveDependentTransporters(DiscoveryItem discoveryItem) throws HypervisorDiscoveryServiceException {
		return new OperationCheckResponse(Collections.emptyList(), null, true);
	}

	/**
	 * Returns null rather than a response object, so callers must check for null.
	 */
	@Override
	public ListTransporterHostResponse getDependentAssignedTransporters(DiscoveryItem discoveryItem) throws HypervisorDiscoveryServiceException {
		return null;
	}

	/**
	 * The cast requires a NasDiscoveryItem. The service's HypervisorDiscoveryServiceException
	 * comes back wrapped in a new exception of the same type.
	 */
	@Override
	public void remove(RemoveDiscoveryItemRequest request) throws HypervisorDiscoveryServiceException {
		try {
			nasDiscoveryService.remove((NasDiscoveryItem) request.getDiscoveryItem());
		} catch (HypervisorDiscoveryServiceException e) {
			throw new HypervisorDiscoveryServiceException(e);
		}
	}

	/**
	 * Does nothing and reports no error.
	 */
	@Override
	public void destroyVirtualMachine(DestroyVirtualMachineRequest request) throws HypervisorDiscoveryServiceException {
	}

	@Override
	public void refreshOrphanedDiscoveryItems(MultitenancyConstants.STATE_CHANGE_REASON reason) throws HypervisorDiscoveryServiceException {
		try {
			nasDiscoveryService.refreshOrphanedDiscoveryItems(reason);
		} catch(NasDiscoveryServiceException e) {
			throw new HypervisorDiscoveryServiceException(e);
		}
	}

	/**
	 * Classifies the cause as CONNECTION when Utils recognises a connection failure, and as
	 * GENERIC otherwise; Utils supplies the description in both cases.
	 */
	@Override
	public DescribeExceptionResponse describeException(Throwable cause) {
		DescribeExceptionResponse.EXCEPTION_TYPE type = DescribeExceptionResponse.EXCEPTION_TYPE.GENERIC;
		String description = Utils.getDescription(cause);

		if(Utils.isConnectionException(cause))
			type = DescribeExceptionResponse.EXCEPTION_TYPE.CONNECTION;

		return new DescribeExceptionResponse(type, description);
	}

	/**
	 * Host and cluster lookups return null instead of throwing, so callers receive no data.
	 */
	@Override
	public VirtualHost refresh(VirtualHost virtualHost) throws HypervisorDiscoveryServiceException {
		return null;
	}

	@Override
	public String getDiFromVirtualHost(VirtualHost host) throws HypervisorDiscoveryServiceException {
		return null;
	}

	@Override
	public Collection<? extends VirtualHost> getClusterContents(VirtualCluster virtualCluster) throws HypervisorDiscoveryServiceException {
		return null;
	}

	/**
	 * Power-state changes and refreshes are silent no-ops.
	 */
	@Override
	public void changeVmPowerState(ChangeVmPowerStateRequest request) throws HypervisorDiscoveryServiceException {
	}

	@Override
	public void refreshVmPowerState(VirtualMachine virtualMachine) throws HypervisorDiscoveryServiceException {
	}

	/**
	 * Builds a single HostInfo with an empty hardware version and zero sockets, using the
	 * discovery item count as its VM count. For example, 4 items with one pending creation give
	 * vmCount 3.
	 */
	@Override
	public CollectSupportInformationForHostsResponse collectSupportInformationForHosts() throws HypervisorDiscoveryServiceException {
		try {
			long count = nasDiscoveryService.getDiscoveryItemCount();
			// A capacity of 1 matches the single entry added below.
			List<HostInfo> hostInfoList = new ArrayList<>(1);
			HostInfo hostInfo = new HostInfo()
				.setHwVersion("")
				.setSocketCount(0)
				.setVmCount((int) count);

			hostInfoList.add(hostInfo);

			return new CollectSupportInformationForHostsResponse().setHostInfoList(hostInfoList);
		} catch(Throwable e) {
			throw new HypervisorDiscoveryServiceException(e);
		}
	}

	/**
	 * Snapshot actions, VM listing and host-info lookup also return null.
	 */
	@Override
	public DoVmSnapshotActionResponse doVmSnapshotAction(DoVmSnapshotActionRequest request) throws HypervisorDiscoveryServiceException {
		return null;
	}

	@Override
	public List<VirtualMachine> getVirtualMachines(GetVirtualMachinesRequest request) throws HypervisorDiscoveryServiceException {
		return null;
	}

	/**
	 * Does nothing, so callers get no error.
	 */
	@Override
	public void destroyNetwork(Identifiable targetLu, String networkUuid) throws HypervisorDiscoveryServiceException {
	}

	@Override
	public com.company.product.api.plugin.misc.HostInfo getHostInfoByVid(String vid) throws HypervisorDiscoveryServiceException {
		return null;
	}

	/**
	 * Never reports a VM or a storage as temporary.
	 */
	@Override
	public boolean isUsedAsTemporaryVm(String vmName, String vmId) {
		return false;
	}

	@Override
	public boolean isUsedAsTemporaryStorage(String storageName, String storageId) {
		return false;
	}

	/**
	 * Does nothing here.
	 */
	@Override
	public void refreshStorageDeviceMapping(DiscoveryItem discoveryItem) {
	}

	@Override
	public List<DiscoveryItem> getDiscoveryItemsUsingTransporter(TransporterHost th) throws HypervisorDiscoveryServiceException {
		try {
			// Copying into a new ArrayList gives the caller its own List<DiscoveryItem>, separate
			// from the collection the service returned.
			return new ArrayList<>(nasDiscoveryItemService.getByTransporter(th));
		} catch(Throwable t) {
			throw new HypervisorDiscoveryServiceException(t);
		}
	}
}
