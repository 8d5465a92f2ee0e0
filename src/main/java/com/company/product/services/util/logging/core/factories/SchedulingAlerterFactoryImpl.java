/*
 * Registers the AlerterScheduling bean, an alerter writing through the Scheduling logger plus the
 * Exception logger.
 */
package com.company.product.services.util.logging.core.factories;

import org.springframework.stereotype.Component;

@Component("AlerterScheduling")
public class SchedulingAlerterFactoryImpl extends AbstractAlerterFactory {

	public Object getObject() throws Exception {
		return createAlerter("Scheduling");
	}

}
