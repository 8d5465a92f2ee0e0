/*
 * Chained-setter holder for asking whether a transporter host can be removed: the host itself, a
 * list of vid strings to skip, and a flag for calls made from the master tenant. The list is
 * stored by reference, so later changes the caller makes to it show through getSkippedVidList.
 * Each field is null or false until it is set.
 */
package com.company.product.services.transporter.core.call;

import com.company.product.services.transporter.transporterHost.model.TransporterHost;

import java.util.List;

@SuppressWarnings( { "UnusedDeclaration" })
public class CanRemoveTransporterRequest {

    private List<String> skippedVidList;
    private TransporterHost transporterHost;
    private boolean fromMasterTenant;

    public CanRemoveTransporterRequest setSkippedVidList(final List<String> skippedVidList) {
        this.skippedVidList = skippedVidList;

        return this;
    }

    public CanRemoveTransporterRequest setTransporterHost(TransporterHost transporterHost) {
        this.transporterHost = transporterHost;

        return this;
    }

    public CanRemoveTransporterRequest setFromMasterTenant(
        final boolean fromMasterTenant
    ) {
        this.fromMasterTenant = fromMasterTenant;

        return this;
    }

    public List<String> getSkippedVidList() {
        return skippedVidList;
    }

    public TransporterHost getTransporterHost() {
        return transporterHost;
    }

    public boolean isFromMasterTenant() {
        return fromMasterTenant;
    }
}
