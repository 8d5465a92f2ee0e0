package com.company.product.services.job.management.policy;

import com.company.product.services.core.dao.FilterCriterion;
import com.company.product.services.core.model.Identifiable;
import com.company.product.services.job.management.core.model.Job;
import com.company.product.services.job.management.core.model.PolicyRule;
import com.company.product.services.job.management.core.model.SiteRecoveryAction;

import java.util.Set;

/**
 * Builds FilterCriterion from policy rules for one kind of inventory object. Methods that take
 * aliasSet add each alias their criterion references, so the caller must pass a mutable set. A
 * method may return null when it builds no criterion for that rule kind, or throw
 * FeatureNotSupportedException. Unsupported rule kinds are handled by one or the other, depending
 * on the implementation.
 */
public interface PolicyFilterIntegration {

	/**
	 * returns object clazz which using for filtering by policy rules
	 */
	Class getObjectClass(Job.TYPE jobType, SiteRecoveryAction.TYPE actionType);

	/**
	 * check if object is valid to process
	 */
	boolean isValidForProcessing(Identifiable object, boolean includeInaccessible, Job.TYPE jobType);

	/**
	 * checks if objects should be filtered from list
	 */
	boolean isCollectionFilter(PolicyRule policyRule);

	/**
	 * filter objects by name
	 */
	FilterCriterion filterByName(PolicyRule policyRule, Job.TYPE jobType);

	/**
	 * filter objects by tag
	 */
	FilterCriterion filterByTag(PolicyRule policyRule, Set<String> aliasSet);

	/**
	 * filter objects by location
	 */
	FilterCriterion filterByLocation(PolicyRule policyRule, Set<String> aliasSet, Job.TYPE jobType);

	/**
	 * filter objects by path
	 */
	FilterCriterion filterByPath(PolicyRule policyRule);

	/**
	 * filter objects by name of storage
	 */
	FilterCriterion filterByNameOfStorage(PolicyRule policyRule, Set<String> aliasSet);

	/**
	 * filter objects by name of network
	 */
	FilterCriterion filterByNameOfNetwork(PolicyRule policyRule, Set<String> aliasSet);

	/**
	 * filter objects by size of VM
	 */
	FilterCriterion filterBySizeOfVm(PolicyRule policyRule, Set<String> aliasSet);

	/**
	 * filter objects by amount of RAM
	 */
	FilterCriterion filterByAmountOfRam(PolicyRule policyRule);

	/**
	 * filter objects by number of cpu
	 */
	FilterCriterion filterByNumberOfCpu(PolicyRule policyRule);

	/**
	 * filter objects by power state
	 */
	FilterCriterion filterByPowerState(PolicyRule policyRule);

	/**
	 * filter objects by ip address
	 */
	FilterCriterion filterByIpAddress(PolicyRule policyRule, Set<String> aliasSet);

	/**
	 * create additional filter
	 */
	FilterCriterion createAdditionalFilter(Job.TYPE jobType, SiteRecoveryAction.TYPE actionType, boolean isRunOnIct);

	/**
	 * check if object is valid to process monitoring policy
	 */
	boolean isValidForMonitoringProcessing(Identifiable object, boolean includeInaccessible);
}
