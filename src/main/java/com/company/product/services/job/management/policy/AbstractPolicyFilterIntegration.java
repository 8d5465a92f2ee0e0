/*
 * Builds the query criteria that select objects for a policy rule, turning each rule kind (name,
 * size, RAM, CPU, power state, IP, network) into a FilterCriterion. Nearly every filter goes
 * through getFilterCriterionType, which maps the rule's search condition to a comparison type.
 * Filters on related entities add an alias name to the caller's aliasSet, so that set must be
 * mutable and the alias is registered before the criterion is returned. Subclasses supply the
 * object class and the network lookup hooks. Tag, location, path, storage and additional filters
 * return null unless overridden.
 */
package com.company.product.services.job.management.policy;

import com.company.product.constants.CommonConstants;
import com.company.product.services.core.dao.Filter;
import com.company.product.services.core.dao.FilterCriterion;
import com.company.product.services.core.dao.GenericResolver;
import com.company.product.services.core.dao.ListResult;
import com.company.product.services.core.exceptions.FeatureNotSupportedException;
import com.company.product.services.core.model.Identifiable;
import com.company.product.services.group.group.model.Group;
import com.company.product.services.hypervisor.interfaces.VirtualMachine;
import com.company.product.services.hypervisor.interfaces.VmSummaryProvider;
import com.company.product.services.inventory.core.type.TypeInfo;
import com.company.product.services.job.management.core.JobService;
import com.company.product.services.job.management.core.JobServiceException;
import com.company.product.services.job.management.core.model.Job;
import com.company.product.services.job.management.core.model.PolicyRule;
import com.company.product.services.job.management.core.model.SiteRecoveryAction;
import com.company.product.services.util.logging.Alerter;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Set;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Component;

@Component
public abstract class AbstractPolicyFilterIntegration implements PolicyFilterIntegration {
	/**
	 * Resolver used to load jobs and groups by id and to query network candidates.
	 */
	@Autowired
	protected GenericResolver gr;

	@Autowired
	protected JobService jobService;

	/**
	 * Receives JobServiceException failures from group target collection, so a failing group
	 * yields an empty id list instead of an exception.
	 */
	@Autowired
	@Qualifier("AlerterJobs")
	protected Alerter alerter;

	@Override
	public FilterCriterion filterByName(PolicyRule policyRule, Job.TYPE jobType) {
		// A CONTAIN rule, for example, gives a case-insensitive ILIKE on name against the rule's
		// criteria.
		FilterCriterion.TYPE filterType = getFilterCriterionType(policyRule);
		return FilterCriterion.create("name", filterType, policyRule.getCriteria());
	}

	@Override
	public FilterCriterion createAdditionalFilter(Job.TYPE jobType, SiteRecoveryAction.TYPE actionType,
			boolean isRunOnIct) {
		return null;
	}

	@Override
	public FilterCriterion filterByTag(PolicyRule policyRule, Set<String> aliasSet) {
		return null;
	}

	@Override
	public FilterCriterion filterByLocation(PolicyRule policyRule, Set<String> aliasSet, Job.TYPE jobType) {
		return null;
	}

	@Override
	public FilterCriterion filterByPath(PolicyRule policyRule) {
		return null;
	}

	@Override
	public FilterCriterion filterByNameOfStorage(PolicyRule policyRule, Set<String> aliasSet) {
		return null;
	}

	@Override
	public FilterCriterion filterByNameOfNetwork(PolicyRule policyRule, Set<String> aliasSet) {
		// Two queries: matching networks are first resolved by name, then objects are matched
		// whose aliased network attribute is IN that list. The alias is added to aliasSet before
		// the hooks that read the attribute are called.
		String aliasName = getSearchAliasNetworkAttribute();
		aliasSet.add(aliasName);
		List<Object> networks = getNetworkList(policyRule);
		return FilterCriterion.create(FilterCriterion.alias(aliasName, getNetworkAttribute()), FilterCriterion.TYPE.IN,
				networks);
	}

	/**
	 * Alias the caller must join for the network relation; it is also the first segment of the
	 * aliased network attribute.
	 */
	protected abstract String getSearchAliasNetworkAttribute();

	protected abstract Class getNetworkClass();

	protected abstract String getNetworkAttribute();

	/**
	 * Runs the rule's name condition against getNetworkClass entities without a total count and
	 * returns the matching entities themselves, not their ids. If nothing matches, the IN list
	 * above is empty.
	 */
	@SuppressWarnings("unchecked")
	protected List<Object> getNetworkList(PolicyRule policyRule) {
		FilterCriterion.TYPE filterType = getFilterCriterionType(policyRule);
		FilterCriterion criterion = FilterCriterion.create("name", filterType, policyRule.getCriteria());
		Filter filter = Filter.create(criterion);
		ListResult candidates = gr.getListNoTotalCount(getNetworkClass(), filter);
		return candidates.getList();
	}

	@Override
	public FilterCriterion filterBySizeOfVm(PolicyRule policyRule, Set<String> aliasSet) {
		FilterCriterion.TYPE filterType = getFilterCriterionType(policyRule);
		// Compares the byte size using the rule's condition, so IS_MORE_THAN yields size GT the
		// rule's byte value.
		return FilterCriterion.create("size", filterType, policyRule.getSizeInByte());
	}

	@Override
	public FilterCriterion filterByAmountOfRam(PolicyRule policyRule) {
		FilterCriterion.TYPE filterType = getFilterCriterionType(policyRule);
		return FilterCriterion.create("memorySize", filterType, policyRule.getSizeInMb());
	}

	@Override
	public FilterCriterion filterByNumberOfCpu(PolicyRule policyRule) {
		FilterCriterion.TYPE filterType = getFilterCriterionType(policyRule);
		// getSize must be non-null, since intValue is called on it directly.
		return FilterCriterion.create("coreCount", filterType, policyRule.getSize().intValue());
	}

	@Override
	public FilterCriterion filterByPowerState(PolicyRule policyRule) {
		FilterCriterion.TYPE filterType = getFilterCriterionType(policyRule);
		// The power state is converted by constant name, so a name that POWER_STATE lacks makes
		// Enum.valueOf throw IllegalArgumentException; a null state stays null.
		return FilterCriterion.create("powerState", filterType,
				convertTo(VmSummaryProvider.POWER_STATE.class, policyRule.getPowerState()));
	}

	@Override
	public FilterCriterion filterByIpAddress(PolicyRule policyRule, Set<String> aliasSet) {
		FilterCriterion.TYPE filterType = getFilterCriterionType(policyRule);
		// Registers the "ipAddress" alias and compares the criteria against its "elements" values.
		aliasSet.add("ipAddress");
		return FilterCriterion.create(FilterCriterion.alias("ipAddress", "elements"), filterType,
				policyRule.getCriteria());
	}

	protected FilterCriterion.TYPE getFilterCriterionType(PolicyRule policyRule) {
		return getFilterCriterionType(policyRule, policyRule.getCondition());
	}

	/**
	 * Maps a search condition to a comparison type. Text conditions are case-insensitive (ILIKE,
	 * IEQ, ISTARTWITH), while numeric EQUAL and DOES_NOT_EQUAL use exact EQ and NEQ. For a
	 * BACKUP_OBJECT_LOCATION rule of type JOB_AND_GROUP, the value is an id list, so equality
	 * becomes IN and inequality NIN.
	 */
	protected FilterCriterion.TYPE getFilterCriterionType(PolicyRule policyRule,
			PolicyRule.SEARCH_CONDITION policyCondition) {
		switch (policyCondition) {
			case CONTAIN:
				return FilterCriterion.TYPE.ILIKE;
			case DOES_NOT_CONTAIN:
				return FilterCriterion.TYPE.INOTLIKE;
			case EQUAL:
				// backup object location with job&group flow manage as include
				if (policyRule.getType() == PolicyRule.SEARCH_TYPE.BACKUP_OBJECT_LOCATION
						&& policyRule.getLocationType() == PolicyRule.LOCATION_TYPE.JOB_AND_GROUP) {
					return FilterCriterion.TYPE.IN;
				}

				// An EQUAL rule whose value is a number compares exactly with EQ; text compares
				// with IEQ, ignoring case.
				return policyRule.isSearchByNumberValue() ? FilterCriterion.TYPE.EQ : FilterCriterion.TYPE.IEQ;
			case DOES_NOT_EQUAL:
				// backup object location with job&group flow manage as exclude
				if (policyRule.getType() == PolicyRule.SEARCH_TYPE.BACKUP_OBJECT_LOCATION
						&& policyRule.getLocationType() == PolicyRule.LOCATION_TYPE.JOB_AND_GROUP) {
					return FilterCriterion.TYPE.NIN;
				}
				return policyRule.isSearchByNumberValue() ? FilterCriterion.TYPE.NEQ : FilterCriterion.TYPE.INEQ;
			case IS:
				// backup object location with job&group flow
				if (policyRule.getType() == PolicyRule.SEARCH_TYPE.BACKUP_OBJECT_LOCATION
						&& policyRule.getLocationType() == PolicyRule.LOCATION_TYPE.JOB_AND_GROUP) {
					return FilterCriterion.TYPE.IN;
				}
				// IS and IS_NOT stay case-sensitive outside the job-and-group case.
				return FilterCriterion.TYPE.EQ;
			case IS_NOT:
				// backup object location with job&group flow
				if (policyRule.getType() == PolicyRule.SEARCH_TYPE.BACKUP_OBJECT_LOCATION
						&& policyRule.getLocationType() == PolicyRule.LOCATION_TYPE.JOB_AND_GROUP) {
					return FilterCriterion.TYPE.NIN;
				}
				return FilterCriterion.TYPE.NEQ;
			case START_WITH:
				return FilterCriterion.TYPE.ISTARTWITH;
			case END_WITH:
				return FilterCriterion.TYPE.IENDWITH;
			case IS_MORE_THAN:
				return FilterCriterion.TYPE.GT;
			case IS_LESS_THAN:
				return FilterCriterion.TYPE.LT;
			// Any condition not listed above falls back to plain equality.
			default:
				return FilterCriterion.TYPE.EQ;
		}
	}

	@Override
	public abstract Class getObjectClass(Job.TYPE jobType, SiteRecoveryAction.TYPE actionType);

	/**
	 * Converts between enum types by constant name: a value named N becomes toType's constant
	 * named N. Null passes through as null, and an unknown name throws IllegalArgumentException.
	 */
	protected static <E extends Enum> E convertTo(Class<E> toType, Enum value) {
		return value == null ? null : (E) Enum.valueOf(toType, String.valueOf(value));
	}

	@Override
	public boolean isValidForMonitoringProcessing(final Identifiable object, final boolean includeInaccessible) {
		// By default no object qualifies for monitoring policies.
		return false;
	}

	/**
	 * Matches objects that have no replication state yet or have not been
	 * failed over, so failover is performed only once for the same object.
	 *
	 * @return FilterCriterion
	 */
	protected FilterCriterion getFailoverFilterCriterion() {
		FilterCriterion replicaCriterion = new FilterCriterion().setType(FilterCriterion.TYPE.OR);
		return replicaCriterion
				.setCriteria(Arrays.asList(FilterCriterion.create("replicationState", FilterCriterion.TYPE.EQ, null),
						FilterCriterion.create("replicationState", FilterCriterion.TYPE.NEQ,
								VirtualMachine.REPLICATION_STATE.FAILOVER)));
	}

	/**
	 * Matches the source protected items that are added to the target job or group.
	 *
	 * @param targetId target id
	 * @param targetType target type
	 * @param hvType HV type
	 * @param jobType job type for running filter
	 * @return FilterCriterion
	 */
	protected FilterCriterion getReplicationTargetItemsFilterCriterion(final Long targetId,
			final TypeInfo targetType, final CommonConstants.HvType hvType, final Job.TYPE jobType) {
		List<Identifiable> targets;
		// For a job target, only REPLICATION and REAL_TIME_REPLICATION jobs are accepted; any
		// other job type throws FeatureNotSupportedException.
		if (targetType.getClazz() == Job.class) {
			final Job job = gr.get(Job.class, targetId);
			if (Job.TYPE.REPLICATION.equals(job.getType()) || Job.TYPE.REAL_TIME_REPLICATION.equals(job.getType())) {
				targets = jobService.collectTargetItemsFromJob(job, false);
			} else {
				throw new FeatureNotSupportedException("Unsupported target job type: " + job.getType());
			}
		} else if (targetType.getClazz() == Group.class) {
			final Group group = gr.get(Group.class, targetId);
			try {
				// REAL_TIME_REPLICA_FAILOVER collects the group's items as REAL_TIME_REPLICATION;
				// every other job type collects them as REPLICATION.
				targets = jobService.collectTargetItemsFromGroup(group, false, hvType, jobType == Job.TYPE.REAL_TIME_REPLICA_FAILOVER ? Job.TYPE.REAL_TIME_REPLICATION : Job.TYPE.REPLICATION);
			} catch (final JobServiceException e) {
				alerter.error(e);
				// After the error is reported, collection continues with no targets, so the
				// returned IN criterion holds an empty id list.
				targets = Collections.emptyList();
			}
		} else {
			throw new FeatureNotSupportedException("Unsupported target type: " + targetType.getTypeName());
		}
		// Only ids are kept, and the result matches objects whose id is IN this list.
		final List<Object> ids = new ArrayList<>();
		for (final Identifiable target : targets) {
			ids.add(target.getId());
		}
		return FilterCriterion.create("id", FilterCriterion.TYPE.IN, ids);
	}
}
