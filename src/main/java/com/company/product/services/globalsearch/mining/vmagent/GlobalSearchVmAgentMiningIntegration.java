/*
 * Builds the VM-agent part of global search as a parenthesised SQL subquery over RemoteNodes,
 * limited to nodes of the VM agent type, which are rows the transporter source leaves out.
 * buildQuery appends a name or host filter only when search text is given.
 */
package com.company.product.services.globalsearch.mining.vmagent;

import com.company.product.api.constants.ApiConstants;
import com.company.product.constants.CommonConstants;
import com.company.product.services.globalsearch.GlobalSearchConstants;
import com.company.product.services.globalsearch.mining.GlobalSearchDataMining;
import com.company.product.services.transporter.transporterHost.model.TransporterHost;
import com.company.product.utils.StringUtils;

import org.springframework.stereotype.Service;

@Service
public class GlobalSearchVmAgentMiningIntegration implements GlobalSearchDataMining {
    /**
     * Category is VM_AGENT while type reuses TRANSPORTER, and hvType is the NONE ordinal as quoted
     * text.
     */
    private static final String FROM_TRANSPORTER = "(SELECT o.id AS id, o.name AS name, '" + GlobalSearchConstants.CATEGORY.VM_AGENT.toString()
            + "' AS category, '" + CommonConstants.HvType.NONE.ordinal()
            + "' AS hvType, '' AS uuid, '" + ApiConstants.TYPE.TRANSPORTER.toString()
            + "' AS type, '' AS subType FROM "
            + "RemoteNodes" + " AS o WHERE o.type" + " = " + TransporterHost.TYPE.VMAGENT.ordinal();
    /**
     * Begins with AND since the base query already has a WHERE on the node type.
     */
    private static final String WHERE_TRANSPORTER = " AND (lower(o.name) like :searchText or lower(o.host) like :searchText) ";

    @Override
    public String buildQuery(String searchQuery) {
        String result;
        if (StringUtils.isEmpty(searchQuery)) {
            result = FROM_TRANSPORTER + " )";
        } else {
            result = FROM_TRANSPORTER
                    + WHERE_TRANSPORTER + " )";
        }
        return result;
    }
}
