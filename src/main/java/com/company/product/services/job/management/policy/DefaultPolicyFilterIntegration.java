/*
 * Applies policy rules to backup objects: getObjectClass always returns BackupObject. The name
 * filter and both location branches also require a repository and exclude SELF_BACKUP sources,
 * while the repository-location branch adds only the SELF_BACKUP exclusion. Office 365 objects
 * never pass isValidForProcessing. Filtering by network name is not supported here, because its
 * hooks throw.
 */
package com.company.product.services.job.management.policy;

import com.company.product.constants.CommonConstants;
import com.company.product.services.backup.object.model.BackupObject;
import com.company.product.services.core.dao.FilterCriterion;
import com.company.product.services.core.exceptions.FeatureNotSupportedException;
import com.company.product.services.core.model.Hierarchical;
import com.company.product.services.core.model.Identifiable;
import com.company.product.services.group.group.model.Group;
import com.company.product.services.inventory.core.type.InventoryTypeService;
import com.company.product.services.inventory.core.type.TypeInfo;
import com.company.product.services.job.management.core.JobServiceException;
import com.company.product.services.job.management.core.model.Job;
import com.company.product.services.job.management.core.model.PolicyRule;
import com.company.product.services.job.management.core.model.SiteRecoveryAction;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Set;

import org.springframework.stereotype.Component;

@Component
public class DefaultPolicyFilterIntegration extends AbstractPolicyFilterIntegration {

	@Override
	public Class getObjectClass(Job.TYPE jobType, SiteRecoveryAction.TYPE actionType) {
		return BackupObject.class;
	}

	@Override
	public boolean isValidForProcessing(Identifiable object, boolean includeInaccessible, Job.TYPE jobType) {
		// The object must be a BackupObject, otherwise this cast throws ClassCastException.
		final BackupObject bo = (BackupObject) object;
		if (bo.getHvType() == CommonConstants.HvType.OFFICE365) {
			return false;
		}
		// When inaccessible objects are included, the test uses the object's condition (it must be
		// NORMAL) instead of its accessibility flag.
		return includeInaccessible ? bo.getCondition() == Hierarchical.CONDITION.NORMAL : bo.isAccessible();
	}

	@Override
	public boolean isCollectionFilter(PolicyRule policyRule) {
		return false;
	}

	@Override
	public FilterCriterion filterByName(PolicyRule policyRule, Job.TYPE jobType) {
		FilterCriterion.TYPE filterType = getFilterCriterionType(policyRule);
		// All three parts must hold: the name matches, a repository is linked, and the source is
		// not a self-backup.
		FilterCriterion filterCriterion = new FilterCriterion().setType(FilterCriterion.TYPE.AND);
		return filterCriterion.setCriteria(Arrays.asList(FilterCriterion.create("name", filterType, policyRule.getCriteria()),
				FilterCriterion.create(FilterCriterion.alias("repository", "id"), FilterCriterion.TYPE.NOT_NULL),
				FilterCriterion.create("sourceType", FilterCriterion.TYPE.NEQ, BackupObject.SOURCE_TYPE.SELF_BACKUP)));
	}

	@Override
	public FilterCriterion filterByLocation(PolicyRule policyRule, Set<String> aliasSet, Job.TYPE jobType) {
		FilterCriterion criterion;

		FilterCriterion.TYPE filterType = getFilterCriterionType(policyRule);
		// The same numeric id from the target vid is used both as a repository id and as a job or
		// group id.
		final Long objectId = InventoryTypeService.getIdFromVid(policyRule.getLocationTargetVid());

		// An IS_NOT repository rule, for example, becomes repository.id NEQ objectId.
		if (policyRule.getLocationType() == PolicyRule.LOCATION_TYPE.BACKUP_REPOSITORY) {
			String aliasName = "repository";
			aliasSet.add(aliasName);

			criterion = new FilterCriterion().setType(FilterCriterion.TYPE.AND).setCriteria(
					Arrays.asList(FilterCriterion.create(FilterCriterion.alias(aliasName, "id"), filterType, objectId),
							FilterCriterion.create("sourceType", FilterCriterion.TYPE.NEQ, BackupObject.SOURCE_TYPE.SELF_BACKUP)));
		}
		else if (policyRule.getLocationType() == PolicyRule.LOCATION_TYPE.JOB_AND_GROUP) {

			// Collects the job's or group's target items and matches backup objects by id. For a
			// BACKUP_OBJECT_LOCATION rule, the filter type is IN or NIN here.
			final TypeInfo targetType = InventoryTypeService.getTypeInfoFromVid(policyRule.getLocationTargetVid());
			List<Identifiable> targets;
			if (targetType.getClazz() == Job.class) {
				final Job job = gr.get(Job.class, objectId);
				// Unlike the replication lookup in the base class, any job type is accepted here.
				targets = jobService.collectTargetItemsFromJob(job, true);
			} else if (targetType.getClazz() == Group.class) {
				final Group group = gr.get(Group.class, objectId);
				try {
					targets = jobService.collectTargetItemsFromGroup(group, true, null, null);
				} catch (final JobServiceException e) {
					alerter.error(e);
					// When group collection fails, the error is reported and the id criterion gets
					// an empty list.
					targets = Collections.emptyList();
				}
			} else {
				throw new FeatureNotSupportedException("Unsupported target type: " + targetType.getTypeName());
			}
			final List<Long> ids = new ArrayList<>();
			for (final Identifiable target : targets) {
				ids.add(target.getId());
			}

			criterion = new FilterCriterion().setType(FilterCriterion.TYPE.AND).setCriteria(
					Arrays.asList(FilterCriterion.create("id", filterType, ids),
							FilterCriterion.create(FilterCriterion.alias("repository", "id"), FilterCriterion.TYPE.NOT_NULL),
							FilterCriterion.create("sourceType", FilterCriterion.TYPE.NEQ, BackupObject.SOURCE_TYPE.SELF_BACKUP)));
		}
		else {
			// Location types other than repository and job-and-group are rejected.
			throw new FeatureNotSupportedException("Unsupported location type: " + policyRule.getLocationType());
		}
		return criterion;
	}

	@Override
	protected String getSearchAliasNetworkAttribute() {
		// The inherited filterByNameOfNetwork calls this hook first, so it throws before aliasSet
		// is changed.
		throw new FeatureNotSupportedException();
	}

	@Override
	protected Class getNetworkClass() {
		throw new FeatureNotSupportedException();
	}

	@Override
	protected String getNetworkAttribute() {
		throw new FeatureNotSupportedException();
	}
}
