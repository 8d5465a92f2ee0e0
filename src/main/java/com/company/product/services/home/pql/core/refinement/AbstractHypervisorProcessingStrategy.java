/*
 * Gathers hypervisor host information once per shared context map, under HYPERVISOR_INFO, for
 * subclasses that need it. In multitenancy mode it runs the discovery call as each enabled local
 * tenant and merges the per-type host lists into one map. Otherwise it stores the single discovery
 * response's map directly. A key already present in the context is never overwritten, so several
 * strategies calling collect share one lookup.
 */
package com.company.product.services.home.pql.core.refinement;

import com.company.product.constants.CommonConstants;
import com.company.product.services.authentication.runas.closures.RunAsClosure;
import com.company.product.services.hypervisor.core.HypervisorDiscoveryService;
import com.company.product.services.hypervisor.core.call.CollectSupportInformationForHypervisorHostsResponse;
import com.company.product.services.hypervisor.core.dto.HostInfo;
import com.company.product.services.multitenancy.core.MultitenancyInfoService;
import com.company.product.services.multitenancy.util.TenantInfo;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.springframework.beans.factory.annotation.Autowired;

public abstract class AbstractHypervisorProcessingStrategy implements ProcessingStrategy {

   @Override
   public void collect(Map<String, Object> context) throws Exception {
      // This guard lets several strategies call collect on the same context while discovery runs
      // only on the first call.
      if (!context.containsKey(HYPERVISOR_INFO)){
         if (MultitenancyInfoService.isMultitenancyModeEnabled()) {
            //NOTE: multi tenancy
            //NOTE: collect hypervisor info for all enabled tenants
            Map<CommonConstants.HvType, List<HostInfo>> hostInfo = new HashMap<>();

            Map<String, TenantInfo> enabledTenants = multitenancyInfoService.getEnabledLocalTenants();
            for(String tid: enabledTenants.keySet()) {
               // Tenants returned by getEnabledLocalTenants are checked again by id, and any not
               // reported as enabled are skipped.
               if(!MultitenancyInfoService.isEnabled(tid)) {
                  continue;
               }

               CollectSupportInformationForHypervisorHostsResponse hypervisorInfoResponse =
                     (CollectSupportInformationForHypervisorHostsResponse) new RunAsClosure() {
                        @Override
                        public <T> T execute() throws Exception {
                           CollectSupportInformationForHypervisorHostsResponse hypervisorInfoResponse = hypervisorDiscoveryService.collectSupportInformationForHypervisorHosts();

                           return (T) hypervisorInfoResponse;
                        }
                     }.runAs(tid);

               // Merges by hypervisor type: a type seen for the first time gets a fresh list, and
               // each tenant's hosts of that type are appended, so two tenants with 2 and 3 hosts
               // of one type give a list of 5.
               for (CommonConstants.HvType hvType : hypervisorInfoResponse.getHostInfo().keySet()) {
                  if (!hostInfo.containsKey(hvType)) {
                     hostInfo.put(hvType, new ArrayList<HostInfo>());
                  }
                  hostInfo.get(hvType).addAll((Collection) hypervisorInfoResponse.getHostInfo().get(hvType));
               }
            }
            context.put(HYPERVISOR_INFO, hostInfo);
         }else{
            CollectSupportInformationForHypervisorHostsResponse hypervisorInfoResponse = hypervisorDiscoveryService.collectSupportInformationForHypervisorHosts();
            context.put(HYPERVISOR_INFO, hypervisorInfoResponse.getHostInfo());
         }
      }
   }


   @Autowired private HypervisorDiscoveryService hypervisorDiscoveryService;
   @Autowired private MultitenancyInfoService multitenancyInfoService;

   /**
    * Context key under which the host map, keyed by hypervisor type, is stored.
    */
   protected static final String HYPERVISOR_INFO = "hypervisorinfo";
}
