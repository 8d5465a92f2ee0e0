package com.company.product.services.licensing.instrumentation;

public interface LicensedAware
{
	/**
	 * Name of the column that holds the flag returned by getDisabledByUnsupportedLicense.
	 */
	String DISABLED_BY_UNSUPPORTED_LICENSE_COLUMN = "isDisabledByUnsupportedLicense";

	/**
	 * get DisabledByUnsupportedLicense :
	 * @return whether _disabledByUnsupportedLicense attribute is valued or not
	 */
	Boolean getDisabledByUnsupportedLicense();
}
