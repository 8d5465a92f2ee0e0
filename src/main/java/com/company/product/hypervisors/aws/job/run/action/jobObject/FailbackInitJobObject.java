/*
 * Prepares the source object of an AWS failback job object by filling its target region, instance,
 * instance type and key pair, and by rebuilding its component mappings. There are two entry
 * points. collectInformationFromOriginalInfo reads the targets from the original info stored on
 * the replica AMI. collectInformationFromReplicationJob reads them from the EC2 instance named by
 * the given source vid. Both run inside one gr.write block, reattach the context's source object,
 * clear its mappings before adding new ones, save it and put the saved object back into the
 * request context. The mapping helpers map each volume of the AMI's failover target instance and
 * each virtual NIC of the AMI's last savepoint.
 */
package com.company.product.hypervisors.aws.job.run.action.jobObject;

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
import com.company.product.services.i18n.Lang;
import com.company.product.services.inventory.core.InventoryUtils;
import com.company.product.services.inventory.core.type.InventoryTypeService;
import com.company.product.services.job.management.core.model.ComponentMapping;
import com.company.product.services.job.management.core.model.JobObjectComponentMapping;
import com.company.product.services.job.management.core.model.SourceObject;
import com.company.product.services.job.run.processing.action.jobObject.AbstractFailbackInitJobObject;
import com.company.product.services.job.run.processing.call.RunJobObjectActionRequest;
import com.company.product.services.savepoint.model.Nic;
import com.company.product.services.savepoint.model.Savepoint;
import com.company.product.utils.CommonUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

@Component(FailbackInitJobObject.BEAN_NAME)
@Scope("prototype")
public class FailbackInitJobObject extends AbstractFailbackInitJobObject {

	// Members

	public static final String BEAN_NAME = "AwsFailbackInitJobObject";

	/**
	 * Finds the key pair of the replicated instance by region and key name; a null result leaves
	 * the target key pair vid null.
	 */
	@Autowired
	private KeyPairService keyPairService;

	@Autowired
	private SubnetService subnetService;

	@Autowired
	private SecurityGroupService securityGroupService;

	/**
	 * Together with the subnet and security group services, resolves the inventory objects behind
	 * each NIC of the last savepoint.
	 */
	@Autowired
	private VpcService vpcService;

	// Methods

	@SuppressWarnings("unchecked")
	@Override
	public void collectInformationFromOriginalInfo(final RunJobObjectActionRequest request) throws Exception {
		// Both exceptions below are thrown inside this block before gr.save, so nothing is saved
		// when the replica or its original info is missing.
		gr.write(() -> {
			// The context holds the source object; it is reattached before it is changed, and the
			// context gets the saved instance back at the end.
			SourceObject sourceObject = gr.reattach(request.getContext().getSourceObject());
			// For a failback job object the source vid names the replica AMI; a null result means
			// it is no longer in inventory.
			Ami replicaAmi = InventoryUtils.get(gr, sourceObject.getSourceVid());

			if (replicaAmi == null) {
				throw new Exception(Lang.get("services.jobrunner.job.action.processing.replication.replica.not.exist"));
			}

			OriginalInfo originalInfo = replicaAmi.getOriginalInfo();
			if (originalInfo == null) {
				throw new Exception(Lang.get("services.jobrunner.job.action.processing.replication.original.location.info.not.available", replicaAmi.getName()));
			}
			// The target LU is the region vid from the original info, and the target vid is the
			// original instance.
			sourceObject.setTargetLuVid(originalInfo.getLuVid()).setTargetVid(originalInfo.getVid())
					.setTargetInstanceType(originalInfo.getInstanceType())
					.setTargetKeyPairVid(originalInfo.getKeyPairVid());

			// On creating source object do not included references to mappings
			sourceObject.getComponentMappings().clear();
			// Mappings are built from the replica AMI; the list is empty when the AMI has no
			// failover target vid.
			sourceObject.updateComponentMappings(collectComponentMappings(replicaAmi));

			gr.save(sourceObject);
			// Lets later actions of the same request see the new targets.
			request.getContext().setSourceObject(sourceObject);
		});
	}

	@Override
	public void collectInformationFromReplicationJob(final RunJobObjectActionRequest request, String sourceVid)
			throws Exception {
		gr.write(() -> {
			SourceObject sourceObject = gr.reattach(request.getContext().getSourceObject());
			// sourceVid here is the instance copied by the replication job, not the source
			// object's own source vid.
			Ec2Instance replicationOriginalSourceInstance = InventoryUtils.getExisting(gr, sourceVid);
			KeyPair keyPair = keyPairService.getByRegionAndKeyName(replicationOriginalSourceInstance.getRegion(),
					replicationOriginalSourceInstance.getKeyPairName());
			String targetKpVid = keyPair != null ? InventoryTypeService.toVid(keyPair) : null;

			// Unlike the original-info path, the target vid is left as it was; only the region,
			// instance type and key pair are set.
			sourceObject.setTargetLuVid(InventoryTypeService.toVid(replicationOriginalSourceInstance.getRegion()));
			sourceObject.setTargetInstanceType(replicationOriginalSourceInstance.getInstanceType());
			sourceObject.setTargetKeyPairVid(targetKpVid);

			// On creating source object do not included references to mappings
			sourceObject.getComponentMappings().clear();
			// Mappings come from the source object's own source vid, looked up as an AMI, and not
			// from the sourceVid parameter.
			sourceObject.updateComponentMappings(collectComponentMappings(sourceObject.getSourceVid()));

			gr.save(sourceObject);
			request.getContext().setSourceObject(sourceObject);
		});
	}

	/**
	 * Collects component mapping for specific source object
	 * 
	 * @param amiVid
	 *            ami vid
	 * 
	 * @return component mappings
	 * @throws Exception
	 *             error
	 */
	@SuppressWarnings("unchecked")
	private List<ComponentMapping> collectComponentMappings(String amiVid) throws Exception {
		// A vid with no AMI in inventory gives null, and isAmiAvailable turns that into an empty
		// list.
		Ami ami = InventoryUtils.get(gr, amiVid);
		if (!isAmiAvailable(ami)) {
			return Collections.emptyList();
		}

		return collectComponentMappings(ami);
	}

	/**
	 * Collects component mapping for specific source object
	 * 
	 * @param ami
	 *            ami
	 * 
	 * @return component mappings
	 * @throws Exception
	 *             error
	 */
	@SuppressWarnings("unchecked")
	private List<ComponentMapping> collectComponentMappings(Ami ami) throws Exception {
		// Repeated because the Ami overload is also called directly from
		// collectInformationFromOriginalInfo.
		if (!isAmiAvailable(ami)) {
			return Collections.emptyList();
		}

		// Looks up the instance named by the AMI's failover target vid; its volumes are mapped
		// only if it is found.
		Ec2Instance instance = InventoryUtils.getExisting(gr, ami.getFailoverTargetVid());
		List<ComponentMapping> componentMappings = new ArrayList<>();

		if (instance != null) {
			// Each volume becomes a NORMAL mapping with only a source vid and no target.
			for (Volume volume : instance.getVolumes()) {
				ComponentMapping mapping = new JobObjectComponentMapping();
				mapping.setSourceVid(InventoryTypeService.toVid(volume)).setType(ComponentMapping.MAPPING_TYPE.NORMAL)
						.setTypeCurrent(ComponentMapping.MAPPING_TYPE.NORMAL);
				componentMappings.add(mapping);
			}
		}

		// Map the virtual NICs of the last savepoint
		Savepoint lastSp = ami.getLastSavepoint();
		// This region resolves the VPCs and security groups of every NIC; it is taken from the
		// AMI's original info, when there is any.
		OriginalInfo originalInfo = ami.getOriginalInfo();
		// Without original info the region is null, and that null is passed to the VPC and
		// security group lookups.
		Region region = originalInfo != null ? InventoryUtils.getExisting(gr, originalInfo.getLuVid()) : null;

		if (lastSp != null) {
			for (Nic nic : lastSp.getVirtualNics()) {
				AvailabilityZone availabilityZone = null;
				Subnet subnet = null;
				String primaryIp = null;

				// A NIC without a VPC id only resolves an availability zone by name; a NIC with
				// one resolves a VPC, a subnet in it and a primary IP instead.
				if (nic.getVpcId() == null) {
					availabilityZone = gr.getByName(AvailabilityZone.class,
							nic.getAvailabilityZoneId());
				} else {
					Vpc vpc = vpcService.getByVpcIdAndRegion(nic.getVpcId(), region);
					subnet = subnetService.getBySubnetIdAndVpc(nic.getSubnetId(), vpc);
					primaryIp = nic.getPrimaryIp();
				}

				// Security group ids that have no match in the region are dropped without error.
				List<String> securityGroupVids = new ArrayList<>();
				for (String sgId : nic.getSecurityGroupIdList()) {
					SecurityGroup securityGroup = securityGroupService.getByGroupIdAndRegion(sgId, region);

					if (securityGroup != null) {
						securityGroupVids.add(InventoryTypeService.toVid(securityGroup));
					}
				}

				ComponentMapping mapping = new JobObjectComponentMapping();
				// Each value and its current counterpart are set equal, so a new mapping starts
				// unedited. For example, a NIC in a VPC whose subnet is found and whose two group
				// ids match one group gets that subnet as its target, no availability zone, and
				// one security group vid.
				mapping.setSourceVid(InventoryTypeService.toVid(nic)).setPrimaryIp(primaryIp)
						.setPrimaryIpCurrent(primaryIp)
						.setTargetVid(subnet != null ? InventoryTypeService.toVid(subnet) : null)
						.setTargetCurrentVid(subnet != null ? InventoryTypeService.toVid(subnet) : null)
						.setAvailabilityZoneVid(
								availabilityZone != null ? InventoryTypeService.toVid(availabilityZone) : null)
						.setAvailabilityZoneCurrentVid(
								availabilityZone != null ? InventoryTypeService.toVid(availabilityZone) : null)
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

	// Private methods

	private boolean isAmiAvailable(Ami ami) {
		// It is necessary for further compose of mappings
		return ami != null && ami.getFailoverTargetVid() != null;
	}

}
