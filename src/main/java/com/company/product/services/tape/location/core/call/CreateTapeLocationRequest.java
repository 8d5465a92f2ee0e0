/*
 * Mutable holder for the name and description of a new tape location. Each setter returns this so
 * calls can be chained, and UpdateTapeLocationRequest reuses both fields.
 */
package com.company.product.services.tape.location.core.call;

public class CreateTapeLocationRequest {
    private String name;
    private String description;

    public String getName() {
        return name;
    }

    public CreateTapeLocationRequest setName(String name) {
        this.name = name;
        return this;
    }

    public String getDescription() {
        return description;
    }

    public CreateTapeLocationRequest setDescription(String description) {
        this.description = description;
        return this;
    }
}
