/*
 * Credential record built with chained setters. It carries both password and key fields, and
 * nothing here checks which of them are set for a given type.
 */
package com.company.product.api.services.credential.dto;

import com.company.product.api.constants.ApiConstants;
import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

/**
 * A stored credential, or one given with a request: a user name with a password or a private key.
 */
@Getter
@Setter
@Accessors(chain = true)
public class CredentialDto {
    private Long id;
    private String name;
    private ApiConstants.CREDENTIAL_TYPE type;
    private String username;
    private String password;
    private String privateKey;
    /**
     * Holds the key file's name separately from the key text in privateKey.
     */
    private String privateKeyFileName;
    private String keyPassword;
    private String description;
}
