/*
 * Describes a change of protection policy for a list of savepoints identified by vid, together
 * with an expiry time. Unlike most requests here, it does not extend AsyncSupportedRequest, so it
 * carries no async or locking options.
 */
package com.company.product.services.backup.core.call;

import com.company.product.services.savepoint.model.Savepoint;

import java.util.List;

import org.joda.time.DateTime;

public class ChangeSavepointProtectedPolicyRequest {
    private List<String> vidList;
    private Savepoint.PROTECTED_POLICY protectedPolicy;
    /**
     * Stays null unless setExpired is called. This class ties the value to no particular policy.
     */
    private DateTime expired;

    public List<String> getVidList() {
        return vidList;
    }

    public ChangeSavepointProtectedPolicyRequest setVidList(List<String> vidList) {
        this.vidList = vidList;
        return this;
    }

    public Savepoint.PROTECTED_POLICY getProtectedPolicy() {
        return protectedPolicy;
    }

    public ChangeSavepointProtectedPolicyRequest setProtectedPolicy(Savepoint.PROTECTED_POLICY protectedPolicy) {
        this.protectedPolicy = protectedPolicy;
        return this;
    }

    public DateTime getExpired() {
        return expired;
    }

    public ChangeSavepointProtectedPolicyRequest setExpired(DateTime expired) {
        this.expired = expired;
        return this;
    }
}
