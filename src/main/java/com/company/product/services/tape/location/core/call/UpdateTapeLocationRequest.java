/*
 * Adds the id of the location to change to the create fields. setId returns this subclass so a
 * chain can start with it.
 */
package com.company.product.services.tape.location.core.call;

public class UpdateTapeLocationRequest extends CreateTapeLocationRequest {
    private Long id;

    public Long getId() {
        return id;
    }

    public UpdateTapeLocationRequest setId(Long id) {
        this.id = id;
        return this;
    }
}
