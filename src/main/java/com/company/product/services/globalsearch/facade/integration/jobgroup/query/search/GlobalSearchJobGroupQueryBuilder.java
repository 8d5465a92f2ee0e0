/*
 * Builds and runs one native SQL query that finds jobs and groups by name. The job select and the
 * group select each yield five columns in the same order: id, name, type literal, hv type and sub
 * type. GlobalSearchJobGroupResultTransformer reads these columns by position. Callers set
 * jobTypes and the inherited searchText and limit before getResults, which builds the SQL, binds
 * only the parameters it contains and maps each row to an ItemDto.
 */
package com.company.product.services.globalsearch.facade.integration.jobgroup.query.search;

import com.company.product.api.constants.ApiConstants;
import com.company.product.api.services.globalsearch.dto.ItemDto;
import com.company.product.constants.CommonConstants;
import com.company.product.services.globalsearch.facade.query.search.GlobalSearchCategoryQueryBuilder;
import com.company.product.services.integration.IntegrationLocatorService;
import com.company.product.services.job.management.core.model.Job;

import java.util.List;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.hibernate.Query;
import org.hibernate.SessionFactory;
import org.hibernate.transform.ResultTransformer;

public class GlobalSearchJobGroupQueryBuilder extends GlobalSearchCategoryQueryBuilder {

    private static final String SEARCH_TEXT_PARAM = "searchText";
    private static final String JOB_TYPE_PARAM = "jobTypes";

    protected List<Job.TYPE> jobTypes;

    public GlobalSearchJobGroupQueryBuilder(IntegrationLocatorService integrationLocatorService, SessionFactory sessionFactory) {
        super(integrationLocatorService, sessionFactory);
    }

    public List<Job.TYPE> getJobTypes() {
        return jobTypes;
    }

    public GlobalSearchJobGroupQueryBuilder setJobTypes(List<Job.TYPE> jobTypes) {
        this.jobTypes = jobTypes;
        return this;
    }

    @Override
    public Query buildQuery() {
        // Both selects go to the inherited unionSqlQueriesAndOrderByName, and the returned string
        // runs as native SQL in the session factory's current session.
        return sessionFactory
                .getCurrentSession()
                .createSQLQuery(unionSqlQueriesAndOrderByName(buildSqlQueryFindJob(), buildSqlQueryFindGroup()));
    }

    @Override
    public ApiConstants.GLOBAL_SEARCH_CATEGORY getCategory() {
        return ApiConstants.GLOBAL_SEARCH_CATEGORY.JOB_GROUP;
    }

    @Override
    public ResultTransformer getResultTransformer() {
        return new GlobalSearchJobGroupResultTransformer(getCategory());
    }

    private String buildSqlQueryFindJob() {
        StringBuilder sb = new StringBuilder();
        sb.append("select j.id, j.name, '").append(ApiConstants.TYPE.JOB.toString()).append("', j.hvType ")
                .append(", j.type")
                .append(" from ").append("Jobs").append(" as j");
        // A null list drops the type filter entirely; an empty list matches no job.
        boolean hasFilterByJobType = jobTypes != null;
        boolean hasFilterBySearchText = !StringUtils.isEmpty(searchText);
        if (hasFilterBySearchText || hasFilterByJobType) {
            sb.append(" where");
            if (hasFilterBySearchText) {
                sb.append(" lower(j.name) like :").append(SEARCH_TEXT_PARAM);
                if (hasFilterByJobType) {
                    sb.append(" and");
                }
            }
            // Example: searchText "ab%" with an empty jobTypes list gives " where lower(j.name)
            // like :searchText and 1 = 0 ", so no job rows come back while groups can still match
            // by name.
            if (hasFilterByJobType && jobTypes.isEmpty()) {
                sb.append(" 1 = 0 ");
            } else if (hasFilterByJobType) {
                sb.append(" j.type in (:").append(JOB_TYPE_PARAM).append(") ");
            }
        }
        return sb.toString();
    }

    private String buildSqlQueryFindGroup() {
        StringBuilder sb = new StringBuilder();
        // groups have no hv type and no job sub type (-1)
        sb.append(" select g.id, g.name, '").append(ApiConstants.TYPE.GROUP.toString()).append("', ")
                .append(CommonConstants.HvType.NONE.ordinal()).append(", -1")
                .append(" from ").append("Groups").append(" as g");
        // Groups are filtered by name only; jobTypes never limits them.
        if (!StringUtils.isEmpty(searchText)) {
            sb.append(" where lower(g.name) like :").append(SEARCH_TEXT_PARAM);
        }
        return sb.toString();
    }

    @Override
    public List<ItemDto> getResults() {
        Query query = buildQuery();
        query.setMaxResults(limit);
        // The search text is bound as held, with no wildcards or lower-casing added here, while
        // the SQL compares it against the lowercased name.
        if (!StringUtils.isEmpty(searchText)) {
            query.setParameter(SEARCH_TEXT_PARAM, searchText);
        }
        // Binding is skipped for a null or empty list because the SQL then has no :jobTypes
        // placeholder; for an empty list it holds 1 = 0 instead.
        if (jobTypes != null && jobTypes.size() > 0) {
            // Types are bound as enum ordinals, e.g. types with ordinals 0 and 2 bind [0, 2], so
            // j.type has to hold Job.TYPE ordinals.
            List<Integer> params = jobTypes.stream().map(type -> type.ordinal()).collect(Collectors.toList());
            query.setParameterList(JOB_TYPE_PARAM, params);
        }
        return query.setResultTransformer(getResultTransformer()).list();
    }
}
