/*
 * Finds the host name of the transporter that should run the journal service for a replica VM. It
 * first looks among the real-time replication jobs that block the replica and takes the custom
 * transporter mapping from that job's options. If no job or mapping yields a host, it falls back
 * to transporters deployed as VMs in the replica's cluster. It picks the first of those that is
 * accessible, of VMware type and reports journal service support. It returns null when neither
 * path finds a host, and the caller must handle that.
 */
package com.company.product.hypervisors.vmware.job.realtime;

import com.company.product.hypervisors.vmware.discovery.core.model.Cluster;
import com.company.product.hypervisors.vmware.discovery.core.model.VirtualMachine;
import com.company.product.hypervisors.vmware.job.run.action.transporter.VmwareTransporterSelectionService;
import com.company.product.hypervisors.vmware.transporter.core.model.VmwareDeploymentInfo;
import com.company.product.services.core.dao.GenericResolver;
import com.company.product.services.core.model.Identifiable;
import com.company.product.services.inventory.core.InventoryUtils;
import com.company.product.services.job.management.core.call.GetDependentJobsRequest;
import com.company.product.services.job.management.core.call.GetDependentJobsResponse;
import com.company.product.services.job.management.core.model.Job;
import com.company.product.services.job.management.core.model.TransporterMapping;
import com.company.product.services.job.management.core.operations.GetDependentJobsOperation;
import com.company.product.services.job.realtime.RealtimeReplicationJobIntegration;
import com.company.product.services.transporter.core.TransporterService;
import com.company.product.services.transporter.core.TransporterServiceException;
import com.company.product.services.transporter.transporterHost.model.TransporterHost;
import com.company.product.services.util.logging.Alerter;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Component;

@Component
public class VmwareRealtimeReplicationJobIntegration implements RealtimeReplicationJobIntegration {
	
	@Autowired
	@Qualifier("AlerterJobs")
	private Alerter alerter;

	@Autowired
	private GenericResolver gr;
	
	@Autowired
	private VmwareTransporterSelectionService vmwareTransporterSelectionService;
	
	@Autowired
	protected TransporterService transporterService;
	
	@Autowired
	private GetDependentJobsOperation getDependentJobsOperation;
	
	@Override
	public String detectJournalServiceHost(String replicaVid) throws Exception {
		VirtualMachine replicaVm = InventoryUtils.get(gr, replicaVid);
		
		GetDependentJobsRequest request = GetDependentJobsRequest.create(replicaVid, Job.FILTER_TYPE.ALL);
		GetDependentJobsResponse dependentJobsResponse = getDependentJobsOperation.run(request);
		List<Job> jobs = dependentJobsResponse.getBlockingJobs();
		
		// A RUNNING real-time replication job wins at once; non-running ones are kept in list
		// order as fallbacks.
		Job realtimeReplicationJob = null;
		List<Job> realtimeReplicationJobs = new ArrayList<Job>();
		if(!jobs.isEmpty()) {
			for(Job job : jobs) {
				// Jobs of other types are ignored. For jobs [RTR failed A, backup, RTR stopped B],
				// no job is running, so B is chosen by the step below.
				if(Job.TYPE.REAL_TIME_REPLICATION == job.getType()) {
					if(Job.STATUS.RUNNING == job.getStatus()) {
						realtimeReplicationJob = job;
						break;
					} else {
						realtimeReplicationJobs.add(job);
					}
				}
			}
		}
		// With no running job, the last non-running real-time replication job in the returned
		// order is used.
		if(realtimeReplicationJob == null && !realtimeReplicationJobs.isEmpty()) {
			realtimeReplicationJob = realtimeReplicationJobs.get(realtimeReplicationJobs.size() - 1);
		}
		if(realtimeReplicationJob != null) {
			// The mapping is resolved from the chosen job's options against the replica's source
			// LU objects, with the boolean argument passed as false.
			Identifiable[] sourceLuObjects = vmwareTransporterSelectionService.getSourceLuObjects(replicaVm);
			TransporterMapping transporter = vmwareTransporterSelectionService.getCustomTransporterMapping(realtimeReplicationJob.getJobOptions(), false, sourceLuObjects);
			// A host is returned only when the mapping, its transporter host and that host name
			// are all non-null; otherwise control falls through to the cluster search.
			if(transporter != null && transporter.getTransporterHost() != null && transporter.getTransporterHost().getHost() != null) {
				return transporter.getTransporterHost().getHost();
			} else {
				System.out.println("Can not find transporter from job real time replication. So try to get the first transporter support install journal service");
			}
		}
		
		// This fallback runs both when no replication job exists and when its mapping gives no
		// host.
		List<TransporterHost> transporterHosts = getTransporterByCluster(replicaVm.getCluster());
		for(TransporterHost th : transporterHosts) {
			// The accessible check repeats the filter in getTransporterByCluster. The type and
			// journal-service checks narrow the list further, and list order decides which host
			// wins.
			if(th.isAccessible() && th.getType().equals(TransporterHost.TYPE.VMWARE) && th.getRuntimeInfo().isJournalServiceSupport()) {
				return th.getHost();
			}
		}
		System.out.println("Don't find any transporter, so return null!");
		return null;
	}
	
	/**
	 * Collects accessible transporters whose deployment VM belongs to the given cluster. A null
	 * cluster, or transporters without deployment info or VM, give no matches, so the result may
	 * be empty.
	 */
	private List<TransporterHost> getTransporterByCluster(Cluster cluster) {
		List<TransporterHost> transporterHosts = new ArrayList<TransporterHost>();
		try {
			Collection<TransporterHost> transporterHostList = transporterService.getAllTransporters();
			for (TransporterHost transporterHost : transporterHostList) {
				if (transporterHost.isAccessible() && transporterHost.getVmwareDeploymentInfo() != null) {
					VmwareDeploymentInfo vmwareDeploymentInfo = transporterHost.getVmwareDeploymentInfo();
					if (cluster != null && vmwareDeploymentInfo != null && vmwareDeploymentInfo.getVm() != null
							&& cluster.equals(vmwareDeploymentInfo.getVm().getCluster())) {
						transporterHosts.add(transporterHost);
					}
				}
			}
		} catch (TransporterServiceException e) {
			// The service error is only logged, and the list built so far is returned, so the
			// caller ends with null rather than an exception.
			alerter.error("getTransporterByCluster has error:" + e.getMessage());
		}
		return transporterHosts;
	
	}

}
