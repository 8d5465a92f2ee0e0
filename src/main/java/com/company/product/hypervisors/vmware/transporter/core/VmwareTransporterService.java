/*
 * Service-layer entry for VMware transporters. add, update and deploy hand their requests straight
 * to ManageVmwareTransporterOperation, and getInfoPackage delegates to the deployment service.
 * Three finders pick transporters by where their VM lives. The cluster and host finders scan every
 * transporter from TransporterService and keep only accessible ones whose deployment info has a
 * VM. The resource pool finder resolves the pool to a parent and reuses one of the other two.
 * Every method apart from the three pass-throughs wraps any Throwable in
 * TransporterServiceException.
 */
package com.company.product.hypervisors.vmware.transporter.core;

import com.company.product.hypervisors.vmware.discovery.core.model.Cluster;
import com.company.product.hypervisors.vmware.discovery.core.model.EsxHost;
import com.company.product.hypervisors.vmware.discovery.core.model.ResourcePool;
import com.company.product.hypervisors.vmware.discovery.core.services.ResourcePoolService;
import com.company.product.hypervisors.vmware.transporter.core.call.AddVmwareTransporterRequest;
import com.company.product.hypervisors.vmware.transporter.core.call.DeployVmwareTransporterRequest;
import com.company.product.hypervisors.vmware.transporter.core.call.UpdateVmwareTransporterRequest;
import com.company.product.hypervisors.vmware.transporter.core.integration.deploy.VmwareTransporterDeploymentService;
import com.company.product.hypervisors.vmware.transporter.core.model.VmwareDeploymentInfo;
import com.company.product.hypervisors.vmware.transporter.core.operations.ManageVmwareTransporterOperation;
import com.company.product.services.core.model.Hierarchical;
import com.company.product.services.transporter.core.TransporterService;
import com.company.product.services.transporter.core.TransporterServiceException;
import com.company.product.services.transporter.core.call.EditTransporterResponse;
import com.company.product.services.transporter.transporterHost.model.TransporterHost;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class VmwareTransporterService {

	@Autowired
	private ManageVmwareTransporterOperation manageVmwareTransporterOperation;
	@Autowired
	private VmwareTransporterDeploymentService vmwareTransporterDeploymentService;
	@Autowired
	private TransporterService transporterService;
	@Autowired
	private ResourcePoolService resourcePoolService;

	/**
	 * No wrapping here: a TransporterServiceException from the operation propagates as is, and so
	 * do unchecked exceptions, unlike in the methods below.
	 */
	public EditTransporterResponse add(AddVmwareTransporterRequest request) throws TransporterServiceException {
		return manageVmwareTransporterOperation.add(request);
	}

	public EditTransporterResponse update(UpdateVmwareTransporterRequest request) throws TransporterServiceException {
		return manageVmwareTransporterOperation.update(request);
	}

	public EditTransporterResponse deploy(DeployVmwareTransporterRequest request) throws TransporterServiceException {
		return manageVmwareTransporterOperation.deploy(request);
	}

	/**
	 * Returns whatever file createMetadata builds for the host. The file's lifetime is left to the
	 * caller.
	 */
	public File getInfoPackage(TransporterHost th) throws TransporterServiceException {
		try {
			return vmwareTransporterDeploymentService.createMetadata(th);
		} catch (Throwable t) {
			throw new TransporterServiceException(t);
		}
	}

	public List<TransporterHost> getAllVmwareTransportersByCluster(Cluster cluster) throws TransporterServiceException {
		try {
			List<TransporterHost> transporterHosts = new ArrayList<>();
			Collection<TransporterHost> transporterHostList = transporterService.getAllTransporters();
			for (TransporterHost transporterHost : transporterHostList) {
				// Inaccessible transporters are excluded even when their VM sits in the requested
				// cluster.
				if (transporterHost.isAccessible() && transporterHost.getVmwareDeploymentInfo() != null) {
					VmwareDeploymentInfo vmwareDeploymentInfo = transporterHost.getVmwareDeploymentInfo();
					// Matches with Cluster.equals against the VM's cluster. A null cluster
					// argument gives an empty list rather than an error.
					if (cluster != null && vmwareDeploymentInfo != null && vmwareDeploymentInfo.getVm() != null && cluster.equals(vmwareDeploymentInfo.getVm().getCluster())) {
						transporterHosts.add(transporterHost);
					}
				}
			}
			return transporterHosts;
		} catch (Throwable t) {
			throw new TransporterServiceException(t);
		}
	}

	public List<TransporterHost> getAllVmwareTransportersByHost(EsxHost esxHost) throws TransporterServiceException {
		try {
			List<TransporterHost> transporterHosts = new ArrayList<>();
			Collection<TransporterHost> transporterHostList = transporterService.getAllTransporters();
			for (TransporterHost transporterHost : transporterHostList) {
				if (transporterHost.isAccessible() && transporterHost.getVmwareDeploymentInfo() != null) {
					VmwareDeploymentInfo vmwareDeploymentInfo = transporterHost.getVmwareDeploymentInfo();
					// Matches by id, unlike the equals check in the cluster finder. A null esxHost
					// gives an empty list. A null id on the argument, or a VM whose getHost() is
					// null, throws NullPointerException, which is wrapped as
					// TransporterServiceException.
					if (esxHost != null && vmwareDeploymentInfo != null && vmwareDeploymentInfo.getVm() != null && esxHost.getId().equals(vmwareDeploymentInfo.getVm().getHost().getId())) {
						transporterHosts.add(transporterHost);
					}
				}
			}
			return transporterHosts;
		} catch (Throwable t) {
			throw new TransporterServiceException(t);
		}
	}

	public List<TransporterHost> getAllVmwareTransportersByResourcePool(ResourcePool resourcePool) throws TransporterServiceException {
		try {
			// Whatever Hierarchical comes back decides the branch: a Cluster goes to the cluster
			// finder and everything else is cast to EsxHost.
			Hierarchical parent = resourcePoolService.getFirstNonResourcePoolParent(resourcePool);
			List<TransporterHost> transporterHosts;
			if (parent instanceof Cluster) {
				transporterHosts = getAllVmwareTransportersByCluster((Cluster) parent);
			} else {
				// A null parent passes the cast and yields an empty list. A parent of any other
				// type throws ClassCastException, wrapped below.
				transporterHosts = getAllVmwareTransportersByHost((EsxHost) parent);
			}
			return transporterHosts;
		}
		catch (Throwable t) {
			throw new TransporterServiceException(t);
		}
	}
}
