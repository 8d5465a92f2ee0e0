/*
 * Registers the AlerterJs bean, an alerter writing through the Js logger plus the Exception
 * logger.
 */
package com.company.product.services.util.logging.core.factories;

import org.springframework.stereotype.Component;

@Component("AlerterJs")
public class JsAlerterFactoryImpl extends AbstractAlerterFactory {

	public Object getObject() throws Exception {
		return createAlerter("Js");
	}

}
