/*
 * Update request that reuses every field of the physical add request and adds no members.
 */
package com.company.product.hypervisors.physical.transporter.core.call;

public class UpdatePhysicalTransporterRequest extends AddPhysicalTransporterRequest {

}
