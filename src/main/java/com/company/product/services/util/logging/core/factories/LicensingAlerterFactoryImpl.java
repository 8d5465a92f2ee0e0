/*
 * Registers the AlerterLicensing bean, an alerter writing through the Licensing logger plus the
 * Exception logger.
 */
package com.company.product.services.util.logging.core.factories;

import org.springframework.stereotype.Component;

@Component("AlerterLicensing")
public class LicensingAlerterFactoryImpl extends AbstractAlerterFactory {

	public Object getObject() throws Exception {
		return createAlerter("Licensing");
	}

}
