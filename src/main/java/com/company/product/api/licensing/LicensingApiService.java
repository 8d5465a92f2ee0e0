/*
 * Contract for turning licenses into objects and back: read verifies signed content against a
 * public key, while serialize and deserialize move a license to and from its stored bytes.
 */
package com.company.product.api.licensing;

import com.company.product.api.licensing.model.ProductLicense;

import java.security.PublicKey;

/**
 * Reads licenses from their signed content and converts them to and from the form stored in the
 * database.
 */
public interface LicensingApiService {

    /**
     * Reads a license from signed content; content whose signature does not match the key is refused.
     */
    ProductLicense read(byte[] signedContent, PublicKey publicKey) throws LicensingApiServiceException;

    /**
     * The encrypted flag must match the one given to serialize when these bytes were written.
     */
    ProductLicense deserialize(byte[] data, boolean encrypted) throws LicensingApiServiceException;

    byte[] serialize(ProductLicense license, boolean encrypt) throws LicensingApiServiceException;
}
