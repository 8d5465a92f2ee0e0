/*
 * Immutable result that pairs a list of LDAP groups with a flag telling the caller whether more
 * groups remain to be fetched; the list reference is stored exactly as passed.
 */
package com.company.product.services.authentication.core.ldap.call;

import com.company.product.services.authentication.core.ldap.dto.LdapGroup;

import java.util.List;

public class GetAllGroupsWithSidResponse {
    private final List<LdapGroup> groupList;
    private final boolean hasMore;

    public List<LdapGroup> getGroupList() {
        return groupList;
    }

    public boolean isHasMore() {
        return hasMore;
    }

    public GetAllGroupsWithSidResponse(List<LdapGroup> groupList, boolean hasMore) {
        this.groupList = groupList;
        this.hasMore = hasMore;
    }
}
