/*
 * Supplies the Hyper-V specific pieces of policy-based object selection to the inherited filter
 * logic: virtual machines are the selected object type, and each policy rule is turned into a
 * FilterCriterion tree over VM attributes. Path rules match the configuration location, and
 * location rules match the owning host or cluster or, for job-and-group rules, replication
 * targets. Replica failover and failback jobs get an extra filter that limits the selection to
 * replica VMs in a matching state. The protected methods only return attribute names and a class
 * that the inherited logic reads when it builds network filters.
 */
package com.company.product.hypervisors.hyperv.job.management.policy;

import com.company.product.constants.CommonConstants;
import com.company.product.hypervisors.hyperv.discovery.core.model.HypervCluster;
import com.company.product.hypervisors.hyperv.discovery.core.model.HypervHost;
import com.company.product.hypervisors.hyperv.discovery.core.model.Network;
import com.company.product.hypervisors.hyperv.discovery.core.model.VirtualMachine;
import com.company.product.services.core.dao.FilterCriterion;
import com.company.product.services.core.dao.FilterCriterion.TYPE;
import com.company.product.services.core.exceptions.FeatureNotSupportedException;
import com.company.product.services.core.model.Hierarchical;
import com.company.product.services.core.model.Identifiable;
import com.company.product.services.inventory.core.type.InventoryTypeService;
import com.company.product.services.inventory.core.type.TypeInfo;
import com.company.product.services.job.management.core.model.Job;
import com.company.product.services.job.management.core.model.PolicyRule;
import com.company.product.services.job.management.core.model.SiteRecoveryAction;
import com.company.product.services.job.management.policy.AbstractPolicyFilterIntegration;

import java.util.Arrays;
import java.util.Set;

import org.springframework.stereotype.Component;

@Component
public class HypervPolicyFilterIntegration extends AbstractPolicyFilterIntegration {

    /**
     * Returns the VM class whatever the job and action type, so all Hyper-V policies select
     * virtual machines.
     */
    @Override
    public Class getObjectClass(Job.TYPE jobType, SiteRecoveryAction.TYPE actionType) {
        return VirtualMachine.class;
    }

    @Override
    public boolean isValidForProcessing(Identifiable object, boolean includeInaccessible, Job.TYPE jobType) {
        // The cast assumes callers pass only VirtualMachine objects; any other Identifiable fails
        // with ClassCastException.
        VirtualMachine vm = (VirtualMachine) object;
        // A VM must be supported in either case; with includeInaccessible only NOT_FOUND VMs are
        // rejected, otherwise the VM must also be accessible.
        return vm.getSupported() && (includeInaccessible ? vm.getCondition() != Hierarchical.CONDITION.NOT_FOUND :
                vm.isAccessible());
    }

    @Override
    public boolean isCollectionFilter(PolicyRule policyRule) {
        // Only network-name and IP-address rules count as collection filters; every other rule
        // type returns false.
        switch (policyRule.getType()) {
            case HYPERV_NAME_OF_NETWORK:
            case HYPERV_IP_ADDRESS:
                return true;
            default:
                return false;
        }
    }

    @Override
    public FilterCriterion filterByPath(PolicyRule policyRule) {
        TYPE filterType = getFilterCriterionType(policyRule);
        // The rule criteria are compared against configLocation using the operator that the
        // inherited helper derives from the rule.
        return FilterCriterion.create("configLocation", filterType, policyRule.getCriteria());
    }

    @Override
    protected String getSearchAliasNetworkAttribute() {
        // Together with the next two methods, names the VM's virtual NIC alias, the network entity
        // class and the network attribute used by the inherited network filtering.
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

    @Override
    public FilterCriterion filterByLocation(PolicyRule policyRule, Set<String> aliasSet, Job.TYPE jobType) {
        TYPE filterType = getFilterCriterionType(policyRule);
        // The location target vid yields both the inventory type and the numeric id of the host or
        // cluster.
        TypeInfo targetType = InventoryTypeService.getTypeInfoFromVid(policyRule.getLocationTargetVid());
        Long objectId = InventoryTypeService.getIdFromVid(policyRule.getLocationTargetVid());
        // Job-and-group rules skip the host and cluster checks and delegate to the inherited
        // replication-target criterion.
        if (policyRule.getLocationType() == PolicyRule.LOCATION_TYPE.JOB_AND_GROUP) {
            return this.getReplicationTargetItemsFilterCriterion(objectId, targetType, CommonConstants.HvType.HYPERV,
                    jobType);
        }
        String aliasName;
        // aliasSet is filled for the caller; a cluster target adds both "host" and "host.cluster"
        // so that the nested alias has its parent join.
        if (targetType.getClazz() == HypervCluster.class) {
            aliasName = "host.cluster";
            aliasSet.add("host");
        } else if (targetType.getClazz() == HypervHost.class) {
            aliasName = "host";
        } else {
            // Any target other than a Hyper-V cluster or host is rejected with
            // FeatureNotSupportedException.
            throw new FeatureNotSupportedException("Unsupported target type: " + targetType.getTypeName());
        }
        aliasSet.add(aliasName);
        // For NEQ the inequality is ORed with a null check, so a rule such as "not on host 5"
        // matches VMs on host 3 and also VMs with no host id.
        if (filterType.equals(TYPE.NEQ)) {
            return new FilterCriterion().setType(TYPE.OR).setCriteria(Arrays.asList(FilterCriterion.create
                    (FilterCriterion.alias(aliasName, "id"), TYPE.NULL), FilterCriterion.create
                    (FilterCriterion.alias(aliasName, "id"), filterType, objectId)));
        }
        return FilterCriterion.create(FilterCriterion.alias(aliasName, "id"), filterType, objectId);
    }

    @Override
    public FilterCriterion createAdditionalFilter(Job.TYPE jobType, SiteRecoveryAction.TYPE actionType, boolean
            isRunOnIct) {
        // AND combination: every criterion set on this node must hold.
        final FilterCriterion filterCriterion = new FilterCriterion().setType(TYPE.AND);
        if (jobType == Job.TYPE.REPLICA_FAILOVER) {
            // When isRunOnIct is true, only the isReplica check is applied and the state condition
            // below is left out.
            if (isRunOnIct) {
                return filterCriterion.setCriteria(Arrays.asList(
                        FilterCriterion.create("isReplica", TYPE.EQ, true)
                ));
            } else {
                // Outside that mode, failover also requires the inherited failover criterion.
                return filterCriterion.setCriteria(Arrays.asList(
                        FilterCriterion.create("isReplica", TYPE.EQ, true),
                        getFailoverFilterCriterion()
                ));
            }
        } else if (jobType == Job.TYPE.REPLICA_FAILBACK) {
            if (isRunOnIct) {
                return filterCriterion.setCriteria(Arrays.asList(
                        FilterCriterion.create("isReplica", TYPE.EQ, true)
                ));
            } else {
                // Failback requires the replica to be in the FAILOVER replication state.
                return filterCriterion.setCriteria(Arrays.asList(
                        FilterCriterion.create("isReplica", TYPE.EQ, true),
                        FilterCriterion.create("replicationState", TYPE.EQ,
                                com.company.product.services.hypervisor.interfaces.VirtualMachine.REPLICATION_STATE
                                        .FAILOVER)
                ));
            }
        } else if (jobType == Job.TYPE.SITE_RECOVERY && actionType != null) {
            // Site-recovery actions mirror the replica job branches: HYPERV_FAILOVER behaves like
            // REPLICA_FAILOVER and HYPERV_FAILBACK like REPLICA_FAILBACK.
            switch (actionType) {
                case HYPERV_FAILOVER:
                    if (isRunOnIct) {
                        return filterCriterion.setCriteria(Arrays.asList(
                                FilterCriterion.create("isReplica", TYPE.EQ, true)
                        ));
                    } else {
                        return filterCriterion.setCriteria(Arrays.asList(
                                FilterCriterion.create("isReplica", TYPE.EQ, true),
                                getFailoverFilterCriterion()
                        ));
                    }
                case HYPERV_FAILBACK:
                    if (isRunOnIct) {
                        return filterCriterion.setCriteria(Arrays.asList(
                                FilterCriterion.create("isReplica", TYPE.EQ, true)
                        ));
                    } else {
                        return filterCriterion.setCriteria(Arrays.asList(
                                FilterCriterion.create("isReplica", TYPE.EQ, true),
                                FilterCriterion.create("replicationState", TYPE.EQ,
                                        com.company.product.services.hypervisor.interfaces.VirtualMachine
                                                .REPLICATION_STATE.FAILOVER)
                        ));
                    }
                // Other actions fall through to the null result.
                default:
                    break;
            }
        }
        // Reached for every other job type and for SITE_RECOVERY with a null action; null is
        // returned here rather than an empty AND node.
        return null;
    }
}
