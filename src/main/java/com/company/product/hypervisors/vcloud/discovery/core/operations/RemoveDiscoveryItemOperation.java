/*
 * Checks whether a discovery item can be removed and deletes the vCloud inventory discovered
 * through it. canRun asks the inherited job service for jobs that depend on the item and reports
 * them as blockers. removeDiscoveryItemContents gathers every level tied to the item, then deletes
 * from the bottom up: virtual machines per vApp, vApps, virtual datacenters, organizations,
 * virtual centers and finally the director. removeChildContents runs the same sequence but stops
 * after organizations. Every failure in these three methods is rethrown as a
 * HypervisorDiscoveryServiceException.
 */
package com.company.product.hypervisors.vcloud.discovery.core.operations;

import com.company.product.hypervisors.vcloud.discovery.core.model.Organization;
import com.company.product.hypervisors.vcloud.discovery.core.model.Vapp;
import com.company.product.hypervisors.vcloud.discovery.core.model.VcloudDirector;
import com.company.product.hypervisors.vcloud.discovery.core.model.VcloudDiscoveryItem;
import com.company.product.hypervisors.vcloud.discovery.core.model.VirtualCenter;
import com.company.product.hypervisors.vcloud.discovery.core.model.VirtualDatacenter;
import com.company.product.hypervisors.vcloud.discovery.core.services.OrganizationService;
import com.company.product.hypervisors.vcloud.discovery.core.services.VappService;
import com.company.product.hypervisors.vcloud.discovery.core.services.VcloudDirectorService;
import com.company.product.hypervisors.vcloud.discovery.core.services.VirtualCenterService;
import com.company.product.hypervisors.vcloud.discovery.core.services.VirtualDatacenterService;
import com.company.product.hypervisors.vcloud.discovery.core.services.VirtualMachineService;
import com.company.product.services.core.model.Identifiable;
import com.company.product.services.core.request.misc.OperationCheckResponse;
import com.company.product.services.hypervisor.core.HypervisorDiscoveryServiceException;
import com.company.product.services.hypervisor.core.operation.AbstractRemoveOperation;
import com.company.product.services.hypervisor.interfaces.DiscoveryItem;
import com.company.product.services.job.management.core.call.GetDependentJobsRequest;
import com.company.product.services.job.management.core.call.GetDependentJobsResponse;
import com.company.product.services.job.management.core.model.Job;
import com.company.product.services.transporter.transporterHost.model.TransporterHost;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component("VcloudRemoveDiscoveryItemOperation")
public class RemoveDiscoveryItemOperation extends AbstractRemoveOperation<VcloudDiscoveryItem> {

   @Autowired
   private VcloudDirectorService vcloudDirectorService;
   @Autowired
   private OrganizationService organizationService;
   @Autowired
   private VirtualDatacenterService virtualDatacenterService;
   @Autowired
   private VappService vappService;
   @Autowired
   private VirtualMachineService virtualMachineService;
   @Autowired
   private VirtualCenterService virtualCenterService;

   @Override
   public OperationCheckResponse canRun(DiscoveryItem di) throws HypervisorDiscoveryServiceException {
      try {
         GetDependentJobsResponse response =
               jobService.getDependentJobs(GetDependentJobsRequest.create(di, Job.FILTER_TYPE.ALL));
         List<Job> blockingJobs = response.getBlockingJobs();
         // no transporter host dependencies are collected here
         List<TransporterHost> transporterHosts = new ArrayList<>();
         // The capacity is the sum of both list sizes, but the transporter host list is always
         // empty, so the result holds exactly the blocking jobs.
         List<Identifiable> dependentItems = new ArrayList<>(blockingJobs.size() + transporterHosts.size());
         dependentItems.addAll(blockingJobs);
         dependentItems.addAll(transporterHosts);

         // The last argument is true only when nothing blocks; for example, two blocking jobs give
         // a two-element list and false.
         return new OperationCheckResponse(dependentItems, null, dependentItems.isEmpty());
      }
      catch (Throwable t) {
         throw new HypervisorDiscoveryServiceException(t);
      }
   }

   @Override
   protected void removeDiscoveryItemContents(VcloudDiscoveryItem di) throws HypervisorDiscoveryServiceException {
      try {
         // Sets collapse any entity that a lookup returns twice, so each one is removed only once.
         Set<VirtualCenter> virtualCenters = new HashSet<>();
         Set<Organization> organizations = new HashSet<>();
         Set<VirtualDatacenter> virtualDatacenters = new HashSet<>();
         Set<Vapp> vapps = new HashSet<>();
         // The director is fetched before anything is deleted and may be null, which the check
         // before its removal handles.
         VcloudDirector vcloudDirector = vcloudDirectorService.getWithDiscoveryItem(di);
         virtualCenters.addAll(virtualCenterService.getWithDiscoveryItem(di));
         organizations.addAll(organizationService.getWithDiscoveryItem(di));
         virtualDatacenters.addAll(virtualDatacenterService.getWithDiscoveryItem(di));
         vapps.addAll(vappService.getWithDiscoveryItem(di));
         // Virtual machines go first, per vApp, so that each level is deleted only after the level
         // below it is gone.
         for (Vapp vapp : vapps) {
            virtualMachineService.removeAllByVapp(vapp);
         }
         vappService.remove(vapps);
         virtualDatacenterService.remove(virtualDatacenters);
         organizationService.remove(organizations);
         virtualCenterService.remove(virtualCenters);
         // The director is removed last, after every level under it.
         if(vcloudDirector!=null ){
           vcloudDirectorService.remove(vcloudDirector);
         }
      }
      catch (Throwable t) {
         throw new HypervisorDiscoveryServiceException(t);
      }
   }

   /**
    * This is public and not an override; virtual centers and the director are left in place and
    * only organizations and the levels below them are deleted.
    */
   public void removeChildContents(VcloudDiscoveryItem di) throws HypervisorDiscoveryServiceException {
      try {
         Set<Organization> organizations = new HashSet<>();
         Set<VirtualDatacenter> virtualDatacenters = new HashSet<>();
         Set<Vapp> vapps = new HashSet<>();
         organizations.addAll(organizationService.getWithDiscoveryItem(di));
         virtualDatacenters.addAll(virtualDatacenterService.getWithDiscoveryItem(di));
         vapps.addAll(vappService.getWithDiscoveryItem(di));
         for (Vapp vapp : vapps) {
            virtualMachineService.removeAllByVapp(vapp);
         }
         vappService.remove(vapps);
         virtualDatacenterService.remove(virtualDatacenters);
         organizationService.remove(organizations);
      }
      catch (Throwable t) {
         throw new HypervisorDiscoveryServiceException(t);
      }
   }
}
