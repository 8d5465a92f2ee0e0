/*
 * Adds no fields; every setting comes from the async-capable base request.
 */
package com.company.product.services.transporter.core.call;

import com.company.product.services.core.request.AsyncSupportedRequest;

public class ImportOnboardAwsTransporterRequest extends AsyncSupportedRequest {
	
}
