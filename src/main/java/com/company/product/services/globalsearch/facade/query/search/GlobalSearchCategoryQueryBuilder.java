/*
 * Base for category search builders: callers chain setSearchText, setLimit and setOrder, then
 * getResults asks the subclass's buildQuery for a query, caps its rows at limit, binds the
 * searchText parameter and maps each row through a transformer tagged with getCategory. Setters
 * must run before getResults because buildQuery and unionSqlQueriesAndOrderByName read searchText
 * and order.
 */
package com.company.product.services.globalsearch.facade.query.search;

import com.company.product.api.constants.ApiConstants;
import com.company.product.api.services.globalsearch.dto.ItemDto;
import com.company.product.services.core.annotations.NN;
import com.company.product.services.integration.IntegrationLocatorService;

import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.hibernate.Query;
import org.hibernate.SessionFactory;
import org.hibernate.transform.ResultTransformer;

/**
 * Implementation of builder pattern to build the query
 */
public abstract class GlobalSearchCategoryQueryBuilder {

    /**
     * Spaces on both sides keep joined subqueries from running together; SQL union also drops
     * duplicate rows across them.
     */
    private static final String UNION_SQL = " union ";
    /**
     * Must match the :searchText placeholder that subquery SQL adds when search text is present.
     */
    private static final String SEARCH_TEXT_PARAM = "searchText";

    /**
     * Sorting order
     */
    protected enum Order {
        /**
         * The lowercase strings are appended directly into the ORDER BY clause.
         */
        ASC("asc"), DESC("desc");

        private String type;

        private Order(String type) {
            this.type = type;
        }

        public String getType() {
            return type;
        }
    }

    /**
     * Hibernate session factory object
     */
    protected SessionFactory sessionFactory;
    protected IntegrationLocatorService integrationLocatorService;
    /**
     * Text being searched
     */
    protected String searchText;
    /**
     * Maximum number of results
     */
    protected int limit;
    /**
     * Sorting order of the results
     */
    protected Order order = Order.ASC;

    public GlobalSearchCategoryQueryBuilder(IntegrationLocatorService integrationLocatorService, SessionFactory sessionFactory) {
        this.integrationLocatorService = integrationLocatorService;
        this.sessionFactory = sessionFactory;
    }

    public GlobalSearchCategoryQueryBuilder setSessionFactory(SessionFactory sessionFactory) {
        this.sessionFactory = sessionFactory;
        return this;
    }

    public GlobalSearchCategoryQueryBuilder setSearchText(String searchText) {
        this.searchText = searchText;
        return this;
    }

    public GlobalSearchCategoryQueryBuilder setOrder(Order order) {
        this.order = order;
        return this;
    }

    /**
     * Set the limit of number of results
     */
    public GlobalSearchCategoryQueryBuilder setLimit(int limit) {
        this.limit = limit;
        return this;
    }

    /**
     * Needs to be implemented in implementation classes
     */
    protected abstract Query buildQuery();

    /**
     * Implementation classes should give info about category
     */
    protected abstract ApiConstants.GLOBAL_SEARCH_CATEGORY getCategory();

    /**
     * Returns list of results
     */
    public List<ItemDto> getResults() {
        Query query = buildQuery();
        query.setMaxResults(limit);
        // Bound only when non-empty, in step with subqueries that add the like :searchText clause
        // only then; the two conditions must stay identical.
        if (!StringUtils.isEmpty(searchText)) {
            query.setParameter(GlobalSearchCategoryQueryBuilder.SEARCH_TEXT_PARAM, searchText);
        }
        return query.setResultTransformer(getResultTransformer()).list();
    }

    /**
     * Returns the transformer that converts result rows into item DTOs
     */
    protected ResultTransformer getResultTransformer() {
        // A new transformer per call, carrying the category and locator for subtype lookup.
        return new GlobalSearchCategoryResultTransformer(getCategory(), integrationLocatorService);
    }

    /**
     * Wraps all subqueries in one outer select sorted by case-folded name, then id; only id takes
     * the chosen direction. Example: queries A and B with DESC give " select * from (A union B )
     * as foo order by lower(name), id desc".
     */
    protected String unionSqlQueriesAndOrderByName(@NN String... queries) {
        String unionSqlQuery = " select * from (";
        unionSqlQuery += StringUtils.join(queries, UNION_SQL);
        unionSqlQuery += " ) as foo order by lower(name), id " + order.getType();
        return unionSqlQuery;
    }
}
