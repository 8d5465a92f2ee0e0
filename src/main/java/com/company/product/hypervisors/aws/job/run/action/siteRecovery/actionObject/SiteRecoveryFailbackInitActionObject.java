/*
 * Prototype-scoped Spring action that prepares an AWS site recovery object for failback by filling
 * in its target settings and component mappings. It has two sources for that data.
 * collectInformationFromOriginalInfo reads the original placement stored on the replica AMI, while
 * collectInformationFromReplicationJob reads the EC2 instance that was the replication job's
 * source. Both run inside one gr.write call: they reattach the object, clear its mappings, rebuild
 * them from an AMI, save the object and put it back on the request. The mappings hold one entry
 * per volume of the AMI's failover instance and one per NIC of the AMI's last save point.
 */
package com.company.product.hypervisors.aws.job.run.action.siteRecovery.actionObject;

import com.company.product.hypervisors.aws.discovery.core.model.Ami;
import com.company.product.hypervisors.aws.discovery.core.model.AvailabilityZone;
import com.company.product.hypervisors.aws.discovery.core.model.Ec2Instance;
import com.company.product.hypervisors.aws.discovery.core.model.KeyPair;
import com.company.product.hypervisors.aws.discovery.core.model.OriginalInfo;
import com.company.product.hypervisors.aws.discovery.core.model.Region;
import com.company.product.hypervisors.aws.discovery.core.model.SecurityGroup;
import com.company.product.hypervisors.aws.discovery.core.model.Subnet;
import com.company.product.hypervisors.aws.discovery.core.model.Volume;
import com.company.product.hypervisors.aws.discovery.core.model.Vpc;
import com.company.product.hypervisors.aws.discovery.core.services.KeyPairService;
import com.company.product.hypervisors.aws.discovery.core.services.SecurityGroupService;
import com.company.product.hypervisors.aws.discovery.core.services.SubnetService;
import com.company.product.hypervisors.aws.discovery.core.services.VpcService;
import com.company.product.services.hypervisor.interfaces.VirtualMachine;
import com.company.product.services.i18n.Lang;
import com.company.product.services.inventory.core.InventoryUtils;
import com.company.product.services.inventory.core.type.InventoryTypeService;
import com.company.product.services.job.management.core.model.ComponentMapping;
import com.company.product.services.job.management.core.model.JobObject;
import com.company.product.services.job.management.core.model.SiteRecoveryFailbackActionDetailsObjectComponentMapping;
import com.company.product.services.job.management.core.model.SourceObject;
import com.company.product.services.job.run.processing.action.job.runSiteRecoveryActions.call.RunSiteRecoveryActionItemRequest;
import com.company.product.services.job.run.processing.action.job.runSiteRecoveryActions.runSiteRecoveryActionItem.actions.AbstractSiteRecoveryFailbackInitActionObject;
import com.company.product.services.savepoint.model.Nic;
import com.company.product.services.savepoint.model.Savepoint;
import com.company.product.utils.CommonUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

@Component("SiteRecoveryAwsFailbackInitActionObject")
@Scope("prototype")
public class SiteRecoveryFailbackInitActionObject extends AbstractSiteRecoveryFailbackInitActionObject {

    @Autowired
    private KeyPairService keyPairService;

    @Autowired
    private SubnetService subnetService;

    @Autowired
    private SecurityGroupService securityGroupService;

    @Autowired
    private VpcService vpcService;

    @Override
    public void collectInformationFromOriginalInfo(RunSiteRecoveryActionItemRequest request) throws Exception {
        // The two checks below throw before any field is set, so a missing AMI or missing original
        // info leaves the object unsaved and the request unchanged.
        gr.write(() -> {
            SourceObject actionObject = gr.reattach(request.getSiteRecoveryObject());
            Ami replicaAmi = InventoryUtils.get(gr, actionObject.getSourceVid());
            if (replicaAmi == null) {
                throw new Exception(Lang.get("services.jobrunner.job.action.site.recovery.action.item.processing.replication.replica.not.exists"));
            }
            OriginalInfo originalInfo = replicaAmi.getOriginalInfo();
            if (originalInfo == null) {
                throw new Exception(Lang.get(
                        "services.jobrunner.job.action.site.recovery.action.item.processing.replication.original.location.info.not.available",
                        replicaAmi.getName()));
            }
            // Location, vid, key pair and instance type are all copied from the AMI's original
            // info.
            actionObject.setTargetLuVid(originalInfo.getLuVid())
                    .setTargetVid(originalInfo.getVid())
                    .setTargetKeyPairVid(originalInfo.getKeyPairVid())
                    .setTargetLuVid(originalInfo.getLuVid())
                    .setTargetInstanceType(originalInfo.getInstanceType());
            // Existing mappings are cleared before the rebuilt list is applied. When the AMI has
            // no failover target, the list passed in is empty.
            actionObject.getComponentMappings().clear();
            actionObject.updateComponentMappings(collectComponentMappings(replicaAmi));
            gr.save(actionObject);
            // The reattached, saved instance replaces the one on the request.
            request.setSiteRecoveryObject(actionObject);
        });

    }

    @Override
    public void collectInformationFromReplicationJob(RunSiteRecoveryActionItemRequest request, JobObject replicationJobObject) throws Exception {
        // Same write pattern as the original-info path, but here the target data comes from the
        // EC2 instance that was the replication job's source.
        gr.write(() -> {
            SourceObject actionObject = gr.reattach(request.getSiteRecoveryObject());
            Ec2Instance replicationOriginalSourceInstance = InventoryUtils.getExisting(gr, replicationJobObject.getSourceVid());
            KeyPair keyPair = keyPairService.getByRegionAndKeyName(replicationOriginalSourceInstance.getRegion(),
                    replicationOriginalSourceInstance.getKeyPairName());
            // The key pair is looked up by the instance's region and key name. When no key pair
            // matches, the target key pair vid is set to null rather than left as it was.
            actionObject.setTargetKeyPairVid(keyPair != null ? InventoryTypeService.toVid(keyPair) : null);
            actionObject.setTargetLuVid(InventoryTypeService.toVid(replicationOriginalSourceInstance.getRegion()));
            actionObject.setTargetInstanceType(replicationOriginalSourceInstance.getInstanceType());
            actionObject.getComponentMappings().clear();
            // Mappings are built from the AMI named by the object's source vid, loaded through the
            // vid-based overload.
            actionObject.updateComponentMappings(collectComponentMappings(actionObject.getSourceVid()));
            gr.save(actionObject);
            request.setSiteRecoveryObject(actionObject);
        });
    }

    /**
     * Vid-based overload: returns an empty list when the AMI is missing or has no failover target.
     */
    private List<ComponentMapping> collectComponentMappings(String amiVid) throws Exception {
        Ami ami = InventoryUtils.get(gr, amiVid);
        if (!isAmiAvailable(ami)) {
            return Collections.emptyList();
        }
        return collectComponentMappings(ami);
    }

    /**
     * Builds volume mappings first, then NIC mappings. The availability check is repeated here
     * because collectInformationFromOriginalInfo calls this overload directly. For example, an
     * instance with two volumes and a save point with one NIC yields three NORMAL mappings, with
     * the volumes first.
     */
    private List<ComponentMapping> collectComponentMappings(Ami ami) throws Exception {
        if (!isAmiAvailable(ami)) {
            return Collections.emptyList();
        }
        Ec2Instance instance = InventoryUtils.getExisting(gr, ami.getFailoverTargetVid());
        List<ComponentMapping> componentMappings = new ArrayList<>();
        if (instance != null) {
            for (Volume volume : instance.getVolumes()) {
                ComponentMapping mapping = new SiteRecoveryFailbackActionDetailsObjectComponentMapping();
                mapping
                        .setSourceVid(InventoryTypeService.toVid(volume))
                        .setType(ComponentMapping.MAPPING_TYPE.NORMAL)
                        .setTypeCurrent(ComponentMapping.MAPPING_TYPE.NORMAL);
                componentMappings.add(mapping);
            }
        }
        Savepoint lastSp = ami.getLastSavepoint();
        OriginalInfo originalInfo = ami.getOriginalInfo();
        // Without original info the region stays null and is passed as null to the VPC and
        // security group lookups.
        Region region = originalInfo != null ? InventoryUtils.getExisting(gr, originalInfo.getLuVid()) : null;
        if (lastSp != null) {
            for (Nic nic : lastSp.getVirtualNics()) {
                AvailabilityZone availabilityZone = null;
                Subnet subnet = null;
                String primaryIp = null;
                // A NIC without a VPC id gets an availability zone found by name, and no subnet or
                // primary IP. A NIC in a VPC gets its subnet, found through the VPC in the region,
                // and its primary IP, but no availability zone.
                if (nic.getVpcId() == null) {
                    availabilityZone = gr.getByName(AvailabilityZone.class, nic.getAvailabilityZoneId());
                } else {
                    Vpc vpc = vpcService.getByVpcIdAndRegion(nic.getVpcId(), region);
                    subnet = subnetService.getBySubnetIdAndVpc(nic.getSubnetId(), vpc);
                    primaryIp = nic.getPrimaryIp();
                }
                List<String> securityGroupVids = new ArrayList<>();
                // Security group ids with no match in the region are dropped. A NIC with three
                // group ids, one of them unknown, therefore maps to two vids.
                for (String sgId : nic.getSecurityGroupIdList()) {
                    SecurityGroup securityGroup = securityGroupService.getByGroupIdAndRegion(sgId, region);
                    if (securityGroup != null) {
                        securityGroupVids.add(InventoryTypeService.toVid(securityGroup));
                    }
                }
                ComponentMapping mapping = new SiteRecoveryFailbackActionDetailsObjectComponentMapping();
                // Each value and its current counterpart start equal, since both come from the
                // same lookup. The NIC's network interface id is kept as the source identifier.
                mapping
                        .setSourceVid(InventoryTypeService.toVid(nic))
                        .setPrimaryIp(primaryIp)
                        .setPrimaryIpCurrent(primaryIp)
                        .setTargetVid(subnet != null ? InventoryTypeService.toVid(subnet) : null)
                        .setTargetCurrentVid(subnet != null ? InventoryTypeService.toVid(subnet) : null)
                        .setAvailabilityZoneVid(availabilityZone != null ? InventoryTypeService.toVid(availabilityZone) : null)
                        .setAvailabilityZoneCurrentVid(availabilityZone != null ? InventoryTypeService.toVid(availabilityZone) : null)
                        .setSecurityGroupVids(CommonUtils.getItemString(securityGroupVids))
                        .setSecurityGroupCurrentVids(CommonUtils.getItemString(securityGroupVids))
                        .setSourceIdentifier(nic.getNetworkInterfaceId())
                        .setType(ComponentMapping.MAPPING_TYPE.NORMAL)
                        .setTypeCurrent(ComponentMapping.MAPPING_TYPE.NORMAL);
                componentMappings.add(mapping);
            }
        }
        return componentMappings;
    }

    private boolean isAmiAvailable(Ami ami) {
        return ami != null && ami.getFailoverTargetVid() != null;
    }

    @Override
    protected VirtualMachine getReplicaVm(RunSiteRecoveryActionItemRequest request) {
        return InventoryUtils.get(gr, request.getActionItemContext().getFailoverTargetVid());
    }
}
