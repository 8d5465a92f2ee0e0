/*
 * Carries the parameters for an alert history query: a data filter, a flag asking for a total
 * count, a flag choosing search by that filter, and an HvType value. Each setter returns the same
 * instance, so calls chain in any order, and unset fields keep Java defaults, null for objects and
 * false for flags.
 */
package com.company.product.services.monitoring.alert.core.call;

import com.company.product.constants.CommonConstants;
import com.company.product.ui.api.filter.DataFilter;

/**
 * Request to get the monitoring alert history.
 *
 */
public class AlertHistoriesRequest {
    private DataFilter filter;
    private boolean loadTotalCount;
    private boolean isSearchByFilter;
    private CommonConstants.HvType hvType;

    public DataFilter getFilter() { return filter; }
    public boolean isLoadTotalCount() { return loadTotalCount; }
    public boolean isSearchByFilter() { return isSearchByFilter; }
    public CommonConstants.HvType getHvType() { return hvType; }

    public AlertHistoriesRequest setFilter(DataFilter filter) {
        this.filter = filter;
        return this;
    }

    public AlertHistoriesRequest setLoadTotalCount(boolean loadTotalCount) {
        this.loadTotalCount = loadTotalCount;
        return this;
    }

    /**
     * The parameter drops the "is" prefix that the field keeps; isSearchByFilter() reads this same
     * field.
     */
    public AlertHistoriesRequest setSearchByFilter(boolean searchByFilter) {
        isSearchByFilter = searchByFilter;
        return this;
    }

    public AlertHistoriesRequest setHvType(CommonConstants.HvType hvType) {
        this.hvType = hvType;
        return this;
    }
}
