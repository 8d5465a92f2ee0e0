/*
 * Builds the global-search subquery for physical transporter hosts: RemoteNodes rows whose type is
 * the PHYSICAL ordinal, shaped into the shared column set with a fixed category, a fixed type and
 * the NONE hvType.
 */
package com.company.product.services.globalsearch.mining.physicalmachineagent;

import com.company.product.api.constants.ApiConstants;
import com.company.product.constants.CommonConstants;
import com.company.product.services.globalsearch.GlobalSearchConstants;
import com.company.product.services.globalsearch.mining.GlobalSearchDataMining;
import com.company.product.services.transporter.transporterHost.model.TransporterHost;
import com.company.product.utils.StringUtils;

import org.springframework.stereotype.Service;

@Service
public class GlobalSearchPhysicalMachineAgentMiningIntegration implements GlobalSearchDataMining {
    private static final String FROM_TRANSPORTER = "(SELECT o.id AS id, o.name AS name, '" + GlobalSearchConstants.CATEGORY.PHYSICAL_MACHINE_AGENT.toString() + "' AS category, '" + CommonConstants.HvType.NONE.ordinal() + "' AS hvType, '' AS uuid, '" + ApiConstants.TYPE.TRANSPORTER.toString() + "' AS type, '' AS subType FROM " + "RemoteNodes" + " AS o WHERE o.type = " + TransporterHost.TYPE.PHYSICAL.ordinal();
    /**
     * Starts with AND because FROM_TRANSPORTER already ends in a WHERE on node type. A host
     * matches if its lowercased name or host matches the bound :searchText pattern.
     */
    private static final String WHERE_TRANSPORTER = " AND (lower(o.name) like :searchText or lower(o.host) like :searchText) ";
    @Override
    public String buildQuery(String searchText) {
        // With no search text, every physical host is returned and no :searchText placeholder is
        // present.
        return StringUtils.isEmpty(searchText) ? FROM_TRANSPORTER + " )" : FROM_TRANSPORTER + WHERE_TRANSPORTER + " )";
    }
}
