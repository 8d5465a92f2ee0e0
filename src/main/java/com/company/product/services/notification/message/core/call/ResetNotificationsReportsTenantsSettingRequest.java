package com.company.product.services.notification.message.core.call;

import com.company.product.services.core.request.AsyncSupportedRequest;

/**
 * Request to reset all tenants settings for notifications and reports.
 */
public class ResetNotificationsReportsTenantsSettingRequest extends AsyncSupportedRequest {
	
}
