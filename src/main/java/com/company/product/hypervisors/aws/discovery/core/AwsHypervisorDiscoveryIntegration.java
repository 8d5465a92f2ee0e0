/*
 * Adapts the generic hypervisor discovery contract to AWS by passing each call to one of three
 * Spring-injected collaborators: the AWS discovery service, the transporter service and the AWS
 * transporter host service. Most methods check whether the item is an Ami or an Ec2Instance, cast
 * it, call the matching service method and rewrap any AwsDiscoveryServiceException as
 * HypervisorDiscoveryServiceException, so callers see the generic exception type. Operations with
 * no AWS handling here throw FeatureNotSupportedException, and a few return fixed values or do
 * nothing. The class holds no state beyond its three collaborators.
 */
package com.company.product.hypervisors.aws.discovery.core;

import com.company.product.hypervisors.aws.discovery.core.call.DestroyAmiRequest;
import com.company.product.hypervisors.aws.discovery.core.call.DestroyInstanceRequest;
import com.company.product.hypervisors.aws.discovery.core.call.RefreshAllDiscoveryItemsRequest;
import com.company.product.hypervisors.aws.discovery.core.call.RefreshDiscoveryItemRequest;
import com.company.product.hypervisors.aws.discovery.core.exception.AwsDiscoveryServiceException;
import com.company.product.hypervisors.aws.discovery.core.model.Ami;
import com.company.product.hypervisors.aws.discovery.core.model.AwsDiscoveryItem;
import com.company.product.hypervisors.aws.discovery.core.model.Ec2Instance;
import com.company.product.hypervisors.aws.discovery.core.util.AwsUtils;
import com.company.product.hypervisors.aws.transporter.core.AwsTransporterHostService;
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
import com.company.product.services.transporter.core.TransporterService;
import com.company.product.services.transporter.core.call.CanRemoveTransporterRequest;
import com.company.product.services.transporter.transporterHost.model.TransporterHost;
import com.company.product.utils.CollectionUtils;
import com.company.product.utils.Utils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * Registered as a Spring bean; the three fields below use field injection, so they stay null if
 * the class is built with new outside the container.
 */
@Component
public class AwsHypervisorDiscoveryIntegration implements HypervisorDiscoveryIntegration {
    /**
     * Handles refresh, existence, power, destroy and removal checks for AWS discovery items, Amis
     * and Ec2Instances.
     */
    @Autowired
    private AwsDiscoveryService awsDiscoveryService;
    /**
     * Used only by canRemoveDependentTransporters to ask whether each dependent transporter host
     * may be removed.
     */
    @Autowired
    private TransporterService transporterService;
    /**
     * Used only to look up the transporter hosts that belong to a discovery item.
     */
    @Autowired
    private AwsTransporterHostService awsTransporterHostService;

    /**
     * Passes the state change reason through unchanged; the only work done here is translating the
     * AWS exception.
     */
    @Override
    public void refreshOrphanedDiscoveryItems(MultitenancyConstants.STATE_CHANGE_REASON stateChangeReason) throws HypervisorDiscoveryServiceException {
        try {
            awsDiscoveryService.refreshOrphanedDiscoveryItems(stateChangeReason);
        } catch (AwsDiscoveryServiceException e) {
            throw new HypervisorDiscoveryServiceException(e);
        }
    }

    /**
     * Starts as GENERIC and narrows it. The connection check runs first, so an exception matching
     * both tests is reported as CONNECTION. The description comes from Utils.getDescription
     * whatever the type turns out to be.
     */
    @Override
    public DescribeExceptionResponse describeException(Throwable exception) {
        DescribeExceptionResponse.EXCEPTION_TYPE type = DescribeExceptionResponse.EXCEPTION_TYPE.GENERIC;
        String description = Utils.getDescription(exception);
        if (Utils.isConnectionException(exception)) {
            type = DescribeExceptionResponse.EXCEPTION_TYPE.CONNECTION;
        } else if (AwsUtils.isNotAuthorizedException(exception)) {
            type = DescribeExceptionResponse.EXCEPTION_TYPE.AUTHORIZATION;
        }
        return new DescribeExceptionResponse(type, description);
    }

    @Override
    public void refresh(RefreshRequest request) throws HypervisorDiscoveryServiceException {
        try {
            // copyTo fills a new AWS request from the generic one, and then the discovery item is
            // set after a cast. An item that is not an AwsDiscoveryItem fails with
            // ClassCastException, which escapes untranslated because only
            // AwsDiscoveryServiceException is caught.
            RefreshDiscoveryItemRequest serviceRequest = request.copyTo(new RefreshDiscoveryItemRequest())
                    .setDiscoveryItem((AwsDiscoveryItem) request.getDiscoveryItem());

            awsDiscoveryService.refresh(serviceRequest);
        } catch (AwsDiscoveryServiceException e) {
            throw new HypervisorDiscoveryServiceException(e);
        }
    }

    @Override
    public void refreshAll(RefreshAllRequest request) throws HypervisorDiscoveryServiceException {
        try {
            // No discovery item is set, unlike the single-item refresh; only what copyTo transfers
            // from the generic request reaches the service.
            RefreshAllDiscoveryItemsRequest serviceRequest = request.copyTo(new RefreshAllDiscoveryItemsRequest());
            awsDiscoveryService.refreshAll(serviceRequest);
        } catch (AwsDiscoveryServiceException e) {
            throw new HypervisorDiscoveryServiceException(e);
        }
    }

    /**
     * Returns the object produced by the service, not the argument, so callers must use the return
     * value. Ami is tested before Ec2Instance, and any other VirtualMachine type throws
     * FeatureNotSupportedException.
     */
    @Override
    public VirtualMachine refresh(VirtualMachine virtualMachine, StopListener stopListener) throws HypervisorDiscoveryServiceException {
        try {
            if (virtualMachine instanceof Ami) {
                Ami ami = (Ami) virtualMachine;
                return awsDiscoveryService.refresh(ami, stopListener);
            } else if (virtualMachine instanceof Ec2Instance) {
                Ec2Instance ec2Instance = (Ec2Instance) virtualMachine;
                return awsDiscoveryService.refresh(ec2Instance, stopListener);
            } else {
                throw new FeatureNotSupportedException();
            }
        } catch (AwsDiscoveryServiceException e) {
            throw new HypervisorDiscoveryServiceException(e);
        }
    }

    /**
     * Refreshes items one by one and discards each result. An empty collection does nothing. The
     * first unsupported item or service failure ends the loop, so earlier items stay refreshed and
     * later ones are skipped. For example, in [ami, instance, other], the first two are refreshed
     * and then FeatureNotSupportedException is thrown.
     */
    @Override
    public void refresh(Collection<SourceItem> virtualMachines, StopListener stopListener) throws HypervisorDiscoveryServiceException {
        try {
            for (SourceItem vm : virtualMachines) {
                if (vm instanceof Ami) {
                    Ami ami = (Ami) vm;
                    awsDiscoveryService.refresh(ami, stopListener);
                } else if (vm instanceof Ec2Instance) {
                    Ec2Instance ec2Instance = (Ec2Instance) vm;
                    awsDiscoveryService.refresh(ec2Instance, stopListener);
                } else {
                    throw new FeatureNotSupportedException();
                }
            }
        } catch (AwsDiscoveryServiceException e) {
            throw new HypervisorDiscoveryServiceException(e);
        }
    }

    /**
     * Storage refresh is not handled for AWS.
     */
    @Override
    public Storage refresh(Storage storage) throws HypervisorDiscoveryServiceException {
        throw new FeatureNotSupportedException();
    }

    /**
     * Existence is asked of the service for Ec2Instance or Ami only; any other type throws
     * FeatureNotSupportedException with a message.
     */
    @Override
    public boolean exists(VirtualMachine virtualMachine) throws HypervisorDiscoveryServiceException {
        try {
            if (virtualMachine instanceof Ec2Instance) {
                Ec2Instance instance = (Ec2Instance) virtualMachine;
                return awsDiscoveryService.exists(instance);
            } else if (virtualMachine instanceof Ami) {
                Ami ami = (Ami) virtualMachine;
                return awsDiscoveryService.exists(ami);
            } else {
                throw new FeatureNotSupportedException("Unsupported virtual machine");
            }
        } catch (AwsDiscoveryServiceException e) {
            throw new HypervisorDiscoveryServiceException(e);
        }
    }

    @Override
    public boolean isRunning(SourceItem virtualMachine) throws HypervisorDiscoveryServiceException {
        try {
            if (virtualMachine instanceof Ec2Instance) {
                return awsDiscoveryService.isRunning((Ec2Instance) virtualMachine);
            } else if (virtualMachine instanceof Ami) {
                // An Ami is always reported as not running, and no service call is made.
                return false;
            } else {
                throw new FeatureNotSupportedException("Unsupported virtual machine");
            }
        } catch (AwsDiscoveryServiceException e) {
            throw new HypervisorDiscoveryServiceException(e);
        }
    }

    /**
     * Casts without a type check and without exception translation, so a non-AWS item fails with
     * ClassCastException.
     */
    @Override
    public OperationCheckResponse canRemove(DiscoveryItem di) throws HypervisorDiscoveryServiceException {
        return awsDiscoveryService.canRemove((AwsDiscoveryItem) di);
    }

    /**
     * Asks the transporter service about each transporter host of the discovery item, in list
     * order. The method returns the first response that cannot proceed, or the last response if
     * all of them can. For example, with hosts A, B and C where B is refused, B's response is
     * returned and C is never checked. Every Throwable, including cast errors, is wrapped as
     * HypervisorDiscoveryServiceException.
     */
    @Override
    public OperationCheckResponse canRemoveDependentTransporters(DiscoveryItem di) throws HypervisorDiscoveryServiceException {
        List<TransporterHost> transporterHosts;
        try {
            transporterHosts = awsTransporterHostService.getTransportersByDi((AwsDiscoveryItem) di);
            if (transporterHosts.isEmpty()) {
                // With no dependent transporters, removal is allowed: the response has an empty
                // list, null in its second argument, and true.
                return new OperationCheckResponse(Collections.emptyList(), null, true);
            }

            // The null start value never reaches the caller, because the list is non-empty here
            // and each iteration assigns it.
            OperationCheckResponse result = null;
            for (TransporterHost th : transporterHosts) {
                result = transporterService.canRemove(new CanRemoveTransporterRequest().setTransporterHost(th));
                if (!result.isCanProceed()) {
                    break;
                }
            }
            return result;
        } catch (Throwable t) {
            throw new HypervisorDiscoveryServiceException(t);
        }
    }

    /**
     * Listing assigned transporters is not handled for AWS.
     */
    @Override
    public ListTransporterHostResponse getDependentAssignedTransporters(DiscoveryItem di) throws HypervisorDiscoveryServiceException {
        throw new FeatureNotSupportedException();
    }

    /**
     * Casts the request's item and delegates directly; nothing is caught or translated here.
     */
    @Override
    public void remove(RemoveDiscoveryItemRequest request) throws HypervisorDiscoveryServiceException {
        awsDiscoveryService.remove((AwsDiscoveryItem) request.getDiscoveryItem());
    }

    /**
     * Builds an AWS destroy request that matches the item's type. Any other type throws
     * FeatureNotSupportedException.
     */
    @Override
    public void destroyVirtualMachine(DestroyVirtualMachineRequest request) throws HypervisorDiscoveryServiceException {
        try {
            SourceItem virtualMachine = request.getVirtualMachine();
            if (virtualMachine instanceof Ec2Instance) {
                DestroyInstanceRequest destroyInstanceRequest = new DestroyInstanceRequest().setEc2Instance((Ec2Instance) virtualMachine);
                // Carries the caller's createVolatileObjectOnFailure choice into the AWS request;
                // without this line the AWS request would keep its own default.
                destroyInstanceRequest.setCreateVolatileObjectOnFailure(request.isCreateVolatileObjectOnFailure());
                awsDiscoveryService.destroyInstance(destroyInstanceRequest);
            } else if (virtualMachine instanceof Ami) {
                DestroyAmiRequest destroyAmiRequest = new DestroyAmiRequest().setAmi((Ami) virtualMachine);
                destroyAmiRequest.setCreateVolatileObjectOnFailure(request.isCreateVolatileObjectOnFailure());
                awsDiscoveryService.destroyAmi(destroyAmiRequest);
            } else {
                throw new FeatureNotSupportedException("Unsupported virtual machine");
            }
        } catch (AwsDiscoveryServiceException e) {
            throw new HypervisorDiscoveryServiceException(e);
        }
    }

    /**
     * Returns null for every vid, so callers must handle a missing host info.
     */
    @Override
    public com.company.product.api.plugin.misc.HostInfo getHostInfoByVid(String vid) {
        return null;
    }

    /**
     * Always false whatever name or id is passed.
     */
    @Override
    public boolean isUsedAsTemporaryVm(String vmName, String vmId) {
        return false;
    }

    /**
     * Always false whatever name or id is passed.
     */
    @Override
    public boolean isUsedAsTemporaryStorage(String storageName, String storageId) {
        return false;
    }

    /**
     * Deliberately empty; calling it has no effect for AWS discovery items.
     */
    @Override
    public void refreshStorageDeviceMapping(DiscoveryItem discoveryItem) {

    }

    /**
     * Virtual host refresh is not handled for AWS.
     */
    @Override
    public VirtualHost refresh(VirtualHost virtualHost) throws HypervisorDiscoveryServiceException {
        throw new FeatureNotSupportedException();
    }

    /**
     * No throws clause is declared, which shows that FeatureNotSupportedException is an unchecked
     * exception.
     */
    @Override
    public String getDiFromVirtualHost(VirtualHost virtualHost) {
        throw new FeatureNotSupportedException();
    }

    /**
     * Cluster contents are not handled for AWS.
     */
    @Override
    public Collection<VirtualHost> getClusterContents(final VirtualCluster virtualCluster) throws HypervisorDiscoveryServiceException {
        throw new FeatureNotSupportedException();
    }

    /**
     * Passes the request unchanged with no type check; any validation of the target happens in the
     * service.
     */
    @Override
    public void changeVmPowerState(ChangeVmPowerStateRequest request) throws HypervisorDiscoveryServiceException {
        try {
            awsDiscoveryService.changeVmPowerState(request);
        } catch (AwsDiscoveryServiceException e) {
            throw new HypervisorDiscoveryServiceException(e);
        }
    }

    @Override
    public void refreshVmPowerState(VirtualMachine virtualMachine) throws HypervisorDiscoveryServiceException {
        try {
            // The cast has no type check, so only Ec2Instance is accepted. An Ami or any other
            // type fails with ClassCastException rather than FeatureNotSupportedException.
            awsDiscoveryService.refreshInstancePowerState((Ec2Instance) virtualMachine);
        } catch (AwsDiscoveryServiceException e) {
            throw new HypervisorDiscoveryServiceException(e);
        }
    }

    @Override
    public CollectSupportInformationForHostsResponse collectSupportInformationForHosts() throws HypervisorDiscoveryServiceException {
        try {
            int count = awsDiscoveryService.getTotalNumberOfDiscoveredEc2Instances();
            // Only the VM count is populated.
            List<HostInfo> hostInfoList = new ArrayList<>(1);
            // Builds a single entry with an empty hardware version and zero sockets; for example,
            // 42 discovered Ec2Instances give a one-element list whose vmCount is 42.
            HostInfo hostInfo = new HostInfo().setHwVersion("").setSocketCount(0).setVmCount(count);
            hostInfoList.add(hostInfo);
            return new CollectSupportInformationForHostsResponse().setHostInfoList(hostInfoList);
        } catch (AwsDiscoveryServiceException e) {
            throw new HypervisorDiscoveryServiceException(e);
        }
    }

    /**
     * Snapshot actions are not handled for AWS.
     */
    @Override
    public DoVmSnapshotActionResponse doVmSnapshotAction(DoVmSnapshotActionRequest request) throws HypervisorDiscoveryServiceException {
        throw new FeatureNotSupportedException();
    }

    @Override
    public List<VirtualMachine> getVirtualMachines(final GetVirtualMachinesRequest request) throws HypervisorDiscoveryServiceException {
        try {
            // CollectionUtils.convertFrom turns the service's instance list into the
            // List<VirtualMachine> this interface requires; the request is passed to the service
            // unchanged.
            return CollectionUtils.convertFrom(awsDiscoveryService.getEc2Instances(request));
        } catch (AwsDiscoveryServiceException e) {
            throw new HypervisorDiscoveryServiceException(e);
        }
    }

    /**
     * Network destruction is not handled for AWS.
     */
    @Override
    public void destroyNetwork(final Identifiable targetLu, final String networkUuid) throws HypervisorDiscoveryServiceException {
        throw new FeatureNotSupportedException();
    }
}
