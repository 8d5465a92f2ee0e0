/*
 * Assembles the protected-items search by asking every registered
 * GlobalSearchHypervisorQueryBuilder for its fragment and joining the non-null ones with UNION
 * ALL, so each hypervisor integration contributes its own rows.
 */
package com.company.product.services.globalsearch.mining.protecteditem;

import com.company.product.services.globalsearch.mining.GlobalSearchDataMining;
import com.company.product.services.globalsearch.mining.GlobalSearchHypervisorQueryBuilder;
import com.company.product.services.integration.IntegrationLocatorService;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.springframework.stereotype.Service;

@Service
public class GlobalSearchProtectedMiningIntegration implements GlobalSearchDataMining {

    private final IntegrationLocatorService integrationLocatorService;

    @Override
    public String buildQuery(String searchText) {
        List<String> queries = new ArrayList<>();
        Collection<GlobalSearchHypervisorQueryBuilder> integrations =
                integrationLocatorService.getIntegrations(GlobalSearchHypervisorQueryBuilder.class).getIntegrations();
        for (GlobalSearchHypervisorQueryBuilder integration : integrations) {
            String sql = integration.buildQueryForProtected(searchText);
            // A null result lets an integration opt out. With no fragments the method returns an
            // empty string, and with a single fragment there is no UNION ALL.
            if (sql != null) {
                queries.add(sql);
            }
        }
        return String.join(" UNION ALL ", queries);
    }

    public GlobalSearchProtectedMiningIntegration(IntegrationLocatorService integrationLocatorService) {
        this.integrationLocatorService = integrationLocatorService;
    }
}
