/*
 * Connects HPE Nimble discovery items to the generic hypervisor discovery contract. Refresh,
 * removal, orphan refresh and support-information collection go to HpeNimbleDiscoveryItemService,
 * and the removal check goes to RemoveDiscoveryItemOperation. HpeNimbleDiscoveryException is
 * rewrapped as HypervisorDiscoveryServiceException in refresh, remove and
 * refreshOrphanedDiscoveryItems. VM, host, cluster, storage and network operations throw
 * FeatureNotSupportedException, temporary-resource checks answer false, and host lookup by vid
 * answers null. Both collaborators arrive through the constructor and are held in final fields, so
 * the component keeps no other state.
 */
package com.company.product.hypervisors.nimble.discovery.core;

import com.company.product.hypervisors.nimble.discovery.core.exception.HpeNimbleDiscoveryException;
import com.company.product.hypervisors.nimble.discovery.core.model.HpeNimbleDiscoveryItem;
import com.company.product.hypervisors.nimble.discovery.core.operation.RemoveDiscoveryItemOperation;
import com.company.product.hypervisors.nimble.discovery.core.service.HpeNimbleDiscoveryItemService;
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
import com.company.product.utils.Utils;

import java.util.Collection;
import java.util.Collections;
import java.util.List;

import org.springframework.stereotype.Component;

@Component
public class HpeNimbleHypervisorDiscoveryIntegration implements HypervisorDiscoveryIntegration {

  /**
   * Does the actual discovery work for every delegated call except the removal check.
   */
  private final HpeNimbleDiscoveryItemService discoveryItemService;
  /**
   * Only decides whether a discovery item may be removed; the removal itself goes through
   * discoveryItemService.
   */
  private final RemoveDiscoveryItemOperation removeOperation;

  @Override
  public void refresh(RefreshRequest refreshRequest) throws HypervisorDiscoveryServiceException {
    try {
      // Callers only see HypervisorDiscoveryServiceException, so the service's own exception is
      // wrapped rather than passed on.
      discoveryItemService.refreshDiscoveryItem(refreshRequest);
    } catch (HpeNimbleDiscoveryException e) {
      throw new HypervisorDiscoveryServiceException(e);
    }
  }

  @Override
  public void refreshAll(RefreshAllRequest refreshAllRequest)
      throws HypervisorDiscoveryServiceException {
    // Unlike refresh, nothing is caught here, so whatever the service throws reaches the caller
    // unchanged.
    discoveryItemService.refreshAllDiscoveryItem(refreshAllRequest);
  }

  @Override
  public OperationCheckResponse canRemove(DiscoveryItem discoveryItem)
      throws HypervisorDiscoveryServiceException {
    // The check result is returned untouched; remove below does not repeat this check.
    return removeOperation.canRun(discoveryItem);
  }

  @Override
  public void remove(RemoveDiscoveryItemRequest request) throws HypervisorDiscoveryServiceException {
    try {
      // The cast means a discovery item of any other type fails with ClassCastException before the
      // service is called.
      discoveryItemService.removeDiscoveryItem((HpeNimbleDiscoveryItem) request.getDiscoveryItem());
    } catch (HpeNimbleDiscoveryException e) {
      throw new HypervisorDiscoveryServiceException(e);
    }
  }

  @Override
  public OperationCheckResponse canRemoveDependentTransporters(DiscoveryItem discoveryItem)
      throws HypervisorDiscoveryServiceException {
    // Builds the same response for every item without reading it: an empty list, null and true.
    return new OperationCheckResponse(Collections.emptyList(), null, true);
  }

  @Override
  public CollectSupportInformationForHostsResponse collectSupportInformationForHosts()
      throws HypervisorDiscoveryServiceException {
    CollectSupportInformationForHostsResponse response =
        new CollectSupportInformationForHostsResponse();
    // Only the host list is filled in; no other field of the response is set here.
    List<HostInfo> hostInfoList = discoveryItemService.collectHpeNimbleHostInfoDto();
    response.setHostInfoList(hostInfoList);
    return response;
  }

  @Override
  public void refreshOrphanedDiscoveryItems(MultitenancyConstants.STATE_CHANGE_REASON stateChangeReason) throws HypervisorDiscoveryServiceException {
    try {
      // Same wrapping as refresh, with e passed into the new exception.
      discoveryItemService.refreshOrphanedDiscoveryItems(stateChangeReason);
    } catch (HpeNimbleDiscoveryException e) {
      throw new HypervisorDiscoveryServiceException(e);
    }
  }

  /**
   * Throws on every call, as do many of the VM, host, storage and network operations below that
   * this integration does not carry out.
   */
  @Override
  public ListTransporterHostResponse getDependentAssignedTransporters(
           DiscoveryItem discoveryItem)
          throws HypervisorDiscoveryServiceException {
    throw new FeatureNotSupportedException();
  }

  @Override
  public VirtualHost refresh(VirtualHost virtualHost)
          throws HypervisorDiscoveryServiceException {
    throw new FeatureNotSupportedException();
  }

  @Override
  public void refreshVmPowerState(VirtualMachine virtualMachine)
          throws HypervisorDiscoveryServiceException {
    throw new FeatureNotSupportedException();
  }

  @Override
  public Collection<? extends VirtualHost> getClusterContents(VirtualCluster virtualCluster)
          throws HypervisorDiscoveryServiceException {
    throw new FeatureNotSupportedException();
  }

  @Override
  public VirtualMachine refresh(VirtualMachine virtualMachine, StopListener stopListener)
          throws HypervisorDiscoveryServiceException {
    throw new FeatureNotSupportedException();
  }

  @Override
  public void destroyNetwork(Identifiable targetLu, String networkUuid)
      throws HypervisorDiscoveryServiceException {
    throw new FeatureNotSupportedException();
  }

  @Override
  public Storage refresh(Storage storage)
          throws HypervisorDiscoveryServiceException {
    throw new FeatureNotSupportedException();
  }

  @Override
  public void refresh(Collection<SourceItem> sourceItems, StopListener stopListener)
          throws HypervisorDiscoveryServiceException {
    throw new FeatureNotSupportedException();
  }

  @Override
  public boolean exists(VirtualMachine virtualMachine)
          throws HypervisorDiscoveryServiceException {
    throw new FeatureNotSupportedException();
  }

  @Override
  public boolean isRunning(SourceItem sourceItem)
          throws HypervisorDiscoveryServiceException {
    throw new FeatureNotSupportedException();
  }

  @Override
  public void destroyVirtualMachine(DestroyVirtualMachineRequest request)
          throws HypervisorDiscoveryServiceException {
    throw new FeatureNotSupportedException();
  }

  @Override
  public boolean isUsedAsTemporaryVm(String vmName, String vmId) {
    // Answers false for any name and id, so no VM is ever reported as a temporary one of this
    // integration.
    return false;
  }

  @Override
  public void refreshStorageDeviceMapping(DiscoveryItem discoveryItem) {
    // intentionally left empty
  }

  @Override
  public boolean isUsedAsTemporaryStorage(String storageName, String storageId) {
    // Answers false for any name and id, mirroring isUsedAsTemporaryVm for storage.
    return false;
  }

  @Override
  public DescribeExceptionResponse describeException(Throwable throwable) {
    // Starts from GENERIC and only narrows to CONNECTION when the check below matches.
    DescribeExceptionResponse.EXCEPTION_TYPE type = DescribeExceptionResponse.EXCEPTION_TYPE.GENERIC;
    // The description is built the same way whichever type is chosen.
    String description = Utils.getDescription(throwable);
    // For example, a throwable that Utils classifies as a connection failure yields CONNECTION
    // with its description; any other throwable yields GENERIC with the same kind of description.
    if(Utils.isConnectionException(throwable)) {
      type = DescribeExceptionResponse.EXCEPTION_TYPE.CONNECTION;
    }
    return new DescribeExceptionResponse(type, description);
  }

  @Override
  public List<VirtualMachine> getVirtualMachines(GetVirtualMachinesRequest request)
          throws HypervisorDiscoveryServiceException {
    throw new FeatureNotSupportedException();
  }

  @Override
  public String getDiFromVirtualHost(VirtualHost host)
          throws HypervisorDiscoveryServiceException {
    throw new FeatureNotSupportedException();
  }

  @Override
  public DoVmSnapshotActionResponse doVmSnapshotAction(DoVmSnapshotActionRequest request)
          throws HypervisorDiscoveryServiceException {
    throw new FeatureNotSupportedException();
  }

  @Override
  public void changeVmPowerState(ChangeVmPowerStateRequest request)
          throws HypervisorDiscoveryServiceException {
    throw new FeatureNotSupportedException();
  }

  @Override
  public com.company.product.api.plugin.misc.HostInfo getHostInfoByVid(String vid)
      throws HypervisorDiscoveryServiceException {
    // Returns null for any vid instead of throwing, so callers must handle a null host info.
    return null;
  }

  /**
   * As the only constructor of a Spring component, it receives both collaborators by injection.
   */
  public HpeNimbleHypervisorDiscoveryIntegration(
      HpeNimbleDiscoveryItemService discoveryItemService,
      RemoveDiscoveryItemOperation removeOperation) {
    this.discoveryItemService = discoveryItemService;
    this.removeOperation = removeOperation;
  }
}
