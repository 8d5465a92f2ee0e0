/*
 * Hands a plugin the host's product metadata and the certificate chain that is trusted for
 * transporters.
 */
package com.company.product.api.plugin.factory.services.metadata;

import java.security.cert.X509Certificate;
import java.util.List;

public interface ProductMetadataService {

    /**
     * Returns the metadata object. Unlike the chain lookup, it declares no checked exception.
     */
    ProductMetadata getProductMetadata();

    /**
     * The intermediate certificates the transporters trust, or null when there are none.
     */
    List<X509Certificate> getCerificatesFromChain() throws Exception;

    /**
     * The CA certificate the transporters trust, or null when there is none.
     */
    X509Certificate getCACertificate();
}
