/*
 * Data-less result of prepareForDiscovery, later handed to CleanupFailedDiscoveryRequest.
 */
package com.company.product.services.transporter.core.integration.call;

public class PrepareForDiscoveryResponse {
}
