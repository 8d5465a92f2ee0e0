/*
 * Create request plus the id of the certificate to update. Inherited setters return
 * CreateCertificateRequest, so setId must be chained first.
 */
package com.company.product.services.certificate.core.call;

public class UpdateCertificateRequest extends CreateCertificateRequest {

    private Long id;

    public Long getId() {
        return id;
    }

    public UpdateCertificateRequest setId(Long id) {
        this.id = id;
        return this;
    }
}
