/*
 * Runs the global search as one native SQL query over all requested categories. Each category's
 * integration supplies a parenthesized subquery, and the subqueries are joined with UNION ALL.
 * countItems counts the rows of that union, and getItems sorts it, numbers the rows and returns
 * one page capped at the total the caller passes in, so a caller counts first and then fetches.
 * Both queries bind the search text and then let each integration bind its own parameters, and run
 * on the session factory's current session. Result rows become DTOs through a transformer that
 * hands type conversion and extra details back to the integration of each row's category.
 */
package com.company.product.services.globalsearch.mining;

import com.company.product.services.core.facade.DtoHelperService;
import com.company.product.services.globalsearch.GlobalSearchConstants;
import com.company.product.services.globalsearch.mining.dto.GlobalDataItemDto;
import com.company.product.services.globalsearch.mining.dto.call.GetGlobalDataItemRequest;
import com.company.product.services.integration.IntegrationHolder;
import com.company.product.services.integration.IntegrationLocatorService;

import java.math.BigInteger;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.hibernate.SessionFactory;
import org.hibernate.query.Query;
import org.hibernate.transform.ResultTransformer;
import org.springframework.stereotype.Repository;

@Repository
public class GlobalDataMiningDao {
    private final IntegrationLocatorService integrationLocatorService;
    private final SessionFactory sessionFactory;

    /**
     * The inner select lists the seven columns each subquery must return, in this order; the
     * transformer reads them by position, and rnum comes eighth.
     */
    private static final String SELECT_ITEMS_TEMPLATE =
            "Select * from " +
                    "(SELECT id, name, category, hvType, uuid, type, subType, row_number() over() as rnum FROM ";
    private static final String COUNT_ITEMS_TEMPLATE = "SELECT COUNT(*) FROM ";

    private static final String UNION_ALL = " UNION ALL ";

    private static final String ORDER_BY = " order by ";

    /**
     * Builds the union body from one subquery per requested category. A category is skipped with
     * no error when no integrations are registered or when its lookup or buildQuery throws, so the
     * union holds only the categories that produced SQL; with none, the result is an empty string.
     */
    private String buildSubQueriesForSelect(GetGlobalDataItemRequest request) {
        List<String> queries = new ArrayList<>();
        request.getCategories().stream().forEach(item -> {
            IntegrationHolder<GlobalSearchDataMining> integrations = integrationLocatorService.getIntegrations(GlobalSearchDataMining.class);
            if (integrations != null && CollectionUtils.isNotEmpty(integrations.getIntegrations())) {
                try {
                    queries.add(integrations.get(item).buildQuery(request.getSearchText()));
                } catch (Throwable ignored) {
                }
            }
        });
        return String.join(UNION_ALL, queries);
    }

    /**
     * Returns the page described by the filter's start and count, with totalCount capping the
     * upper bound: with start 20, count 10 and totalCount 25, the rows with rnum 21 to 25 come
     * back.
     */
    public List<GlobalDataItemDto> getItems(GetGlobalDataItemRequest request, long totalCount) {
        String sort = request.getFilter().getSort();
        // only plain column names may go into the ORDER BY clause
        if (!sort.matches("\\w+")) {
            sort = "name";
        }
        // When sorting by another column, name in the same direction breaks ties; for example,
        // sorting by category ascending gives order by category ASC, name ASC. Sorting by name
        // needs no second key.
        String extraSort = !sort.equals("name") ?
                ", name " + (request.getFilter().getSortAsc() ? "ASC" : "DESC") : "";

        StringBuilder queryBuilder = new StringBuilder(SELECT_ITEMS_TEMPLATE);

        // Pages are the rows with start < rnum <= end. The rows are sorted in a derived table
        // first, so rnum follows the requested order.
        queryBuilder
                .append(" ( SELECT * FROM ( ").append(buildSubQueriesForSelect(request)).append(" ) as temp ")
                .append(ORDER_BY + sort + " ")
                .append(request.getFilter().getSortAsc() ? "ASC" : "DESC")
                .append(extraSort)
                .append(" ) as sorted ) as items ")
                .append("WHERE rnum > :start AND rnum <= :end ")
                .append("ORDER BY rnum ");

        Query nativeQuery = (Query) sessionFactory
                .getCurrentSession()
                .createSQLQuery(queryBuilder.toString());

        nativeQuery.setParameter("start", request.getFilter().getStart());
        nativeQuery.setParameter("end", Math.min(totalCount, (request.getFilter().getStart() + request.getFilter().getCount())));
        // The search text is bound only when it is not blank, since the subqueries reference
        // :searchText only when given a search text.
        if (StringUtils.isNotBlank(request.getSearchText())) {
            nativeQuery.setParameter("searchText", request.getSearchText());
        }
        // Each category's integration may bind parameters that its own subquery adds; this runs
        // after the shared parameters are set.
        setExtraParameters(request, nativeQuery);
        return nativeQuery.setResultTransformer(new GlobalDataMiningDao.ItemInfoTransformer()).list();
    }

    /**
     * Counts the rows of the same union, bound with the same parameters as getItems, so the result
     * can be passed to getItems as totalCount.
     */
    public long countItems(GetGlobalDataItemRequest request) {
        StringBuilder queryBuilder = new StringBuilder(COUNT_ITEMS_TEMPLATE);

        queryBuilder.append(" ( ").append(buildSubQueriesForSelect(request)).append(" ) as countedItems");

        Query nativeQuery = (Query) sessionFactory
                .getCurrentSession()
                .createSQLQuery(queryBuilder.toString());

        if (StringUtils.isNotBlank(request.getSearchText())) {
            nativeQuery.setParameter("searchText", request.getSearchText());
        }
        setExtraParameters(request, nativeQuery);

        Object o = nativeQuery.list().get(0);
        // The driver may return the count as BigInteger or Integer; both are widened to long.
        return (o instanceof BigInteger ? ((BigInteger) o).longValue() : (long) ((Integer) o).intValue());
    }

    private GlobalSearchDataMining getIntegration(GlobalSearchConstants.CATEGORY category){
        return integrationLocatorService.getIntegrations(GlobalSearchDataMining.class).get(category);
    }

    /**
     * Converts the category name to the CATEGORY enum before the lookup, so result rows, which
     * carry the category as text, can find their integration.
     */
    private GlobalSearchDataMining getIntegration(String category){
        return integrationLocatorService.getIntegrations(GlobalSearchDataMining.class).get(
                DtoHelperService.convertTo(GlobalSearchConstants.CATEGORY.class, category));
    }

    /**
     * A failure in one category's binding is swallowed, so the other categories still bind theirs.
     */
    private void setExtraParameters(GetGlobalDataItemRequest request, Query nativeQuery) {
        request.getCategories().stream().forEach(item -> {
            try {
                getIntegration(item).setExtraParameter(request, nativeQuery);
            } catch (Throwable ignored) {
            }
        });
    }

    /**
     * Reads each row by position as id, name, category, hvType, uuid, type and subType, and
     * ignores the trailing rnum. It is an inner class so that it can use the enclosing DAO's
     * getIntegration.
     */
    private class ItemInfoTransformer implements ResultTransformer {
        @Override
        public Object transformTuple(Object[] tuple, String[] aliases) {
            String category = (String) tuple[2];
            // The id arrives as BigInteger or Long depending on the column type and is widened to
            // long either way.
            GlobalDataItemDto globalDataItemDto = new GlobalDataItemDto()
                    .setId(tuple[0] instanceof BigInteger ? ((BigInteger) tuple[0]).longValue() : (long) ((Long) tuple[0]))
                    .setName((String) tuple[1])
                    .setCategory(category)
                    .setHvType(convertToHvTypeString(category, tuple[3]))
                    .setUuid((String) tuple[4])
                    .setType(convertType(tuple[5], category))
                    .setSubType(convertSubType(tuple[6], category));

            // Runs after the basic fields are set, so the integration can use them, such as the
            // uuid, to add category-specific details.
            getIntegration(category).setSpecificInfo(globalDataItemDto);

            return globalDataItemDto;
        }

        @Override
        public List transformList(List collection) {
            // Rows are already DTOs, so the list is returned as is and keeps the rnum order.
            return collection;
        }

        private String convertToHvTypeString(String category, Object hvTypeObj){
            return getIntegration(category).convertToHvTypeString(hvTypeObj);
        }

        private String convertSubType(Object subType, String category){
            return getIntegration(category).convertSubType(subType);
        }

        private String convertType(Object type, String category){
            return getIntegration(category).convertType(type);
        }
    }

    public GlobalDataMiningDao(IntegrationLocatorService integrationLocatorService, SessionFactory sessionFactory) {
        this.integrationLocatorService = integrationLocatorService;
        this.sessionFactory = sessionFactory;
    }
}
