/*
 * Registers the AlerterMonitoring bean, an alerter writing through the Monitoring logger plus the
 * Exception logger.
 */
package com.company.product.services.util.logging.core.factories;

import org.springframework.stereotype.Component;

@Component("AlerterMonitoring")
public class MonitoringAlerterFactoryImpl extends AbstractAlerterFactory {

	public Object getObject() throws Exception {
		return createAlerter("Monitoring");
	}

}
