/*
 * Chainable request pairing an HvType with an item type; both start null, and neither setter
 * checks its argument.
 */
package com.company.product.services.monitoring.metric.core.call;

import com.company.product.constants.CommonConstants;

public class CollectDonutChartDataRequest {
    private CommonConstants.HvType hvType;
    /**
     * Integer rather than int, so an absent item type stays null instead of reading 0.
     */
    private Integer itemType;

    public CommonConstants.HvType getHvType() {
        return hvType;
    }

    public Integer getItemType() {
        return itemType;
    }

    public CollectDonutChartDataRequest setHvType(CommonConstants.HvType hvType) {
        this.hvType = hvType;
        return this;
    }

    public CollectDonutChartDataRequest setItemType(Integer itemType) {
        this.itemType = itemType;
        return this;
    }
}
