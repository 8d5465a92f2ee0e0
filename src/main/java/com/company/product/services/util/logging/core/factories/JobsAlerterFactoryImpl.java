/*
 * Registers the AlerterJobs bean, an alerter writing through the Jobs logger plus the Exception
 * logger.
 */
package com.company.product.services.util.logging.core.factories;

import org.springframework.stereotype.Component;

@Component("AlerterJobs")
public class JobsAlerterFactoryImpl extends AbstractAlerterFactory {

	public Object getObject() throws Exception {
		return createAlerter("Jobs");
	}

}
