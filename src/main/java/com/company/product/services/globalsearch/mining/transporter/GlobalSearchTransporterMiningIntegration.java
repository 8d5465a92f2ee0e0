/*
 * Builds the transporter part of global search as a parenthesised SQL subquery over RemoteNodes.
 * It leaves out nodes whose type is the VM agent or physical ordinal, and buildQuery appends a
 * name or host filter only when search text is given.
 */
package com.company.product.services.globalsearch.mining.transporter;

import com.company.product.api.constants.ApiConstants;
import com.company.product.constants.CommonConstants;
import com.company.product.services.globalsearch.GlobalSearchConstants;
import com.company.product.services.globalsearch.mining.GlobalSearchDataMining;
import com.company.product.services.transporter.transporterHost.model.TransporterHost;
import com.company.product.utils.StringUtils;

import org.springframework.stereotype.Service;

@Service
public class GlobalSearchTransporterMiningIntegration implements GlobalSearchDataMining {

    private static final String FROM_TRANSPORTER = "(SELECT o.id AS id, o.name AS name, '"
            + GlobalSearchConstants.CATEGORY.TRANSPORTER.toString() + "' AS category, '"
            + CommonConstants.HvType.NONE.ordinal() + "' AS hvType, "
            + "'' AS uuid, '" + ApiConstants.TYPE.TRANSPORTER.toString() + "' AS type, "
            + "'' AS subType FROM "
            + "RemoteNodes" + " AS o "
            + " WHERE o.type" + " <> " + TransporterHost.TYPE.VMAGENT.ordinal()
            + " AND o.type" + " <> " + TransporterHost.TYPE.PHYSICAL.ordinal();

    /**
     * Starts with AND because FROM_TRANSPORTER already ends in a WHERE clause.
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
