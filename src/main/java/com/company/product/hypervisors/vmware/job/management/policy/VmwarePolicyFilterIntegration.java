/*
 * Turns VMware policy rules into FilterCriterion trees over VirtualMachine records, and decides
 * for each VM whether it qualifies for job processing or monitoring. Most filterBy methods add the
 * join aliases they use to the caller's aliasSet and AND in an isTemplate match taken from the
 * rule type, so VM rules and template rules select separate sets. filterByLocation branches on the
 * class of the rule's location target; a folder target is widened to its whole subtree by repeated
 * lookups through gr. createAdditionalFilter adds job-type constraints on the replica flags.
 */
package com.company.product.hypervisors.vmware.job.management.policy;

import com.company.product.constants.CommonConstants;
import com.company.product.hypervisors.vmware.discovery.core.model.Cluster;
import com.company.product.hypervisors.vmware.discovery.core.model.Datacenter;
import com.company.product.hypervisors.vmware.discovery.core.model.EsxHost;
import com.company.product.hypervisors.vmware.discovery.core.model.Folder;
import com.company.product.hypervisors.vmware.discovery.core.model.Network;
import com.company.product.hypervisors.vmware.discovery.core.model.ResourcePool;
import com.company.product.hypervisors.vmware.discovery.core.model.VirtualMachine;
import com.company.product.hypervisors.vmware.util.VmwareUtils;
import com.company.product.services.core.dao.FilterCriterion;
import com.company.product.services.core.exceptions.FeatureNotSupportedException;
import com.company.product.services.core.model.Hierarchical;
import com.company.product.services.core.model.Identifiable;
import com.company.product.services.inventory.core.type.InventoryTypeService;
import com.company.product.services.inventory.core.type.TypeInfo;
import com.company.product.services.job.management.core.model.Job;
import com.company.product.services.job.management.core.model.PolicyRule;
import com.company.product.services.job.management.core.model.SiteRecoveryAction;
import com.company.product.services.job.management.policy.AbstractPolicyFilterIntegration;
import com.company.product.utils.CollectionUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import org.springframework.stereotype.Component;

@Component
public class VmwarePolicyFilterIntegration extends AbstractPolicyFilterIntegration {

    /**
     * Every job and action type is answered with the same VirtualMachine class, whatever the
     * arguments.
     */
    @Override
    public Class getObjectClass(Job.TYPE jobType, SiteRecoveryAction.TYPE actionType) {
        return VirtualMachine.class;
    }

    @Override
    public boolean isValidForProcessing(Identifiable object, boolean includeInaccessible, Job.TYPE jobType) {
        // Precondition: callers must pass VirtualMachine instances; any other Identifiable fails
        // this cast with a ClassCastException.
        VirtualMachine vm = (VirtualMachine) object;
        boolean isNotSupportDirectConnect = false;
        // The proxy-transporter check runs only for SITE_RECOVERY jobs. If the check throws, the
        // error goes to alerter and the flag stays false, so the VM is not rejected at this step.
        try {
            if (jobType == Job.TYPE.SITE_RECOVERY) {
                isNotSupportDirectConnect = VmwareUtils.hasProxyTransporter(gr, vm);
            }
        } catch (Exception err) {
            alerter.error(err);
        }
        if (isNotSupportDirectConnect) {
            return false;
        }

        // Real-time replication requires the VM to report support for it; real-time replica
        // failover requires the VM to be a real-time replica.
        if (Job.TYPE.REAL_TIME_REPLICATION.equals(jobType)) {
            if (!vm.getRealtimeReplicationSupported()) {
                return false;
            }
            isNotSupportDirectConnect = false;
        } else if (Job.TYPE.REAL_TIME_REPLICA_FAILOVER.equals(jobType)) {
            // The flag is a nullable Boolean, so null is tested first; unboxing null in the
            // negation would throw a NullPointerException.
            if (vm.isRealtimeReplicationReplica() == null || !vm.isRealtimeReplicationReplica()) {
                return false;
            }
            isNotSupportDirectConnect = false;
        }

        // With includeInaccessible set, any condition except NOT_FOUND passes; otherwise the VM
        // must be accessible. For example, a supported but inaccessible VM passes only when
        // includeInaccessible is true and its condition is not NOT_FOUND.
        return !isNotSupportDirectConnect && vm.getSupported()
            && (includeInaccessible ? vm.getCondition() != Hierarchical.CONDITION.NOT_FOUND : vm.isAccessible());
    }

    @Override
    public boolean isCollectionFilter(PolicyRule policyRule) {
        // Returns true for exactly three rule types: network name, IP address and tag. Every other
        // type returns false.
        switch (policyRule.getType()) {
            case VMWARE_NAME_OF_VM_NETWORK:
            case VMWARE_IP_ADDRESS:
            case VMWARE_VM_TAG:
                return true;
            default:
                return false;
        }
    }

    @Override
    public FilterCriterion filterByNameOfStorage(PolicyRule policyRule, Set<String> aliasSet) {
        FilterCriterion.TYPE filterType = getFilterCriterionType(policyRule);
        FilterCriterion criterion = new FilterCriterion().setType(FilterCriterion.TYPE.AND);
        // The rule's criteria are matched against the name joined through configLocation, with the
        // operator derived from the rule.
        String aliasName = "configLocation";
        aliasSet.add(aliasName);

        criterion.setCriteria(Arrays.asList(
                FilterCriterion.create("isTemplate", FilterCriterion.TYPE.EQ, isTemplateSearchType(policyRule)),
                FilterCriterion.create(FilterCriterion.alias(aliasName, "name"), filterType, policyRule.getCriteria())));

        return criterion;
    }

    /**
     * filterByNameOfNetwork joins on this alias and reads the attribute named by
     * getNetworkAttribute through it.
     */
    @Override
    protected String getSearchAliasNetworkAttribute() {
        return "virtualNics";
    }

    @Override
    protected Class getNetworkClass() {
        return Network.class;
    }

    @Override
    protected String getNetworkAttribute() {
        return "network";
    }

    /**
     * Unlike the other filters, this criterion carries no isTemplate constraint, so tag rules can
     * match both VMs and templates.
     */
    @Override
    public FilterCriterion filterByTag(PolicyRule policyRule, Set<String> aliasSet) {
        FilterCriterion.TYPE filterType = getFilterCriterionType(policyRule);
        String aliasName = "tags";
        aliasSet.add(aliasName);

        FilterCriterion filterCriterion = FilterCriterion.create(FilterCriterion.alias(aliasName, "name"), filterType, policyRule.getCriteria());

        // When the rule allows null search conditions, the name match is ORed with a
        // tag-name-equals-null criterion, so VMs whose joined tag name is null also match.
        if(policyRule.isAllowedNullSearchConditions()){
            FilterCriterion filterCriterionNull = FilterCriterion.create(FilterCriterion.alias(aliasName, "name"), FilterCriterion.TYPE.EQ, null);
          return new FilterCriterion().setType(FilterCriterion.TYPE.OR)
              .setCriteria(CollectionUtils.arl(filterCriterion,filterCriterionNull));
        }
        return filterCriterion;
    }

    @Override
    public FilterCriterion filterByLocation(PolicyRule policyRule, Set<String> aliasSet, Job.TYPE jobType) {
        FilterCriterion.TYPE filterType = getFilterCriterionType(policyRule);
        FilterCriterion criterion = new FilterCriterion().setType(FilterCriterion.TYPE.AND);

        // The location vid yields both the target's type and its id. JOB_AND_GROUP rules go to the
        // base replication-target criterion before the target class is looked at.
        TypeInfo targetType = InventoryTypeService.getTypeInfoFromVid(policyRule.getLocationTargetVid());
        Long objectId = InventoryTypeService.getIdFromVid(policyRule.getLocationTargetVid());
        if (policyRule.getLocationType() == PolicyRule.LOCATION_TYPE.JOB_AND_GROUP) {
            return getReplicationTargetItemsFilterCriterion(objectId, targetType, CommonConstants.HvType.VMWARE, jobType);
        }

        if (targetType.getClazz() == Folder.class) {
            return filterByFolder(policyRule, aliasSet);
        } else {
            String aliasName;
            // Maps the target class to the VM attribute path to join. A datacenter is reached
            // through the host, so "host" is registered as well as "host.datacenter". Any other
            // class throws FeatureNotSupportedException.
            if (targetType.getClazz() == Cluster.class) {
                aliasName = "cluster";
            } else if (targetType.getClazz() == ResourcePool.class) {
                aliasName = "resourcePool";
            } else if (targetType.getClazz() == Datacenter.class) {
                aliasSet.add("host");
                aliasName = "host.datacenter";
            } else if (targetType.getClazz() == EsxHost.class) {
                aliasName = "host";
            } else {
                throw new FeatureNotSupportedException("Unsupported target type: " + targetType.getTypeName());
            }
            aliasSet.add(aliasName);

            FilterCriterion criterionForMainAttribute;

            // For NEQ, VMs whose joined id is null are explicitly kept by ORing a NULL test with
            // the inequality. For example, "not in cluster 5" also keeps VMs that have no cluster.
            if(filterType.equals(FilterCriterion.TYPE.NEQ)){
                criterionForMainAttribute = new FilterCriterion().setType(FilterCriterion.TYPE.OR).setCriteria(Arrays.asList(
                    FilterCriterion.create(FilterCriterion.alias(aliasName, "id"), FilterCriterion.TYPE.NULL),
                    FilterCriterion.create(FilterCriterion.alias(aliasName, "id"), filterType, objectId))
                );
            } else {
                criterionForMainAttribute = FilterCriterion.create(FilterCriterion.alias(aliasName, "id"), filterType, objectId);
            }

            criterion.setCriteria(Arrays.asList(
                FilterCriterion.create("isTemplate", FilterCriterion.TYPE.EQ, isTemplateSearchType(policyRule)),
                criterionForMainAttribute
                    ));
            return criterion;
        }
    }

    /**
     * Matches VMs in the target folder or any folder beneath it. The rule's condition picks the
     * operator directly here instead of going through getFilterCriterionType.
     */
    private FilterCriterion filterByFolder(PolicyRule policyRule, Set<String> aliasSet) {
        // IS becomes IN; every other condition becomes NIN.
        FilterCriterion.TYPE filterType = PolicyRule.SEARCH_CONDITION.IS.equals(policyRule.getCondition()) ? FilterCriterion.TYPE.IN : FilterCriterion.TYPE.NIN;

        FilterCriterion criterion = new FilterCriterion().setType(FilterCriterion.TYPE.AND);
        Long objectId = InventoryTypeService.getIdFromVid(policyRule.getLocationTargetVid());
        // The descendant ids come back in a new ArrayList, so the target folder's own id can be
        // appended to the same list.
        List<Long> folderIds = getChildrenFolderIds(objectId);
        folderIds.add(objectId);
        aliasSet.add("folder");

        FilterCriterion criterionForMainAttribute;

        // As with NEQ in filterByLocation, the NIN case also accepts VMs whose folder id is null.
        if(filterType.equals(FilterCriterion.TYPE.NIN)){
            criterionForMainAttribute = new FilterCriterion().setType(FilterCriterion.TYPE.OR).setCriteria(Arrays.asList(
                FilterCriterion.create(FilterCriterion.alias("folder", "id"), FilterCriterion.TYPE.NULL),
                FilterCriterion.create(FilterCriterion.alias("folder", "id"), filterType, folderIds))
            );
        } else {
            criterionForMainAttribute = FilterCriterion.create(FilterCriterion.alias("folder", "id"), filterType, folderIds);
        }

        criterion.setCriteria(Arrays.asList(
            FilterCriterion.create("isTemplate", FilterCriterion.TYPE.EQ, isTemplateSearchType(policyRule)),
            criterionForMainAttribute
        ));

        return criterion;
    }

    // Collects the ids of all descendant folders, one level at a time
    private List<Long> getChildrenFolderIds(Long parentFolderId) {
        // folderIds collects the result; folderIdFinding holds the current level's ids and starts
        // with the parent.
        List<Long> folderIds = new ArrayList<>();
        List<Long> folderIdFinding = new ArrayList<>();
        folderIdFinding.add(parentFolderId);

        do {
            // Each pass fetches the folders whose parent folder id is in the current level. That
            // level then becomes the next query input. For example, with parent 10, children 11
            // and 12, and grandchild 13 under 12, the passes yield [11,12], then [13], then an
            // empty list, so the method returns [11,12,13].
            List<Folder> folders = gr.getMultipleByAttribute(Folder.class, null, FilterCriterion.alias("folder", "id"), folderIdFinding);
            // An empty level ends the loop. A parent with no subfolders gives an empty list.
            if (folders.isEmpty()) break;
            folderIdFinding = folders.stream().map(Folder::getId).collect(Collectors.toList());
            folderIds.addAll(folderIdFinding);
        } while (true);
        return folderIds;
    }

    @Override
    public FilterCriterion createAdditionalFilter(Job.TYPE jobType, SiteRecoveryAction.TYPE actionType, boolean isRunOnIct) {
        FilterCriterion filterCriterion = new FilterCriterion().setType(FilterCriterion.TYPE.AND);
        // Both replication job types exclude templates.
        if (jobType == Job.TYPE.REPLICATION || jobType == Job.TYPE.REAL_TIME_REPLICATION) {
            return filterCriterion.setCriteria(Arrays.asList(
                    FilterCriterion.create("isTemplate", FilterCriterion.TYPE.EQ, false)
            ));
        } else if (jobType == Job.TYPE.REPLICA_FAILOVER) {
            // Replica failover selects replicas whose real-time replica flag equals null.
            // getFailoverFilterCriterion is added only when isRunOnIct is false.
            if (isRunOnIct) {
                return filterCriterion.setCriteria(Arrays.asList(
                        FilterCriterion.create("isReplica", FilterCriterion.TYPE.EQ, true),
                        FilterCriterion.create("isRealtimeReplicationReplica", FilterCriterion.TYPE.EQ, null)
                ));
            } else {
                return filterCriterion.setCriteria(Arrays.asList(
                        FilterCriterion.create("isReplica", FilterCriterion.TYPE.EQ, true),
                        FilterCriterion.create("isRealtimeReplicationReplica", FilterCriterion.TYPE.EQ, null),
                        getFailoverFilterCriterion()
                ));
            }
        } else if (jobType == Job.TYPE.REAL_TIME_REPLICA_FAILOVER) {
            // Same shape as REPLICA_FAILOVER, but the real-time replica flag must be true.
            if (isRunOnIct) {
                return filterCriterion.setCriteria(Arrays.asList(
                        FilterCriterion.create("isReplica", FilterCriterion.TYPE.EQ, true),
                        FilterCriterion.create("isRealtimeReplicationReplica", FilterCriterion.TYPE.EQ, true)
                ));
            } else {
                return filterCriterion.setCriteria(Arrays.asList(
                        FilterCriterion.create("isReplica", FilterCriterion.TYPE.EQ, true),
                        FilterCriterion.create("isRealtimeReplicationReplica", FilterCriterion.TYPE.EQ, true),
                        getFailoverFilterCriterion()
                ));
            }
        } else if (jobType == Job.TYPE.REPLICA_FAILBACK) {
            // Failback selects replicas. When not run on Ict, it also requires replicationState
            // FAILOVER, using the hypervisor-interface VirtualMachine enum rather than the
            // discovery model class imported above.
            if (isRunOnIct) {
                return filterCriterion.setCriteria(Arrays.asList(
                        FilterCriterion.create("isReplica", FilterCriterion.TYPE.EQ, true)
                ));
            } else {
                return filterCriterion.setCriteria(Arrays.asList(
                        FilterCriterion.create("isReplica", FilterCriterion.TYPE.EQ, true),
                        FilterCriterion.create("replicationState", FilterCriterion.TYPE.EQ,
                                com.company.product.services.hypervisor.interfaces.VirtualMachine.REPLICATION_STATE.FAILOVER)
                ));
            }
        } else if (jobType == Job.TYPE.SITE_RECOVERY && actionType != null) {
            // Site-recovery failover and failback repeat the REPLICA_FAILOVER and REPLICA_FAILBACK
            // shapes, except that failover has no real-time replica flag constraint.
            switch (actionType) {
                case VMWARE_FAILOVER:
                    if (isRunOnIct) {
                        return filterCriterion.setCriteria(Arrays.asList(
                                FilterCriterion.create("isReplica", FilterCriterion.TYPE.EQ, true)
                        ));
                    } else {
                        return filterCriterion.setCriteria(Arrays.asList(
                                FilterCriterion.create("isReplica", FilterCriterion.TYPE.EQ, true),
                                getFailoverFilterCriterion()
                        ));
                    }
                case VMWARE_FAILBACK:
                    if (isRunOnIct) {
                        return filterCriterion.setCriteria(Arrays.asList(
                                FilterCriterion.create("isReplica", FilterCriterion.TYPE.EQ, true)
                        ));
                    } else {
                        return filterCriterion.setCriteria(Arrays.asList(
                                FilterCriterion.create("isReplica", FilterCriterion.TYPE.EQ, true),
                                FilterCriterion.create("replicationState", FilterCriterion.TYPE.EQ,
                                        com.company.product.services.hypervisor.interfaces.VirtualMachine.REPLICATION_STATE.FAILOVER)
                        ));
                    }
                default:
                    return null;
            }
        }
        return null;
    }

    @Override
    public boolean isValidForMonitoringProcessing(Identifiable object, boolean includeInaccessible) {
        VirtualMachine vm = (VirtualMachine) object;
        boolean isFreeEsx = VmwareUtils.hasEsxFreeLicense(vm.getDiscoveryItem().getLicenseEditions());
        return vm.getSupported()
                && !vm.getVmTemplate()
                && !isFreeEsx
                && (includeInaccessible ? vm.getCondition() != Hierarchical.CONDITION.NOT_FOUND : vm.isAccessible());
    }

    @Override
    public FilterCriterion filterBySizeOfVm(PolicyRule policyRule, Set<String> aliasSet) {
        // Compares the VM's size attribute with the rule's size in bytes, using the operator
        // derived from the rule.
        FilterCriterion.TYPE filterType = getFilterCriterionType(policyRule);
        FilterCriterion criterion = new FilterCriterion().setType(FilterCriterion.TYPE.AND);

        criterion.setCriteria(Arrays.asList(
                FilterCriterion.create("isTemplate", FilterCriterion.TYPE.EQ, isTemplateSearchType(policyRule)),
                FilterCriterion.create("size", filterType, policyRule.getSizeInByte())
        ));
        return criterion;
    }

    @Override
    public FilterCriterion filterByName(PolicyRule policyRule, Job.TYPE jobType) {
        // Besides the name match, pins the template and replica flags to the job type. For
        // example, a REPLICATION job with a VM name rule yields isTemplate false,
        // isRealtimeReplicationReplica equals null and isReplica false.
        FilterCriterion.TYPE filterType = getFilterCriterionType(policyRule);
        FilterCriterion criterion = new FilterCriterion().setType(FilterCriterion.TYPE.AND);

        criterion.setCriteria(Arrays.asList(
                FilterCriterion.create("isTemplate", FilterCriterion.TYPE.EQ, isTemplateSearchType(policyRule)),
                FilterCriterion.create("isRealtimeReplicationReplica", FilterCriterion.TYPE.EQ, jobType == Job.TYPE.REAL_TIME_REPLICA_FAILOVER ? true : null),
                FilterCriterion.create("isReplica", FilterCriterion.TYPE.EQ, jobType == Job.TYPE.REAL_TIME_REPLICA_FAILOVER || jobType == Job.TYPE.REPLICA_FAILOVER
                        || jobType == Job.TYPE.REPLICA_FAILBACK
                        || (jobType == Job.TYPE.SITE_RECOVERY && policyRule.getType() == PolicyRule.SEARCH_TYPE.VMWARE_REPLICA_NAME)),
                FilterCriterion.create("name", filterType, policyRule.getCriteria())
        ));

        return criterion;
    }

    @Override
    public FilterCriterion filterByNameOfNetwork(PolicyRule policyRule, Set<String> aliasSet) {
        FilterCriterion criterion = new FilterCriterion().setType(FilterCriterion.TYPE.AND);
        String aliasName = getSearchAliasNetworkAttribute();
        aliasSet.add(aliasName);

        // The network list comes from the base class helper and is matched with IN against
        // virtualNics.network.
        List<Object> networks = getNetworkList(policyRule);

        criterion.setCriteria(Arrays.asList(
                FilterCriterion.create("isTemplate", FilterCriterion.TYPE.EQ, isTemplateSearchType(policyRule)),
                FilterCriterion.create(FilterCriterion.alias(aliasName, getNetworkAttribute()), FilterCriterion.TYPE.IN, networks)));

        return criterion;
    }

    /**
     * True for the five template rule types, which makes the caller's isTemplate criterion match
     * templates; every other rule type matches non-templates.
     */
    private boolean isTemplateSearchType(PolicyRule policyRule) {
        switch (policyRule.getType()) {
            case VMWARE_VM_TEMPLATE_NAME:
            case VMWARE_NAME_OF_VM_TEMPLATE_DATASTORE:
            case VMWARE_NAME_OF_VM_TEMPLATE_NETWORK:
            case VMWARE_VM_TEMPLATE_LOCATION:
            case VMWARE_SIZE_OF_VM_TEMPLATE:
                return true;
            default:
                return false;
        }
    }

}
