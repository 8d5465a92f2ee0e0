/*
 * Mutable request for updating several tape cartridges at once: the ids to change, plus an
 * optional label, location id and media pool id. Each setter returns this so that calls can be
 * chained. Fields that are never set stay null, and nothing here checks the ids list or compares
 * entries for duplicates.
 */
package com.company.product.services.tape.cartridge.core.call;

import java.util.List;

public class UpdateTapeCartridgesRequest {
    private List<Long> ids;
    private String label;
    private Long locationId;
    private Long mediaPoolId;

    public List<Long> getIds() {
        return ids;
    }

    public UpdateTapeCartridgesRequest setIds(List<Long> ids) {
        this.ids = ids;
        return this;
    }

    public String getLabel() {
        return label;
    }

    public UpdateTapeCartridgesRequest setLabel(String label) {
        this.label = label;
        return this;
    }

    public Long getLocationId() {
        return locationId;
    }

    public UpdateTapeCartridgesRequest setLocationId(Long locationId) {
        this.locationId = locationId;
        return this;
    }

    public Long getMediaPoolId() {
        return mediaPoolId;
    }

    public UpdateTapeCartridgesRequest setMediaPoolId(Long mediaPoolId) {
        this.mediaPoolId = mediaPoolId;
        return this;
    }
}
