package com.company.product.services.globalsearch.facade.query.search;

import com.company.product.api.constants.ApiConstants;
import com.company.product.services.core.annotations.N;
import com.company.product.services.core.annotations.NN;

import java.util.List;

import org.apache.commons.lang3.StringUtils;

/**
 * Builds the SQL text for category searches. Each branch yields id, name, object type, hypervisor
 * type and an optional subtype, in that column order.
 */
public interface GlobalSearchCategoryQuery {

    /**
     * Creates a search query for categories on which queries can be run. Extending classes must realize this method.
     * The query should include all fields: id, name, and the second text, third has to be hvtype
     */
    List<String> buildSqlQueries(String searchText);


    /**
     * Build the SQL query for finding Vms registered to {table} by jobs
     *
     * @param table             {Vm | EsxVm}, The table name
     * @param type              {VM | ESX-VM}, The object type (in JobObjects.SourceVid)
     * @param hvType            {HvType.HYPERV | HvType.VSPHERE}, The hypervisor type
     * @param subTypeColumnName The subtype column name (e.g., ServerType)
     * @param isUsedAsSource    {true | false}, We build the query for vm
     *                          which {used | NOT_used} as a SOURCE for replication job
     */
    default String buildSqlQueryFindVmsByBackupOrReplicationJobs(@NN String table, @NN String type, @NN String hvType,
                                                                 @N String searchText, @N String subTypeColumnName,
                                                                 boolean isUsedAsSource) {
        // A null additionalFilter adds no extra condition.
        return buildSqlQueryFindVmsByBackupOrReplicationJobs(table, type, hvType, searchText, subTypeColumnName, isUsedAsSource, null);
    }

    default String buildSqlQueryFindVmsByBackupOrReplicationJobs(@NN String table, @NN String type, @NN String hvType, @N String searchText,
                                                                 @N String subTypeColumnName, boolean isUsedAsSource,
                                                                 @N String additionalFilter) {

        StringBuilder sb = new StringBuilder();

        // type and hvType are emitted as string literals in every row, so the transformer receives
        // hvType as a String.
        sb.append(" select t.id, t.name, '" + type + "' as vmtype, '" + hvType + "' as hvtype");
        if (!StringUtils.isEmpty(subTypeColumnName)) {
            sb.append(", t." + subTypeColumnName);
        } else {
            // Without a subtype column, a typed NULL keeps the column count and type equal to the
            // other union branches.
            sb.append(", cast(NULL as int)");
        }
        sb.append(" from " + table + " as t ");
        // true gives "in" and false gives "not in", selecting VMs that are or are not sources of
        // such jobs.
        sb.append(" where t.id " + (isUsedAsSource ? "" : "not") + " in (");
        // collect list of source Vm ids
        sb.append(" select cast(replace(jo.SourceVid, '" + type + "-', '') as int) as vmid ");
        sb.append(" from JobObjects as jo ");
        sb.append(" left join Jobs as j on jo.JobId = j.Id ");
        sb.append(" where jo.SourceVid like '" + type + "-%' ");
        // TODO: Add filter by HVType (Job.HostId)
        sb.append(" and (j.Type = " + ApiConstants.JOB_TYPE.BACKUP.ordinal() + " OR j.Type = " + ApiConstants.JOB_TYPE.REPLICATION.ordinal() + " OR j.Type = " + ApiConstants.JOB_TYPE.REAL_TIME_REPLICATION.ordinal() + ") ");
        // Grouping by vmid yields each source id once.
        sb.append(" group by vmid ");
        sb.append(") ");

        if (!StringUtils.isEmpty(additionalFilter)) {
            // additionalFilter is appended as raw SQL after "and". It must be a complete
            // condition, and it may refer to the alias t.
            sb.append(" and " + additionalFilter);
        }

        if (!StringUtils.isEmpty(searchText)) {
            // The placeholder appears only when searchText is non-empty, the same check getResults
            // uses before binding it. lower() applies to the column only; the bound value is used
            // as given.
            sb.append(" and lower(t.name) like :searchText");
        }

        return sb.toString();
    }

    /**
     * Build the SQL query for finding items registered to {table} by jobs
     *
     * @param table             The table name
     * @param type              {VM | ESX-VM}, The object type (in JobSourceInfos.SourceVid)
     * @param hvType            {HvType.HYPERV | HvType.VSPHERE}, The hypervisor type
     * @param subTypeColumnName The subtype column name (e.g., ServerType)
     * @param isUsedAsSource    {true | false}, We build the query for vm
     *                          which {used | NOT_used} as a SOURCE for replication job
     */
    default String buildSqlQueryFindItemsByBackupOrReplicationJobs(@NN String table, @NN String type, @NN String hvType,
                                                                   @N String searchText, @N String subTypeColumnName, boolean isUsedAsSource) {
        return buildSqlQueryFindItemsByBackupOrReplicationJobs(table, type, hvType, searchText, subTypeColumnName, isUsedAsSource, null);
    }

    /**
     * Same shape as the Vm variant, but source ids come from JobSourceInfos rather than
     * JobObjects.
     */
    default String buildSqlQueryFindItemsByBackupOrReplicationJobs(@NN String table, @NN String type, @NN String hvType, @N String searchText,
                                                                   @N String subTypeColumnName, boolean isUsedAsSource, @N String additionalFilter) {

        StringBuilder sb = new StringBuilder();

        sb.append(" select t.id, t.name as name, '" + type + "' as vmtype, '" + hvType + "' as hvtype");
        if (!StringUtils.isEmpty(subTypeColumnName)) {
            sb.append(", t." + subTypeColumnName);
        } else {
            sb.append(", cast(NULL as int)");
        }
        sb.append(" from " + table + " as t ");
        sb.append(" where t.id " + (isUsedAsSource ? "" : "not") + " in (");
        // collect list of source Vm ids
        sb.append(" select cast(replace(jsi.SourceVid, '" + type + "-', '') as int) as vmid ");
        sb.append(" from JobSourceInfos as jsi ");
        sb.append(" left join JobObjects as jo on jsi.JobId = jo.JobId ");
        sb.append(" left join Jobs as j on jsi.JobId = j.Id ");
        sb.append(" where jsi.SourceVid like '" + type + "-%' ");
        // TODO: Add filter by HVType (Job.HostId)
        sb.append(" and (j.Type = " + ApiConstants.JOB_TYPE.BACKUP.ordinal() + " OR j.Type = " + ApiConstants.JOB_TYPE.REPLICATION.ordinal() + " OR j.Type = " + ApiConstants.JOB_TYPE.REAL_TIME_REPLICATION.ordinal() + ") ");
        // Grouping by vmid yields each source id once and closes the subquery.
        sb.append(" group by vmid) ");

        if (!StringUtils.isEmpty(additionalFilter)) {
            sb.append(" and " + additionalFilter);
        }

        if (!StringUtils.isEmpty(searchText)) {
            sb.append(" and lower(t.name) like :searchText");
        }
        return sb.toString();
    }
}
