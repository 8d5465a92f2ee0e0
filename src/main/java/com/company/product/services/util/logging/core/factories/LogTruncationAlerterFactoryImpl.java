/*
 * Registers the AlerterLogTruncation bean, an alerter writing through the LogTruncation logger
 * plus the Exception logger.
 */
package com.company.product.services.util.logging.core.factories;

import org.springframework.stereotype.Component;

@Component("AlerterLogTruncation")
public class LogTruncationAlerterFactoryImpl extends AbstractAlerterFactory {

	public Object getObject() throws Exception {
		return createAlerter("LogTruncation");
	}

}
