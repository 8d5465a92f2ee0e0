/*
 * Carries a batch of domain ids and one flag applied to all of them; setters return this so a
 * request can be built in one chained expression.
 */
package com.company.product.services.security.ad.addomain.core.call;

public class DisableADDomainsRequest {
    private Long[] ids;
    private boolean disable;

    public Long[] getIds() {
        return ids;
    }

    public boolean isDisable() {
        return disable;
    }

    public DisableADDomainsRequest setIds(Long[] ids) {
        this.ids = ids;
        return this;
    }

    public DisableADDomainsRequest setDisable(boolean disable) {
        this.disable = disable;
        return this;
    }
}
