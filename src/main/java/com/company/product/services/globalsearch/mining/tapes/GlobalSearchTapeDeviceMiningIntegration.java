/*
 * Builds the tape-device part of global search as a parenthesised SQL subquery with the same
 * column set as the other search sources, filtered by device or location name when search text is
 * given. The device's numeric type travels as subType text, and convertSubType turns it back into
 * a TapeDevice.TYPE name.
 */
package com.company.product.services.globalsearch.mining.tapes;

import com.company.product.api.constants.ApiConstants;
import com.company.product.services.globalsearch.GlobalSearchConstants;
import com.company.product.services.globalsearch.mining.GlobalSearchDataMining;
import com.company.product.services.tape.device.core.model.TapeDevice;
import com.company.product.utils.StringUtils;

import org.springframework.stereotype.Service;

@Service
public class GlobalSearchTapeDeviceMiningIntegration implements GlobalSearchDataMining {
    private static final String FROM = "(SELECT o.id AS id, " +
            "o.name as name, '" + GlobalSearchConstants.CATEGORY.TAPE_DEVICE.toString() + "' AS category, 0 AS hvType, " +
            "'' AS uuid, '" + ApiConstants.TYPE.TAPE_DEVICE.toString() + "' AS type, " +
            "to_char(o.type, 'FM999999999999999999') AS subType FROM " +
            "TapeDevices" + " AS o " +
            " LEFT JOIN  " + "TapeLocations" + " t3 on o.TapeLocationId = t3.id ";

    private static final String WHERE = " WHERE ( " +
            "lower(o.name) like :searchText  OR " +
            " lower(t3.name) like :searchText " +
            ")";

    @Override
    public String buildQuery(String searchQuery) {
        String result = "";
        if (StringUtils.isEmpty(searchQuery)) {
            result = FROM + " )";
        } else {
            result = FROM + WHERE + " )";
        }
        return result;
    }

    @Override
    public String convertToHvTypeString(Object obj) {
        return "TAPES";
    }

    @Override
    public String convertSubType(Object value) {
        String result = "";
        try {
            // Reads the text as an ordinal into TapeDevice.TYPE; text that cannot be parsed gives
            // an empty string.
            int i = Integer.parseInt((String) value);
            return TapeDevice.TYPE.values()[i].toString();
        } catch (NumberFormatException ex) {
            result = "";
        }
        return result;
    }
}
