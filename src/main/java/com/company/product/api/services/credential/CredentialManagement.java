/*
 * Declares a single create call that takes a credential and returns a String result.
 */
package com.company.product.api.services.credential;

import com.company.product.api.services.credential.dto.CredentialDto;

/**
 * Remote API of CredentialFacade; the facade implements it.
 */
public interface CredentialManagement {

    String create(CredentialDto dto) throws CredentialManagementException;
}
