/*
 * Filters a map of inventory types to ids planned for removal, dropping every id that something
 * still references. run applies the checks in a fixed order inside one read-only transaction: jobs
 * and their execution step sources, network mappings, monitoring, subclass checks, and tenants.
 * The tenant check runs only in multitenancy mode on the master tenant. Each hit goes through the
 * abstract removeFromList with a vid and a localized reason, so the caller's map shrinks in place.
 * The loops walk a deepCopy, so the live sets can change while they run.
 */
package com.company.product.services.hypervisor.core.operation;

import com.company.product.services.core.dao.GenericResolver;
import com.company.product.services.core.model.HasTypeId;
import com.company.product.services.hypervisor.core.HypervisorDiscoveryServiceException;
import com.company.product.services.i18n.Lang;
import com.company.product.services.inventory.core.type.InventoryTypeProvider;
import com.company.product.services.inventory.core.type.InventoryTypeService;
import com.company.product.services.job.executionStep.JobExecutionStepService;
import com.company.product.services.job.executionStep.JobExecutionStepServiceException;
import com.company.product.services.job.management.core.JobService;
import com.company.product.services.job.management.core.JobServiceException;
import com.company.product.services.job.management.core.call.CheckJobContainsReferencesRequest;
import com.company.product.services.job.management.core.call.CheckJobContainsReferencesResponse;
import com.company.product.services.job.management.core.model.Job;
import com.company.product.services.job.networkmapping.core.NetworkMappingService;
import com.company.product.services.monitoring.alert.core.AlertTemplateService;
import com.company.product.services.monitoring.metric.core.MonitoringService;
import com.company.product.services.monitoring.metric.core.MonitoringServiceException;
import com.company.product.services.monitoring.report.core.MonitoringReportService;
import com.company.product.services.multitenancy.core.MultitenancyInfoService;
import com.company.product.services.multitenancy.core.exceptions.MultitenancyServiceException;
import com.company.product.services.multitenancy.fencing.MultitenancyFencingService;
import com.company.product.services.multitenancy.fencing.call.CheckTenantContainsReferencesRequest;
import com.company.product.services.multitenancy.fencing.call.CheckTenantContainsReferencesResponse;
import com.company.product.services.multitenancy.tenant.TenantService;
import com.company.product.services.multitenancy.tenant.TenantServiceException;
import com.company.product.services.multitenancy.tenant.model.Tenant;
import com.company.product.services.util.logging.Alerter;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.transaction.annotation.Transactional;

public abstract class AbstractFilterRemoveListOperation {

    @Autowired
    protected GenericResolver gr;

    @Autowired
    @Qualifier("AlerterDiscovery")
    protected Alerter alerter;

    @Autowired
    protected JobExecutionStepService jobExecutionStepService;

    @Autowired
    protected NetworkMappingService networkMappingService;

    @Autowired
    protected JobService jobService;

    @Autowired
    protected MultitenancyFencingService multitenancyFencingService;

    @Autowired
    protected MonitoringService monitoringService;

    @Autowired
    protected TenantService tenantService;

    @Autowired
    protected AlertTemplateService alertTemplateService;

    @Autowired
    protected MonitoringReportService monitoringReportService;

    /**
     * The job check runs first and the tenant check last. Each later check therefore sees only the
     * ids that earlier checks left in the map.
     */
    @Transactional(readOnly = true)
    public void run(Map<HasTypeId, Set<Long>> plannedForRemoval) throws HypervisorDiscoveryServiceException {
        try {
            // job the most complicated one so remove items on the list if they are
            // referenced by it
            removeReferencedByJobs(plannedForRemoval);

            // remove items if they are referenced by network mappings
            removeReferencedByNetworkMappings(plannedForRemoval);

            // remove items if they are referenced by monitoring resources
            removeReferencedByMonitoring(plannedForRemoval);

            // allow subclasses to remove additional references
            removeAdditionalItems(plannedForRemoval);

            if(MultitenancyInfoService.isMultitenancyModeEnabled() && MultitenancyInfoService.isMasterTenant()) {
                // remove items if they are referenced by tenants
                removeReferenceByTenants(plannedForRemoval);
            }
        } catch (Throwable t) {
            // Any failure aborts the rest of the filtering. Because removals happen in place, the
            // caller's map may already be partly reduced when this is thrown.
            throw new HypervisorDiscoveryServiceException(t);
        }
    }

    /**
     * For each job, asks the job service whether the job references each id still planned. It then
     * drops every vid the job's execution steps name as a source.
     */
    private void removeReferencedByJobs(Map<HasTypeId, Set<Long>> plannedForRemoval)
            throws JobExecutionStepServiceException {

        List<Job> jobs = gr.getAll(Job.class);
        // The copy is taken once, before the job loop, so the nested loops never iterate the sets
        // that removeFromList changes.
        Map<HasTypeId, Set<Long>> copy = deepCopy(plannedForRemoval);

        for (Job job : jobs) {
            // Stops scanning further jobs once every remaining set is empty, which also covers a
            // map that was empty from the start.
            if(isEmpty(plannedForRemoval)) {
                // nothing to delete
                break;
            }
            for(Map.Entry<HasTypeId, Set<Long>> entry : copy.entrySet()) {
                for (Long id: entry.getValue()) {
                    // The copy still holds ids that an earlier job or vid already caused to be
                    // removed. Checking the live set skips them, so a job is not queried twice for
                    // the same vid.
                    if(!plannedForRemoval.get(entry.getKey()).contains(id)) {
                        // already removed
                        continue;
                    }

                    try {
                        String vid = InventoryTypeService.toVid(entry.getKey(), id);
                        CheckJobContainsReferencesRequest checkRequest = new CheckJobContainsReferencesRequest()
                                .setJob(job)
                                .setVid(vid)
                                .setIncludeCurrentInfo(true)
                                .setIncludeScheduleInfo(true)
                                .setFilter(Job.FILTER_TYPE.ALL)
                                .setCallback(null);
                        CheckJobContainsReferencesResponse checkResponse = jobService.checkJobContainsReferences(checkRequest);
                        if(checkResponse.isContainsReferences()) {
                            // The reason names the job and joins the reported locations with ", ".
                            // For example, locations A and B give "A, B".
                            String reason = Lang.get("services.discovery.ict.reason1", job.getName(), StringUtils.join(checkResponse.getLocations(), ", "));
                            removeFromList(vid, plannedForRemoval, reason);
                        }

                    } catch (JobServiceException e) {
                        // A failed check is logged and the loop moves on. That id stays planned
                        // for removal unless a later job or step references it.
                        alerter.error(e);
                    }
                }
            }

            // These vids are passed to removeFromList without checking whether they are in the
            // map. Each gets the reason naming this job.
            List<String> stepsSourceVidList = jobExecutionStepService.getSourcesFromJobExecutionStepsForJob(job);
            for (String vid: stepsSourceVidList) {
                removeFromList(vid, plannedForRemoval, Lang.get("services.discovery.ict.reason2", job.getName()));
            }
        }
    }

    /**
     * Asks each tenant in turn which of the still-planned vids it references, and drops those
     * vids.
     */
    private void removeReferenceByTenants(Map<HasTypeId, Set<Long>> plannedForRemoval) throws TenantServiceException {
        if(plannedForRemoval == null || plannedForRemoval.isEmpty()) return;
        List<Tenant> tenants = tenantService.getAllTenant(false);
        for(Tenant tenant: tenants) {
            if(isEmpty(plannedForRemoval)) {
                break;
            }
            try {
                // The live map itself is passed as the check list, so each tenant is checked only
                // against what earlier tenants left.
                CheckTenantContainsReferencesRequest request = new CheckTenantContainsReferencesRequest()
                        .setTenant(tenant)
                        .setCheckVidList(plannedForRemoval);
                CheckTenantContainsReferencesResponse response = multitenancyFencingService.checkTenantContainsReferences(request);
                if(!response.getReferencedVids().isEmpty()) {
                    // A single reason, built from the tenant name and its locations, is shared by
                    // every vid this tenant references.
                    String reason = Lang.get("services.discovery.ict.reason6", tenant.getName(), StringUtils.join(response.getLocations(), ", "));
                    for (String vid: response.getReferencedVids()) {
                        removeFromList(vid, plannedForRemoval, reason);
                    }
                }
            } catch (MultitenancyServiceException e) {
                // Only a fencing failure for one tenant is logged and skipped. A failure while
                // listing tenants propagates to run.
                alerter.error(e);
            }

        }
    }

    /**
     * Checks only entries whose type belongs to the network type class. Each id is turned into a
     * vid and asked about individually.
     */
    private void removeReferencedByNetworkMappings(Map<HasTypeId, Set<Long>> plannedForRemoval) {
        Map<HasTypeId, Set<Long>> copy = deepCopy(plannedForRemoval);
        for(Map.Entry<HasTypeId, Set<Long>> entry : copy.entrySet()) {

            // only network items can be referenced by network mappings
            if(!InventoryTypeService.isTypeClass(entry.getKey(), InventoryTypeProvider.TYPE_CLASS.NETWORK)) continue;

            Set<Long> idList = entry.getValue();
            // A null or empty set for a network type is skipped rather than iterated.
            if(idList == null || idList.isEmpty()) {
                continue;
            }

            for (Long id: idList) {
                String networkVid = InventoryTypeService.toVid(entry.getKey(), id);

                try {
                    if(networkMappingService.containsReferencesTo(networkVid)) {
                        removeFromList(networkVid, plannedForRemoval, Lang.get("services.discovery.ict.reason3"));
                    }
                } catch (Throwable t) {
                    // Any failure for one network vid is logged, and that id stays planned for
                    // removal.
                    alerter.error(t);
                }
            }
        }
    }

    /**
     * Subclass hook that runs after the monitoring check and before the tenant check. It is
     * expected to drop further referenced ids from the same map.
     */
    protected abstract void removeAdditionalItems(Map<HasTypeId, Set<Long>> plannedForRemoval);

    /**
     * Every check reports hits only through this method, passing a vid and a localized reason.
     * isEmpty can stop the loops early only if this actually removes ids from the map.
     */
    protected abstract void removeFromList(String vid, Map<HasTypeId, Set<Long>> plannedForRemoval, String reason);

    /**
     * Builds a new HashMap with a new HashSet for each value; keys are shared. Null values stay
     * null, and a null map gives null.
     */
    protected Map<HasTypeId, Set<Long>> deepCopy(Map<HasTypeId, Set<Long>> plannedForRemoval) {
        if(plannedForRemoval == null) return null;
        Map<HasTypeId, Set<Long>> copy = new HashMap<HasTypeId, Set<Long>>(plannedForRemoval.size());
        for(Map.Entry<HasTypeId, Set<Long>> entry : plannedForRemoval.entrySet()) {
            copy.put(entry.getKey(), entry.getValue() == null ? null : new HashSet<Long>(entry.getValue()));
        }
        return copy;
    }

    /**
     * Returns true for a null or empty map, or when every set is null or empty. For example,
     * {A:[], B:null} gives true, while {A:[], B:[5]} gives false.
     */
    protected boolean isEmpty(Map<HasTypeId, Set<Long>> plannedForRemoval) {
        if(plannedForRemoval == null || plannedForRemoval.isEmpty()) {
            return true;
        }
        for(HasTypeId type : plannedForRemoval.keySet()) {
            Set<Long> items = plannedForRemoval.get(type);
            if(items != null && !items.isEmpty()) {
                return false;
            }
        }

        return true;
    }

    /**
     * Does nothing by default. Subclasses override it to drop ids still used by monitoring
     * resources.
     */
    protected void removeReferencedByMonitoring(Map<HasTypeId, Set<Long>> plannedForRemoval) throws MonitoringServiceException {
    }

}
