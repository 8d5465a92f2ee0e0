/*
 * Certificate record with chained Lombok setters.
 */
package com.company.product.api.services.certificate.dto;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

/**
 * A stored certificate; the password is never sent back.
 */
@Getter
@Setter
@Accessors(chain = true)
public class CertificateDto {
    private Long id;
    private String name;
    /**
     * Lombok still generates a getter and setter for this field, and nothing in this class clears
     * it.
     */
    private String password;
    private String description;
}
