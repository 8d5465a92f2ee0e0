/*
 * Immutable carrier for a list of per-transporter detailed loads: the constructor keeps the given
 * list reference and the getter hands back that same list.
 */
package com.company.product.services.transporter.core.call;

import com.company.product.services.transporter.core.dto.TransporterDetailedLoad;

import java.util.List;

public class TransporterListLoadResponse {
    private final List<TransporterDetailedLoad> detailedLoad;

    public List<TransporterDetailedLoad> getDetailedLoad() {
        return detailedLoad;
    }

    public TransporterListLoadResponse(List<TransporterDetailedLoad> detailedLoad) {
        this.detailedLoad = detailedLoad;
    }
}
