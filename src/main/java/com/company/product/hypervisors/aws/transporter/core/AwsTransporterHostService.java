/*
 * Reads and updates AWS transporter hosts and their deployment info through the generic resolver.
 * Each mutating method first checks that the host's type is AWS, then reattaches the host, changes
 * fields and saves with a flush. It returns the reattached instance, which callers should use
 * instead of the one they passed in. REQUIRES_NEW methods commit independently of the caller's
 * transaction, while REQUIRED methods join it. Queries load all AWS-type hosts and filter them in
 * memory.
 */
package com.company.product.hypervisors.aws.transporter.core;

import com.company.product.hypervisors.aws.discovery.core.model.AwsDiscoveryItem;
import com.company.product.hypervisors.aws.discovery.core.model.Ec2Instance;
import com.company.product.hypervisors.aws.discovery.core.model.Region;
import com.company.product.hypervisors.aws.transporter.core.model.AwsDeploymentInfo;
import com.company.product.services.core.dao.GenericResolver;
import com.company.product.services.core.exceptions.FeatureNotSupportedException;
import com.company.product.services.hypervisor.interfaces.VmSummaryProvider;
import com.company.product.services.transporter.transporterHost.model.TransporterHost;
import com.company.product.services.util.logging.Alerter;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Objects;

import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Propagation;
import org.springframework.transaction.annotation.Transactional;

/**
 *
 * Service for AWS transporter related stuff
 *
 */
@Service
public class AwsTransporterHostService {

	/**
	 * Loads, reattaches and saves the host entities and their related entities.
	 */
	@Autowired
	private GenericResolver gr;

	/**
	 * Raises info messages when a host's power state or its 64-bit EBS support changes.
	 */
	@Autowired
	@Qualifier("AlerterTransporter")
	private Alerter alerter;

	/**
	 * Under REQUIRES_NEW the new state commits even if the caller's transaction later rolls back.
	 * Only the deployment info entity is flushed.
	 */
	@Transactional(readOnly = false, rollbackFor = Throwable.class, propagation = Propagation.REQUIRES_NEW)
	public TransporterHost setDeploymentState(TransporterHost th, AwsDeploymentInfo.DEPLOYMENT_STATE state) throws AwsTransporterHostServiceException {
		assertAwsType(th);
		try {
			th = gr.reattach(th);
			th.getAwsDeploymentInfo().setDeploymentState(state);
			gr.saveAndFlush(th.getAwsDeploymentInfo());
			return th;
		} catch (Throwable t) {
			throw new AwsTransporterHostServiceException(t);
		}
	}

	/**
	 * Joins the caller's transaction. ec2Instance must be non-null, because the host address is
	 * read from it; a null fails and is wrapped. The downloaded flag is reset to false on each
	 * call.
	 */
	@Transactional(readOnly = false, rollbackFor = Throwable.class, propagation = Propagation.REQUIRED)
	public TransporterHost updateDeploymentInfo(TransporterHost th, String keypairName, String keyMaterial, Ec2Instance ec2Instance, String securityGroupName, String securityGroupId) throws AwsTransporterHostServiceException {
		assertAwsType(th);
		try {
			th = gr.reattach(th);
			th.getAwsDeploymentInfo()
			.setKeypairName(keypairName)
			.setKeyMaterial(keyMaterial)
			.setEc2Instance(ec2Instance)
			.setSecurityGroupName(securityGroupName)
			.setSecurityGroupId(securityGroupId)
			.setWasInfoDownloaded(false);
			th.setHost(ec2Instance.getHostNameOrIp());
			gr.saveAndFlush(th);
			return th;
		} catch (Throwable t) {
			throw new AwsTransporterHostServiceException(t);
		}
	}

	@Transactional(readOnly = false, rollbackFor = Throwable.class, propagation = Propagation.REQUIRED)
	public void updateTransporterInfo(TransporterHost th) throws AwsTransporterHostServiceException {
		assertAwsType(th);
		try {
			th = gr.reattach(th);
			AwsDeploymentInfo awsDeploymentInfo = th.getAwsDeploymentInfo();
			Ec2Instance ec2Instance = awsDeploymentInfo != null ? awsDeploymentInfo.getEc2Instance() : null;
			if (ec2Instance != null) {
				boolean hasChanges = false;
				String newAddress = ec2Instance.getHostNameOrIp();
				if (!StringUtils.isEmpty(newAddress) && !newAddress.equals(th.getHost())) {
					th.setHostNoRollback(newAddress);
					hasChanges = true;
				}
				String newInstanceType = ec2Instance.getInstanceType();
				if (!awsDeploymentInfo.isInstanceTypeChanged() && !newInstanceType.equals(awsDeploymentInfo.getInstanceType())) {
					awsDeploymentInfo.setInstanceTypeNoRollback(newInstanceType);
					hasChanges = true;
				}
				
				// wasAutoPoweredOff mirrors whether the instance is OFF, and an alert is raised on
				// each flip in either direction.
				boolean ec2InstanceIsPoweredOff = VmSummaryProvider.POWER_STATE.OFF.equals(ec2Instance.getPowerState());
				if (th.getStateInfo().getWasAutoPoweredOff() != ec2InstanceIsPoweredOff) {
					th.getStateInfo().setWasAutoPoweredOff(ec2InstanceIsPoweredOff);
					hasChanges = true;
					alerter.l7info("services.transporter.power.state.changed.externally", th.getName(), ec2InstanceIsPoweredOff);
				}

				
				
				if (hasChanges) {
					gr.saveAndFlush(th);
				}
			}
		} catch (Throwable t) {
			throw new AwsTransporterHostServiceException(t);
		}
	}

	/**
	 * Changes the type on the EC2 instance entity and flushes only that entity, in its own
	 * transaction.
	 */
	@Transactional(readOnly = false, rollbackFor = Throwable.class, propagation = Propagation.REQUIRES_NEW)
	public TransporterHost setInstanceType(TransporterHost th, String instanceType) throws AwsTransporterHostServiceException {
		assertAwsType(th);
		try {
			th = gr.reattach(th);
			th.getAwsDeploymentInfo().getEc2Instance().setInstanceType(instanceType);
			gr.saveAndFlush(th.getAwsDeploymentInfo().getEc2Instance());
			return th;
		} catch (Throwable t) {
			throw new AwsTransporterHostServiceException(t);
		}
	}

	/**
	 * A host is kept only if it has deployment info, its operation mode requires it to run, it was
	 * not auto powered off, and it is accessible.
	 */
	@Transactional(readOnly = true)
	public List<TransporterHost> getPoweredOnTransporters() throws AwsTransporterHostServiceException {
		try {
			final List<TransporterHost> awsTransporters = getAwsTransporters();
			List<TransporterHost> result = new ArrayList<>();
			for (TransporterHost th : awsTransporters)
				if (th.getAwsDeploymentInfo() != null && th.getAwsDeploymentInfo().getOperationMode().isRunningWhileRequired() && !th.getStateInfo().getWasAutoPoweredOff() && th.isAccessible())
					result.add(th);
			return result;
		} catch (Throwable t) {
			throw new AwsTransporterHostServiceException(t);
		}
	}

	/**
	 * The region comes from the EC2 instance when there is one, otherwise from the deployment
	 * info. Hosts without deployment info are skipped. Objects.equals lets a host with no region
	 * match only a region whose id is also null.
	 */
	@Transactional(readOnly = true)
	public List<TransporterHost> getTransportersByRegion(Region region) throws AwsTransporterHostServiceException {
		try {
			final Collection<TransporterHost> transporterHosts = getAwsTransporters();
			List<TransporterHost> result = new ArrayList<>();
			for (TransporterHost th : transporterHosts) {
				AwsDeploymentInfo deploymentInfo = th.getAwsDeploymentInfo();
				if (deploymentInfo != null) {
					Long regionId = null;
					if (deploymentInfo.getEc2Instance() != null) {
						regionId = deploymentInfo.getEc2Instance().getRegion().getId();
					} else if (deploymentInfo.getRegion() != null) {
						regionId = deploymentInfo.getRegion().getId();
					}
					if (Objects.equals(regionId, region.getId()))
						result.add(th);
				}
			}
			return result;
		} catch (Throwable t) {
			throw new AwsTransporterHostServiceException(t);
		}
	}

	/**
	 * Reattaches the discovery item first, then keeps hosts whose deployment discovery item
	 * sharesSameDiscoveryItem reports as the same.
	 */
	@Transactional(readOnly = true)
	public List<TransporterHost> getTransportersByDi(AwsDiscoveryItem di) throws AwsTransporterHostServiceException {
		try {
			di = gr.reattach(di);
			List<TransporterHost> result = new ArrayList<>();
			List<TransporterHost> allAwsTransporters = getAwsTransporters();
			for (TransporterHost th : allAwsTransporters) {
				AwsDeploymentInfo awsDeploymentInfo = th.getAwsDeploymentInfo();
				if (awsDeploymentInfo != null && awsDeploymentInfo.getDi() != null && di.sharesSameDiscoveryItem(awsDeploymentInfo.getDi())) {
					result.add(th);
				}
			}
			return result;
		} catch (Throwable t) {
			throw new AwsTransporterHostServiceException(t);
		}
	}

	/**
	 * Throws outside every try block, so this unchecked exception reaches callers unwrapped.
	 */
	private void assertAwsType(TransporterHost th) {
		if (!TransporterHost.TYPE.AWS.equals(th.getType()))
			throw new FeatureNotSupportedException("Only AWS transporter is supported");
	}

	/**
	 * Carries no transactional annotation of its own; it selects all hosts whose type attribute is
	 * AWS.
	 */
	public List<TransporterHost> getAwsTransporters() throws AwsTransporterHostServiceException {
		try {
			return gr.getMultipleByAttribute(TransporterHost.class, null, "type", TransporterHost.TYPE.AWS);
		} catch (Throwable t) {
			throw new AwsTransporterHostServiceException(t);
		}
	}

	/**
	 * The alert is raised only after the save has flushed without error.
	 */
	@Transactional(readOnly = false, rollbackFor = Throwable.class, propagation = Propagation.REQUIRES_NEW)
	public TransporterHost setSupport64BitAmazonEbsRepository(TransporterHost th, boolean support64BitAmazonEbsRepository) throws AwsTransporterHostServiceException {
		assertAwsType(th);
		try {
			th = gr.reattach(th);
			th.getAwsDeploymentInfo()
			.setSupport64BitAmazonEbsRepository(support64BitAmazonEbsRepository);
			gr.saveAndFlush(th.getAwsDeploymentInfo());
			
			alerter.l7info("aws.services.transporter.support.64.bit.changed", th.getName(), support64BitAmazonEbsRepository);
			return th;
		} catch (Throwable t) {
			throw new AwsTransporterHostServiceException(t);
		}
	}

}
