/*
 * Removes AWS volatile objects and decides which parent each one belongs to. remove switches on
 * the serialized type name. For plugin objects it parses the JSON data into AwsVolatileObjectInfo,
 * resolves a source VM vid when a job is present, and passes both with an event listener to the
 * inherited removePluginObject. Generic objects are dispatched by AWS type id to instance or AMI
 * deletion, and both first check for blocking dependent jobs. isParentOf and constructEndpointInfo
 * rely on the info's discovery item id; constructEndpointInfo builds AWS account info with the
 * stored region.
 */
package com.company.product.hypervisors.aws.volatiles;

import com.company.product.api.plugin.factory.services.plugin.Plugin;
import com.company.product.api.plugin.features.volatiles.SupportsVolatileObjectProcessing;
import com.company.product.api.plugin.misc.EndpointInfo;
import com.company.product.api.plugin.plugins.aws.AwsPlugin;
import com.company.product.api.plugin.plugins.aws.job.common.AwsAccountInfo;
import com.company.product.hypervisors.aws.constants.AwsConstants;
import com.company.product.hypervisors.aws.discovery.core.AwsDiscoveryService;
import com.company.product.hypervisors.aws.discovery.core.call.DestroyAmiRequest;
import com.company.product.hypervisors.aws.discovery.core.call.DestroyInstanceRequest;
import com.company.product.hypervisors.aws.discovery.core.exception.AwsDiscoveryServiceException;
import com.company.product.hypervisors.aws.discovery.core.exception.Ec2InstanceServiceException;
import com.company.product.hypervisors.aws.discovery.core.model.Ami;
import com.company.product.hypervisors.aws.discovery.core.model.AwsDiscoveryItem;
import com.company.product.hypervisors.aws.discovery.core.model.Ec2Instance;
import com.company.product.hypervisors.aws.discovery.core.services.Ec2InstanceService;
import com.company.product.services.authentication.runas.BasicAccountInfo;
import com.company.product.services.core.exceptions.FeatureNotSupportedException;
import com.company.product.services.core.model.Identifiable;
import com.company.product.services.event.EventConstants;
import com.company.product.services.hypervisor.interfaces.DiscoveryItem;
import com.company.product.services.hypervisor.interfaces.DiscoveryItemAware;
import com.company.product.services.integration.IntegrationLocatorService;
import com.company.product.services.inventory.core.type.InventoryTypeService;
import com.company.product.services.inventory.core.type.TypeInfo;
import com.company.product.services.job.management.core.JobService;
import com.company.product.services.job.management.core.JobServiceException;
import com.company.product.services.job.management.core.call.GetDependentJobsRequest;
import com.company.product.services.job.management.core.call.GetDependentJobsResponse;
import com.company.product.services.job.management.core.model.Job;
import com.company.product.services.util.volatiles.VolatileObjectServiceException;
import com.company.product.services.util.volatiles.integration.AbstractVolatileObjectServiceIntegration;
import com.company.product.services.util.volatiles.integration.VolatileObjectInfo;
import com.company.product.services.util.volatiles.integration.call.RemoveIntegrationVolatileObjectRequest;
import com.company.product.services.util.volatiles.model.VolatileObject;

import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class AwsVolatileObjectServiceIntegration extends AbstractVolatileObjectServiceIntegration {

    @Autowired
    private JobService jobService;
    @Autowired
    private AwsDiscoveryService awsDiscoveryService;
    @Autowired
    private IntegrationLocatorService integrationLocatorService;
    @Autowired
    private Ec2InstanceService ec2InstanceService;

    public enum SERIALIZED_OBJECT_TYPE {PLUGIN_OBJECT, GENERIC}

    @Override
    public void remove(RemoveIntegrationVolatileObjectRequest request) throws VolatileObjectServiceException {
        VolatileObject vo = request.getVolatileObject();
        String objectType = vo.getObjectType();
        // valueOf is strict. An object type string that matches neither constant throws
        // IllegalArgumentException before the switch is reached.
        SERIALIZED_OBJECT_TYPE type = SERIALIZED_OBJECT_TYPE.valueOf(objectType);
        switch (type) {
            case PLUGIN_OBJECT:
                AwsVolatileObjectInfo objectInfo = gson.fromJson(vo.getData(), AwsVolatileObjectInfo.class);
                Job job = request.getJob();
                String sourceItemVid = null;
                // The VM vid is resolved only when a job is attached. An
                // Ec2InstanceServiceException is sent to the alerter, and removal goes on with a
                // null vid.
                if (job != null) {
                    try {
                        sourceItemVid = resolveVmVid(vo, objectInfo);
                    } catch (Ec2InstanceServiceException e) {
                        alerter.error(e);
                    }
                }
                // The listener uses system account info from BasicAccountInfo.createSystem and
                // carries the activity stored in the object's data.
                AwsVolatileObjectPluginEventListener listener = new AwsVolatileObjectPluginEventListener(
                        EventConstants.SOURCE.VOLATILE_OBJECT,
                        integrationLocatorService,
                        alerter,
                        BasicAccountInfo.createSystem(),
                        job,
                        sourceItemVid,
                        objectInfo.getActivity()
                );
                removePluginObject(vo, objectInfo, listener);
                break;
            case GENERIC:
                removeObject(vo);
                break;
            default:
                throw new FeatureNotSupportedException();
        }
    }

    /**
     * Returns the parent EC2 instance's vid only when every check passes. The parent type id and
     * the info must be present, the parent type must be a VM, and the discovery item must exist.
     * Exactly one instance under that item must then match the parent id; zero or several matches
     * give null.
     */
    private String resolveVmVid(VolatileObject vo, AwsVolatileObjectInfo objectInfo) throws Ec2InstanceServiceException {
        String sourceItemVid = null;
        if (vo.getParentTypeId() != null && objectInfo != null) {
            TypeInfo typeinfo = InventoryTypeService.getTypeInfoFromTypeName(vo.getParentTypeId());
            if (InventoryTypeService.isVm(typeinfo)) {
                AwsDiscoveryItem di = gr.get(AwsDiscoveryItem.class, objectInfo.getDiId());
                if (di != null) {
                    List<Ec2Instance> vmList = ec2InstanceService.getByDiscoveryItem(di, vo.getParentId());
                    if (vmList.size() == 1) {
                        sourceItemVid = InventoryTypeService.toVid(vmList.get(0));
                    }
                }
            }
        }
        return sourceItemVid;
    }

    /**
     * An object is a child of a DiscoveryItemAware parent when that parent's discovery item id
     * equals the diId in the object's data. Missing data, a parent that is not DiscoveryItemAware,
     * or a parent without a discovery item all give false.
     */
    @Override
    public boolean isParentOf(Identifiable parent, VolatileObject vo) {
        AwsVolatileObjectInfo info = vo.getData() == null ? null :
                gson.fromJson(vo.getData(), AwsVolatileObjectInfo.class);
        boolean isParent = false;
        if (info != null && parent instanceof DiscoveryItemAware) {
            DiscoveryItem discoveryItem = ((DiscoveryItemAware) parent).getDiscoveryItem();
            if (discoveryItem != null) {
                isParent = discoveryItem.getId().equals(info.getDiId());
            }
        }
        return isParent;
    }

    /**
     * Maps the object type id to AwsConstants.TYPE and deletes the matching resource. Every
     * Throwable, including a bad type name from valueOf or an unsupported type, is rethrown
     * wrapped in VolatileObjectServiceException.
     */
    private void removeObject(VolatileObject vo) throws VolatileObjectServiceException {
        try {
            AwsConstants.TYPE type = AwsConstants.TYPE.valueOf(vo.getObjectTypeId());
            switch (type) {
                case AWS_EC2INSTANCE:
                    removeInstance(vo);
                    break;
                case AWS_AMI:
                    removeAmi(vo);
                    break;
                default:
                    throw new FeatureNotSupportedException("Volatile object type is not supported: " + type.toString());
            }
        } catch (Throwable e) {
            throw new VolatileObjectServiceException(e);
        }
    }

    /**
     * The object id is parsed as a Long, so a non-numeric id throws NumberFormatException, which
     * removeObject wraps. An instance that is already gone only triggers a warning. If any
     * dependent job blocks the instance, it is kept and a warning reports how many jobs block it.
     */
    private void removeInstance(VolatileObject vo) throws JobServiceException, AwsDiscoveryServiceException {
        Ec2Instance ec2Instance = gr.get(Ec2Instance.class, Long.valueOf(vo.getObjectId()));
        if (ec2Instance == null) {
            alerter.l7warn("aws.services.volatile.no.instance", vo.getName());
            return;
        }
        GetDependentJobsResponse response = jobService.getDependentJobs(
                GetDependentJobsRequest.create(ec2Instance, Job.FILTER_TYPE.ALL)
        );
        if (response.getBlockingJobs().isEmpty()) {
            awsDiscoveryService.destroyInstance(new DestroyInstanceRequest().setEc2Instance(ec2Instance));
        } else {
            alerter.l7warn("aws.services.volatile.used", vo.getName(), response.getBlockingJobs().size());
        }
    }

    /**
     * Applies the same lookup and blocking-job checks as removeInstance, but to an AMI. The result
     * is true only when the AMI was not found, and false in every other case.
     */
    private boolean removeAmi(VolatileObject vo) throws JobServiceException, AwsDiscoveryServiceException {
        Ami ami = gr.get(Ami.class, Long.valueOf(vo.getObjectId()));
        if (ami == null) {
            alerter.l7warn("aws.services.volatile.no.ami", vo.getName());
            return true;
        }
        GetDependentJobsResponse response = jobService.getDependentJobs(
                GetDependentJobsRequest.create(ami, Job.FILTER_TYPE.ALL)
        );
        if (response.getBlockingJobs().isEmpty()) {
            awsDiscoveryService.destroyAmi(new DestroyAmiRequest().setAmi(ami));
        } else {
            alerter.l7warn("aws.services.volatile.used", vo.getName(), response.getBlockingJobs().size());
        }
        return false;
    }

    /**
     * The plugin is cast to AwsPlugin, so only AWS plugins fit here. Their management service
     * carries out the volatile object processing.
     */
    @Override
    protected SupportsVolatileObjectProcessing getService(Plugin plugin) {
        return ((AwsPlugin) plugin).getAwsManagementService();
    }

    /**
     * Builds the endpoint from the discovery item's name and key pair plus the region recorded in
     * the object info. It returns null when the discovery item cannot be found. voInfo must be an
     * AwsVolatileObjectInfo, or the cast fails.
     */
    @Override
    protected EndpointInfo constructEndpointInfo(VolatileObject vo, VolatileObjectInfo voInfo) {
        AwsDiscoveryItem di = gr.get(AwsDiscoveryItem.class, ((AwsVolatileObjectInfo) voInfo).getDiId());
        if (di == null) {
            return null;
        }
        return new AwsAccountInfo(
                di.getName(),
                di.getAccessKey(),
                di.getSecretAccessKey(),
                ((AwsVolatileObjectInfo) voInfo).getRegion());
    }
}
