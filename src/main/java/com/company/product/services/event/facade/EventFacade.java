/*
 * Serves the remote EventManagement API: it dismisses alarms by resource type, source, filter or
 * single id, reads alarm snapshots and counts, and lists events. Each public method carries a view
 * or manage permission and wraps any failure in EventManagementException. Writes go through
 * EventService, queries through EventDataMiningService or the resolver gr. getEvents turns
 * entities into DTOs with EventDtoHelperService, caches user info per user id within one call, and
 * drops events of job types the caller may not view. listEvents reuses getEvents.
 */
package com.company.product.services.event.facade;

import com.company.product.api.constants.ApiConstants;
import com.company.product.api.services.event.EventManagement;
import com.company.product.api.services.event.EventManagementException;
import com.company.product.api.services.event.dto.AlarmsJobSnapshotDto;
import com.company.product.api.services.event.dto.EventCounterHolderDto;
import com.company.product.api.services.event.dto.EventDto;
import com.company.product.api.services.event.dto.EventListDto;
import com.company.product.api.services.event.dto.EventUserInfoDto;
import com.company.product.api.services.event.dto.GetAlarmSnapshotRequest;
import com.company.product.api.services.event.dto.GetEventsCountResponse;
import com.company.product.api.services.event.dto.GetEventsRequest;
import com.company.product.api.services.event.dto.GetEventsResponse;
import com.company.product.constants.ResourceConstants;
import com.company.product.direct.server.rpc.annotations.RemotingApiAction;
import com.company.product.direct.server.rpc.annotations.RemotingApiMethod;
import com.company.product.services.authentication.runas.closures.RunAsClosure;
import com.company.product.services.authentication.user.model.User;
import com.company.product.services.authentication.user.model.UserAuthenticationToken;
import com.company.product.services.autoupdate.execution.model.AutoUpdateExecution;
import com.company.product.services.core.annotations.N;
import com.company.product.services.core.dao.Filter;
import com.company.product.services.core.dao.FilterUtils;
import com.company.product.services.core.dao.GenericResolver;
import com.company.product.services.core.dao.ListResult;
import com.company.product.services.core.exceptions.FeatureNotSupportedException;
import com.company.product.services.core.facade.DtoHelperService;
import com.company.product.services.event.PlatformEventConstants;
import com.company.product.services.event.core.EventService;
import com.company.product.services.event.core.model.Event;
import com.company.product.services.event.core.model.EventFilter;
import com.company.product.services.event.mining.EventDataMiningService;
import com.company.product.services.event.mining.call.CountByAlarmSeverityResponse;
import com.company.product.services.group.group.GroupService;
import com.company.product.services.group.group.model.Group;
import com.company.product.services.job.jobExecution.model.JobExecution;
import com.company.product.services.job.management.core.JobService;
import com.company.product.services.job.management.core.model.Job;
import com.company.product.services.job.management.facade.security.JobSecurityCheckService;
import com.company.product.ui.api.filter.DataFilter;
import com.company.product.utils.CommonUtils;
import com.company.product.utils.DatetimeUtils;
import com.company.product.utils.ValidationUtils;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.security.access.annotation.Secured;
import org.springframework.security.core.Authentication;
import org.springframework.security.core.context.SecurityContextHolder;
import org.springframework.stereotype.Service;

@Service
@RemotingApiAction(EventManagement.class)
public class EventFacade implements EventManagement  {
	
	@Autowired
	private EventService eventService;
	
	@Autowired
	private EventDataMiningService eventDataMiningService;

	@Autowired
	private JobService jobService;
	
	@Autowired
	private GroupService groupService;
	
	/**
	 * Direct entity lookups by id, instance counts and list queries used throughout.
	 */
	@Autowired
	private GenericResolver gr;
	
	@Autowired
	private EventDtoHelperService eventDtoHelperService;
	
	/**
	 * type picks the path. JOB clears every job alarm when id is not valid, and otherwise clears
	 * that job's alarms at the given severity. GROUP clears every job alarm when id is null or -1,
	 * and otherwise clears the alarms of all jobs in the group's tree. Any other type is mapped to
	 * ResourceConstants.TYPE and cleared, with the id passed as null when it is not valid.
	 */
	@Override
	@Secured("PERMISSION_MANAGE_EVENTS")
	@RemotingApiMethod(isMasterTenantAllowed = true)
	public void dismissEvents(final ApiConstants.TYPE type, @N final Long id,  @N final ApiConstants.EVENT_SEVERITY severity, 
			@N final String searchPhrase) throws EventManagementException {
		try {
			PlatformEventConstants.SEVERITY targetSeverity = DtoHelperService.convertTo(PlatformEventConstants.SEVERITY.class, severity);
			if (ApiConstants.TYPE.JOB.equals(type)) {
				if (!ValidationUtils.isValidId(id)) {
					// Severity is not passed on this path, so every job alarm is cleared whatever
					// severity was requested.
					eventService.clearAllJobAlarms(true);
				} else {
					eventService.clearJobAlarms(targetSeverity, true, id);
				}
			} else if (!ApiConstants.TYPE.GROUP.equals(type)) {
				ResourceConstants.TYPE targetType = DtoHelperService.convertTo(ResourceConstants.TYPE.class, type);
				eventService.clearAlarms(targetType, ValidationUtils.isValidId(id) ? id : null, targetSeverity, true);
			} else {
				// This branch tests null and -1 rather than calling isValidId as the other
				// branches do.
				if (id == null || id == -1) {
					eventService.clearAllJobAlarms(true);
					return;
				}
				Group parent = gr.get(Group.class, id);
				List<Group> allInvolvedGroups = groupService.getByGroup(parent, true);
				// The parent is added so that jobs placed directly in the group are matched along
				// with those in the groups returned by getByGroup.
				allInvolvedGroups.add(parent);
				List<Job> jobs = jobService.getByGroup(allInvolvedGroups);
				// With no jobs found, clearJobAlarms is not called at all.
				if (jobs.size() != 0) {
					Long[] targetIds = CommonUtils.extractIds(jobs);
					eventService.clearJobAlarms(targetSeverity, true, targetIds);
				}
			}
		} catch (Throwable t) {
			throw new EventManagementException(t);
		}
	}
	
	@Override
	@Secured("PERMISSION_MANAGE_EVENTS")
	@RemotingApiMethod(isMasterTenantAllowed = true)
	public void dismissEventsWithSource(ApiConstants.EVENT_SOURCE source, Long lParam, 
			ApiConstants.EVENT_SEVERITY... severities) throws EventManagementException {
		try {
			// A null or empty severities array leaves this list empty. Each given severity is
			// converted one by one in array order.
			List<PlatformEventConstants.SEVERITY> targetSeverities = new ArrayList<>();
			if (severities != null && severities.length > 0) {
				for (int i = 0; i < severities.length; i++) {
					targetSeverities.add(DtoHelperService.convertTo(PlatformEventConstants.SEVERITY.class, severities[i]));
				}
			}
			// The source is passed as its enum ordinal, for example 0 for the first EVENT_SOURCE
			// constant, or as null when no source is given.
			eventService.dismissAlarmWithSource(source != null ? source.ordinal() : null, targetSeverities, lParam);
		} catch (Throwable t) {
			throw new EventManagementException(t);
		}
	}
	
	@Override
	@Secured("PERMISSION_MANAGE_EVENTS")
	@RemotingApiMethod(isMasterTenantAllowed = true)
	public void dismissEventsWithCriteria(DataFilter dataFilter) throws EventManagementException {
		try {
			// The UI DataFilter is converted into an EventFilter-based Filter before the
			// data-mining service dismisses the matches.
			eventDataMiningService.dismissEventsWithCriteria(FilterUtils.convertCriteria(EventFilter.class, dataFilter));
		} catch (Throwable t) {
			throw new EventManagementException(t);
		}
	}
	
	@Override
	@Secured("PERMISSION_MANAGE_EVENTS")
	@RemotingApiMethod(isMasterTenantAllowed = true)
	public void dismissEvent(Long id) throws EventManagementException {
		try {
			// Invalid ids, missing events and events that are not dismissible all return without
			// doing anything or throwing.
			if (!ValidationUtils.isValidId(id)) {
				return;
			}
			Event event = gr.get(Event.class, id);
			if (event != null && event.getDismissible()) {
				eventService.dismissAlarm(event);
			}
		} catch (Throwable t) {
			throw new EventManagementException(t);
		}
	}

	@Override
	@Secured("PERMISSION_VIEW_EVENTS")
	@RemotingApiMethod(isMasterTenantAllowed = true)
	public String getCustomInfo(Long id) throws EventManagementException {
		try {
			if (!ValidationUtils.isValidId(id)) {
				return null;
			}
			Event event = gr.get(Event.class, id);
			// The stored custom info bytes are decoded as UTF-8. A missing event yields null.
			return event != null ? new String(event.getCustomInfo(), StandardCharsets.UTF_8) : null;
		} catch (Throwable t) {
			throw new EventManagementException(t);
		}
	}

	@Override
	@Secured("PERMISSION_VIEW_EVENTS")
	@RemotingApiMethod(isMasterTenantAllowed = true)
	public AlarmsJobSnapshotDto getCountAlarmSnapshot(GetAlarmSnapshotRequest request) throws EventManagementException {
		try {
			AlarmsJobSnapshotDto result = null;
			// Only the first target id is used. Types other than JOB, GROUP and MONITORING leave
			// result null, so the method returns null for them. A null or empty targetIds array
			// throws inside the try and is wrapped.
			switch (request.getType()) {
			case JOB:
				result = eventDataMiningService.getCountJobAlarms(request.getTargetIds()[0]);
				break;
			case GROUP:
				// getJobsByGroupId may return null when there are no jobs, or an empty list for
				// group -1 when jobs exist. Either is passed straight on.
				Collection<Job> jobs = getJobsByGroupId(request.getTargetIds()[0]);
				result = eventDataMiningService.getCountJobAlarmSnapshot(jobs);
				break;
			case MONITORING:
				result = eventDataMiningService.getCountMonitoringAlarmSnapshot(request.getTargetVid());
				break;
			}
			return result;
		} catch (Throwable t) {
			throw new EventManagementException(t);
		}
	}
	
	@Override
	@Secured("PERMISSION_VIEW_EVENTS")
	@RemotingApiMethod(isMasterTenantAllowed = true)
	public AlarmsJobSnapshotDto getAlarmSnapshot(GetAlarmSnapshotRequest request) throws EventManagementException {
		// These checks run outside the try, so their exceptions are not wrapped in
		// EventManagementException.
		ValidationUtils.assertNotNull(request, "common.error.empty.value", "request");
		Long[] targetIds = null;
		Long firstTargetId = null;
		// TENANT and MONITORING skip the target id check. For TENANT, targetIds and firstTargetId
		// therefore stay null in the switch below.
		if (request.getType() != ApiConstants.TYPE.TENANT) {
			if (!ApiConstants.TYPE.MONITORING.equals(request.getType())) {
				ValidationUtils.isNotEmpty(request.getTargetIds(), "common.error.empty.value", "request.targetIds");
				targetIds = request.getTargetIds();
				firstTargetId = targetIds[0];
			}
		}
		try {
			PlatformEventConstants.SEVERITY targetSeverity = DtoHelperService.convertTo(PlatformEventConstants.SEVERITY.class, request.getSeverity());
			ResourceConstants.TYPE targetType = DtoHelperService.convertTo(ResourceConstants.TYPE.class, request.getType());
			AlarmsJobSnapshotDto result = null;
			switch (request.getType()) {
			
			case JOB:
				// includeDismissedItems chooses between all alarms and active ones. The trailing
				// null means the query is not narrowed to one job execution.
				if (request.isIncludeDismissedItems()) {
					result = eventDataMiningService.getAllJobAlarms(firstTargetId, targetSeverity, 
							request.getSearchPhrase(), request.getStart(), request.getPageSize(), null);
				} else {
					result = eventDataMiningService.getJobAlarms(firstTargetId, targetSeverity, 
							request.getSearchPhrase(), request.getStart(), request.getPageSize(), null);
				}
				break;
				
			case GROUP:
				Collection<Job> jobs = getJobsByGroupId(firstTargetId);
				result = eventDataMiningService.getJobAlarmSnapshot(jobs, request.getSearchPhrase(), 
						request.getStart(), request.getPageSize());
				break;
				
			case MONITORING:
				result = eventDataMiningService.getMonitoringAlarms(request.getTargetVid(), 
						request.getSearchPhrase(), request.getStart(), request.getPageSize());
				break;
				
			case JOB_EXECUTION:
				// The execution id is resolved to its job, and both ids are passed so that alarms
				// are narrowed to that run. A missing execution makes getJob throw, and the catch
				// wraps it.
				JobExecution jobExecution = gr.get(JobExecution.class, firstTargetId);
				if (request.isIncludeDismissedItems()) {
					result = eventDataMiningService.getAllJobAlarms(jobExecution.getJob().getId(), targetSeverity, 
							request.getSearchPhrase(), request.getStart(), request.getPageSize(), jobExecution.getId());
				} else {
					result = eventDataMiningService.getJobAlarms(jobExecution.getJob().getId(), targetSeverity, 
							request.getSearchPhrase(), request.getStart(), request.getPageSize(), jobExecution.getId());
				}
				break;
			case TENANT:
				// Summary mode asks for a per-target snapshot; otherwise alarms are listed at the
				// requested severity. Both calls receive null ids, as set before the try.
				if (request.isSummaryMode()) {
					result = eventDataMiningService.getAlarmSnapshot(targetType, 
							request.getStart(), request.getPageSize(), targetIds);
				} else {
					result = eventDataMiningService.getAlarms(targetType, firstTargetId, targetSeverity, 
							request.getStart(), request.getPageSize());
				}
				break;
				
			case AUTO_UPDATE_EXECUTION:
				// A missing execution makes getId throw a NullPointerException, which the catch
				// wraps.
				AutoUpdateExecution execution = gr.get(AutoUpdateExecution.class, firstTargetId);
				result = eventDataMiningService.getAutoUpdateAlarms(targetSeverity, 
						request.getSearchPhrase(), request.getStart(), request.getPageSize(), execution.getId());
				
				break;
			// Any type without a case, such as one added to ApiConstants.TYPE later, throws
			// FeatureNotSupportedException, which is then wrapped.
			default:
				throw new FeatureNotSupportedException();
			}
			return result;
		} catch (Throwable t) {
			throw new EventManagementException(t);
		}
	}

	@Override
	@Secured("PERMISSION_VIEW_EVENTS")
	@RemotingApiMethod(isMasterTenantAllowed = true)
	public GetEventsCountResponse getNumberEvents(GetEventsRequest request) throws EventManagementException {
		try {
			// A null filter becomes an empty filter, so the count covers every event the resolver
			// can see. Unlike getEvents, no job-type view check is applied here.
			DataFilter criteria = request.getFilter() != null ? request.getFilter() : DataFilter.createEmpty();
			Integer instanceCount = gr.getInstanceCount(Event.class, FilterUtils.convertCriteria(EventFilter.class, criteria));
			return new GetEventsCountResponse(instanceCount);
		} catch (Throwable t) {
			throw new EventManagementException(t);
		}
	}

	@Override
	@Secured("PERMISSION_VIEW_EVENTS")
	@RemotingApiMethod(isMasterTenantAllowed = true, disableBuffering = true)
	public GetEventsResponse getEvents(GetEventsRequest request) throws EventManagementException {
		try {
			ListResult list = null;
			// Without search, the query uses the generic resolver. loadTotalCount picks whether
			// the total is computed or skipped.
			if (!request.isSearchByFilter()) {
				DataFilter criteria = request.getFilter();
				if (criteria == null) {
					criteria = DataFilter.createEmpty();
				}
				list = request.isLoadTotalCount() ? gr.getList(Event.class, FilterUtils.convertCriteria(EventFilter.class, criteria))
						 	: gr.getListNoTotalCount(Event.class, FilterUtils.convertCriteria(EventFilter.class, criteria));
			} else {
				Filter filter = FilterUtils.convertCriteria(EventFilter.class, request.getFilter());
				// a user criterion with the value -1 asks for events of deleted users
				boolean hasDeletedUser = filter.getCriteria().stream().anyMatch(criterion -> criterion.getName() != null && criterion.getName().equals(EventFilter.USER.getField())
						&& criterion.getValues().stream().anyMatch(value -> value.toString().equals("-1")));
				// Both lists stay empty unless a deleted-user criterion is present. When one is,
				// all users are read as master: ids of users not in state DELETED go into
				// includeUserIds and ids of deleted users into excludeUserIds. For example, users
				// 1 (active) and 2 (deleted) give include [1] and exclude [2]. The casts are
				// needed because execute is generic.
				List<Long> excludeUserIds = Collections.emptyList();
				List<Long> includeUserIds = Collections.emptyList();
				if (hasDeletedUser) {
					includeUserIds = (List<Long>) new RunAsClosure() {
						@Override
						public <T> T execute() {
							List<User> all = gr.getAll(User.class);
							return (T) all.stream().filter(user -> user.getState() != User.STATE.DELETED).map(User::getId).collect(Collectors.toList());
						}
					}.runAsMaster();
					excludeUserIds = (List<Long>) new RunAsClosure() {
						@Override
						public <T> T execute() {
							List<User> all = gr.getAll(User.class);
							return (T) all.stream().filter(user -> user.getState() == User.STATE.DELETED).map(User::getId).collect(Collectors.toList());
						}
					}.runAsMaster();
				}
				list = eventDataMiningService.getEventsByCriteria(filter, includeUserIds, excludeUserIds);
			}
			List<Event> events = list.getList();

			GetEventsResponse response;
			// An empty page reports a total of 0, whatever count the query returned.
			if (events.isEmpty()) {
				response = new GetEventsResponse(Collections.emptyList(), 0, DatetimeUtils.getCurrentDatetime());
			} else {
				List<EventDto> result = new ArrayList<>(list.getList().size());
				// A caller without a UserAuthenticationToken gets a null auth, and
				// hasPermissionToView then lets every event through.
				Authentication authentication = SecurityContextHolder.getContext().getAuthentication();
				UserAuthenticationToken auth = authentication instanceof UserAuthenticationToken 
						? (UserAuthenticationToken) authentication : null;
				// Caches user info per user id within this call. For example, three events
				// triggered by user 7 cause one toDto(7) lookup, and the next two reuse the map
				// entry. toDto returns non-null for non-null ids, so a cached entry is always
				// found again.
				Map<Long,EventUserInfoDto> userDtoMap = new HashMap<>();
		        for (Event event: events) {
		        	if (hasPermissionToView(auth, event)) {
		            	EventUserInfoDto eventUserInfoDto = null;
		            	Long userId = event.getTriggeredByUserId();
		            	// The schedule name is looked up once per visible event and is not cached.
		            	String scheduleName = eventService.getJobScheduleNameByEvent(event);
		            	if (userId != null) {
		            		eventUserInfoDto = userDtoMap.get(userId);
		            		if (eventUserInfoDto == null) {
								userDtoMap.put(userId, eventUserInfoDto = eventDtoHelperService.toDto(userId));
		            		}
		            	}
		            	result.add(eventDtoHelperService.toDto(event, eventUserInfoDto, scheduleName));
		            }
		        }
		        // The total comes from the query and counts events that the view check removed, so
		        // it can exceed the number of returned items.
		        response = new GetEventsResponse(result, list.getTotalCount(), DatetimeUtils.getCurrentDatetime());
			}
			return response;
		} catch (Throwable t) {
			throw new EventManagementException(t);
		}
	}
	
	@Override
	@Secured("PERMISSION_VIEW_EVENTS")
	@RemotingApiMethod(isMasterTenantAllowed = true, disableBuffering = true)
	public EventListDto<EventDto> listEvents(GetEventsRequest request)
			throws EventManagementException {
		try {
			// getEvents already wraps its failures, so an error reaching the catch here is wrapped
			// a second time.
			GetEventsResponse response = getEvents(request);
			return new EventListDto<EventDto>(response.getItems(), response.getTotal(), response.getServerTime());
		} catch (Throwable t) {
			throw new EventManagementException(t);
		}
	}
	
	@Override
	@Secured("PERMISSION_MANAGE_EVENTS")
	@RemotingApiMethod(isMasterTenantAllowed = true)
	public void removeAllEvents() throws EventManagementException {
		try {
			eventService.removeAll();
		} catch (Exception e) {
			throw new EventManagementException(e);
		}		
	}
	
	@Override
	@Secured("PERMISSION_MANAGE_EVENTS")
	@RemotingApiMethod(isMasterTenantAllowed = true)
	public EventCounterHolderDto getCountByAlarmSeverity() throws EventManagementException {
		try {
			// Copies the error, warning and info counters from the mining response into the API
			// DTO.
			CountByAlarmSeverityResponse response = eventDataMiningService.getCountByAlarmSeverity();
			return new EventCounterHolderDto()
					.setError(response.getStats().getError())
					.setWarning(response.getStats().getWarning())
					.setInfo(response.getStats().getInfo());
		} catch (Exception e) {
			throw new EventManagementException(e);
		}
	}
	
	/**
	 * Collects the jobs of a group, its groups from getByGroup and the group itself. It returns
	 * null when none are found. For -1 it returns null if no jobs exist at all, and otherwise an
	 * empty list rather than the jobs. For example, -1 with five jobs returns an empty list, while
	 * a group with no jobs returns null. Because the parameter is a primitive long, a null Long
	 * argument throws when unboxed.
	 */
	private Collection<Job> getJobsByGroupId(long groupId) throws Throwable {
		Collection<Job> jobs;
		if (groupId != -1) {
			Group parent = gr.get(Group.class, groupId);
			List<Group> allInvolvedGroups = groupService.getByGroup(parent, true);
			allInvolvedGroups.add(parent);
			jobs = jobService.getByGroup(allInvolvedGroups);
			if (jobs.size() == 0) {
				return null;
			}
		} else {
			if (gr.getInstanceCount(Job.class).intValue() == 0) {
				return null;
			}
			jobs = Collections.emptyList();
		}
		return jobs;
	}
	
	/**
	 * Events with no job id, or a call with no user token, are always visible. Otherwise the job
	 * type is looked up once per event: an unknown type (null) is visible, and a known type is
	 * visible only if JobSecurityCheckService.hasView grants it.
	 */
	private boolean hasPermissionToView(final UserAuthenticationToken auth, final Event event) {
	    if (event.getJobId() != null && auth != null) {
	        Job.TYPE jobType = jobService.getJobType(event.getJobId());
	        return jobType == null || JobSecurityCheckService.hasView(auth, jobType);
        }
	    return true;
    }
	
}
