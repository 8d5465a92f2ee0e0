/*
 * Builds SQL subqueries for hypervisor categories from two MessageFormat templates. Each template
 * selects the rows of a given table whose id does or does not appear among the source ids of
 * backup or replication jobs, so one template serves both protected and unprotected items.
 * SAMPLE_VMS takes source ids from JobObjects, and SAMPLE_ITEMS takes them from JobSourceInfos
 * joined to JobObjects. Implementers supply the protected, unprotected and replica queries.
 */
package com.company.product.services.globalsearch.mining;

import com.company.product.api.constants.ApiConstants;
import com.company.product.services.globalsearch.GlobalSearchConstants;

import java.text.MessageFormat;

import org.apache.commons.lang3.StringUtils;

public interface GlobalSearchHypervisorQueryBuilder {
    String protectedCategory = GlobalSearchConstants.CATEGORY.PROTECTED_ITEM.toString();
    String unProtectedCategory = GlobalSearchConstants.CATEGORY.UNPROTECTED_ITEM.toString();

    String UNION_ALL = " UNION ALL ";

    /**
     * In MessageFormat a doubled quote yields one quote, so ''{0}'' becomes a quoted SQL literal
     * and '''' an empty one. With type vm, a source id vm-42 matches the pattern vm-%, has the
     * prefix vm- removed and is cast to 42, then compared with t.id.
     */
    String SAMPLE_VMS = "( SELECT t.id AS id, t.name AS name, ''{0}'' AS category, {1} AS hvType, '''' AS uuid, ''{2}'' AS type, {3} AS subtype " +
            "FROM {4} AS t " +
            " WHERE  t.id {5} in " +
            "( select cast(replace(jo.SourceVid, ''{6}'', '''') as int) as vid " +
            " from JobObjects as jo " +
            " left join Jobs as j on jo.JobId = j.Id " +
            " where jo.SourceVid like ''{7}'' " +
            " and (j.Type = " + ApiConstants.JOB_TYPE.BACKUP.ordinal() + " OR j.Type = " + ApiConstants.JOB_TYPE.REPLICATION.ordinal() + ") " +
            " group by vid ) {8} {9})";

    String SAMPLE_ITEMS = "( SELECT t.id AS id, t.name AS name, ''{0}'' AS category, {1} AS hvType, '''' AS uuid, ''{2}'' AS type, {3} AS subtype " +
            "FROM {4} AS t " +
            " WHERE  t.id {5} in " +
            "( select cast(replace(jsi.SourceVid, ''{6}'', '''') as int) as vid " +
            " from JobSourceInfos as jsi " +
            " left join JobObjects as jo on jsi.JobId = jo.JobId " +
            "left join Jobs as j on jsi.JobId = j.Id " +
            " where jsi.SourceVid like ''{7}'' " +
            " and (j.Type = " + ApiConstants.JOB_TYPE.BACKUP.ordinal() + " OR j.Type = " + ApiConstants.JOB_TYPE.REPLICATION.ordinal() + ") " +
            " group by vid ) {8} {9})";

    /**
     * Shorter form with no subtype column and no additional filter.
     */
    default String buildQueryFromTemplate(boolean findVms, String category, String tableName, String type, int hvType, boolean isUsedAsSource, String searchText) {
        return buildQueryFromTemplate(findVms, category, tableName, type, hvType, null, isUsedAsSource, null, searchText);
    }

    default String buildQueryFromTemplate(boolean findVms, String category, String tableName, String type, int hvType, String subColumnName, boolean isUsedAsSource, String additionalFilter, String searchText) {
        // Without a subtype column, the subtype is the empty literal. Passing isUsedAsSource as
        // false turns the test into not in, which selects rows absent from those jobs. The search
        // clause is added only for a non-empty search text, which is when the DAO binds
        // :searchText.
        String subTypeSelect = !StringUtils.isEmpty(subColumnName) ? subColumnName : "''";
        return MessageFormat.format(findVms ? SAMPLE_VMS : SAMPLE_ITEMS,
                category,
                hvType,
                type,
                subTypeSelect,
                tableName,
                isUsedAsSource ? "" : "not",
                type + "-",
                type + "-%",
                !StringUtils.isEmpty(additionalFilter) ? " and " + additionalFilter : "",
                !StringUtils.isEmpty(searchText) ? " and lower(t.name) like :searchText " : "");
    }

    String buildQueryForProtected(String searchText);

    String buildQueryForUnProtected(String searchText);

    String buildReplicaQuery(String searchText);
}
