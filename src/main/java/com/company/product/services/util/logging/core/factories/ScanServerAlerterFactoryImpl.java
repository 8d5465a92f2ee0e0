/*
 * Registers the AlerterScanServer bean, an alerter writing through the ScanServer logger plus the
 * Exception logger.
 */
package com.company.product.services.util.logging.core.factories;

import org.springframework.stereotype.Component;

@Component("AlerterScanServer")
public class ScanServerAlerterFactoryImpl extends AbstractAlerterFactory {

	public Object getObject() throws Exception {
		return createAlerter("ScanServer");
	}

}
