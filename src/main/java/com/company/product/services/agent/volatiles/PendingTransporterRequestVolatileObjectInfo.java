/*
 * Keeps a pending request to a transporter as a volatile object entry: the target host info and
 * the request held as a plain string, set through chained setters.
 */
package com.company.product.services.agent.volatiles;

import com.company.product.api.plugin.features.transporter.model.TransporterHostInfo;
import com.company.product.services.util.volatiles.integration.AbstractVolatileObjectInfo;

import lombok.Getter;

@Getter
public class PendingTransporterRequestVolatileObjectInfo extends AbstractVolatileObjectInfo {
    /**
     * Fields have package access, so code in this package can read or assign them without going
     * through the setters.
     */
    TransporterHostInfo transporterHostInfo;
    String request;

    public PendingTransporterRequestVolatileObjectInfo() {
    }

    public TransporterHostInfo getTransporterHostInfo() {
        return transporterHostInfo;
    }

    public PendingTransporterRequestVolatileObjectInfo setTransporterHostInfo(TransporterHostInfo transporterHostInfo) {
        this.transporterHostInfo = transporterHostInfo;
        return this;
    }

    public String getRequest() {
        return request;
    }

    public PendingTransporterRequestVolatileObjectInfo setRequest(String request) {
        this.request = request;
        return this;
    }
}
