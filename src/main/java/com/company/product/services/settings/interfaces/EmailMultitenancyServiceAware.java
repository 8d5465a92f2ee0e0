package com.company.product.services.settings.interfaces;

/**
 * Lets callers ask whether email is configured before relying on it.
 */
public interface EmailMultitenancyServiceAware {

	/**
	 * Returns a flag indicating if the service is configured
	 * @return true if configured
	 */
	boolean isConfigured();
}
