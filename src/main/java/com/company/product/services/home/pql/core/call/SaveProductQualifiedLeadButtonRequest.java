/*
 * Carries the id and uuid of a button to save; each setter returns this, so a request can be built
 * as new SaveProductQualifiedLeadButtonRequest().setId(id).setUuid(uuid).
 */
package com.company.product.services.home.pql.core.call;

public class SaveProductQualifiedLeadButtonRequest {

    private Long id;
    private String uuid;

    public Long getId() {
        return id;
    }

    public SaveProductQualifiedLeadButtonRequest setId(Long id) {
        this.id = id;
        return this;
    }

    public String getUuid() {
        return uuid;
    }

    public SaveProductQualifiedLeadButtonRequest setUuid(String uuid) {
        this.uuid = uuid;
        return this;
    }

}
