/*
 * Declares no members of its own, so an update request carries exactly the fields of
 * AddTransporterRequest.
 */
package com.company.product.services.transporter.core.call;

public class UpdateTransporterRequest extends AddTransporterRequest {

}
