/*
 * Provides the default timezone and the raw timezone list as strings.
 */
package com.company.product.services.settings.interfaces;

public interface TimezoneMultitenancyServiceAware {
	 String getDefaultTimezone();

	 String getRawTimezoneList();

}
