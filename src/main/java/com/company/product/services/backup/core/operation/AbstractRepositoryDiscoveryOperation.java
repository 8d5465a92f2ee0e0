/*
 * Helpers shared by repository operations that react to discovery results and prepare AWS volume
 * requests. handleSpecialRepositoryResponse inspects a repository call response and either reverts
 * metadata, hands over to maintenance or tries to remount an EBS volume, and reports whether it
 * acted. The two construct methods read the repository, its transporter host and AWS deployment
 * data inside a gr.read block and copy them into volume requests. refreshTransporterInfo refreshes
 * the host and powers it back on if it had been auto powered off.
 */
package com.company.product.services.backup.core.operation;

import com.company.product.hypervisors.aws.discovery.core.model.AwsDiscoveryItem;
import com.company.product.hypervisors.aws.discovery.core.model.Region;
import com.company.product.hypervisors.aws.transporter.core.model.AwsDeploymentInfo;
import com.company.product.hypervisors.aws.util.AwsEc2Cloud;
import com.company.product.services.backup.core.call.ResumeMaintenanceRequest;
import com.company.product.services.backup.core.call.StartMaintenanceRequest;
import com.company.product.services.backup.core.exception.BackupServiceException;
import com.company.product.services.backup.discovery.REPOSITORY_RESULT;
import com.company.product.services.backup.discovery.call.RepositoryCallResponse;
import com.company.product.services.backup.repository.model.BackupRepository;
import com.company.product.services.backup.volume.VolumeManagerService;
import com.company.product.services.backup.volume.call.DeleteRepositoryVolumesRequest;
import com.company.product.services.backup.volume.call.MountRequest;
import com.company.product.services.core.request.AbstractRequest;
import com.company.product.services.transporter.transporterHost.model.TransporterHost;
import com.company.product.services.util.operation.model.Operation;

import org.springframework.beans.factory.annotation.Autowired;

public abstract class AbstractRepositoryDiscoveryOperation extends AbstractRepositoryOperation
{
	/** services */
	@Autowired
	protected VolumeManagerService volumeManagerService;
	
	/** operations */
	@Autowired
	private RunRepositoryMaintenanceOperation runRepositoryMaintenanceOperation;
	
	@SuppressWarnings("unused")
	@Autowired
	private RunSpaceReclaimRepairOperation runSpaceReclaimRepairOperation;

	/**
	 * Cases are checked in order and the first match wins; true means a case acted on the
	 * response, false means none applied or the mount attempt failed.
	 */
	protected boolean handleSpecialRepositoryResponse(BackupRepository br, RepositoryCallResponse response, Operation operation, boolean allowConsistencyCheck, AbstractRequest.INITIATOR initiator) throws BackupServiceException
	{
		br = gr.reattach(br);
		if (response.isOneOf(REPOSITORY_RESULT.METADATA_BACKUP_EXISTS))
		{
			revertRepositoryMetadata(br);
			return true;
		}
		else if (response.isOneOf(REPOSITORY_RESULT.MAINTENANCE_IN_PROGRESS)
			|| (allowConsistencyCheck && !br.getStateInfo().getConsistent() && br.getMaintenanceInfo().getSelfHealDesired()))
		{
			operationService.unregister(operation);
			// A maintenance run already in progress is resumed; an inconsistent repository that
			// wants self-heal starts a fresh run, but only when allowConsistencyCheck is set.
			// Either way the run only self-heals, with no backup verification and no space
			// reclaim.
			StartMaintenanceRequest maintenanceRequest = response.isOneOf(REPOSITORY_RESULT.MAINTENANCE_IN_PROGRESS) ? new ResumeMaintenanceRequest() : new StartMaintenanceRequest();
			maintenanceRequest
				.setBr(br)
				.setSelfHealing(true)
				.setVerifyBackups(false)
				.setSpaceReclaim(false)
				.setInterruptSpaceReclaim(false)
				.setInitiator(initiator);

			runRepositoryMaintenanceOperation.run(maintenanceRequest);
			return true;
		}
		else if (response.isOneOf(REPOSITORY_RESULT.PATH_NOT_EXIST))
		{
			// Only Amazon EBS repositories get a remount attempt; its result becomes the return
			// value, and an exception is logged and yields false.
			if (br.getTypeDesired() == BackupRepository.TYPE.AMAZON_EBS)
			{
				try
				{
					MountRequest mountRequest = constructMountRequest(br);
					return volumeManagerService.tryToMount(mountRequest);
				}
				catch (Exception e)
				{
					alerter.error(e);
				}
			}
		}
		
		return false;
	}
	
	protected void refreshTransporterInfo(BackupRepository br, AbstractRequest.INITIATOR initiator)
	{
		try
		{
			TransporterHost th = br.getTransporterHostDesired();
			transporterService.refreshTransporterInfo(th);
			// The host is reattached after the refresh and before its auto-power-off flag is read;
			// any failure in this method is only logged.
			th = gr.reattach(th);
			
			if (th.getStateInfo().getWasAutoPoweredOff())
				transporterService.powerOnTransporter(th);
		}
		catch(Throwable t)
		{
			alerter.error(t);
		}
	}

	protected DeleteRepositoryVolumesRequest constructDeleteVolumesRequest(final BackupRepository repository) throws Exception
	{
		DeleteRepositoryVolumesRequest request = new DeleteRepositoryVolumesRequest();
		// The callback fills the request captured from the enclosing scope, and the request is
		// returned after gr.read completes.
		gr.read(() ->
		{
			BackupRepository br = gr.reattach(repository);
			
			TransporterHost th = br.getTransporterHostDesired();
			Region region = th.getAwsDeploymentInfo().getEc2Instance().getRegion();
			AwsDiscoveryItem di = region.getDiscoveryItem();
			// The EC2 client is built for the region of the transporter's instance, using that
			// region's discovery item.
			AwsEc2Cloud cloud = new AwsEc2Cloud(di, region.getUuid(), alerter, brandingResolver, volatileObjectService);
			
			AwsDeploymentInfo deploymentInfo = th.getAwsDeploymentInfo();
			request
				.setOsPath(br.getPathDesired())
				.setHost(th.getHost())
				.setInstance(deploymentInfo.getEc2Instance())
				.setKeyMaterial(deploymentInfo.getKeyMaterial())
				.setEncrypted(br.getEncryption())
				.setCloud(cloud)
				.setUserName(deploymentInfo.getUserName())
				.setSshPort(deploymentInfo.getSshPort());
		});
		
		return request;
	}
	
	protected MountRequest constructMountRequest(final BackupRepository repository) throws Exception
	{
		MountRequest request = new MountRequest();
		
		// Same pattern as the delete request, but only host, key material, encryption flag, user
		// name and SSH port are copied; there is no path, instance or cloud client.
		gr.read(() ->
		{
			BackupRepository br = gr.reattach(repository);
			
			TransporterHost th = br.getTransporterHostDesired();
			AwsDeploymentInfo deploymentInfo = th.getAwsDeploymentInfo();
			request
				.setHost(th.getHost())
				.setKeyMaterial(deploymentInfo.getKeyMaterial())
				.setEncrypted(br.getEncryption())
				.setUserName(deploymentInfo.getUserName())
				.setSshPort(deploymentInfo.getSshPort());
		});
		
		return request;
	}
}
