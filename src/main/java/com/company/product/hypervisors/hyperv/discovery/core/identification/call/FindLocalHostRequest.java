/*
 * Holds the inputs of a search for a stored Hyper-V host, filled by chaining the setters, each of
 * which returns the same request.
 */
package com.company.product.hypervisors.hyperv.discovery.core.identification.call;

import com.company.product.hypervisors.hyperv.discovery.core.model.HypervDiscoveryItem;
import com.company.product.hypervisors.hyperv.discovery.core.services.host.HostIdentityInfo;

/**
 * Which stored host to look for: the identity gathered from the server, the discovery item it is searched for, and
 * whether a host of another discovery item may be returned.
 */
public class FindLocalHostRequest {

    /**
     * Left null until setDi is called, and no setter checks its argument.
     */
    private HypervDiscoveryItem di;
    private HostIdentityInfo identity;
    /**
     * Defaults to false, so a request that never calls setAllowAlienDi does not allow a host of
     * another discovery item.
     */
    private boolean allowAlienDi;

    public HypervDiscoveryItem getDi() {
        return di;
    }

    public FindLocalHostRequest setDi(HypervDiscoveryItem di) {
        this.di = di;
        return this;
    }

    public HostIdentityInfo getIdentity() {
        return identity;
    }

    public FindLocalHostRequest setIdentity(HostIdentityInfo identity) {
        this.identity = identity;
        return this;
    }

    public boolean getAllowAlienDi() {
        return allowAlienDi;
    }

    public FindLocalHostRequest setAllowAlienDi(boolean allowAlienDi) {
        this.allowAlienDi = allowAlienDi;
        return this;
    }
}
