/*
 * Carries what VM discovery needs: a refresh context, one VM configuration DTO and a lazy-load
 * flag. It can be built complete by the three-argument constructor, or built empty and then filled
 * through chained setters that return the same request.
 */
package com.company.product.hypervisors.nutanix.discovery.core.services.call;

import com.company.product.hypervisors.nutanix.discovery.core.operations.refresh.RefreshContext;

import io.swagger.client.model.GetDtoUhuraVmConfigDTO;

public class DiscoverVmRequest {

    private RefreshContext refreshContext;
    private GetDtoUhuraVmConfigDTO vm;
    private boolean useLazyLoad;


    public DiscoverVmRequest(RefreshContext refreshContext, GetDtoUhuraVmConfigDTO vm, boolean useLazyLoad) {
        this.refreshContext = refreshContext;
        this.vm = vm;
        this.useLazyLoad = useLazyLoad;
    }

    /**
     * Leaves the context and vm null and useLazyLoad false until the setters are called.
     */
    public DiscoverVmRequest() {
    }

    public DiscoverVmRequest setRefreshContext(RefreshContext refreshContext) {
        this.refreshContext = refreshContext;
        return this;
    }

    public DiscoverVmRequest setVm(GetDtoUhuraVmConfigDTO vm) {
        this.vm = vm;
        return this;
    }

    public DiscoverVmRequest setUseLazyLoad(boolean useLazyLoad) {
        this.useLazyLoad = useLazyLoad;
        return this;
    }

    public RefreshContext getRefreshContext() {
        return refreshContext;
    }

    public GetDtoUhuraVmConfigDTO getVm() {
        return vm;
    }

    public boolean isUseLazyLoad() {
        return useLazyLoad;
    }
}
