/*
 * Holds the inputs for changing the state of local discovery items: an item id, two refresh flags
 * and an alert. Each setter returns the same instance, so a request can be filled in one chained
 * expression.
 */
package com.company.product.services.hypervisor.core.call.tenant;

import com.company.product.services.core.state.Alert;

public class ChangeStateForLocalDIsRequest {
    private String discoverItemVid;
    /**
     * Both flags start false and are set independently, so a request can be marked as a refresh,
     * as a failed refresh, as both or as neither.
     */
    private boolean isRefresh;
    private boolean isRefreshFailed;
    private Alert alert;

    public String getDiscoverItemVid() {
        return discoverItemVid;
    }

    public ChangeStateForLocalDIsRequest setDiscoverItemVid(String discoverItemVid) {
        this.discoverItemVid = discoverItemVid;
        return this;
    }

    public boolean isRefresh() {
        return isRefresh;
    }

    public ChangeStateForLocalDIsRequest setRefresh(boolean refresh) {
        isRefresh = refresh;
        return this;
    }

    public boolean isRefreshFailed() {
        return isRefreshFailed;
    }

    public ChangeStateForLocalDIsRequest setRefreshFailed(boolean refreshFailed) {
        isRefreshFailed = refreshFailed;
        return this;
    }

    public Alert getAlert() {
        return alert;
    }

    public ChangeStateForLocalDIsRequest setAlert(Alert alert) {
        this.alert = alert;
        return this;
    }
}
