/*
 * Turns a tape-device search row into an ItemDto. It takes the id, name and literals from the
 * first four columns and uses the name of the TapeDevice.TYPE constant in the fifth column as the
 * subtype.
 */
package com.company.product.services.globalsearch.facade.integration.tapes.query.search;

import com.company.product.api.constants.ApiConstants;
import com.company.product.api.services.globalsearch.dto.ItemDto;
import com.company.product.services.globalsearch.facade.query.search.GlobalSearchCategoryResultTransformer;
import com.company.product.services.tape.device.core.model.TapeDevice;

import java.util.List;

//A custom result transformer class to add device subtype from the resultset.
public class TapeDeviceResultTransformer extends GlobalSearchCategoryResultTransformer {

    public TapeDeviceResultTransformer(ApiConstants.GLOBAL_SEARCH_CATEGORY category) {
        super(category);
    }

    @Override
    public Object transformTuple(Object[] tuple, String[] aliases) {
        // tuple[4] must be a TapeDevice.TYPE. A null type here throws NullPointerException, and
        // any other type throws ClassCastException.
        String deviceType = ((TapeDevice.TYPE) tuple[4]).name();
        // The ItemDto's category comes from the constructor argument, while tuple[2], the category
        // literal, is passed separately as a string.
        return new ItemDto(convertToLongId(tuple[0]),
                (String) tuple[1], category, (String) tuple[2],
                convertToHvTypeString(tuple[3]), deviceType);
    }

    @Override
    public List transformList(List collection) {
        return collection;
    }
}
