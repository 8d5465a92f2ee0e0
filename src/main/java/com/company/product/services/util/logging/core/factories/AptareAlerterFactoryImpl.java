/*
 * Registers the AlerterDataCollector bean, whose alerter writes through the data collector logger
 * and the Exception logger.
 */
package com.company.product.services.util.logging.core.factories;

import org.springframework.stereotype.Component;

@Component("AlerterDataCollector")
public class AptareAlerterFactoryImpl extends AbstractAlerterFactory {

	public Object getObject() throws Exception {
		return createAlerter("AptareDataCollector");
	}

}
