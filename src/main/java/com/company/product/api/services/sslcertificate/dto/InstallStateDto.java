/*
 * Holds a STATE of ABSENT, RUNNING, FAILED or SUCCEEDED, with failureReason as free text; unlike
 * the self-backup state, it has no STOPPED value.
 */
package com.company.product.api.services.sslcertificate.dto;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

/**
 * State of an SSL certificate installation.
 */
@Getter
@Setter
@Accessors(chain = true)
public class InstallStateDto {

    public enum STATE {
        ABSENT, RUNNING, FAILED, SUCCEEDED
    }

    private STATE state;
    private String failureReason;
}
