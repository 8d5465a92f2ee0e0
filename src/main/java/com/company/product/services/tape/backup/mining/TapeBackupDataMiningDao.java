/*
 * Builds and runs a filtered, paged HQL report over backup objects that have no repository,
 * returning one row per object with id, name, hvType, distinct savepoint and cartridge counts and
 * the newest savepoint creation time. getTapeBackupObjectByFilterCriteria passes each criterion
 * through extractRequest and extractSingleRequest, which append WHERE or HAVING fragments and fill
 * one shared named-parameter map. The assembled text is run once unpaged to count rows and, if any
 * match, again with ORDER BY and paging, with rows mapped by alias onto
 * TapeBackupResultTransformer.
 */
package com.company.product.services.tape.backup.mining;

import com.company.product.services.core.dao.Filter;
import com.company.product.services.core.dao.FilterCriterion;
import com.company.product.services.core.dao.FilterUtils;
import com.company.product.services.core.dao.ListResult;
import com.company.product.services.core.exceptions.FeatureNotSupportedException;
import com.company.product.services.tape.backup.core.model.TapeBackupObjectFilter;
import com.company.product.services.tape.backup.mining.dto.TapeBackupResultTransformer;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.hibernate.Query;
import org.hibernate.SessionFactory;
import org.hibernate.transform.Transformers;
import org.joda.time.DateTime;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Repository;
import org.springframework.transaction.annotation.Transactional;

@Repository
public class TapeBackupDataMiningDao {

    @Autowired
    private SessionFactory sessionFactory;

    /**
     * Correlated subquery: bo.id = backupObject.id ties it to the outer query's alias, so it only
     * works embedded in HQL_QUERY_TEMPLATE; the trailing alias and comma continue that select
     * list.
     */
    private static final String HQL_QUERY_COUNT_SAVEPOINT =
            "(" +
            "SELECT COUNT(DISTINCT(tb.savepoint.id)) " +
            "FROM BackupObject as bo " +
            "LEFT JOIN bo.savepoints as sp " +
            "LEFT JOIN sp.tapeBackups as tb " +
            "WHERE bo.repository is null AND bo.id = backupObject.id " +
            "GROUP BY bo.id) as savepointCount, ";

    private static final String HQL_QUERY_COUNT_CARTRIDGE =
            "(" +
            "SELECT COUNT(DISTINCT(tb.tapeCartridge.id)) " +
            "FROM BackupObject as bo " +
            "LEFT JOIN bo.savepoints as sp " +
            "LEFT JOIN sp.tapeBackups as tb " +
            "WHERE bo.repository is null AND bo.id = backupObject.id " +
            "GROUP BY bo.id) as tapeCartridgeCount, ";

    /**
     * Select aliases must match TapeBackupResultTransformer property names for aliasToBean; the
     * left joins repeat each object once per savepoint and tape row, which the later GROUP BY
     * backupObject.id collapses, leaving max(savepoints.created) as the aggregate over them.
     */
    private static final String HQL_QUERY_TEMPLATE =
            "SELECT backupObject.id as id, " +
            "backupObject.name as name, " +
            "backupObject.hvType as hvType, " +
            HQL_QUERY_COUNT_SAVEPOINT +
            HQL_QUERY_COUNT_CARTRIDGE +
            "max(savepoints.created) as lastSavepoint " +
            "FROM BackupObject as backupObject " +
            "LEFT JOIN backupObject.savepoints as savepoints " +
            "LEFT JOIN savepoints.tapeBackups as tapeBackups " +
            "LEFT JOIN tapeBackups.tapeCartridge as tapeCartridge " +
            "LEFT JOIN tapeCartridge.location as location " +
            "LEFT JOIN backupObject.stats as stats ";

    /**
     * Sort attributes are concatenated into the query text, so only these aliases or resolvable
     * filter names are accepted.
     */
    private static final Set<String> SORTABLE_ALIASES = Collections.unmodifiableSet(new HashSet<>(Arrays.asList(
            "id", "name", "hvType", "savepointCount", "tapeCartridgeCount", "lastSavepoint")));

    /**
     * Throws FeatureNotSupportedException for an unsupported sort or filter; noRollbackFor keeps
     * such exceptions from marking the read-only transaction for rollback.
     */
    @Transactional(readOnly = true, noRollbackFor = Throwable.class)
    public ListResult getTapeBackupObjectByFilterCriteria(Filter filter) {
        final StringBuilder queryBuilder = new StringBuilder(HQL_QUERY_TEMPLATE);
        final List<String> whereClauses = new ArrayList<>();
        final List<String> havingClauses = new ArrayList<>();
        final Map<String, Object> params = new HashMap<>();
        // Always added, so the WHERE keyword is always emitted and the emptiness check below only
        // matters for the HAVING part.
        whereClauses.add("backupObject.repository is null");

        for (FilterCriterion criterion : filter.getCriteria()) {
            extractRequest(criterion, whereClauses, havingClauses, params);
        }

        if (CollectionUtils.isNotEmpty(whereClauses)) {
            queryBuilder.append(" WHERE ");
            queryBuilder.append(StringUtils.joinWith(" AND ", whereClauses.toArray()));
        }
        // Grouping by id makes each result row one backup object and lets HAVING test the
        // aggregate aliases.
        queryBuilder.append(" GROUP BY backupObject.id ");
        if (CollectionUtils.isNotEmpty(havingClauses)) {
            queryBuilder.append(" HAVING ");
            queryBuilder.append(StringUtils.joinWith(" AND ", havingClauses.toArray()));
        }

        // Counted before ORDER BY and paging are appended, so the total covers every match; a zero
        // total returns early and skips the second query.
        final int totalCount = getTotalCount(queryBuilder.toString(), params);
        if (totalCount == 0) {
            return new ListResult(0, Collections.emptyList());
        }

        // Only the first sort is used; backupObject.id desc is added as a tie-breaker so rows with
        // equal sort values keep a stable order across pages.
        if (filter.getSorts() != null && !filter.getSorts().isEmpty()) {
            final String sortAttribute = filter.getFirstSortAttribute();
            if (!isSortableAttribute(sortAttribute)) {
                throw new FeatureNotSupportedException("unsupported sort: " + sortAttribute);
            }
            queryBuilder.append(" ORDER BY " + sortAttribute + (filter.getFirstSortAscAttribute() ? " asc " : " desc ") + ", backupObject.id desc ");
        } else {
            queryBuilder.append(" ORDER BY backupObject.id desc ");
        }

        final List<TapeBackupResultTransformer> results = runQuery(queryBuilder.toString(), params, filter.getStart(), filter.getCount());

        return new ListResult(totalCount, results);
    }

    /**
     * Returns false for null; otherwise accepts a select alias or any name
     * TapeBackupObjectFilter.getByValue resolves, treating a runtime exception from that lookup as
     * not sortable.
     */
    private static boolean isSortableAttribute(String attribute) {
        if (attribute == null) {
            return false;
        }
        if (SORTABLE_ALIASES.contains(attribute)) {
            return true;
        }
        try {
            return TapeBackupObjectFilter.getByValue(attribute) != null;
        } catch (RuntimeException e) {
            return false;
        }
    }

    /**
     * Only one level of grouping. Children go through extractSingleRequest, and their HAVING
     * clauses are combined with the group's operator before joining the top-level list.
     */
    private void extractRequest(FilterCriterion criterion, List<String> whereClauses, List<String> havingClauses, Map<String, Object> params) {
        // Children are collected in local lists and wrapped in parentheses, so an OR group stays
        // one unit when the top level joins with AND; a group whose children fall into both lists
        // yields one WHERE group and one HAVING group, which the final query requires together.
        if (criterion.getType() == FilterCriterion.TYPE.AND || criterion.getType() == FilterCriterion.TYPE.OR) {
            final List<String> internalWhereClauses = new ArrayList<>();
            final List<String> internalHavingClauses = new ArrayList<>();
            for (FilterCriterion internalCriterion : criterion.getCriteria()) {
                extractSingleRequest(internalCriterion, internalWhereClauses, internalHavingClauses, params);
            }

            final String operator = criterion.getType() == FilterCriterion.TYPE.AND ? " AND " : " OR ";
            if (!internalWhereClauses.isEmpty()) {
                final String subQuery = StringUtils.joinWith(operator, internalWhereClauses.toArray());
                whereClauses.add("(" + subQuery + ")");
            }
            if (!internalHavingClauses.isEmpty()) {
                havingClauses.add("(" + StringUtils.joinWith(operator, internalHavingClauses.toArray()) + ")");
            }
        } else {
            extractSingleRequest(criterion, whereClauses, havingClauses, params);
        }
    }

    /**
     * Binds every collected parameter by name, applies start as the first row and count as the
     * page size, and maps each row's aliases onto a new TapeBackupResultTransformer.
     */
    private List<TapeBackupResultTransformer> runQuery(String text, Map<String, Object> params, int start, int count) {
        final Query query = sessionFactory.getCurrentSession().createQuery(text);
        query.setCacheable(false);

        if (!params.isEmpty()) {
            params.forEach((k, v) -> {
                query.setParameter(k, v);
            });
        }

        query.setFirstResult(start);
        query.setMaxResults(count);

        query.setResultTransformer(Transformers.aliasToBean(TapeBackupResultTransformer.class));

        return query.list();
    }

    /**
     * Returns the number of grouped rows, which is the number of matching backup objects.
     */
    private int getTotalCount(String querySql, Map<String, Object> params) {
        final Query query = sessionFactory.getCurrentSession().createQuery(querySql);
        query.setCacheable(false);
        if (!params.isEmpty()) {
            params.forEach((k, v) -> {
                query.setParameter(k, v);
            });
        }
        return query.list().size();
    }

    private void extractSingleRequest(FilterCriterion criterion, List<String> whereClauses, List<String> havingClauses, Map<String, Object> params) {
        final String fieldName = criterion.getName();
        Object fieldValue = criterion.getValue();
        // The criterion's name, not the enum constant, is what gets written into the HQL as the
        // field expression.
        final TapeBackupObjectFilter filterName = TapeBackupObjectFilter.getByValue(fieldName);
        final String action = FilterUtils.convertToHqlKeyword(criterion.getType());
        // Each criterion binds its own parameter, so two criteria on the same filter keep both
        // values.
        final String paramName = filterName.name() + "_" + params.size();

        // Parameter names take params.size() as suffix, e.g. NAME then HV_TYPE become NAME_0 and
        // HV_TYPE_1; a date equality puts two entries, so the next suffix jumps by two but stays
        // unique.
        switch (filterName) {
            case HV_TYPE:
            case LOCATION_ID:
            case TAPE_CARTRIDGE_ID:
                whereClauses.add(MessageFormat.format("({0} {1} :{2})", fieldName, action, paramName));
                params.put(paramName, fieldValue);
                break;
            case NAME:
            case LOCATION_NAME:
            case JOB_NAME:
                // Compared lower-cased on both sides with the value wrapped in %, e.g. "Tape"
                // binds as "%tape%"; the null test drops rows where the field is missing.
                whereClauses.add(MessageFormat.format("({0} IS NOT NULL AND lower({0}) {1} :{2})", fieldName, action, paramName));
                params.put(paramName, "%" + String.valueOf(fieldValue).toLowerCase() + "%");
                break;
            case TAPE_CARTRIDGE_COUNT:
            case SAVEPOINT_COUNT:
            case TOTAL_SIZE:
                // These are aggregates, so they can only be tested in HAVING, after GROUP BY.
                havingClauses.add(MessageFormat.format("({0} {1} :{2})", fieldName, action, paramName));
                params.put(paramName, fieldValue);
                break;
            case LAST_SAVEPOINT_DATE:
                if (FilterCriterion.TYPE.EQ.equals(criterion.getType())) {
                    // equality on a date matches the whole day
                    havingClauses.add(MessageFormat.format("({0} {1} :from_{2} AND :to_{2})", fieldName, FilterUtils.convertToHqlKeyword(FilterCriterion.TYPE.BETWEEN), paramName));
                    // Bounds are 00:00:00.000 and 23:59:59.999 of the value's day in its own time
                    // zone; the value must be a DateTime or the cast fails.
                    params.put("from_" + paramName, ((DateTime) fieldValue).millisOfDay().withMinimumValue());
                    params.put("to_" + paramName, ((DateTime) fieldValue).millisOfDay().withMaximumValue());
                } else {
                    // GT moves the value to the day's last millisecond so the whole day is
                    // excluded, GTE to its first so the whole day is included; other operators
                    // keep the exact instant.
                    if (FilterCriterion.TYPE.GT.equals(criterion.getType())) {
                        fieldValue = ((DateTime) fieldValue).millisOfDay().withMaximumValue();
                    } else if (FilterCriterion.TYPE.GTE.equals(criterion.getType())) {
                        fieldValue = ((DateTime) fieldValue).millisOfDay().withMinimumValue();
                    }
                    havingClauses.add(MessageFormat.format("({0} {1} :{2})", fieldName, action, paramName));
                    params.put(paramName, fieldValue);
                }
                break;
            default:
                throw new FeatureNotSupportedException("unsupported filter: " + filterName);
        }
    }

}
