/*
 * Builds HQL queries over the Event entity for listing, counting, dismissing and mailing events,
 * and runs them on the current Hibernate session. Filter-driven methods walk the criteria tree
 * through extractOrRequest and extractSingleRequest. These collect WHERE fragments into a list and
 * parameter values into one shared map, which bind then applies to the query. The alarm snapshot
 * methods differ only in their condition. Each passes its WHERE text and parameters to snapshot,
 * which reuses counts, and both add the "type" parameter themselves. The digest method fixes an
 * upper event id before querying, so each mail covers a closed range of ids and the next one
 * starts after it.
 */
package com.company.product.services.event.mining.integration;

import com.company.product.api.services.event.dto.AlarmsJobSnapshotDto;
import com.company.product.constants.ResourceConstants;
import com.company.product.services.core.annotations.N;
import com.company.product.services.core.dao.Filter;
import com.company.product.services.core.dao.FilterCriterion;
import com.company.product.services.core.dao.FilterUtils;
import com.company.product.services.core.dao.ListResult;
import com.company.product.services.core.model.Identifiable;
import com.company.product.services.event.PlatformEventConstants.SEVERITY;
import com.company.product.services.event.PlatformEventConstants.TYPE;
import com.company.product.services.event.core.EventService;
import com.company.product.services.event.core.model.Event;
import com.company.product.services.event.core.model.EventFilter;
import com.company.product.services.event.mining.call.GetDigestEmailInfoRequest;
import com.company.product.services.event.mining.call.GetDigestEmailInfoResponse;
import com.company.product.services.event.mining.dto.DigestEmailInfo;
import com.company.product.services.event.mining.dto.DigestEmailNotificationGroup;
import com.company.product.services.event.mining.dto.DigestEmailNotificationItem;
import com.company.product.services.job.management.core.model.Job;
import com.company.product.services.tape.cartridge.core.model.TapeCartridge;
import com.company.product.utils.DatetimeUtils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.hibernate.SessionFactory;
import org.hibernate.query.Query;
import org.joda.time.DateTime;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.transaction.annotation.Transactional;

/**
 * Event queries in HQL, valid on every database the program runs on. Subclasses add what a
 * database does better its own way.
 */
@Transactional(readOnly = true)
public abstract class DefaultEventDataMiningDao implements EventDataMiningIntegration {

    /**
     * Events of one digest mail at most; older ones are only counted.
     */
    private static final int DIGEST_MAX_EVENTS = 500;

    @Autowired
    protected SessionFactory sessionFactory;

    // Listing by filter

    @Override
    public ListResult getEventsByCriteria(Filter filter, List<Long> includeUserIds, List<Long> excludeUserIds) {
        // Both the count query and the page query below reuse this clause list and parameter map,
        // so they always select the same rows.
        List<String> whereClauses = new ArrayList<>();
        Map<String, Object> params = new HashMap<>();
        for (FilterCriterion criterion : filter.getCriteria()) {
            if (FilterCriterion.TYPE.OR.equals(criterion.getType())) {
                extractOrRequest(criterion, whereClauses, params, includeUserIds, excludeUserIds);
            } else {
                extractSingleRequest(criterion, whereClauses, params, includeUserIds, excludeUserIds);
            }
        }
        // With no criteria the query has no WHERE at all. Otherwise the top-level clauses are
        // ANDed, each already wrapped in its own parentheses.
        String where = whereClauses.isEmpty() ? "" : " WHERE " + String.join(" AND ", whereClauses);
        int total = getTotalCount("SELECT count(e.id) FROM Event as e" + where, params);
        // Nothing matches, so the page query is skipped entirely.
        if (total == 0) {
            return new ListResult(0, Collections.emptyList());
        }
        StringBuilder hql = new StringBuilder("SELECT e FROM Event as e");
        // The join to User is added only when the first sort is initiatedBy, because only then
        // does getSortBy return "u.name", which needs the alias u.
        boolean sortByInitiatedBy = !filter.getSorts().isEmpty() && EventFilter.INITIATEDBY.getField().equals(filter.getSorts().get(0));
        if (sortByInitiatedBy) {
            hql.append(" left join User u on e.triggeredByUserId = u.id");
        }
        hql.append(where);
        if (!filter.getSorts().isEmpty()) {
            // A missing direction means ascending. The id is added as a second key in the same
            // direction so rows with equal sort values keep a stable order across pages.
            boolean asc = filter.getSortsAsc().isEmpty() || filter.getSortsAsc().get(0);
            hql.append(" ORDER BY ").append(getSortBy(filter.getSorts().get(0))).append(asc ? " asc" : " desc")
                    .append(", e.id").append(asc ? " asc" : " desc");
        } else {
            hql.append(" ORDER BY e.updated desc, e.id asc");
        }
        Query query = bind(sessionFactory.getCurrentSession().createQuery(hql.toString()), params);
        query.setFirstResult(filter.getStart());
        // Integer.MAX_VALUE for the count means all rows from start on, so no limit is set.
        if (filter.getCount() < Integer.MAX_VALUE) {
            query.setMaxResults(filter.getCount());
        }
        return new ListResult(total, query.list());
    }

    /**
     * Overrides the class-level read-only setting because this method runs a bulk UPDATE.
     */
    @Override
    @Transactional(readOnly = false)
    public void dismissEventsWithCriteria(Filter filter) {
        List<String> whereClauses = new ArrayList<>();
        Map<String, Object> params = new HashMap<>();
        for (FilterCriterion criterion : filter.getCriteria()) {
            if (FilterCriterion.TYPE.OR.equals(criterion.getType())) {
                // No user id lists are passed, so a user criterion of -1 reduces to "user is not
                // null" here.
                extractOrRequest(criterion, whereClauses, params, Collections.emptyList(), Collections.emptyList());
            } else {
                extractSingleRequest(criterion, whereClauses, params, Collections.emptyList(), Collections.emptyList());
            }
        }
        // Only dismissible events are touched. An empty filter therefore dismisses every
        // dismissible event.
        String hql = "UPDATE Event e SET e.dismissed = true WHERE e.dismissible = true"
                + (whereClauses.isEmpty() ? "" : " AND " + String.join(" AND ", whereClauses));
        bind(sessionFactory.getCurrentSession().createQuery(hql), params).executeUpdate();
    }

    /**
     * The number of rows the query selects.
     */
    protected int getTotalCount(String hql, Map<String, Object> params) {
        Object count = bind(sessionFactory.getCurrentSession().createQuery(hql), params).uniqueResult();
        // A null result is read as 0 rows. A long count is narrowed to int.
        return count == null ? 0 : ((Number) count).intValue();
    }

    /**
     * The HQL expression to sort by for a filter field; "initiatedBy" sorts by the name of the
     * triggering user (joined as u).
     */
    protected String getSortBy(String sortField) {
        if (EventFilter.INITIATEDBY.getField().equals(sortField)) {
            return "u.name";
        }
        // A field unknown to EventFilter falls back to sorting by the updated field.
        EventFilter filter = EventFilter.getByValue(sortField);
        return "e." + (filter != null ? filter.getField() : EventFilter.UPDATED.getField());
    }

    /**
     * Adds the OR group as one parenthesised clause.
     */
    protected void extractOrRequest(FilterCriterion criterion, List<String> whereClauses, Map<String, Object> params,
                                    List<Long> includeUserIds, List<Long> excludeUserIds) {
        // Children are ORed together, and nested OR groups become nested parenthesised clauses. A
        // group whose children add nothing adds no clause at all.
        List<String> alternatives = new ArrayList<>();
        for (FilterCriterion child : criterion.getCriteria()) {
            if (FilterCriterion.TYPE.OR.equals(child.getType())) {
                extractOrRequest(child, alternatives, params, includeUserIds, excludeUserIds);
            } else {
                extractSingleRequest(child, alternatives, params, includeUserIds, excludeUserIds);
            }
        }
        if (!alternatives.isEmpty()) {
            whereClauses.add("(" + String.join(" OR ", alternatives) + ")");
        }
    }

    /**
     * Adds the clause of one condition on an event field, each value bound under a name of its
     * own. On the user field the value -1 stands for the deleted users: events of a user outside
     * includeUserIds (the users not deleted), or inside excludeUserIds (bound as "ids" and
     * "idStateDels").
     */
    protected void extractSingleRequest(FilterCriterion criterion, List<String> whereClauses, Map<String, Object> params,
                                        List<Long> includeUserIds, List<Long> excludeUserIds) {
        // An AND node is flattened: each child adds its own clause to the same list as its
        // parent's.
        if (FilterCriterion.TYPE.AND.equals(criterion.getType())) {
            for (FilterCriterion child : criterion.getCriteria()) {
                extractSingleRequest(child, whereClauses, params, includeUserIds, excludeUserIds);
            }
            return;
        }
        String field = "e." + criterion.getName();
        FilterCriterion.TYPE type = criterion.getType();
        // Example: includeUserIds [3, 5] and excludeUserIds [9] give "(e.user is not null and
        // (e.user not in (:ids) or e.user in (:idStateDels)))". If both lists are empty, only the
        // not-null test remains.
        if (EventFilter.USER.getField().equals(criterion.getName())
                && criterion.getValues().stream().anyMatch(value -> value != null && "-1".equals(value.toString()))) {
            List<String> alternatives = new ArrayList<>();
            if (!includeUserIds.isEmpty()) {
                params.put("ids", includeUserIds);
                alternatives.add(field + " not in (:ids)");
            }
            if (!excludeUserIds.isEmpty()) {
                params.put("idStateDels", excludeUserIds);
                alternatives.add(field + " in (:idStateDels)");
            }
            whereClauses.add(alternatives.isEmpty() ? "(" + field + " is not null)"
                    : "(" + field + " is not null and (" + String.join(" or ", alternatives) + "))");
            return;
        }
        // Every value is bound through param, so the criterion's values never appear in the HQL
        // text.
        switch (type) {
            case NULL:
            case NOT_NULL:
                whereClauses.add("(" + field + " " + FilterUtils.convertToHqlKeyword(type) + ")");
                return;
            case IN:
            case NIN:
                // An empty IN list matches nothing and an empty NIN list matches everything, so an
                // empty "in ()" is never produced.
                if (criterion.getValues().isEmpty()) {
                    whereClauses.add(type == FilterCriterion.TYPE.IN ? "(1 = 0)" : "(1 = 1)");
                    return;
                }
                List<String> names = new ArrayList<>();
                for (Object value : criterion.getValues()) {
                    names.add(":" + param(params, criterion.getName(), value));
                }
                whereClauses.add("(" + field + " " + FilterUtils.convertToHqlKeyword(type) + " (" + String.join(", ", names) + "))");
                return;
            case BETWEEN:
                // The first two values are the lower and upper bounds, and HQL between includes
                // both ends.
                whereClauses.add("(" + field + " between :" + param(params, criterion.getName(), criterion.getValues().get(0))
                        + " and :" + param(params, criterion.getName(), criterion.getValues().get(1)) + ")");
                return;
            case ILIKE:
            case INOTLIKE:
            case ISTARTWITH:
            case IENDWITH:
            case LIKE:
                // Both the value and the column are lowercased, so LIKE compares without regard to
                // case here as well. Example: ISTARTWITH "Tape" binds "tape%", IENDWITH binds
                // "%tape", and the other three types bind "%tape%".
                String text = String.valueOf(criterion.getValue()).toLowerCase();
                String pattern = type == FilterCriterion.TYPE.ISTARTWITH ? text + "%"
                        : type == FilterCriterion.TYPE.IENDWITH ? "%" + text : "%" + text + "%";
                whereClauses.add("(lower(" + field + ") " + FilterUtils.convertToHqlKeyword(type) + " :"
                        + param(params, criterion.getName(), pattern) + ")");
                return;
            case IEQ:
            case INEQ:
                whereClauses.add("(lower(" + field + ") " + FilterUtils.convertToHqlKeyword(type) + " :"
                        + param(params, criterion.getName(), String.valueOf(criterion.getValue()).toLowerCase()) + ")");
                return;
            default:
                // A null value turns NEQ into "is not null" and every other operator into "is
                // null", so null is never bound as a comparison value.
                if (criterion.getValue() == null) {
                    whereClauses.add("(" + field + (type == FilterCriterion.TYPE.NEQ ? " is not null)" : " is null)"));
                } else {
                    whereClauses.add("(" + field + " " + FilterUtils.convertToHqlKeyword(type) + " :"
                            + param(params, criterion.getName(), criterion.getValue()) + ")");
                }
        }
    }

    private static String param(Map<String, Object> params, String field, Object value) {
        // Each new name ends with the map size before the put, so names within one query differ.
        // Example: field "job.id" with 2 entries already present gives "job_id2".
        String name = field.replaceAll("\\W", "_") + params.size();
        params.put(name, value);
        return name;
    }

    private static Query bind(Query query, Map<String, Object> params) {
        for (Map.Entry<String, Object> param : params.entrySet()) {
            // Collections go through setParameterList so they can expand inside "in (:name)".
            // Every other value is bound as a single parameter.
            if (param.getValue() instanceof Collection) {
                query.setParameterList(param.getKey(), (Collection) param.getValue());
            } else {
                query.setParameter(param.getKey(), param.getValue());
            }
        }
        return query;
    }

    // Alarm pages

    /**
     * The undismissed alarms about items of the given type (rParam), of the given items only
     * when ids are given, newest first.
     */
    @Override
    public AlarmsJobSnapshotDto getAlarmSnapshot(Long rParam, int offset, int limit, Long... ids) {
        // The condition uses :type without putting it in the map; snapshot and counts add it.
        Map<String, Object> params = new HashMap<>();
        params.put("rParam", rParam);
        String where = "e.type = :type and e.dismissed = false and e.rParam = :rParam";
        // With no ids, every item with the given right parameter is included.
        if (ids.length > 0) {
            params.put("ids", java.util.Arrays.asList(ids));
            where += " and e.lParam in (:ids)";
        }
        return snapshot(where, params, offset, limit);
    }

    @Override
    public AlarmsJobSnapshotDto getJobAlarmSnapshot(Collection<? extends Identifiable> jobs, @N String name, int offset, int limit) {
        Map<String, Object> params = new HashMap<>();
        String where = "e.type = :type and e.dismissed = false and " + jobCondition(jobs, params);
        // The search text is lowercased and wrapped in % on both sides, then matched against the
        // lowercased title or description.
        if (name != null && !name.isEmpty()) {
            params.put("search", "%" + name.toLowerCase() + "%");
            where += " and (lower(e.title) like :search or lower(e.description) like :search)";
        }
        return snapshot(where, params, offset, limit);
    }

    @Override
    public AlarmsJobSnapshotDto getCountJobAlarmSnapshot(Collection<? extends Identifiable> jobs) {
        Map<String, Object> params = new HashMap<>();
        return counts("e.type = :type and e.dismissed = false and " + jobCondition(jobs, params), params);
    }

    /**
     * The alarms of any job for an empty collection, else those of the given jobs.
     */
    private static String jobCondition(Collection<? extends Identifiable> jobs, Map<String, Object> params) {
        // A null or empty collection selects the alarms of every job, not of none.
        if (jobs == null || jobs.isEmpty()) {
            return "e.jobId is not null";
        }
        List<Long> jobIds = new ArrayList<>();
        for (Identifiable job : jobs) {
            jobIds.add(job.getId());
        }
        params.put("jobIds", jobIds);
        return "e.jobId in (:jobIds)";
    }

    @Override
    public AlarmsJobSnapshotDto getMonitoringAlarms(String name, @N String filterString, int offset, int limit) {
        Map<String, Object> params = new HashMap<>();
        params.put("name", name);
        String where = "e.type = :type and e.dismissed = false and e.name = :name";
        // A null or empty filter string adds no search condition, so all alarms with the name are
        // returned.
        if (filterString != null && !filterString.isEmpty()) {
            params.put("search", "%" + filterString.toLowerCase() + "%");
            where += " and (lower(e.title) like :search or lower(e.description) like :search)";
        }
        return snapshot(where, params, offset, limit);
    }

    /**
     * One page of the alarms matching the condition, newest first, with their counts.
     */
    protected AlarmsJobSnapshotDto snapshot(String where, Map<String, Object> params, int offset, int limit) {
        // The counts cover every matching alarm, while the items below hold only the requested
        // page.
        AlarmsJobSnapshotDto dto = counts(where, params);
        // The caller's map is copied before "type" is added, so it is left unchanged. A caller
        // parameter named "type" would be replaced.
        Map<String, Object> all = new HashMap<>(params);
        all.put("type", TYPE.ALARM);
        Query query = bind(sessionFactory.getCurrentSession().createQuery("select e from Event e where " + where
                + " order by e.updated desc, e.id desc"), all);
        query.setFirstResult(offset);
        // A limit of zero or less returns every row from the offset on.
        if (limit > 0) {
            query.setMaxResults(limit);
        }
        List<Event> events = query.list();
        // Each event is copied field by field into an API DTO, with the severity converted to the
        // API enum.
        for (Event event : events) {
            dto.getItems().add(new com.company.product.api.services.event.dto.EventDto()
                    .setId(event.getId()).setName(event.getName())
                    .setSeverity(com.company.product.services.core.facade.DtoHelperService.convertTo(
                            com.company.product.api.constants.ApiConstants.EVENT_SEVERITY.class, event.getSeverity()))
                    .setTitle(event.getTitle()).setText(event.getDescription()).setUpdated(event.getUpdated())
                    .setDismissible(event.getDismissible()).setDismissed(event.getDismissed()).setJobId(event.getJobId())
                    .setlParam(event.getlParam()).setrParam(event.getrParam()));
        }
        return dto;
    }

    private AlarmsJobSnapshotDto counts(String where, Map<String, Object> params) {
        Map<String, Object> all = new HashMap<>(params);
        all.put("type", TYPE.ALARM);
        List<Object[]> rows = bind(sessionFactory.getCurrentSession().createQuery(
                "select e.severity, count(e.id) from Event e where " + where + " group by e.severity"), all).list();
        AlarmsJobSnapshotDto dto = new AlarmsJobSnapshotDto();
        long total = 0;
        // Every row adds to the total, but only the three known severities get their own field. A
        // row with any other severity is counted only in the total.
        for (Object[] row : rows) {
            long count = ((Number) row[1]).longValue();
            total += count;
            if (row[0] == SEVERITY.ERROR) {
                dto.setError(count);
            } else if (row[0] == SEVERITY.WARNING) {
                dto.setWarning(count);
            } else if (row[0] == SEVERITY.INFO) {
                dto.setInfo(count);
            }
        }
        return dto.setTotal((int) total);
    }

    // Counting

    /**
     * Rows of [type, count] of the undismissed events.
     */
    @Override
    public List<Object[]> getCountByType() {
        return sessionFactory.getCurrentSession().createQuery(
                "select e.type, count(e.id) from Event e where e.dismissed = false group by e.type").list();
    }

    /**
     * Rows of [source ordinal, count] of the undismissed alarms.
     */
    @Override
    public List<Object[]> getCountBySource() {
        // The cast picks the List overload; null means no source restriction.
        return getCountBySource((List<Integer>) null);
    }

    @Override
    public List<Object[]> getCountBySource(@N List<Integer> types) {
        // The source list is bound only when it has entries, so a null or empty list counts alarms
        // of every source.
        String hql = "select e.source, count(e.id) from Event e where e.type = :type and e.dismissed = false"
                + (types == null || types.isEmpty() ? "" : " and e.source in (:sources)") + " group by e.source";
        Query query = sessionFactory.getCurrentSession().createQuery(hql).setParameter("type", TYPE.ALARM);
        if (types != null && !types.isEmpty()) {
            query.setParameterList("sources", types);
        }
        return query.list();
    }

    @Override
    public List<Object[]> getCountBySource(int source) {
        // The one source is wrapped in a list and goes through the same query.
        return getCountBySource(Collections.singletonList(source));
    }

    /**
     * Rows of [severity, count] of the undismissed alarms.
     */
    @Override
    public List<Object[]> getCountByAlarmSeverity() {
        return sessionFactory.getCurrentSession().createQuery(
                "select e.severity, count(e.id) from Event e where e.type = :type and e.dismissed = false group by e.severity")
                .setParameter("type", TYPE.ALARM).list();
    }

    /**
     * Rows of [severity, count] of the undismissed alarms of the job.
     */
    @Override
    public List<Object[]> getCountByAlarmSeverity(Long jobId) {
        return sessionFactory.getCurrentSession().createQuery(
                "select e.severity, count(e.id) from Event e where e.type = :type and e.dismissed = false and e.jobId = :jobId group by e.severity")
                .setParameter("type", TYPE.ALARM).setParameter("jobId", jobId).list();
    }

    // Alarms of one item

    @Override
    public List<Event> getJobAlarms(Job job, DateTime start, DateTime finish, boolean skipDismissed) {
        // The bounds are inclusive, and the alarms come oldest first. Dismissed alarms are
        // included unless skipDismissed is set.
        return sessionFactory.getCurrentSession().createQuery("select e from Event e where e.type = :type and e.jobId = :jobId"
                + " and e.added between :start and :finish" + (skipDismissed ? " and e.dismissed = false" : "") + " order by e.added asc")
                .setParameter("type", TYPE.ALARM).setParameter("jobId", job.getId())
                .setParameter("start", start).setParameter("finish", finish).list();
    }

    @Override
    public List<Event> getJobErrorAlarms(Job job, DateTime start, DateTime finish) {
        // Only ERROR-severity alarms are returned, dismissed or not.
        return sessionFactory.getCurrentSession().createQuery("select e from Event e where e.type = :type and e.jobId = :jobId"
                + " and e.severity = :severity and e.added between :start and :finish order by e.added asc")
                .setParameter("type", TYPE.ALARM).setParameter("jobId", job.getId()).setParameter("severity", SEVERITY.ERROR)
                .setParameter("start", start).setParameter("finish", finish).list();
    }

    @Override
    public List<Event> getTapeAlarms(TapeCartridge cartridge, boolean skipDismissed) {
        // The right parameter is fixed to the tape cartridge type id, and the left parameter is
        // the cartridge id. Results are newest first.
        return sessionFactory.getCurrentSession().createQuery("select e from Event e where e.type = :type and e.lParam = :lParam"
                + " and e.rParam = :rParam" + (skipDismissed ? " and e.dismissed = false" : "") + " order by e.added desc")
                .setParameter("type", TYPE.ALARM).setParameter("lParam", cartridge.getId())
                .setParameter("rParam", ResourceConstants.TYPE.TAPE_CARTRIDGE.getTypeUuid()).list();
    }

    /**
     * The latest alarm about the item with the given id (left parameter) and, when given, type
     * (right parameter), or null.
     */
    @Override
    public Event getLatestAlarmForRelated(@N Long relatedType, String relatedId) {
        // Ordering by added and then id, limited to one row, gives the newest alarm. When two
        // share the same added time, the higher id wins.
        String hql = "select e from Event e where e.type = :type and e.lParam = :lParam"
                + (relatedType != null ? " and e.rParam = :rParam" : "") + " order by e.added desc, e.id desc";
        Query query = sessionFactory.getCurrentSession().createQuery(hql).setParameter("type", TYPE.ALARM)
                .setParameter("lParam", Long.valueOf(relatedId));
        if (relatedType != null) {
            query.setParameter("rParam", relatedType);
        }
        List<Event> events = query.setMaxResults(1).list();
        return events.isEmpty() ? null : events.get(0);
    }

    /**
     * The items (left parameters) of the given type that have undismissed alarms.
     */
    @Override
    public List<Long> getAlarmLParamsByRParam(ResourceConstants.TYPE rParamType) {
        return sessionFactory.getCurrentSession().createQuery(
                "select distinct e.lParam from Event e where e.type = :type and e.dismissed = false and e.rParam = :rParam and e.lParam is not null")
                .setParameter("type", TYPE.ALARM).setParameter("rParam", rParamType.getTypeUuid()).list();
    }

    /**
     * Rows of [name, count] of the events (added in the last given days only, when given; the
     * undismissed ones only, when asked), by name.
     */
    @Override
    public List<Object[]> getDistinctEventNames(@N Integer lastDays, boolean skipDismissed) {
        // The always-true "1 = 1" lets each optional condition start with " and".
        String hql = "select e.name, count(e.id) from Event e where 1 = 1" + (lastDays != null ? " and e.added > :since" : "")
                + (skipDismissed ? " and e.dismissed = false" : "") + " group by e.name order by e.name";
        Query query = sessionFactory.getCurrentSession().createQuery(hql);
        if (lastDays != null) {
            // Only events added after exactly now minus lastDays days are counted.
            query.setParameter("since", DatetimeUtils.getCurrentDatetime().minusDays(lastDays));
        }
        return query.list();
    }

    // Digest mails

    /**
     * The events after the last one mailed, of the severities the mails are asked for, except the
     * skipped names, grouped into system, job and item notifications.
     */
    @Override
    public GetDigestEmailInfoResponse getDigestEmailInfo(GetDigestEmailInfoRequest request) {
        List<SEVERITY> severities = new ArrayList<>();
        if (Boolean.TRUE.equals(request.getIsSendErrors())) {
            severities.add(SEVERITY.ERROR);
        }
        if (Boolean.TRUE.equals(request.getIsSendWarnings())) {
            severities.add(SEVERITY.WARNING);
        }
        // A missing last id starts from 0, so the first digest takes every event up to the current
        // maximum.
        long lastMaxEventId = request.getLastMaxEventId() == null ? 0L : request.getLastMaxEventId();
        Object max = sessionFactory.getCurrentSession().createQuery("select max(e.id) from Event e").uniqueResult();
        // The maximum is read before the event query, so events added meanwhile fall after :max
        // and are left for the next digest. With no events at all, the old last id is kept.
        Long maxEventId = max == null ? lastMaxEventId : ((Number) max).longValue();
        // With neither severity requested, the mail reports zero counts but still returns the new
        // maximum.
        if (severities.isEmpty()) {
            return new GetDigestEmailInfoResponse().setMaxEventId(maxEventId)
                    .setDigestEmailInfo(new DigestEmailInfo().setNumberOfAlarms(0).setNumberOfNotifications(0));
        }
        List<String> skipped = new ArrayList<>(request.getSkipEventNames() == null ? Collections.emptyList() : request.getSkipEventNames());
        // An extra entry keeps each bound list non-empty even when no names are given.
        skipped.add("");
        List<String> criticalNames = new ArrayList<>(EventService.getCriticalEventNames());
        criticalNames.add("");
        String hql = "select e from Event e where e.id > :last and e.id <= :max and e.severity in (:severities)"
                + " and e.name not in (:skipped) and e.name " + (Boolean.TRUE.equals(request.getCritical()) ? "in" : "not in")
                + " (:critical) order by e.id desc";
        List<Event> events = sessionFactory.getCurrentSession().createQuery(hql)
                .setParameter("last", lastMaxEventId).setParameter("max", maxEventId)
                .setParameterList("severities", severities).setParameterList("skipped", skipped)
                .setParameterList("critical", criticalNames).list();

        int alarms = 0;
        int notifications = 0;
        List<DigestEmailNotificationItem> system = new ArrayList<>();
        Map<Long, List<DigestEmailNotificationItem>> byJob = new LinkedHashMap<>();
        Map<String, List<DigestEmailNotificationItem>> byItem = new LinkedHashMap<>();
        Map<String, String> itemNames = new HashMap<>();
        // Events come newest first, so only the newest 500 are grouped. Example: 620 matching
        // events give 500 included and 120 reported as omitted.
        int included = Math.min(events.size(), DIGEST_MAX_EVENTS);
        for (Event event : events.subList(0, included)) {
            if (event.getType() == TYPE.ALARM) {
                alarms++;
            } else {
                notifications++;
            }
            DigestEmailNotificationItem item = new DigestEmailNotificationItem()
                    .setNotificationDate(event.getAdded()).setTitle(event.getTitle()).setDescription(event.getDescription());
            // An event with a job goes to that job's group. Otherwise an event with a left
            // parameter goes to the group of its right-left pair, and any other event counts as
            // system.
            if (event.getJobId() != null) {
                byJob.computeIfAbsent(event.getJobId(), id -> new ArrayList<>()).add(item);
            } else if (event.getlParam() != null) {
                String key = event.getrParam() + "-" + event.getlParam();
                byItem.computeIfAbsent(key, k -> new ArrayList<>()).add(item);
                // putIfAbsent keeps the title of the first event seen for the key, which is the
                // newest, as the group name.
                itemNames.putIfAbsent(key, event.getTitle());
            } else {
                system.add(item);
            }
        }
        List<DigestEmailNotificationGroup> jobGroups = new ArrayList<>();
        for (Map.Entry<Long, List<DigestEmailNotificationItem>> entry : byJob.entrySet()) {
            // Each distinct job is loaded once. If no job is found, its id is used as the group
            // name.
            Job job = sessionFactory.getCurrentSession().get(Job.class, entry.getKey());
            jobGroups.add(group(job != null ? job.getName() : String.valueOf(entry.getKey()), entry.getValue()));
        }
        List<DigestEmailNotificationGroup> itemGroups = new ArrayList<>();
        for (Map.Entry<String, List<DigestEmailNotificationItem>> entry : byItem.entrySet()) {
            itemGroups.add(group(itemNames.get(entry.getKey()), entry.getValue()));
        }
        // Groups are sorted by their own compareTo; the order in which they were collected from
        // the events is not kept.
        Collections.sort(jobGroups);
        Collections.sort(itemGroups);
        DigestEmailInfo info = new DigestEmailInfo()
                .setNumberOfAlarms(alarms)
                .setNumberOfNotifications(notifications)
                .setSystemDigestEmailNotificationGroup(system.isEmpty() ? null : group(null, system))
                .setJobDigestEmailNotificationGroups(jobGroups)
                .setItemDigestEmailNotificationGroups(itemGroups)
                .setOlderMessagesOmitted(events.size() - included);
        return new GetDigestEmailInfoResponse().setDigestEmailInfo(info).setMaxEventId(maxEventId);
    }

    private static DigestEmailNotificationGroup group(@N String name, List<DigestEmailNotificationItem> items) {
        // Sorts the list in place, so the caller's list is reordered as well.
        Collections.sort(items);
        return new DigestEmailNotificationGroup().setNotificationGroupName(name).setDigestEmailNotificationItems(items);
    }
}
