/*
 * Resolves a policy rule group into an array of VID strings for the inventory objects it matches.
 * collectObjectByPolicy turns each rule into a FilterCriterion through the PolicyFilterIntegration
 * registered for the request's hypervisor type. It groups these criteria into one or more queries
 * and reads each query through the GenericResolver, using either the job or the monitoring
 * validity check. The per-query results are combined by id: intersected for all-condition groups,
 * merged otherwise. Any failure surfaces as PolicyServiceException.
 */
package com.company.product.services.job.management.core;

import com.company.product.services.core.dao.Filter;
import com.company.product.services.core.dao.FilterCriterion;
import com.company.product.services.core.dao.GenericResolver;
import com.company.product.services.core.dao.ListResult;
import com.company.product.services.core.exceptions.FeatureNotSupportedException;
import com.company.product.services.core.model.Identifiable;
import com.company.product.services.integration.IntegrationLocatorService;
import com.company.product.services.inventory.core.type.InventoryTypeService;
import com.company.product.services.job.management.core.call.CollectObjectByPolicyRequest;
import com.company.product.services.job.management.core.model.Job;
import com.company.product.services.job.management.core.model.PolicyRule;
import com.company.product.services.job.management.core.model.PolicyRuleGroup;
import com.company.product.services.job.management.core.model.SiteRecoveryAction;
import com.company.product.services.job.management.policy.PolicyFilterIntegration;
import com.company.product.utils.CollectionUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service("PolicyService")
public class PolicyService {
    /**
     * Resolver used both for the read block and for the list query inside it.
     */
    @Autowired
    protected GenericResolver gr;
    @Autowired
    private IntegrationLocatorService integrationLocatorService;

    /**
     * Returns an empty array when the rule list is null or empty. Otherwise the order comes from
     * the name sort on each query, and the results are re-sorted only when several queries were
     * combined.
     */
    public String[] collectObjectByPolicy(CollectObjectByPolicyRequest request) throws PolicyServiceException {
        try {
            PolicyRuleGroup policyRuleGroup = request.getPolicyRuleGroup();
            List<PolicyRule> policyRules = policyRuleGroup.getPolicyRules();

            if (policyRules != null && policyRules.size() > 0) {
                // The integration registered for the request's hypervisor type supplies every
                // criterion, the additional filter, the object class and the validity checks used
                // below.
                PolicyFilterIntegration policyFilterIntegration = integrationLocatorService.getIntegrations(PolicyFilterIntegration.class).get(request.getHvType());
                // Maps each query's criterion to the aliases its rules collected. Because it is a
                // HashMap keyed by criterion, the order in which queries run follows HashMap
                // iteration order.
                Map<FilterCriterion, Set<String>> finalFilterCriterionAliasMap = new HashMap<>();
                List<FilterCriterion> allFilterCriterionChildren = new ArrayList<>();
                Set<String> allFilterCriterionAliasSet = new HashSet<>();
                // True only when the group has more than one rule, so a single rule always lands
                // in the combined criterion.
                boolean shouldIntersectOrMergeResults = shouldIntersectOrMergeResults(policyRuleGroup);
                boolean firstFilter = true;

                FilterCriterion allFilterCriterion;
                // The rules that are not run as separate queries are joined into one criterion:
                // AND for all-condition groups, OR otherwise.
                if (policyRuleGroup.isAllCondition()) {
                    allFilterCriterion = new FilterCriterion().setType(FilterCriterion.TYPE.AND);
                } else {
                    allFilterCriterion = new FilterCriterion().setType(FilterCriterion.TYPE.OR);
                }

                for (PolicyRule policyRule : policyRules) {
                    // A fresh alias set is made per rule and passed to those builders that take
                    // one. This keeps each query's aliases limited to its own rules.
                    Set<String> currentAliasSet = new HashSet<>();
                    FilterCriterion filterCriterion = collectFilterCriterionByPolicyRule(policyFilterIntegration, policyRule, currentAliasSet, request.getJobType());

                    // In a multi-rule group, a collection-filter rule becomes its own query.
                    // Example: rules R1 (collection), R2 and R3 give two queries, R1 alone and R2
                    // AND/OR R3, whose results are then intersected or merged.
                    if (shouldIntersectOrMergeResults && (policyFilterIntegration.isCollectionFilter(policyRule))) {
                        finalFilterCriterionAliasMap.put(filterCriterion, currentAliasSet);
                    } else {
                        allFilterCriterionChildren.add(filterCriterion);
                        allFilterCriterionAliasSet.addAll(currentAliasSet);
                    }
                }

                // The combined query is added only if at least one rule went into it. A group made
                // only of collection rules therefore runs exactly one query per rule.
                if (!allFilterCriterionChildren.isEmpty()) {
                    allFilterCriterion.setCriteria(allFilterCriterionChildren);
                    finalFilterCriterionAliasMap.put(allFilterCriterion, allFilterCriterionAliasSet);
                }

                // No additional filter is used when running on ICT. Otherwise the integration may
                // return one, and it is ANDed onto every query below.
                FilterCriterion additionalFilter = request.isRunOnIct() ? null : policyFilterIntegration.createAdditionalFilter(request.getJobType(), request.getActionType(), request.isRunOnIct());
                List<Identifiable> results = new ArrayList<>();

                for (FilterCriterion filterCriterion : finalFilterCriterionAliasMap.keySet()) {
                    FilterCriterion finalCriterion;

                    if (additionalFilter != null) {
                        finalCriterion = new FilterCriterion().setType(FilterCriterion.TYPE.AND);
                        finalCriterion.setCriteria(CollectionUtils.arl(filterCriterion, additionalFilter));
                    } else {
                        finalCriterion = filterCriterion;
                    }
                    // Every query sorts by name ascending and requests unique results, using only
                    // the aliases gathered for its own criterion.
                    Filter filter = Filter.create(finalCriterion)
                            .setAliases(finalFilterCriterionAliasMap.get(filterCriterion))
                            .withSort("name", true)
                            .setUniqueResults(true);
                    List<Identifiable> currentResults = null;

                    if (request.isMonitoring()) {
                        // Monitoring reads set the count to Integer.MAX_VALUE; the job path leaves
                        // the filter's count as built.
                        filter.setCount(Integer.MAX_VALUE);
                        currentResults = getMonitoringObjectByFilter(policyFilterIntegration, filter, request.isRunOnIct());
                    } else {
                        currentResults = getObjectByFilter(policyFilterIntegration, filter, request.getJobType(), request.getActionType(), request.isRunOnIct());
                    }
                    // The first query's results are taken as they are, and later ones are combined
                    // by id. Example: first {A,B,C}, then {B,D}: AND gives {B}, OR gives
                    // [A,C,B,D].
                    if (!firstFilter) {
                        if (policyRuleGroup.isAllCondition()) {
                            results = intersect(results, currentResults);
                        } else {
                            results = merge(results, currentResults);
                        }
                    } else {
                        results = currentResults;
                        firstFilter = false;
                    }
                    // Once an AND result is empty, later queries cannot add anything back, so the
                    // remaining queries are skipped.
                    if (policyRuleGroup.isAllCondition() && results.size() == 0) {
                        break;
                    }
                }

                // Merging appends to the list, which breaks the name order, so results from
                // several queries are re-sorted. Names compare case-insensitively, and ties fall
                // back to id.
                if (shouldIntersectOrMergeResults && finalFilterCriterionAliasMap.size() > 1) {
                    results.sort((o1, o2) -> {
                        int result = o1.getName().compareToIgnoreCase(o2.getName());

                        if (result == 0) {
                            result = o1.getId().compareTo(o2.getId());
                        }

                        return result;
                    });
                }

                // Each matched object is converted to its VID string through
                // InventoryTypeService.toVid.
                return results.stream().map(InventoryTypeService::toVid).collect(Collectors.toList()).toArray(new String[results.size()]);
            } else {
                return new String[0];
            }
        } catch (Throwable e) {
            // Every failure is wrapped here, including PolicyServiceExceptions thrown by the
            // helpers, which become the cause of a new one.
            throw new PolicyServiceException(e);
        }
    }

    /**
     * Dispatches on the rule type to the builder for that attribute. Only some builders receive
     * the alias set, and only the name and location builders receive the job type. Any type not
     * listed throws FeatureNotSupportedException.
     */
    private FilterCriterion collectFilterCriterionByPolicyRule(PolicyFilterIntegration policyFilterIntegration, PolicyRule policyRule, Set<String> aliasSet, Job.TYPE jobType) {
        switch (policyRule.getType()) {
            case VMWARE_VM_NAME:
            case VMWARE_VM_TEMPLATE_NAME:
            case HYPERV_VM_NAME:
            case AWS_EC2INSTANCE_NAME:
            case PHYSICAL_SERVER_NAME:
            case BACKUP_OBJECT_NAME:
            case HYPERV_REPLICA_NAME:
            case VMWARE_REPLICA_NAME:
            case AWS_REPLICA_NAME:
                return policyFilterIntegration.filterByName(policyRule, jobType);
            case VMWARE_VM_TAG:
            case AWS_EC2INSTANCE_TAG:
                return policyFilterIntegration.filterByTag(policyRule, aliasSet);
            case VMWARE_VM_LOCATION:
            case VMWARE_VM_TEMPLATE_LOCATION:
            case HYPERV_VM_LOCATION:
            case AWS_EC2INSTANCE_LOCATION:
            case BACKUP_OBJECT_LOCATION:
            case VMWARE_REPLICA_LOCATION:
            case HYPERV_REPLICA_LOCATION:
            case AWS_REPLICA_LOCATION:
                return policyFilterIntegration.filterByLocation(policyRule, aliasSet, jobType);
            case HYPERV_VM_PATH:
            case HYPERV_REPLICA_PATH:
                return policyFilterIntegration.filterByPath(policyRule);
            case VMWARE_NAME_OF_VM_DATASTORE:
            case VMWARE_NAME_OF_VM_TEMPLATE_DATASTORE:
            case VMWARE_NAME_OF_REPLICA_DATASTORE:
                return policyFilterIntegration.filterByNameOfStorage(policyRule, aliasSet);
            case VMWARE_NAME_OF_VM_NETWORK:
            case VMWARE_NAME_OF_VM_TEMPLATE_NETWORK:
            case HYPERV_NAME_OF_NETWORK:
            case AWS_EC2INSTANCE_NAME_OF_NETWORK:
            case VMWARE_NAME_OF_REPLICA_NETWORK:
            case HYPERV_NAME_OF_REPLICA_NETWORK:
                return policyFilterIntegration.filterByNameOfNetwork(policyRule, aliasSet);
            case VMWARE_SIZE_OF_VM:
            case VMWARE_SIZE_OF_VM_TEMPLATE:
            case HYPERV_SIZE_OF_VM:
            case AWS_SIZE_OF_EC2INSTANCE:
            case PHYSICAL_SIZE:
            case VMWARE_SIZE_OF_REPLICA:
            case HYPERV_SIZE_OF_REPLICA:
            case AWS_SIZE_OF_REPLICA:
                return policyFilterIntegration.filterBySizeOfVm(policyRule, aliasSet);
            case VMWARE_AMOUNT_OF_VM_RAM:
            case HYPERV_AMOUNT_OF_VM_RAM:
            case AWS_EC2INSTANCE_AMOUNT_OF_RAM:
            case PHYSICAL_AMOUNT_OF_RAM:
            case VMWARE_AMOUNT_OF_REPLICA_RAM:
            case HYPERV_AMOUNT_OF_REPLICA_RAM:
                return policyFilterIntegration.filterByAmountOfRam(policyRule);
            case VMWARE_NUMBER_OF_CPU:
            case HYPERV_NUMBER_OF_CPU:
            case AWS_EC2INSTANCE_NUMBER_OF_CPU:
            case PHYSICAL_NUMBER_OF_CPU:
            case VMWARE_NUMBER_OF_REPLICA_CPU:
            case HYPERV_NUMBER_OF_REPLICA_CPU:
                return policyFilterIntegration.filterByNumberOfCpu(policyRule);
            case VMWARE_VM_POWER_STATE:
            case HYPERV_VM_POWER_STATE:
            case AWS_EC2INSTANCE_POWER_STATE:
                return policyFilterIntegration.filterByPowerState(policyRule);
            case VMWARE_IP_ADDRESS:
            case HYPERV_IP_ADDRESS:
            case AWS_EC2INSTANCE_IP_ADDRESS:
            case PHYSICAL_IP_ADDRESS:
                return policyFilterIntegration.filterByIpAddress(policyRule, aliasSet);
            default:
                throw new FeatureNotSupportedException("Unsupported policy type: " + policyRule.getType());
        }
    }

    /**
     * Inside gr.read, lists objects of the class the integration picks for this job and action
     * type. It keeps only those the integration accepts for processing; includeInaccessible
     * receives the request's runOnIct flag.
     */
    private List<Identifiable> getObjectByFilter(PolicyFilterIntegration policyFilterIntegration, Filter filter, Job.TYPE jobType, SiteRecoveryAction.TYPE actionType, boolean includeInaccessible) throws PolicyServiceException {
        try {
            List<Identifiable> results = new ArrayList<>();

            // results is created outside the callback and filled from inside it, so the list is
            // available after gr.read returns.
            gr.read(() -> {
                ListResult candidates = gr.getListNoTotalCount(policyFilterIntegration.getObjectClass(jobType, actionType), filter);

                for (Object object : candidates.getList()) {
                    Identifiable identifiableObject = (Identifiable)object;

                    if (policyFilterIntegration.isValidForProcessing(identifiableObject, includeInaccessible, jobType)) {
                        results.add(identifiableObject);
                    }
                }
            });

            return results;
        } catch (Exception e) {
            throw new  PolicyServiceException(e);
        }
    }

    private boolean shouldIntersectOrMergeResults(PolicyRuleGroup policyRuleGroup) {
        return policyRuleGroup.getPolicyRules().size() > 1;
    }

    /**
     * Keeps firstList's order and duplicates, retaining the elements whose id appears anywhere in
     * secondList. Each element scans secondList, so the cost grows with the product of both sizes.
     */
    private List<Identifiable> intersect(List<Identifiable> firstList, List<Identifiable> secondList) {
        return firstList.stream().filter(p1 -> secondList.stream().anyMatch(p2 -> p2.getId().equals(p1.getId()))).collect(Collectors.toList());
    }

    /**
     * Changes and returns firstList. Entries whose id is also in secondList are removed, then all
     * of secondList is appended, so for a shared id the second list's instance is kept, placed
     * later.
     */
    private List<Identifiable> merge(List<Identifiable> firstList, List<Identifiable> secondList) {
        Set<Long> secondIds = secondList.stream().map(Identifiable::getId).collect(Collectors.toSet());
        firstList.removeIf(i -> secondIds.contains(i.getId()));
        firstList.addAll(secondList);

        return firstList;
    }

    /**
     * Like getObjectByFilter, but passes null job and action types to choose the object class and
     * uses the monitoring validity check.
     */
    private List<Identifiable> getMonitoringObjectByFilter(PolicyFilterIntegration policyFilterIntegration, Filter filter, boolean includeInaccessible) throws PolicyServiceException {
        try  {
            List<Identifiable> results = new ArrayList<>();

            gr.read(() -> {
                ListResult candidates = gr.getListNoTotalCount(policyFilterIntegration.getObjectClass(null, null), filter);

                for (Object object : candidates.getList()) {
                    Identifiable identifiableObject = (Identifiable)object;

                    if (policyFilterIntegration.isValidForMonitoringProcessing(identifiableObject, includeInaccessible)) {
                        results.add(identifiableObject);
                    }
                }
            });

            return results;
        }  catch (Exception e) {
            throw new  PolicyServiceException(e);
        }
    }
}
