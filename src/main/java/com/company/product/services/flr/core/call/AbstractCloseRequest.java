/*
 * Base for close requests, holding the account to act as and a force flag on top of the async
 * request base. Its setters return this for chaining but are typed as the base class, so a chain
 * that calls them loses the subclass type.
 */
package com.company.product.services.flr.core.call;

import com.company.product.services.authentication.runas.BasicAccountInfo;
import com.company.product.services.core.request.AsyncSupportedRequest;

public abstract class AbstractCloseRequest extends AsyncSupportedRequest {

    private BasicAccountInfo accountInfo;
    private boolean force;

    public BasicAccountInfo getAccountInfo() {
        return accountInfo;
    }

    public AbstractCloseRequest setAccountInfo(BasicAccountInfo accountInfo) {
        this.accountInfo = accountInfo;
        return this;
    }

    public boolean isForce() {
        return force;
    }

    public AbstractCloseRequest setForce(boolean force) {
        this.force = force;
        return this;
    }
}
