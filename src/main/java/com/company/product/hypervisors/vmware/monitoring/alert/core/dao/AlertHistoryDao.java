/*
 * Reads and deletes VMware alert history rows with native SQL through the current Hibernate
 * session. getAlertHistoriesByCriteria turns filter criteria into one WHERE clause shared by a
 * page query and a count query, and binds the collected named parameters to both. It then maps
 * each result row to an AlertHistoryDto, with vids built from the row ids. The two delete methods
 * run a native DELETE, flush and clear the session, and return the affected row count.
 */
package com.company.product.hypervisors.vmware.monitoring.alert.core.dao;

import com.company.product.api.constants.ApiConstants;
import com.company.product.api.services.monitoring.alert.dto.AlertHistoryDto;
import com.company.product.hypervisors.vmware.monitoring.alert.core.model.AlertHistory;
import com.company.product.hypervisors.vmware.monitoring.alert.core.model.AlertTemplate;
import com.company.product.services.core.annotations.NN;
import com.company.product.services.core.dao.Filter;
import com.company.product.services.core.dao.FilterCriterion;
import com.company.product.services.core.dao.ListResult;
import com.company.product.services.core.exceptions.FeatureNotSupportedException;
import com.company.product.services.inventory.core.type.InventoryTypeService;
import com.company.product.services.monitoring.alert.core.filter.AlertHistoryFilter;

import java.math.BigInteger;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.hibernate.Query;
import org.hibernate.Session;
import org.hibernate.SessionFactory;
import org.hibernate.query.NativeQuery;
import org.joda.time.DateTime;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Repository;
import org.springframework.transaction.annotation.Transactional;

@Repository
public class AlertHistoryDao {
    // sql queries
    protected static final String NATIVE_QUERY_ALERT_HISTORY = "select " +
            "a.id, " +
            "a.alertId, " +
            "a.name, " +
            "a.sourcevid, " +
            "a.sourceName, " +
            "a.severity, " +
            "a.description, " +
            "a.triggered " +
            "from VMWARE_ALERTHISTORIES as a ";
    /**
     * Gets the same WHERE clause as the page query but no ORDER BY or LIMIT, so it counts every
     * matching row, not only one page.
     */
    protected static final String NATIVE_QUERY_COUNT_ALERT_HISTORY = "select COUNT(a.id) from VMWARE_ALERTHISTORIES as a ";

    @Autowired
    private SessionFactory sessionFactory;

    /**
     * Runs in a read-only transaction, and noRollbackFor Throwable keeps an exception thrown here
     * from marking that transaction for rollback. Returns one page of DTOs together with the total
     * number of matches.
     */
    @Transactional(readOnly = true, noRollbackFor = Throwable.class)
    public ListResult getAlertHistoriesByCriteria(@NN Filter filter) {
        StringBuilder queryBuilder = new StringBuilder(NATIVE_QUERY_ALERT_HISTORY);
        StringBuilder queryCountBuilder = new StringBuilder(NATIVE_QUERY_COUNT_ALERT_HISTORY);
        StringBuilder whereClausesBuider = new StringBuilder();
        // Holds the named parameters from all criteria, later bound to both queries. Each field
        // always uses the same parameter name, so a repeated criterion overwrites the earlier
        // value and that last value is bound at every occurrence.
        Map<String, Object> paramMap = new HashMap<>();
        for (int i = 0; i < filter.getCriteria().size(); i++) {
            FilterCriterion criterion = filter.getCriteria().get(i);
            Object fieldValue = criterion.getValue();
            List<Object> fieldValues = criterion.getValues();
            AlertHistoryFilter filterName = AlertHistoryFilter.getByValue(criterion.getName());
            FilterCriterion.TYPE filterType = criterion.getType();
            // A criterion whose name matches an AlertHistoryFilter becomes a plain condition. An
            // unnamed criterion of type OR is treated as a group of child criteria. Any other
            // criterion is skipped.
            if (filterName != null) {
                switch (filterName) {
                    case SEVERITY:
                        // Conditions are joined with AND only after the first one, judged by
                        // whether the clause is still empty.
                        if (!whereClausesBuider.toString().isEmpty()) {
                            whereClausesBuider.append("AND ");
                        }
                        whereClausesBuider.append("a.severity in :severities ");
                        // The whole values list is bound to the single IN parameter.
                        paramMap.put("severities", fieldValues);
                        break;
                    case TRIGGERED:
                        if (!whereClausesBuider.toString().isEmpty()) {
                            whereClausesBuider.append("AND ");
                        }
                        // Both bounds are inclusive and compared as epoch milliseconds. values[0]
                        // is the start and values[1] is the finish, so a row triggered exactly at
                        // either instant still matches.
                        whereClausesBuider.append("a.triggered >= :start and a.triggered <= :finish ");
                        paramMap.put("start", ((org.joda.time.DateTime) fieldValues.get(0)).getMillis());
                        paramMap.put("finish", ((org.joda.time.DateTime) fieldValues.get(1)).getMillis());
                        break;
                    default:
                        throw new FeatureNotSupportedException("unsupported filter: " + filterName);
                }
            } else if (filterType != null && FilterCriterion.TYPE.OR.equals(filterType)) {
                // Here whether to add AND depends on the criterion's position, not on whether the
                // clause is empty, so a group at index 0 gets no AND.
                if (i >= 1) {
                    whereClausesBuider.append("AND ");
                }
                StringBuilder childClausesBuider = new StringBuilder();
                // Children are joined with OR inside one parenthesised group. Each child does a
                // case-insensitive substring match by lower-casing both the column and the value
                // and wrapping the value in %, so Cpu becomes %cpu%.
                for (FilterCriterion cri : criterion.getCriteria()) {
                    fieldValue = cri.getValue();
                    filterName = AlertHistoryFilter.getByValue(cri.getName());
                    switch (filterName) {
                        case NAME:
                            if (!childClausesBuider.toString().isEmpty()) {
                                childClausesBuider.append("OR ");
                            }
                            childClausesBuider.append("lower(a.name) like :name ");
                            paramMap.put("name", "%" + fieldValue.toString().toLowerCase() + "%");
                            break;
                        case SOURCENAME:
                            if (!childClausesBuider.toString().isEmpty()) {
                                childClausesBuider.append("OR ");
                            }
                            childClausesBuider.append("lower(a.sourceName) like :sourceName ");
                            paramMap.put("sourceName", "%" + fieldValue.toString().toLowerCase() + "%");
                            break;
                        case DESCRIPTION:
                            if (!childClausesBuider.toString().isEmpty()) {
                                childClausesBuider.append("OR ");
                            }
                            childClausesBuider.append("lower(a.description) like :description ");
                            paramMap.put("description", "%" + fieldValue.toString().toLowerCase() + "%");
                            break;
                        default:
                            throw new FeatureNotSupportedException("unsupported filter: " + filterName);
                    }
                }

                // The group is appended only when it has at least one child.
                if (criterion.getCriteria().size() > 0) {
                    whereClausesBuider.append("(" + childClausesBuider.toString() + ") ");
                }
            }
        }

        if (!whereClausesBuider.toString().isEmpty()) {
            whereClausesBuider.append("AND ");
        }
        // This condition is always appended, so the clause is never empty and the WHERE inserted
        // next is always followed by a condition. With only a SEVERITY criterion the result is:
        // WHERE a.severity in :severities AND a.dismissed = false.
        whereClausesBuider.append("a.dismissed = false ");
        //where
        whereClausesBuider.insert(0, "WHERE ");
        queryBuilder.append(whereClausesBuider.toString());
        queryCountBuilder.append(whereClausesBuider.toString());

        //order by
        Object sortColumn = filter.getSorts().get(0);
        // the sort column is spliced into the query, so only plain identifiers are accepted
        if (sortColumn != null && !sortColumn.toString().matches("\\w+")) {
            throw new FeatureNotSupportedException("unsupported sort: " + sortColumn);
        }
        // Only the first sort entry and the first direction flag are used. The column is pasted
        // after the a. alias, and a true flag gives asc while false gives desc.
        queryBuilder.append("order by a." + sortColumn + " ");
        queryBuilder.append(filter.getSortsAsc().get(0) ? "asc " : "desc ");

        //limit offset
        queryBuilder.append("limit " + filter.getCount() + " offset " + filter.getStart() + ";");

        // The page query already ends in limit count offset start, so count 20 with start 40
        // returns rows 41 to 60 of the sorted result.
        NativeQuery query = sessionFactory.getCurrentSession().createSQLQuery(queryBuilder.toString());
        NativeQuery countQuery = sessionFactory.getCurrentSession().createSQLQuery(queryCountBuilder.toString());
        // Each collected parameter is bound to both queries, because they share one WHERE clause.
        for (Map.Entry<String, Object> map : paramMap.entrySet()) {
            query.setParameter(map.getKey(), map.getValue());
            countQuery.setParameter(map.getKey(), map.getValue());
        }
        List dataList = query.list();

        List<AlertHistoryDto> list = new ArrayList<>(dataList.size());
        // Each row is an Object array in the select's column order.
        for (int i = 0; i < dataList.size(); i++) {
            Object o = dataList.get(i);
            Object[] chunk = (Object[]) o;
            // Ids become vids by passing a model object that carries only the id to
            // InventoryTypeService.toVid.
            String vid = InventoryTypeService.toVid(new AlertHistory().setId(((Number) chunk[0]).longValue()));
            String alertVid = InventoryTypeService.toVid(new AlertTemplate().setId(((Number) chunk[1]).longValue()));
            // Severity is stored as an ordinal of MONITORING_ALERT_SEVERITY, so 0 maps to its
            // first constant. triggered is read back as BigInteger epoch millis and rebuilt as a
            // DateTime, so the cast needs the driver to return BigInteger for that column.
            AlertHistoryDto alertHistoryDto = new AlertHistoryDto()
                    .setVid(vid)
                    .setAlertVid(alertVid)
                    .setName(chunk[2].toString())
                    .setSourceVid(chunk[3].toString())
                    .setSourceName(chunk[4].toString())
                    .setSeverity(ApiConstants.MONITORING_ALERT_SEVERITY.values()[((Number) chunk[5]).intValue()])
                    .setDescription(chunk[6].toString())
                    .setTriggered(new org.joda.time.DateTime(((BigInteger) chunk[7]).longValue()));
            list.add(alertHistoryDto);
        }

        // The total comes from the count query, so it covers all matches even though the list
        // holds only one page.
        int totalCount = ((Number) countQuery.uniqueResult()).intValue();
        return new ListResult(totalCount, list);
    }

    @Transactional
    public int deleteAlertHistory(@NN Long alertId, @NN List<String> sourceVids) {
        Session session = sessionFactory.getCurrentSession();
        String deleteQuery = "delete from VMWARE_ALERTHISTORIES h " +
                "where h.sourceVid in (:sourceVids) " +
                "and h.alertId = :alertId ";
        Query query = session.createSQLQuery(deleteQuery)
                .setParameter("sourceVids", sourceVids)
                .setParameter("alertId", alertId);

        int result = query.executeUpdate();
        session.flush();
        session.clear();
        return result;
    }

    @Transactional
    public int deleteOldestAlertHistory(@NN int totalDeleting) {
        Session session = sessionFactory.getCurrentSession();
        String deleteQuery = "delete from VMWARE_ALERTHISTORIES limit :totalDeleting";
        Query query = session.createSQLQuery(deleteQuery)
                .setParameter("totalDeleting", totalDeleting);

        int result = query.executeUpdate();
        session.flush();
        session.clear();
        return result;
    }
}
