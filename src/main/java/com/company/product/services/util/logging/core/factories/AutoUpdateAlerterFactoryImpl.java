/*
 * Registers the AlerterAutoUpdate bean, an alerter writing through the AutoUpdate logger plus the
 * Exception logger.
 */
package com.company.product.services.util.logging.core.factories;

import org.springframework.stereotype.Component;

@Component("AlerterAutoUpdate")
public class AutoUpdateAlerterFactoryImpl extends AbstractAlerterFactory {

	public Object getObject() throws Exception {
		return createAlerter("AutoUpdate");
	}

}
