/*
 * Registers the AlerterTransporter bean, an alerter writing through the Transporter logger plus
 * the Exception logger.
 */
package com.company.product.services.util.logging.core.factories;

import org.springframework.stereotype.Component;

@Component("AlerterTransporter")
public class TransporterAlerterFactoryImpl extends AbstractAlerterFactory {

	public Object getObject() throws Exception {
		return createAlerter("Transporter");
	}

}
