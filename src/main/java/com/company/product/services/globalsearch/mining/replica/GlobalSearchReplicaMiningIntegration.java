/*
 * Assembles the replica search from every registered GlobalSearchHypervisorQueryBuilder: each
 * builder's buildReplicaQuery fragment is collected, and the non-null ones are joined with UNION
 * ALL.
 */
package com.company.product.services.globalsearch.mining.replica;

import com.company.product.services.globalsearch.mining.GlobalSearchDataMining;
import com.company.product.services.globalsearch.mining.GlobalSearchHypervisorQueryBuilder;
import com.company.product.services.integration.IntegrationLocatorService;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.springframework.stereotype.Service;

@Service
public class GlobalSearchReplicaMiningIntegration implements GlobalSearchDataMining {

    private final IntegrationLocatorService integrationLocatorService;

    @Override
    public String buildQuery(String searchText) {
        List<String> queries = new ArrayList<>();
        // The integrations are fetched from the locator on each call rather than cached in a
        // field.
        Collection<GlobalSearchHypervisorQueryBuilder> integrations =
                integrationLocatorService.getIntegrations(GlobalSearchHypervisorQueryBuilder.class).getIntegrations();
        for (GlobalSearchHypervisorQueryBuilder integration : integrations) {
            String sql = integration.buildReplicaQuery(searchText);
            // Skipping null lets an integration opt out. No fragments yields an empty string, and
            // a single fragment yields no UNION ALL.
            if (sql != null) {
                queries.add(sql);
            }
        }
        return String.join(" UNION ALL ", queries);
    }

    public GlobalSearchReplicaMiningIntegration(IntegrationLocatorService integrationLocatorService) {
        this.integrationLocatorService = integrationLocatorService;
    }
}
