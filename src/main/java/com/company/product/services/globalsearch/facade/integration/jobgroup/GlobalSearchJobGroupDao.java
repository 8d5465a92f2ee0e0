/*
 * Runs the job-and-group name search by building a fresh GlobalSearchJobGroupQueryBuilder for each
 * call from the injected locator and Hibernate session factory. The builder holds the search
 * state, so a new one per call keeps separate calls from sharing it.
 */
package com.company.product.services.globalsearch.facade.integration.jobgroup;

import com.company.product.api.services.globalsearch.dto.ItemDto;
import com.company.product.services.globalsearch.facade.GlobalSearchServiceException;
import com.company.product.services.globalsearch.facade.integration.jobgroup.query.search.GlobalSearchJobGroupQueryBuilder;
import com.company.product.services.integration.IntegrationLocatorService;
import com.company.product.services.job.management.core.model.Job;

import java.util.List;

import org.hibernate.SessionFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Repository;

@Repository
public class GlobalSearchJobGroupDao {

    @Autowired
    private IntegrationLocatorService integrationLocatorService;
    @Autowired
    private SessionFactory sessionFactory;

    /**
     * Job types, search text and limit are all set on the builder before getResults runs the
     * query; any Throwable, Hibernate errors included, comes back as GlobalSearchServiceException.
     */
    public List<ItemDto> searchByName(final String searchText, List<Job.TYPE> jobTypes, int limit) throws GlobalSearchServiceException {
        try {
            return new GlobalSearchJobGroupQueryBuilder(integrationLocatorService, sessionFactory)
                    .setJobTypes(jobTypes)
                    .setSearchText(searchText)
                    .setLimit(limit)
                    .getResults();
        } catch (Throwable t) {
            throw new GlobalSearchServiceException(t);
        }
    }
}
