/*
 * Update variant; updateDeploymentInfo rejects any request that is not of this type.
 */
package com.company.product.services.transporter.core.universal.call;

public class UpdateUniversalTransporterRequest extends AddUniversalTransporterRequest {
}
