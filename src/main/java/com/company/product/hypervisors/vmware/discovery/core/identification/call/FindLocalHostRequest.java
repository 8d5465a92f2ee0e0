/*
 * Carries the inputs of a local-host lookup as a mutable parameter object: an ESX identity, a
 * discovery item, a collection of host ids to skip and two flags. Each setter returns this, so a
 * request can be built in one chained expression. Nothing is validated, so unset fields stay null
 * or false.
 */
package com.company.product.hypervisors.vmware.discovery.core.identification.call;

import com.company.product.hypervisors.vmware.discovery.core.model.VmwareDiscoveryItem;
import com.company.product.hypervisors.vmware.discovery.core.services.esx.EsxIdentityInfo;

import java.util.Collection;

public class FindLocalHostRequest {

    private EsxIdentityInfo identity;
    private VmwareDiscoveryItem di;
    /**
     * Host ids to leave out of the lookup; the setter stores the caller's collection by reference,
     * and it is null when never set.
     */
    private Collection<Long> skipHosts;
    private boolean useUniversalOnly;
    private boolean allowAlienDi; // Allow to use data from DI different than target

    public Collection<Long> getSkipHosts() {
        return skipHosts;
    }

    public FindLocalHostRequest setSkipHosts(Collection<Long> skipHosts) {
        this.skipHosts = skipHosts;
        return this;
    }

    public EsxIdentityInfo getIdentity() {
        return identity;
    }

    public FindLocalHostRequest setIdentity(EsxIdentityInfo identity) {
        this.identity = identity;
        return this;
    }

    public VmwareDiscoveryItem getDi() {
        return di;
    }

    public FindLocalHostRequest setDi(VmwareDiscoveryItem di) {
        this.di = di;
        return this;
    }

    public boolean isUseUniversalOnly() {
        return useUniversalOnly;
    }

    public FindLocalHostRequest setUseUniversalOnly(boolean useUniversalOnly) {
        this.useUniversalOnly = useUniversalOnly;
        return this;
    }

    /**
     * Reads the same field as isUseUniversalOnly, so the two accessors always agree.
     */
    public boolean getUseUniversalOnly() {
        return useUniversalOnly;
    }

    public boolean getAllowAlienDi() {
        return allowAlienDi;
    }

    public FindLocalHostRequest setAllowAlienDi(boolean allowAlienDi) {
        this.allowAlienDi = allowAlienDi;
        return this;
    }
}
