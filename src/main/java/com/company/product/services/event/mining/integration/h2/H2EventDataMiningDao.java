/*
 * Builds HQL text at run time to page through events and to mark matching events dismissed,
 * against an H2 database. Both public methods turn each filter criterion into where-clause strings
 * and named parameters through the inherited extract helpers, join those clauses with AND, and
 * then bind the collected parameters onto a query from the current Hibernate session. The listing
 * runs a count query first and fetches a page only when the count is above zero. Rows come back as
 * Event beans filled by column alias.
 */
package com.company.product.services.event.mining.integration.h2;

import com.company.product.services.core.dao.Filter;
import com.company.product.services.core.dao.FilterCriterion;
import com.company.product.services.core.dao.ListResult;
import com.company.product.services.event.core.model.Event;
import com.company.product.services.event.core.model.EventFilter;
import com.company.product.services.event.mining.integration.DefaultEventDataMiningDao;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.hibernate.Query;
import org.hibernate.transform.Transformers;
import org.springframework.stereotype.Repository;
import org.springframework.transaction.annotation.Propagation;
import org.springframework.transaction.annotation.Transactional;

@Repository
public class H2EventDataMiningDao extends DefaultEventDataMiningDao {

    /**
     * Reads inside a read-only transaction that does not roll back on any throwable. Only the
     * first sort field and the first sort direction are used.
     */
    @Override
    @Transactional(readOnly = true, noRollbackFor = Throwable.class)
    public ListResult getEventsByCriteria(final Filter filter, final List<Long> includeUserIds, final List<Long> excludeUserIds) {

        // Sorting by the initiator needs the user table, so User is left-joined to Event only in
        // that case. The count query never joins it.
        boolean isSortByInitiatedBy = CollectionUtils.isNotEmpty(filter.getSorts()) &&
                EventFilter.INITIATEDBY.getField().equals(filter.getSorts().get(0));

        // Set when the rownum placeholder goes into the select text, so runQuery knows it must
        // bind it.
        boolean filterRowNum = false;

        StringBuilder queryBuilder = new StringBuilder(isSortByInitiatedBy ?
                "SELECT " +
                        "e.id as id, e.name as name, e.severity as severity, e.type as type, e.source as source, " +
                        "e.progress as progress, e.updated as updated, e.title as title, e.description as description, " +
                        "e.triggeredByUserId as triggeredByUserId, e.dismissed as dismissed, e.dismissible as dismissible, " +
                        "e.jobId as jobId, e.jobExecutionId as jobExecutionId, e.lParam as lParam, e.rParam as rParam, " +
                        "e.jobScheduleName as jobScheduleName FROM Event as e left join User u on e.triggeredByUserId = u.id"
                :
                "SELECT " +
                        "e.id as id, e.name as name, e.severity as severity, e.type as type, e.source as source, " +
                        "e.progress as progress, e.updated as updated, e.title as title, e.description as description, " +
                        "e.triggeredByUserId as triggeredByUserId, e.dismissed as dismissed, e.dismissible as dismissible, " +
                        "e.jobId as jobId, e.jobExecutionId as jobExecutionId, e.lParam as lParam, e.rParam as rParam, " +
                        "e.jobScheduleName as jobScheduleName FROM Event as e"
        );
        // The count query shares the where clauses and parameters, but it has no ordering, no join
        // and no paging.
        StringBuilder queryCountBuilder = new StringBuilder("SELECT count(e.id) FROM Event as e ");

        List<String> whereClauses = new ArrayList<>();
        Map<String, Object> params = new HashMap<>();

        // OR criteria go to extractOrRequest and all others to extractSingleRequest. Both fill
        // whereClauses and params, and both receive the include and exclude user ids.
        for (FilterCriterion criterion : filter.getCriteria()) {
            if (FilterCriterion.TYPE.OR.equals(criterion.getType())) {
                extractOrRequest(criterion, whereClauses, params, includeUserIds, excludeUserIds);
                continue;
            }
            extractSingleRequest(criterion, whereClauses, params, includeUserIds, excludeUserIds);
        }
        if (CollectionUtils.isNotEmpty(whereClauses)) {
            queryBuilder.append(" WHERE ").append(StringUtils.joinWith(" AND ", whereClauses.toArray()));
            queryCountBuilder.append(" WHERE ").append(StringUtils.joinWith(" AND ", whereClauses.toArray()));
        } else if (!isSortByInitiatedBy) {
            queryBuilder.append(" WHERE ").append(" rownum > :rownum");
            filterRowNum = true;
        }

        // A custom order needs both lists to be non-empty, and the field passes through getSortBy
        // before it enters the query text.
        if (CollectionUtils.isNotEmpty(filter.getSorts()) && CollectionUtils.isNotEmpty(filter.getSortsAsc())) {
            String sortField = filter.getSorts().get(0);
            String sortBy = getSortBy(sortField);
            boolean sortAsc = filter.getSortsAsc().get(0);
            queryBuilder.append(" ORDER BY ").append(sortBy).append(sortAsc ? " asc" : " desc");
            // Several events can share one updated time, so sorting by e.id in the same direction
            // keeps the page order fixed from one call to the next.
            if (sortField.equals("updated")) {
                queryBuilder.append(", e.id ").append(sortAsc ? " asc" : " desc");
            }
        } else {
            // With no sort given, the newest events come first and ties are ordered by ascending
            // id.
            queryBuilder.append(" ORDER BY e.updated desc, e.id asc ");
        }

        int totalCount = getTotalCount(queryCountBuilder.toString(), params);
        // A zero count skips the page query and returns an empty list.
        if (totalCount == 0) {
            return new ListResult(0, Collections.emptyList());
        }
        List<Event> results = runQuery(queryBuilder.toString(), params, filter.getStart(), filter.getCount(), filterRowNum);

        return new ListResult(totalCount, results);
    }

    /**
     * Runs the select, binds params by name, and pages with start as the offset and count as the
     * page size.
     */
    private List<Event> runQuery(String text, Map<String, Object> params, int start, int count, boolean filterRowNum) {

        Query query = sessionFactory.getCurrentSession().createQuery(text);
        query.setCacheable(false);

        if (!params.isEmpty()) {
            for (String key : params.keySet()) {
                Object value = params.get(key);
                // Values under the keys ids and idStateDels are bound as collections. Every other
                // key is bound as a single value.
                if (key.equals("ids") || key.equals("idStateDels")) {
                    query.setParameterList(key, (Collection) value);
                } else {
                    query.setParameter(key, value);
                }
            }
        }

        // rownum is assigned before ordering, so it carries no offset and setFirstResult applies
        // start after the ORDER BY. setMaxResults still caps the page.
        if (filterRowNum) {
            // Binding 0 keeps the rownum condition from excluding any row, since row numbers start
            // at 1.
            query.setParameter("rownum", 0);
        }
        query.setFirstResult(start);
        query.setMaxResults(count);
        // aliasToBean sets each Event property from the column with the same alias, which is why
        // every selected column carries an "as" name.
        query.setResultTransformer(Transformers.aliasToBean(Event.class));
        return query.list();
    }


    /**
     * Runs in its own new transaction, which commits apart from any transaction the caller holds.
     */
    @Override
    @Transactional(readOnly = false, propagation = Propagation.REQUIRES_NEW)
    public void dismissEventsWithCriteria(final Filter filter) {

        // Only dismissible events are touched, and the criteria are appended after this base
        // condition.
        StringBuilder queryBuilder = new StringBuilder("UPDATE Event e SET e.dismissed = 'true' WHERE e.dismissible = true");

        List<String> whereClauses = new ArrayList<>();
        Map<String, Object> params = new HashMap<>();

        for (FilterCriterion criterion : filter.getCriteria()) {
            if (FilterCriterion.TYPE.OR.equals(criterion.getType())) {
                // No user ids take part here, so the helpers get empty include and exclude lists.
                extractOrRequest(criterion, whereClauses, params, Collections.emptyList(), Collections.emptyList());
            } else {
                extractSingleRequest(criterion, whereClauses, params, Collections.emptyList(), Collections.emptyList());
            }
        }
        if (CollectionUtils.isNotEmpty(whereClauses)) {
            // The criteria narrow the dismissible events further.
            queryBuilder.append(" AND ").append(StringUtils.joinWith(" AND ", whereClauses.toArray()));
        }
        Query query = sessionFactory.getCurrentSession().createQuery(queryBuilder.toString());

        if (!params.isEmpty()) {
            for (String key : params.keySet()) {
                Object value = params.get(key);
                query.setParameter(key, value);
            }
        }

        // Applies the change as one bulk update in the database. Event objects already loaded in
        // the session are not refreshed by it.
        query.executeUpdate();
    }
}
