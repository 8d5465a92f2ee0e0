package com.company.product.services.globalsearch.facade.query.search;

import com.company.product.api.constants.ApiConstants;
import com.company.product.api.services.globalsearch.dto.ItemDto;
import com.company.product.constants.CommonConstants;
import com.company.product.services.core.annotations.NN;
import com.company.product.services.globalsearch.facade.integration.GlobalSearchHypervisorIntegration;
import com.company.product.services.integration.IntegrationLocatorService;

import java.math.BigInteger;
import java.util.List;

import org.hibernate.transform.ResultTransformer;

/**
 * Default implementation of the result transformer.
 *
 */
public class GlobalSearchCategoryResultTransformer implements ResultTransformer {

    protected ApiConstants.GLOBAL_SEARCH_CATEGORY category;
    protected IntegrationLocatorService integrationLocatorService;

    /**
     * Constructor that takes category as a parameter;
     *
     */
    public GlobalSearchCategoryResultTransformer(ApiConstants.GLOBAL_SEARCH_CATEGORY category) {
        this.category = category;
    }
    public GlobalSearchCategoryResultTransformer(ApiConstants.GLOBAL_SEARCH_CATEGORY category, IntegrationLocatorService integrationLocatorService) {
        this.category = category;
        this.integrationLocatorService = integrationLocatorService;
    }

    /**
     * Following Object order is expected:
     * 0 -> Id;
     * 1-> name;
     * 2 -> type;
     * 3-> hvType;
     * 4 -> subtype (optional);
     */
    @Override
    public Object transformTuple(Object[] tuple, String[] aliases) {
        // tuple[2] is the object type and tuple[3] the hypervisor type.
        String hvType = convertToHvTypeString(tuple[3]);
        String subType = "";

        // The subtype is resolved only when the row has a fifth column, a hypervisor type and a locator was given.
        // The one-argument constructor always leaves the subtype empty.
        if (tuple.length >= 5 && integrationLocatorService != null && !hvType.isEmpty()) {
        	// HvType.valueOf throws IllegalArgumentException unless hvType is exactly a constant
        	// name. An unrecognized hvType column becomes "" and is not looked up here.
        	GlobalSearchHypervisorIntegration integration = integrationLocatorService.getIntegrations(GlobalSearchHypervisorIntegration.class).get(CommonConstants.HvType.valueOf(hvType));
        	subType = integration.getSubTypeString(tuple[4]);
        }
        return new ItemDto(convertToLongId(tuple[0]),
                (String) tuple[1],
                category,
                (String) tuple[2],
                hvType,
                subType);
    }

    @Override
    public List transformList(List collection) {
        return collection;
    }

    /**
     * Convert Object to Long ID
     *
     */
    protected Long convertToLongId(@NN Object id) {
        return id instanceof BigInteger ? ((BigInteger) id).longValue() : (Long) id;
    }

    /**
     * Converts the hypervisor type to its string form
     *
     */
    protected String convertToHvTypeString(Object hvTypeObj) {
        // A null or unrecognized value yields the empty string.
        String hvType = "";

        if (hvTypeObj instanceof CommonConstants.HvType) {
            hvType = hvTypeObj.toString();
        } else if (hvTypeObj instanceof Integer) {
            // An Integer is taken as an ordinal of CommonConstants.HvType. An out-of-range value
            // throws ArrayIndexOutOfBoundsException.
            hvType = CommonConstants.HvType.values()[(Integer) hvTypeObj].toString();
        } else if (hvTypeObj instanceof String) {
            hvType = (String) hvTypeObj;
        }

        return hvType;
    }

}
