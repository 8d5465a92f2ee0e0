/*
 * Optional proxy-transporter support, which defaults to none.
 */
package com.company.product.services.hypervisor.interfaces;

import com.company.product.services.core.dao.GenericResolver;
import com.company.product.services.transporter.transporterHost.model.TransporterHost;

public interface ProxyTransporterAware {

    /**
     * Without an override, an item reports no proxy and a null proxy vid. Both setters return null
     * instead of this, so chaining from them only works where they are overridden.
     */
    default boolean hasProxyTransporter() {
        return false;
    }

    default String getProxyTransporterVid() {
        return null;
    }

    default ProxyTransporterAware setProxyTransporterVid(String proxyTransporterVid) {
        return null;
    }

    default ProxyTransporterAware setProxyTransporterVidPrevious(String proxyTransporterVid) {
        return null;
    }

    /**
     * The default never resolves a transporter and returns null.
     */
    default TransporterHost getProxyTransporterFromVm(GenericResolver gr) throws Exception {
        return null;
    }
}
