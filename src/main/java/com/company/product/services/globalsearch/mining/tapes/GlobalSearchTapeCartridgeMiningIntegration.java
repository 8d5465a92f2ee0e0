/*
 * Builds the tape-cartridge part of global search as a parenthesised SQL subquery that returns the
 * shared columns id, name, category, hvType, uuid, type and subType. buildQuery adds the text
 * filter only when search text is given, and convertSubType maps a numeric string to a tape device
 * type.
 */
package com.company.product.services.globalsearch.mining.tapes;

import com.company.product.api.constants.ApiConstants;
import com.company.product.services.globalsearch.GlobalSearchConstants;
import com.company.product.services.globalsearch.mining.GlobalSearchDataMining;
import com.company.product.services.tape.device.core.model.TapeDevice;
import com.company.product.utils.StringUtils;

import org.springframework.stereotype.Service;

@Service
public class GlobalSearchTapeCartridgeMiningIntegration implements GlobalSearchDataMining{
    /**
     * Opens with a parenthesis that buildQuery closes; a null name becomes an empty string, and
     * hvType, uuid and subType are fixed values.
     */
    private static final String FROM = "(SELECT o.id AS id, " +
            " CASE WHEN o.name is not null then o.name ELSE '' END " +
            "as name, '" + GlobalSearchConstants.CATEGORY.TAPE_CARTRIDGE.toString() + "' AS category, 0 AS hvType, " +
            "'' AS uuid, '" + ApiConstants.TYPE.TAPE_CARTRIDGE.toString() + "' AS type, '' AS subType FROM " +
            "TapeCartridges" + " AS o " +
            " LEFT JOIN  " + "TapeMediaPools" + " t2 on o.TapeMediaPoolId = t2.id" +
                    " LEFT JOIN  " + "TapeLocations" + " t3 on o.TapeLocationId = t3.id ";

    /**
     * Matches on uuid, name, barcode, pool name or location name; the left joins let a cartridge
     * with no pool or location still match on its own columns.
     */
    private static final String WHERE = " WHERE ( " +
              "lower(o.uuid) like :searchText  OR " +
              " lower(o.name) like :searchText  OR " +
              " lower(o.barcode) like :searchText  OR " +
              " lower(t2.name) like :searchText  OR " +
              " lower(t3.name) like :searchText " +
            ")";

    @Override
    public String buildQuery(String searchQuery){
        String result = "";
        if (StringUtils.isEmpty(searchQuery)) {
            result = FROM + " )";
        } else {
            result = FROM + WHERE + " )";
        }
        return result;
    }

    @Override
    public String convertToHvTypeString(Object obj){
        return "TAPES";
    }

    @Override
    public String convertSubType(Object value){
        String result = "";
        try{
            // For example "1" selects TapeDevice.TYPE.values()[1], while non-numeric text such as
            // "" ends in the catch and gives an empty string.
            int i = Integer.parseInt((String)value);
            return TapeDevice.TYPE.values()[i].toString();
        }catch (NumberFormatException ex){
            result = "";
        }
        return result;

    }
}
