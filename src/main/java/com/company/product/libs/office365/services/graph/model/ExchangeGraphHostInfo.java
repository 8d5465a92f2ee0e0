/*
 * The tenant id selects the token URL and authority, and the client id names the application;
 * certificateInfo must be set whenever clientSecret is null.
 */
package com.company.product.libs.office365.services.graph.model;

import lombok.Getter;
import lombok.RequiredArgsConstructor;

/**
 * How an application signs in to a tenant: with its client secret, or with a certificate when the
 * secret is null.
 */
@Getter
@RequiredArgsConstructor
public class ExchangeGraphHostInfo {
    private final String tenantId;
    private final String clientId;
    private final String clientSecret;
    private final CertificateInfo certificateInfo;
}
