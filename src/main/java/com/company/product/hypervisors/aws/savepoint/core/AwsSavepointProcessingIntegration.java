/*
 * Converts AWS plugin savepoints, taken from a backup object's repository or from a tape
 * cartridge, into Savepoint entities with their disks and nics, and sends savepoint removal either
 * to backup-object handling or to the AMI service. The savepoint's source metadata is JSON text
 * parsed as Ec2InstanceMetadata. That metadata supplies the expiration, copy date and retention
 * settings, plus the network settings for each nic. editSavepointInfoMetadata rewrites the same
 * JSON, so whatever it produces is what wrapSavepoint later reads back. Several of the other hooks
 * return null or fixed values.
 */
package com.company.product.hypervisors.aws.savepoint.core;

import com.company.product.api.plugin.factory.PluginConstants;
import com.company.product.api.plugin.features.repository.model.AbstractPluginSavepoint;
import com.company.product.api.plugin.features.repository.model.PboDisk;
import com.company.product.api.plugin.features.repository.model.PboNic;
import com.company.product.api.plugin.plugins.aws.job.backup.Ec2InstanceMetadata;
import com.company.product.api.plugin.plugins.aws.repository.model.AwsPluginSavepoint;
import com.company.product.hypervisors.aws.discovery.core.model.Ami;
import com.company.product.hypervisors.aws.discovery.core.services.AmiService;
import com.company.product.services.backup.object.model.BackupObject;
import com.company.product.services.core.exceptions.FeatureNotSupportedException;
import com.company.product.services.core.facade.DtoHelperService;
import com.company.product.services.core.model.Identifiable;
import com.company.product.services.inventory.core.type.InventoryTypeService;
import com.company.product.services.savepoint.core.call.EditSavepointMetadataRequest;
import com.company.product.services.savepoint.model.Disk;
import com.company.product.services.savepoint.model.Nic;
import com.company.product.services.savepoint.model.Savepoint;
import com.company.product.services.savepoint.processing.AbstractSavepointProcessingIntegration;
import com.company.product.services.savepoint.processing.SavepointMetadata;
import com.company.product.services.savepoint.processing.SavepointProcessingIntegrationException;
import com.company.product.services.savepoint.processing.call.GetMetadataInfoResponse;
import com.company.product.services.tape.cartridge.core.model.TapeCartridge;
import com.company.product.utils.serialization.SerializationUtils;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * AWS savepoint specific class used for translating plugin savepoints into savepoints and removing savepoints
 *
 */
@Component
public class AwsSavepointProcessingIntegration extends AbstractSavepointProcessingIntegration {
	
	/**
	 * Used only by removeSavepoints, when the removal target is an Ami.
	 */
	@Autowired private AmiService amiService;

	/**
	 * For repository savepoints, disks get the vid of the backup object's repository as their
	 * storage vid.
	 */
	@Override
	public Savepoint wrapSavepoint(BackupObject bo, AbstractPluginSavepoint psp) {
		return wrapSavepoint(psp, InventoryTypeService.toVid(bo.getRepository()));
	}
	
	@Override
	public void updateSavepoint(Savepoint sp, AbstractPluginSavepoint psp) {
	}

	/**
	 * Tape savepoints go through the same conversion; only the storage vid differs, and it comes
	 * from the cartridge.
	 */
	@Override
	public Savepoint wrapTapeSavepoint(TapeCartridge cartridge, AbstractPluginSavepoint psp) {
		return wrapSavepoint(psp, InventoryTypeService.toVid(cartridge));
	}
	
	
	/**
	 * Precondition: psp must be an AwsPluginSavepoint, otherwise FeatureNotSupportedException is
	 * thrown before any work. The savepoint is built first, then the metadata is applied, then the
	 * disks, then the nics; the nic step depends on the parsed metadata.
	 */
	private Savepoint wrapSavepoint(AbstractPluginSavepoint psp, String storageVid) {
		if (!(psp instanceof AwsPluginSavepoint))
			throw new FeatureNotSupportedException();
		
		List<Disk> disks = new ArrayList<>(5);
		List<Nic> nics = new ArrayList<>(5);
		
		AwsPluginSavepoint awsPsp = (AwsPluginSavepoint)psp;
		// Every new savepoint starts with check and removal state NEUTRAL and a null checked
		// value. Source metadata bytes are decoded as UTF-8 text, and null bytes leave the
		// metadata null.
		Savepoint sp = new Savepoint()
				.setVirtualizationType(awsPsp.getVirtualizationType())
				.setInstanceType(awsPsp.getInstanceType())
				.setVpcId(awsPsp.getVpcId())
				.setVpcCidrBlock(awsPsp.getVpcCidrBlock())
				.setSubnetId(awsPsp.getSubnetId())
				.setSubnetCidrBlock(awsPsp.getSubnetCidrBlock())
				.setAvailabilityZoneId(awsPsp.getAvailabilityZoneId())
				.setSecurityGroupIds(awsPsp.getSecurityGroupIds())
				
				.setUuid(psp.getUuid())
				.setPreviousUuid(psp.getPreviousSavepointUuid())
				.setInternalSavepointIdentifier(psp.getInternalSavepointIdentifier())
				.setType(DtoHelperService.convertTo(Savepoint.TYPE.class, psp.getType()))
				.setConsumed(psp.getConsumedSize())
				.setName(psp.getName())
				.setCheckState(Savepoint.CHECK_STATE.NEUTRAL)
				.setRemovalState(Savepoint.REMOVAL_STATE.NEUTRAL)
				.setChecked(null)
				.setCreated(psp.getCreated())
				.setVirtualDisks(disks)
				.setVirtualNics(nics)
				.setMetadata(psp.getSourceItemMetadata() == null ? null : new String(psp.getSourceItemMetadata(), StandardCharsets.UTF_8))
				
				.setImmutableExpired(psp.getRetainUntilDate())
				
				.setBlockSize(psp.getBlockSize());

		// The JSON is parsed once here and reused by the nic loop below. A non-null expired date
		// sets the expiration and the PROTECT_UNTIL policy; without one, no protected policy is
		// set here. useJobRetention and the copy date are copied even when they are null.
		Ec2InstanceMetadata metadata = null;
		if (sp.getMetadata() != null) {
			metadata = SerializationUtils.getSharedGsonInstance().fromJson(sp.getMetadata(), Ec2InstanceMetadata.class);
			if (metadata.getExpired() != null) {
				sp.setExpirationDate(metadata.getExpired());
				sp.setProtectedPolicy(Savepoint.PROTECTED_POLICY.PROTECT_UNTIL);
			}
			sp.setUseJobRetention(metadata.getUseJobRetention());
			sp.setCopyDate(metadata.getCopied());
		}
				
		
		// Each plugin disk becomes a Disk that points back to this savepoint and carries the
		// caller's storage vid; null disk lists add nothing.
		if (psp.getVirtualDisks() != null)
			for (final PboDisk pboDisk : psp.getVirtualDisks()) {
				Disk disk = new Disk()
						.setIdentifier(pboDisk.getIdentifier())
						.setIsRoot(pboDisk.getIsRoot())
						.setCapacityInKb(pboDisk.getCapacityKb())
						.setName(pboDisk.getName())
						.setSavepoint(sp);
				disk.setStorageVid(storageVid);
				disks.add(disk);
			}

		// A nic whose identifier is null or empty uses its name instead: identifier "" with name
		// "eth0" gives identifier "eth0". The network interface id is always taken from the name.
		if (psp.getVirtualNics() != null)
			for (final PboNic pboNic : psp.getVirtualNics()) {
				Nic nic = new Nic()
						.setIdentifier(pboNic.getIdentifier() == null || pboNic.getIdentifier().isEmpty() ? pboNic.getName() : pboNic.getIdentifier())
						.setName(pboNic.getName())
						.setNetworkInterfaceId(pboNic.getName())
						.setPrimaryIp(pboNic.getPrivateIp())
						.setNetworkVid(null)
						.setSavepoint(sp);

				// These stay null when no metadata entry matches, so an unmatched nic gets no VPC,
				// subnet, zone or security groups.
				String availabilityZoneId = null;
				String securityGroupIds = null;
				String subnetId = null;
				String vpcId = null;
				// take the network settings from the first nic metadata whose MAC matches the nic identifier
				if (metadata != null && metadata.getNicMetadataList() != null) {
					for (Ec2InstanceMetadata.NicMetadata nicMetadata : metadata.getNicMetadataList()) {
						// The MAC is compared with the resolved identifier, which may be the name
						// fallback chosen above.
						if (nicMetadata.getMac().equals(nic.getIdentifier())) {
							vpcId = nicMetadata.getVpcId();
							availabilityZoneId = nicMetadata.getAvailabilityZoneId();
							securityGroupIds = nicMetadata.getSecurityGroupIds();
							subnetId = nicMetadata.getSubnetId();
							break;
						}
					}
				}

				nic
				.setVpcId(vpcId)
				.setSubnetId(subnetId)
				.setAvailabilityZoneId(availabilityZoneId)
				.setSecurityGroupIds(securityGroupIds);

				nics.add(nic);
			}
		// This runs when the plugin reports no nics, either null or an empty list. It adds one nic
		// whose identifier, name and interface id are "classic", with zone and security groups
		// from the top-level metadata and a null subnet and VPC. The returned savepoint therefore
		// has at least one nic.
		if (nics.isEmpty()) {
			String availabilityZoneId = null;
			String securityGroupIds = null;
			if (metadata != null) {
				availabilityZoneId = metadata.getAvailabilityZoneId();
				securityGroupIds = metadata.getSecurityGroupIds();
			}
			Nic nic = new Nic()
					.setIdentifier("classic")
					.setName("classic")
					.setAvailabilityZoneId(availabilityZoneId)
					.setNetworkInterfaceId("classic")
					.setPrimaryIp(null)
					.setSecurityGroupIds(securityGroupIds)
					.setSubnetId(null)
					.setVpcId(null)
					.setNetworkVid(null)
					.setSavepoint(sp);
			nics.add(nic);
		}

		return sp;
	}

	/**
	 * Metadata lookup by savepoint is not supported for AWS savepoints.
	 */
	@Override
	public SavepointMetadata getSavepointMetadata(Savepoint savepoint) {
		throw new FeatureNotSupportedException("todo");
	}

	/**
	 * Null or empty candidates return an empty list without inspecting the target. Otherwise the
	 * target's type picks the path: BackupObject or Ami, and any other type throws. Every
	 * throwable, including that not-supported one, is rethrown wrapped in
	 * SavepointProcessingIntegrationException.
	 */
	@Override
	public Collection<String> removeSavepoints(final Identifiable targetObject, List<Savepoint> candidates, BackupObject.REMOVE_ACTION removeAction) throws SavepointProcessingIntegrationException {
		try {
			if (candidates == null || candidates.size() == 0)
				return Collections.emptyList();

			if (targetObject instanceof BackupObject)
				return removeBackupObjectSavepoints((BackupObject)targetObject, candidates, removeAction);
			else if (targetObject instanceof Ami) {
				Ami ami = (Ami)targetObject;
				
				List<String> removedList = amiService.removeSavepoints(ami, candidates);
				return removedList;
			} else {
				throw new FeatureNotSupportedException("unknown target for savepoint removal");
			}
		} catch (Throwable t) {
			throw new SavepointProcessingIntegrationException(t);
		}
	}

	/**
	 * Parses the savepoint JSON and reports the job name and job uuid stored in it, with false as
	 * the third argument.
	 */
	@Override
	public GetMetadataInfoResponse getMetadataInfo(final String metadataString) {
		Ec2InstanceMetadata md = SerializationUtils.getSharedGsonInstance().fromJson(metadataString, Ec2InstanceMetadata.class);
		return new GetMetadataInfoResponse(md.getJobName(), md.getJobUuid(), false);
	}

	/**
	 * Starts from the savepoint's current JSON, or from an empty metadata object when there is
	 * none. Job uuid, job name, copied and useJobRetention are overwritten only when the request
	 * gives a value. Expired and protected policy are replaced every time, so a null expired
	 * clears an earlier date. The result is UTF-8 bytes, the encoding wrapSavepoint decodes.
	 */
	@Override
	public byte[] editSavepointInfoMetadata(EditSavepointMetadataRequest request) {
		String metadataString = request.getSavepoint().getMetadata();
		Ec2InstanceMetadata ec2InstanceMetadata = null;
		if (metadataString == null) {
			ec2InstanceMetadata = new Ec2InstanceMetadata();
		} else {
			ec2InstanceMetadata = SerializationUtils.getSharedGsonInstance().fromJson(metadataString, Ec2InstanceMetadata.class);
		}

		if (request.getJobUuid() != null)
			ec2InstanceMetadata.setJobUuid(request.getJobUuid());
		if (request.getJobName() != null)
			ec2InstanceMetadata.setJobName(request.getJobName());
		if (request.getCopied() != null)
			ec2InstanceMetadata.setCopied(request.getCopied());
		if (request.getUseJobRetention() != null)
			ec2InstanceMetadata.setUseJobRetention(request.getUseJobRetention());
		ec2InstanceMetadata.setExpired(request.getExpired());
		ec2InstanceMetadata.setProtectedPolicy(DtoHelperService.convertTo(PluginConstants.SAVEPOINT_PROTECTED_POLICY.class, request.getProtectedPolicy()));
		String metadata = SerializationUtils.getSharedGsonInstance().toJson(ec2InstanceMetadata);
		return metadata.getBytes(StandardCharsets.UTF_8);
	}

	@Override
	public List<String> getChildBackupObjectUuidsFromPluginSavepoint(AbstractPluginSavepoint savepoint) {
		return null;
	}

	/**
	 * The same column name, "amiId", is returned for every item vid.
	 */
	@Override
	public String getSavepointColumnName(String itemVid) {
		return "amiId";
	}

	@Override
	public String getStatisticsFromJson(AbstractPluginSavepoint savepoint) {
		return null;
	}

}
