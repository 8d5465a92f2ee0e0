/*
 * Keeps a tree of groups in which each group points to its parent, and a null parent means the
 * root. Writes run inside gr.write callbacks. The callbacks pass results out through
 * single-element arrays or a list, because captured locals must be effectively final. Events are
 * published through the alerter only after the callback returns, so a write that throws publishes
 * nothing. remove and moveToGroup then start an asynchronous ICT run on all jobs. Every public
 * method wraps any Throwable, including its own GroupServiceException, in a new
 * GroupServiceException.
 */
package com.company.product.services.group.group;

import com.company.product.api.services.group.dto.SaveGroupRequest;
import com.company.product.services.core.annotations.N;
import com.company.product.services.core.dao.GenericResolver;
import com.company.product.services.core.dao.Restriction;
import com.company.product.services.event.EventConstants;
import com.company.product.services.event.core.model.AbstractEvent;
import com.company.product.services.group.group.events.GroupCreatedEvent;
import com.company.product.services.group.group.events.GroupMovedFromEvent;
import com.company.product.services.group.group.events.GroupMovedToEvent;
import com.company.product.services.group.group.events.GroupRemovedEvent;
import com.company.product.services.group.group.events.GroupRenamedEvent;
import com.company.product.services.group.group.model.Group;
import com.company.product.services.i18n.Lang;
import com.company.product.services.ict.IctService;
import com.company.product.services.ict.call.RunIctOnAllJobsRequest;
import com.company.product.services.job.management.core.JobService;
import com.company.product.services.job.management.core.model.Job;
import com.company.product.services.job.management.facade.security.JobSecurityCheckService;
import com.company.product.services.util.logging.Alerter;
import com.company.product.utils.DatetimeUtils;
import com.company.product.utils.ValidationUtils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.security.core.Authentication;
import org.springframework.security.core.context.SecurityContextHolder;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * The service provides the following functionality:
 * - creating, removing, editing of groups
 * - moving of groups into group
 * - retrieving of groups by parent group
 * - enabling/disabling of jobs in a group
 */
@Service
public class GroupService {
		
	@Autowired
	private JobService jobService;
	
	@Autowired
	private GenericResolver gr;
	
	@Autowired
	private IctService ictService;
	
	@Autowired
	private JobSecurityCheckService jobSecurityCheckService;
	
	/**
	 * Receives every group event, each tagged with EventConstants.SOURCE.GROUP.
	 */
	@Autowired
	@Qualifier("AlerterMain")
	protected Alerter alerter;
		
	/**In case of request has no valid id a new group is created, otherwise - the current one is changed.
	 * @param request
	 * @return id of the saved group
	 * @throws GroupServiceException
	 */
	public Long save(final SaveGroupRequest request) throws GroupServiceException {		
		try {
			// An id that ValidationUtils rejects, such as null, makes the request a create rather
			// than an update.
			final boolean isNew = !ValidationUtils.isValidId(request.getId());
			
			final Long[] groupId = new Long[] {null};			
			final AbstractEvent[] event = new AbstractEvent[1];
			
			gr.write(() -> {
				// For an existing group the request's parent is loaded but only applied to new
				// groups, so save never changes where a group sits; that is moveToGroup's job.
				Group group = isNew ? new Group() : gr.get(Group.class, request.getId());
				Group parent = ValidationUtils.isValidId(request.getParentId()) ? gr.get(Group.class, request.getParentId()) : null;
				
				// Captured before setName so the rename check below can compare the old and new
				// names.
				String oldName = group.getName();				
				group.setName(request.getName()).setUpdated(DatetimeUtils.getCurrentDatetime());
				if (isNew) {
					group.setType(Group.TYPE.JOB).setGroup(parent).setAdded(DatetimeUtils.getCurrentDatetime());
				}
				gr.save(group);
				// For a new group the first branch is taken, so oldName is never dereferenced.
				// Saving group "A" with the name "A" again leaves the event null, and no alert is
				// sent.
				event[0] = isNew ? new GroupCreatedEvent(group) : oldName.equals(group.getName()) ? null : new GroupRenamedEvent(group, oldName);
				
				groupId[0] = group.getId();				
			});
			
			if (event[0] != null) {
				alerter.eventInfo(EventConstants.SOURCE.GROUP, event[0]);
			}
			return groupId[0];
		} catch (Throwable t) {
			throw new GroupServiceException(t);
		}
	}
	
	public void remove(final Group group) throws GroupServiceException {		
		try {
			final GroupRemovedEvent[] event = new GroupRemovedEvent[1];
			
			gr.write(() -> {
				// The group may come from outside this write, so it is reattached before reading
				// its parent and children.
				Group instance = gr.reattach(group);
				// The recursive list holds direct children first, and each descendant is appended
				// after its own ancestor.
				List<Group> subgroups = getByGroup(instance, true);
				Group parent = instance.getGroup();
				
				// Walking backwards therefore handles every subgroup before any of its ancestors.
				// For children c1 and c2 and grandchild g under c1, the list is c1, c2, g, and the
				// removal order is g, c2, c1.
				for (int i = subgroups.size() - 1; i >= 0; i--) {
					// Each removed subgroup, and then the group itself, is passed to
					// jobService.moveToGroup with the removed group's parent, which is null when
					// it sat at the root.
					jobService.moveToGroup(subgroups.get(i), parent, true);
					gr.remove(subgroups.get(i));
				}
				jobService.moveToGroup(instance, parent, true);		
				gr.remove(instance);				
				
				// The event is built from the caller's object, not from the reattached instance.
				event[0] = new GroupRemovedEvent(group);					
			});
			
			alerter.eventInfo(EventConstants.SOURCE.GROUP, event[0]);
			
			ictService.runIctOnAllJobs(RunIctOnAllJobsRequest.async(IctService.REASON.AFTER_JOB_GROUP_CHANGE));
		} catch (Throwable t) {
			throw new GroupServiceException(t);
		}		
	}
	
	/**
	 * Group=null as param searches Groups in the root group.
	 * @param group
	 * @param recursive also searches all subgroups of current group and cumulates result.
	 * @throws GroupServiceException
	 */
	@Transactional(readOnly=true, rollbackFor=Throwable.class)
	public List<Group> getByGroup(final @N Group group, final boolean recursive) throws GroupServiceException {		
		try {
			// A non-recursive search passes no visited set because the internal method only
			// touches it when recursive is true.
			return getByGroupInternal(group, recursive, recursive ? new HashSet<Long>(5) : null);
		} catch (Throwable t) {
			throw new GroupServiceException(t);
		}
	}
	
	private List<Group> getByGroupInternal(final @N Group group, final boolean recursive, final @N Set<Long> checkedGroups) throws GroupServiceException {
		// The result is copied into a mutable list so that descendants can be appended to it; a
		// null group matches groups whose parent attribute is null.
		List<Group> result = new ArrayList<Group>(this.gr.getMultipleByAttribute(Group.class, Restriction.NAME_ASC_CI, "group", group));

		if (recursive) {
			// The loop runs over a snapshot because result grows while it runs.
			for (Group sub : new ArrayList<Group>(result)) {
				// Each id is expanded at most once, so a cycle in parent links ends the recursion
				// instead of looping.
				if (checkedGroups.contains(sub.getId())) {
					continue;
				}
				checkedGroups.add(sub.getId());
				result.addAll(getByGroupInternal(sub, true, checkedGroups));
			}
		}
		return result;
	}

	public void moveToGroup(final Group sourceGroup, final @N Group targetGroup) throws GroupServiceException {
		try {		
			final List<AbstractEvent> events = new ArrayList<>();
			gr.write(() -> {			
				Group source = gr.reattach(sourceGroup);
				Group to = gr.reattach(targetGroup);
				// The previous parent is read before setGroup so that the moved-from event can
				// name it.
				Group initialGroup = source.getGroup();
				
				//protection against circular links in the Group structure
				if (to != null) {
					// This walks upward from the target's parent. If the source is found there,
					// the target lies inside the source. For example, with S above X above T,
					// moving S under T reaches X and then S, and throws.
					Set<Long> checkedGroups = new HashSet<Long>(5);
					Group parent = to.getGroup();
					while (parent != null) {
						if (parent.getId().equals(source.getId())) {
							throw new GroupServiceException(Lang.get("services.group.circular.link"));
						}
						checkedGroups.add(parent.getId());
						// Stops when the next ancestor was already seen, so a tree that already
						// contains a cycle cannot make this loop endless.
						if (parent.getGroup() != null && checkedGroups.contains(parent.getGroup().getId())) {
							break;
						}
						parent = parent.getGroup();
					}
				}
				
				// The ancestor walk starts above the target, so moving a group into itself needs
				// this separate check.
				if (to != null && source.getId().equals(to.getId())) {
					throw new GroupServiceException(Lang.get("services.group.circular.link"));
				}
				
				source.setGroup(to);
				gr.save(source);
				
				events.add(new GroupMovedToEvent(source, to));
				events.add(new GroupMovedFromEvent(source, initialGroup));											
			});
			// The moved-to event is published first, then the moved-from event, following the
			// order in the list.
			fireEvents(events);
			
			ictService.runIctOnAllJobs(RunIctOnAllJobsRequest.async(IctService.REASON.AFTER_JOB_GROUP_CHANGE));
		} catch (Throwable t) {
			throw new GroupServiceException(t);
		}
	}
	
	@Transactional(readOnly=false, rollbackFor=Throwable.class)
	public void setEnabledState(final Group instance, final boolean doEnable) throws GroupServiceException {
		try {
			// Taken from the current thread's security context and checked against every job
			// below.
			final Authentication authentication = SecurityContextHolder.getContext().getAuthentication();
			
			Collection<Job> jobs;
			// A null group means every job, not just jobs at the root.
			if (instance != null) {
				Group targetGroup = gr.get(Group.class, instance.getId());
				// getByGroup returns a mutable list, so the group itself can be added to its
				// descendants.
				Collection<Group> groups = getByGroup(targetGroup, true);
				groups.add(targetGroup);
				jobs = jobService.getAllInGroupsSortedByName(groups);
			} else {
				jobs = gr.getAllSortedByName(Job.class);
			}
			
			boolean atLeastOneProcessed = false;
			
			// Check that we have rights to enable/disable all jobs to avoid partial success
			for (Job job : jobs) {
				boolean canEnable = jobSecurityCheckService.canEnableOrDelete(authentication, job.getType());
				if (!canEnable) {
					throw new GroupServiceException(Lang.get("services.group.can.not.enable.or.disable"));
				}
			}
			for (Job job : jobs) {
				// Unlicensed jobs are skipped entirely and never count as processed.
				if (job.getLicensed()) {
					// A null enabled state counts as disabled.
					boolean enabledCurrently = Boolean.TRUE.equals(job.getEnabledState());
					if ((enabledCurrently && doEnable) || (!enabledCurrently && !doEnable)) {
						continue;
					}
					jobService.setEnabledState(job, doEnable, Job.DISABLE_REASON.USER);
					atLeastOneProcessed = true;
				}
			}
			
			// An empty group or one where every licensed job is already in the requested state
			// ends in this error, which the catch below wraps again.
			if (!atLeastOneProcessed) {
				throw new GroupServiceException(Lang.get("services.group.no.jobs.were.processed"));
			}
		} catch (Throwable t) {
			throw new GroupServiceException(t);
		}
	}
	
	private void fireEvents(final List<AbstractEvent> events) {
		for (AbstractEvent event : events) {
			alerter.eventInfo(EventConstants.SOURCE.GROUP, event);
		}	
	}
}
