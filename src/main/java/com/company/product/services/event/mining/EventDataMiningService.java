/*
 * Read side of the event store. Most methods pick a database-specific EventDataMiningIntegration
 * on every call by checking the Hibernate dialect, pass the request through and turn any
 * RuntimeException into an EventServiceException. A few do their own work: one HQL query counts
 * alarms per item, and the private page helper builds a Filter of equality criteria, runs it
 * through the integration's getEventsByCriteria and maps the Events to EventDtos with severity
 * tallies. The class runs in read-only transactions that roll back on any Throwable; only
 * dismissEventsWithCriteria opens a writable one.
 */
package com.company.product.services.event.mining;

import com.company.product.api.services.event.dto.AlarmsJobSnapshotDto;
import com.company.product.constants.ResourceConstants;
import com.company.product.services.core.annotations.N;
import com.company.product.services.core.dao.Filter;
import com.company.product.services.core.dao.FilterCriterion;
import com.company.product.services.core.dao.ListResult;
import com.company.product.services.event.EventConstants;
import com.company.product.services.event.PlatformEventConstants.SEVERITY;
import com.company.product.services.event.PlatformEventConstants.TYPE;
import com.company.product.services.event.core.EventServiceException;
import com.company.product.services.event.core.model.Event;
import com.company.product.services.event.mining.call.CountByAlarmSeverityByTypeResponse;
import com.company.product.services.event.mining.call.CountByAlarmSeverityResponse;
import com.company.product.services.event.mining.call.CountHolder;
import com.company.product.services.event.mining.call.GetDigestEmailInfoRequest;
import com.company.product.services.event.mining.call.GetDigestEmailInfoResponse;
import com.company.product.services.event.mining.call.GetJobAlarmsRequest;
import com.company.product.services.event.mining.integration.EventDataMiningIntegration;
import com.company.product.services.event.mining.integration.h2.H2EventDataMiningDao;
import com.company.product.services.event.mining.integration.postgresql.PostgreSqlEventDataMiningDao;
import com.company.product.services.inventory.core.type.InventoryTypeService;
import com.company.product.services.job.management.core.model.Job;
import com.company.product.services.reporting.core.ReportingConstants;
import com.company.product.services.tape.cartridge.core.model.TapeCartridge;

import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.hibernate.SessionFactory;
import org.hibernate.dialect.H2Dialect;
import org.hibernate.engine.spi.SessionFactoryImplementor;
import org.joda.time.DateTime;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * Reads events and alarms for the lists, counters, reports and digest mails, through the queries
 * of the database in use (H2 or PostgreSQL).
 */
@Service
@Transactional(readOnly = true, rollbackFor = Throwable.class)
public class EventDataMiningService {

    /**
     * Used both to learn the dialect and to open the current session for the HQL count; it is cast
     * to SessionFactoryImplementor, so it must be Hibernate's own implementation.
     */
    @Autowired
    private SessionFactory sessionFactory;

    @Autowired
    private H2EventDataMiningDao h2EventDataMiningDao;

    @Autowired
    private PostgreSqlEventDataMiningDao postgreSqlEventDataMiningDao;

    /**
     * Decided on each call, not cached: a dialect that is H2Dialect or a subclass of it goes to
     * the H2 DAO, and every other dialect goes to the PostgreSQL one.
     */
    private EventDataMiningIntegration getIntegration() {
        return ((SessionFactoryImplementor) sessionFactory).getJdbcServices().getDialect() instanceof H2Dialect
                ? h2EventDataMiningDao : postgreSqlEventDataMiningDao;
    }

    /**
     * Passes both user id lists to the integration unchanged.
     */
    public ListResult getEventsByCriteria(Filter filter, List<Long> includeUserIds, List<Long> excludeUserIds) throws EventServiceException {
        try {
            return getIntegration().getEventsByCriteria(filter, includeUserIds, excludeUserIds);
        } catch (RuntimeException e) {
            throw new EventServiceException(e);
        }
    }

    /**
     * Overrides the class-level read-only setting because dismissing changes rows.
     */
    @Transactional(readOnly = false, rollbackFor = Throwable.class)
    public void dismissEventsWithCriteria(Filter filter) throws EventServiceException {
        try {
            getIntegration().dismissEventsWithCriteria(filter);
        } catch (RuntimeException e) {
            throw new EventServiceException(e);
        }
    }

    // Counters

    public CountByAlarmSeverityResponse getCountByAlarmSeverity() throws EventServiceException {
        try {
            // The integration returns [severity, count] rows, which toCountHolder folds into one
            // CountHolder.
            return new CountByAlarmSeverityResponse(toCountHolder(getIntegration().getCountByAlarmSeverity()));
        } catch (RuntimeException e) {
            throw new EventServiceException(e);
        }
    }

    /**
     * Counts of the undismissed alarms about items of the given type, by item id.
     */
    public CountByAlarmSeverityByTypeResponse getCountByAlarmSeverity(ResourceConstants.TYPE type) throws EventServiceException {
        try {
            // Counts, per item id and severity, the undismissed alarms whose rParam is the type's
            // uuid; rows with a null lParam are excluded, so every map key is a real id. The query
            // runs straight on the current session and is the same on H2 and PostgreSQL.
            List<Object[]> rows = sessionFactory.getCurrentSession().createQuery(
                    "select e.lParam, e.severity, count(e.id) from Event e where e.type = :type and e.dismissed = false"
                            + " and e.rParam = :rParam and e.lParam is not null group by e.lParam, e.severity")
                    .setParameter("type", TYPE.ALARM).setParameter("rParam", type.getTypeUuid()).list();
            Map<Long, CountHolder> stats = new HashMap<>();
            for (Object[] row : rows) {
                // One row per (lParam, severity) pair: computeIfAbsent makes one holder per id and
                // add puts the count into that severity's field. For example, rows (7, ERROR, 2)
                // and (7, WARNING, 3) give id 7 an error count of 2 and a warning count of 3.
                add(stats.computeIfAbsent((Long) row[0], id -> new CountHolder()), (SEVERITY) row[1], ((Number) row[2]).longValue());
            }
            return new CountByAlarmSeverityByTypeResponse(stats);
        } catch (RuntimeException e) {
            throw new EventServiceException(e);
        }
    }

    /**
     * Rows of [source ordinal, count] of the undismissed alarms.
     */
    public List<Object[]> getCountBySource() throws EventServiceException {
        try {
            return getIntegration().getCountBySource();
        } catch (RuntimeException e) {
            throw new EventServiceException(e);
        }
    }

    public List<Object[]> getCountBySource(List<Integer> sources) throws EventServiceException {
        try {
            return getIntegration().getCountBySource(sources);
        } catch (RuntimeException e) {
            throw new EventServiceException(e);
        }
    }

    public List<Object[]> getCountBySource(int source) throws EventServiceException {
        try {
            return getIntegration().getCountBySource(source);
        } catch (RuntimeException e) {
            throw new EventServiceException(e);
        }
    }

    /**
     * Each row is [severity, count]; the count is read through Number so any integral type the
     * driver returns works, and a severity that appears twice is summed.
     */
    private static CountHolder toCountHolder(List<Object[]> severityRows) {
        CountHolder holder = new CountHolder();
        for (Object[] row : severityRows) {
            add(holder, (SEVERITY) row[0], ((Number) row[1]).longValue());
        }
        return holder;
    }

    /**
     * A severity other than ERROR, WARNING or INFO, null included, matches no branch and is
     * dropped.
     */
    private static void add(CountHolder holder, SEVERITY severity, long count) {
        if (severity == SEVERITY.ERROR) {
            holder.setError(holder.getError() + count);
        } else if (severity == SEVERITY.WARNING) {
            holder.setWarning(holder.getWarning() + count);
        } else if (severity == SEVERITY.INFO) {
            holder.setInfo(holder.getInfo() + count);
        }
    }

    // Alarm pages

    public AlarmsJobSnapshotDto getCountJobAlarms(Long jobId) throws EventServiceException {
        try {
            CountHolder counts = toCountHolder(getIntegration().getCountByAlarmSeverity(jobId));
            // The total is the three counts added and narrowed to int, so alarms of any other
            // severity are not in it.
            return new AlarmsJobSnapshotDto().setError(counts.getError()).setWarning(counts.getWarning()).setInfo(counts.getInfo())
                    .setTotal((int) (counts.getError() + counts.getWarning() + counts.getInfo()));
        } catch (RuntimeException e) {
            throw new EventServiceException(e);
        }
    }

    /**
     * Counts of the alarms of the jobs; an empty collection stands for all jobs, null for none.
     */
    public AlarmsJobSnapshotDto getCountJobAlarmSnapshot(@N Collection<Job> jobs) throws EventServiceException {
        // Returns before any query, so null never reaches the integration, while an empty
        // collection is passed on.
        if (jobs == null) {
            return new AlarmsJobSnapshotDto();
        }
        try {
            return getIntegration().getCountJobAlarmSnapshot(jobs);
        } catch (RuntimeException e) {
            throw new EventServiceException(e);
        }
    }

    public AlarmsJobSnapshotDto getJobAlarmSnapshot(@N Collection<Job> jobs, @N String searchPhrase, int start, int pageSize)
            throws EventServiceException {
        if (jobs == null) {
            return new AlarmsJobSnapshotDto();
        }
        try {
            return getIntegration().getJobAlarmSnapshot(jobs, searchPhrase, start, pageSize);
        } catch (RuntimeException e) {
            throw new EventServiceException(e);
        }
    }

    public AlarmsJobSnapshotDto getCountMonitoringAlarmSnapshot(String vid) throws EventServiceException {
        // Asks for a page of one row only to get the total from the query, then drops the loaded
        // row by setting an empty item list.
        return getMonitoringAlarms(vid, null, 0, 1).setItems(new java.util.ArrayList<>());
    }

    /**
     * The monitoring alarms about the item with the vid.
     */
    public AlarmsJobSnapshotDto getMonitoringAlarms(String vid, @N String searchPhrase, int start, int pageSize) throws EventServiceException {
        // The vid is split into the item id for lParam and its type uuid for rParam, and source is
        // matched by the MONITORING ordinal because Event stores source as an integer.
        return page(TYPE.ALARM, null, false, searchPhrase, start, pageSize, "source", EventConstants.SOURCE.MONITORING.ordinal(),
                "lParam", InventoryTypeService.getIdFromVid(vid), "rParam", InventoryTypeService.getTypeInfoFromVid(vid).getTypeUuid());
    }

    /**
     * The undismissed alarms of the job (and execution, when given).
     */
    public AlarmsJobSnapshotDto getJobAlarms(Long jobId, @N SEVERITY severity, @N String searchPhrase, int start, int pageSize,
                                             @N Long jobExecutionId) throws EventServiceException {
        // page skips a null jobExecutionId, so without one the alarms of every execution of the
        // job are returned.
        return page(TYPE.ALARM, severity, false, searchPhrase, start, pageSize, "jobId", jobId, "jobExecutionId", jobExecutionId);
    }

    /**
     * The alarms of the job (and execution, when given), dismissed ones included.
     */
    public AlarmsJobSnapshotDto getAllJobAlarms(Long jobId, @N SEVERITY severity, @N String searchPhrase, int start, int pageSize,
                                                @N Long jobExecutionId) throws EventServiceException {
        return page(TYPE.ALARM, severity, true, searchPhrase, start, pageSize, "jobId", jobId, "jobExecutionId", jobExecutionId);
    }

    /**
     * The undismissed alarms about the items of the type (the given ids only, if any).
     */
    public AlarmsJobSnapshotDto getAlarmSnapshot(ResourceConstants.TYPE type, int start, int pageSize, @N Long[] ids) throws EventServiceException {
        try {
            // A null ids array becomes an empty one, so the integration never receives null.
            return getIntegration().getAlarmSnapshot(type.getTypeUuid(), start, pageSize, ids == null ? new Long[0] : ids);
        } catch (RuntimeException e) {
            throw new EventServiceException(e);
        }
    }

    /**
     * The undismissed alarms about the item of the type (any item without an id).
     */
    public AlarmsJobSnapshotDto getAlarms(ResourceConstants.TYPE type, @N Long id, @N SEVERITY severity, int start, int pageSize)
            throws EventServiceException {
        // The lParam criterion is dropped by page when id is null, leaving rParam alone to select
        // the type.
        return page(TYPE.ALARM, severity, false, null, start, pageSize, "rParam", type.getTypeUuid(), "lParam", id);
    }

    /**
     * The undismissed alarms raised by automatic updates.
     */
    public AlarmsJobSnapshotDto getAutoUpdateAlarms(@N SEVERITY severity, @N String searchPhrase, int start, int pageSize,
                                                    @N Long executionId) throws EventServiceException {
        return page(TYPE.ALARM, severity, false, searchPhrase, start, pageSize, "source", EventConstants.SOURCE.AUTO_UPDATE.ordinal());
    }

    /**
     * A page of events matching the name, value pairs (a null value is left out), newest first.
     */
    private AlarmsJobSnapshotDto page(TYPE type, @N SEVERITY severity, boolean withDismissed, @N String searchPhrase, int start,
                                      int pageSize, Object... attributeNameValuePairs) throws EventServiceException {
        // Base filter: type must equal the given type, rows are sorted by updated descending and
        // reading begins at start.
        try {
            Filter filter = Filter.create().addCriterion(FilterCriterion.create("type", FilterCriterion.TYPE.EQ, type))
                    .withSort("updated", false).setStart(start);
            // A pageSize of zero or less leaves the filter's count unset.
            if (pageSize > 0) {
                filter.setCount(pageSize);
            }
            if (!withDismissed) {
                filter.addCriterion(FilterCriterion.create("dismissed", FilterCriterion.TYPE.EQ, false));
            }
            if (severity != null) {
                filter.addCriterion(FilterCriterion.create("severity", FilterCriterion.TYPE.EQ, severity));
            }
            // The varargs are read as name, value pairs, so their number must be even; an odd
            // count makes the last name look up a value past the end and throws, which the catch
            // wraps. For example, ("jobId", 5L, "jobExecutionId", null) adds only jobId = 5.
            for (int i = 0; i < attributeNameValuePairs.length; i += 2) {
                if (attributeNameValuePairs[i + 1] != null) {
                    filter.addCriterion(FilterCriterion.create((String) attributeNameValuePairs[i], FilterCriterion.TYPE.EQ,
                            attributeNameValuePairs[i + 1]));
                }
            }
            // A non-empty phrase adds one OR criterion of case-insensitive ILIKE matches on title
            // and description; null and empty phrases add nothing.
            if (searchPhrase != null && !searchPhrase.isEmpty()) {
                filter.addCriterion(new FilterCriterion().setType(FilterCriterion.TYPE.OR).setCriteria(java.util.Arrays.asList(
                        FilterCriterion.create("title", FilterCriterion.TYPE.ILIKE, searchPhrase),
                        FilterCriterion.create("description", FilterCriterion.TYPE.ILIKE, searchPhrase))));
            }
            // Goes through the same integration method as getEventsByCriteria, with empty include
            // and exclude user id lists.
            ListResult<Event> result = getIntegration().getEventsByCriteria(filter, Collections.emptyList(), Collections.emptyList());
            // The total is the count of every match, while the error, warning and info tallies
            // below count only the events on this page.
            AlarmsJobSnapshotDto dto = new AlarmsJobSnapshotDto().setTotal(result.getTotalCount());
            for (Event event : result.getList()) {
                // Severity is converted to the API enum through DtoHelperService, and the
                // description goes into the DTO's text.
                dto.getItems().add(new com.company.product.api.services.event.dto.EventDto()
                        .setId(event.getId()).setName(event.getName())
                        .setSeverity(com.company.product.services.core.facade.DtoHelperService.convertTo(
                                com.company.product.api.constants.ApiConstants.EVENT_SEVERITY.class, event.getSeverity()))
                        .setTitle(event.getTitle()).setText(event.getDescription()).setUpdated(event.getUpdated())
                        .setDismissible(event.getDismissible()).setDismissed(event.getDismissed()).setJobId(event.getJobId())
                        .setlParam(event.getlParam()).setrParam(event.getrParam()));
                if (event.getSeverity() == SEVERITY.ERROR) {
                    dto.setError(dto.getError() + 1);
                } else if (event.getSeverity() == SEVERITY.WARNING) {
                    dto.setWarning(dto.getWarning() + 1);
                } else if (event.getSeverity() == SEVERITY.INFO) {
                    dto.setInfo(dto.getInfo() + 1);
                }
            }
            return dto;
        } catch (RuntimeException e) {
            throw new EventServiceException(e);
        }
    }

    // Reports and support data

    public List<Event> getJobAlarms(GetJobAlarmsRequest request) throws EventServiceException {
        try {
            // Passes the job, date range and skip-dismissed flag from the request straight to the
            // integration.
            return getIntegration().getJobAlarms(request.getJob(), request.getStart(), request.getFinish(), request.isSkipDismissed());
        } catch (RuntimeException e) {
            throw new EventServiceException(e);
        }
    }

    /**
     * The latest alarm about the cartridge, or null.
     */
    public Event getLatestAlarmForRelated(Job job, TapeCartridge cartridge) throws EventServiceException {
        try {
            // The cartridge is matched by its id, passed as a string, together with the tape
            // cartridge type uuid.
            return getIntegration().getLatestAlarmForRelated(ResourceConstants.TYPE.TAPE_CARTRIDGE.getTypeUuid(), String.valueOf(cartridge.getId()));
        } catch (RuntimeException e) {
            throw new EventServiceException(e);
        }
    }

    /**
     * The latest alarm about the item with the vid, or null.
     */
    public Event getLatestAlarmForRelated(Job job, String vid) throws EventServiceException {
        try {
            // Same lookup as the cartridge overload, with the type uuid and id split out of the
            // vid.
            return getIntegration().getLatestAlarmForRelated(InventoryTypeService.getTypeInfoFromVid(vid).getTypeUuid(),
                    String.valueOf(InventoryTypeService.getIdFromVid(vid)));
        } catch (RuntimeException e) {
            throw new EventServiceException(e);
        }
    }

    /**
     * The description of the latest alarm of the job within the dates about each of the items
     * (by vid); items without one are left out.
     */
    public Map<String, String> collectLatestAlarmOfRelatedInSpecificDates(Job job, List<String> vids, DateTime start, DateTime finish,
                                                                          ReportingConstants.OUTPUT_TYPE outputType) throws EventServiceException {
        try {
            // Loads every alarm of the job in the date range once, dismissed ones included, then
            // scans the whole list for each vid.
            List<Event> alarms = getIntegration().getJobAlarms(job, start, finish, false);
            // LinkedHashMap keeps the vids in the order they were requested.
            Map<String, String> messages = new LinkedHashMap<>();
            for (String vid : vids) {
                Long id = InventoryTypeService.getIdFromVid(vid);
                Long typeUuid = InventoryTypeService.getTypeInfoFromVid(vid).getTypeUuid();
                for (Event alarm : alarms) {
                    // When several alarms match a vid, each later one overwrites the earlier, so
                    // the description kept is that of the last match in the integration's order; a
                    // null lParam or rParam just fails the equals test.
                    if (id.equals(alarm.getlParam()) && typeUuid.equals(alarm.getrParam())) {
                        messages.put(vid, alarm.getDescription());
                    }
                }
            }
            return messages;
        } catch (RuntimeException e) {
            throw new EventServiceException(e);
        }
    }

    /**
     * Rows of [name, count] of all events (of the last days only, when given), or of the
     * undismissed ones.
     */
    public List<Object[]> getDistinctEventNames(@N Integer lastDays, boolean skipDismissed) throws EventServiceException {
        try {
            return getIntegration().getDistinctEventNames(lastDays, skipDismissed);
        } catch (RuntimeException e) {
            throw new EventServiceException(e);
        }
    }

    public GetDigestEmailInfoResponse getDigestEmailInfo(GetDigestEmailInfoRequest request) throws EventServiceException {
        try {
            return getIntegration().getDigestEmailInfo(request);
        } catch (Exception e) {
            throw new EventServiceException(e);
        }
    }
}
