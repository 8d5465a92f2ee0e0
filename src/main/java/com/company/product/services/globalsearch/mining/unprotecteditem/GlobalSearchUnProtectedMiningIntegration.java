/*
 * Builds the unprotected-items part of global search by asking every registered hypervisor query
 * builder for its own subquery and joining the results with UNION ALL.
 */
package com.company.product.services.globalsearch.mining.unprotecteditem;

import com.company.product.services.globalsearch.mining.GlobalSearchDataMining;
import com.company.product.services.globalsearch.mining.GlobalSearchHypervisorQueryBuilder;
import com.company.product.services.integration.IntegrationLocatorService;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.springframework.stereotype.Service;

@Service
public class GlobalSearchUnProtectedMiningIntegration implements GlobalSearchDataMining {

    private final IntegrationLocatorService integrationLocatorService;

    @Override
    public String buildQuery(String searchText) {
        List<String> hvSearches = new ArrayList<>();
        // The search text is passed on even when empty, so each builder decides how to handle it.
        Collection<GlobalSearchHypervisorQueryBuilder> queryHypervisors = integrationLocatorService.getIntegrations(
                GlobalSearchHypervisorQueryBuilder.class).getIntegrations();
        for (GlobalSearchHypervisorQueryBuilder queryHypervisor : queryHypervisors) {
            String searchQuery = queryHypervisor.buildQueryForUnProtected(searchText);
            // A builder returns null to contribute nothing; if none contribute, the joined result
            // is an empty string, and UNION ALL keeps duplicate rows across builders.
            if (searchQuery != null)
                hvSearches.add(searchQuery);
        }
        return String.join(" UNION ALL ", hvSearches);
    }

    public GlobalSearchUnProtectedMiningIntegration(IntegrationLocatorService integrationLocatorService) {
        this.integrationLocatorService = integrationLocatorService;
    }
}
