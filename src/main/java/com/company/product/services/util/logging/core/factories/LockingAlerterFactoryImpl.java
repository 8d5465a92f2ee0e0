/*
 * Registers the AlerterLocking bean, an alerter writing through the Locking logger plus the
 * Exception logger.
 */
package com.company.product.services.util.logging.core.factories;

import org.springframework.stereotype.Component;

@Component("AlerterLocking")
public class LockingAlerterFactoryImpl extends AbstractAlerterFactory {

	public Object getObject() throws Exception {
		return createAlerter("Locking");
	}

}
