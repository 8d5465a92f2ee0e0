/*
 * Supplies the SQL fragment that finds jobs and groups for global search. Rows from the Jobs and
 * Groups tables are shaped into the shared column set and joined with UNION ALL. The :jobTypes
 * parameter must be bound through setExtraParameter, and the :searchText placeholder appears only
 * when search text was given. convertSubType later turns the numeric subType string of a job row
 * back into a Job.TYPE name.
 */
package com.company.product.services.globalsearch.mining.jobgroup;

import com.company.product.api.constants.ApiConstants;
import com.company.product.constants.CommonConstants;
import com.company.product.services.globalsearch.GlobalSearchConstants;
import com.company.product.services.globalsearch.mining.GlobalSearchDataMining;
import com.company.product.services.globalsearch.mining.dto.call.GetGlobalDataItemRequest;
import com.company.product.services.job.management.core.model.Job;
import com.company.product.utils.StringUtils;

import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import org.apache.commons.collections4.CollectionUtils;
import org.hibernate.query.Query;
import org.springframework.stereotype.Service;

@Service
public class GlobalSearchJobGroupMiningIntegration implements GlobalSearchDataMining {
    /**
     * Job rows take hvType from the table and carry the numeric job type as subType. The FM format
     * drops the padding that to_char would otherwise add, so type 3 becomes '3', which
     * convertSubType can parse.
     */
    private static final String FROM_JOB = "(SELECT o.id AS id, o.name AS name, '" + GlobalSearchConstants.CATEGORY.JOB_GROUP.toString() + "' AS category, o.hvType AS hvType, '' AS uuid, '" + ApiConstants.TYPE.JOB.toString() + "' AS type, to_char(o.type, 'FM999999999999999999') AS subType FROM " + "Jobs" + " AS o  ";
    /**
     * Group rows have no subtype, so subType is empty and hvType is the NONE ordinal written as a
     * string literal.
     */
    private static final String FROM_GROUP = "(SELECT o.id AS id, o.name AS name, '" + GlobalSearchConstants.CATEGORY.JOB_GROUP.toString() + "' AS category, '" + CommonConstants.HvType.NONE.ordinal() + "' AS hvType, '' AS uuid, '" + ApiConstants.TYPE.GROUP.toString() + "' AS type, '' AS subType FROM " + "Groups" + " AS o  ";
    private static final String WHERE_JOB = " WHERE  ( lower(o.name) like :searchText and o.type in (:jobTypes) )";
    private static final String WHERE_GROUP = " WHERE  ( lower(o.name) like :searchText ) ";

    @Override
    public String buildQuery(String searchText) {
        // With no text, the job half is filtered only by type and the group half returns every
        // group. Both branches close the parenthesised subqueries that FROM_JOB and FROM_GROUP
        // open.
        return StringUtils.isEmpty(searchText) ?
            FROM_JOB + " WHERE (o.type in (:jobTypes)) ) " + " UNION ALL "
                + FROM_GROUP + " ) " : FROM_JOB + WHERE_JOB + " ) " + " UNION ALL "
            + FROM_GROUP + WHERE_GROUP + " ) ";
    }

    @Override
    public String convertSubType(Object type) {
        String result = "";
        try {
            // Expects the subType string produced by FROM_JOB. Group rows carry '', which fails to
            // parse and falls through to the empty result.
            int i = Integer.parseInt((String) type);
            return Job.TYPE.values()[i].toString();
        } catch (NumberFormatException e) {
            // non-numeric sub type maps to an empty string
        }

        return result;
    }

    @Override
    public void setExtraParameter(GetGlobalDataItemRequest request, Query query) {
        List<Job.TYPE> jobTypes = request.getJobTypes();
        // An empty or null list binds [-1] instead, which keeps the IN list non-empty. The job
        // half then matches only rows whose type equals -1.
        if (CollectionUtils.isNotEmpty(jobTypes)) {
            List<Integer> params = jobTypes.stream().map(type -> type.ordinal()).collect(Collectors.toList());
            query.setParameterList("jobTypes", params);
        } else
            query.setParameterList("jobTypes", Arrays.asList(-1));
    }
}
