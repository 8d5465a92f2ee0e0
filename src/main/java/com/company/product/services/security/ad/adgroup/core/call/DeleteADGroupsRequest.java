/*
 * Carries only the ids of the groups to delete; the setter returns this so calls chain.
 */
package com.company.product.services.security.ad.adgroup.core.call;

public class DeleteADGroupsRequest {
    private Long[] ids;

    public Long[] getIds() {
        return ids;
    }

    public DeleteADGroupsRequest setIds(Long[] ids) {
        this.ids = ids;
        return this;
    }
}
