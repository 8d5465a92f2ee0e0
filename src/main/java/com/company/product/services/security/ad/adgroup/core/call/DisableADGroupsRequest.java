/*
 * Carries group ids and one flag that the facade fills from its enable argument; an unset flag
 * stays false, and setters return this for chaining.
 */
package com.company.product.services.security.ad.adgroup.core.call;

public class DisableADGroupsRequest {
    private Long[] ids;
    private boolean enable;

    public Long[] getIds() {
        return ids;
    }

    public DisableADGroupsRequest setIds(Long[] ids) {
        this.ids = ids;
        return this;
    }

    public boolean isEnable() {
        return enable;
    }

    public DisableADGroupsRequest setEnable(boolean enable) {
        this.enable = enable;
        return this;
    }
}
