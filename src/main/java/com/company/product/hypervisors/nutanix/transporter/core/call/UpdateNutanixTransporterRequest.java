/*
 * Adds no fields. Inherited setters return the add request type when chained.
 */
package com.company.product.hypervisors.nutanix.transporter.core.call;

public class UpdateNutanixTransporterRequest extends AddNutanixTransporterRequest {
}
