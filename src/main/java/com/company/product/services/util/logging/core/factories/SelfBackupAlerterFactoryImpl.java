/*
 * Registers the AlerterSelfBackup bean, an alerter writing through the SelfBackup logger plus the
 * Exception logger.
 */
package com.company.product.services.util.logging.core.factories;

import org.springframework.stereotype.Component;

@Component("AlerterSelfBackup")
public class SelfBackupAlerterFactoryImpl extends AbstractAlerterFactory {

	public Object getObject() throws Exception {
		return createAlerter("SelfBackup");
	}

}
