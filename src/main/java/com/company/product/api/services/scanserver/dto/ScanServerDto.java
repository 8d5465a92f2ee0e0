/*
 * Carries one scan server between client and server: its identity, platform, host address, the
 * CredentialDto used to log in on it and a load factor. Chained setters return the object, so a
 * caller can build it in one expression.
 */
package com.company.product.api.services.scanserver.dto;

import com.company.product.api.constants.ApiConstants;
import com.company.product.api.services.credential.dto.CredentialDto;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

/**
 * A host that scans mounted backup disks for malware, and how to log in on it.
 */
@Getter
@Setter
@Accessors(chain = true)
public class ScanServerDto {
    private Long id;
    private String name;
    private ApiConstants.PLATFORM platform;
    private String host;
    private CredentialDto credential;
    private Integer loadFactor;
}
