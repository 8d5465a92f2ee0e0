/*
 * Offers two factories that both set skip-on-lock-fail and differ only in the async flag.
 */
package com.company.product.services.security.user.core.call;

import com.company.product.services.core.request.AsyncSupportedRequest;

public class RemoveDeletedUsersGroupsRequest extends AsyncSupportedRequest {
    public static RemoveDeletedUsersGroupsRequest buildAsyncIgnoreLocks(){
        // The cast is needed since the chained setters are declared on the base type; it works
        // only if they return the same instance.
        return (RemoveDeletedUsersGroupsRequest) new RemoveDeletedUsersGroupsRequest()
                .setAsync(true)
                .setSkipOnLockFail(true);
    }

    public static RemoveDeletedUsersGroupsRequest buildSyncIgnoreLocks(){
        return (RemoveDeletedUsersGroupsRequest) new RemoveDeletedUsersGroupsRequest()
                .setAsync(false)
                .setSkipOnLockFail(true);
    }
}
