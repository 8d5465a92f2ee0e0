/*
 * Chainable request pairing an HvType with an item type; both start null, and neither setter
 * validates what it stores.
 */
package com.company.product.services.monitoring.metric.core.call;

import com.company.product.constants.CommonConstants;

public class CollectHorizontalBarChartDataRequest {
    private CommonConstants.HvType hvType;
    /**
     * Boxed, so null means unset; unboxing it without a check throws.
     */
    private Integer itemType;

    public CommonConstants.HvType getHvType() {
        return hvType;
    }

    public Integer getItemType() {
        return itemType;
    }

    public CollectHorizontalBarChartDataRequest setHvType(CommonConstants.HvType hvType) {
        this.hvType = hvType;
        return this;
    }

    public CollectHorizontalBarChartDataRequest setItemType(Integer itemType) {
        this.itemType = itemType;
        return this;
    }
}
