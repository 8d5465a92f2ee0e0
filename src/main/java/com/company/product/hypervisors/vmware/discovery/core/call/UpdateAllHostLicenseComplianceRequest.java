/*
 * Declares no fields; the request is identified by its type alone.
 */
package com.company.product.hypervisors.vmware.discovery.core.call;

import com.company.product.services.core.request.AsyncSupportedRequest;

public class UpdateAllHostLicenseComplianceRequest extends AsyncSupportedRequest {
}
