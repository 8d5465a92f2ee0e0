/*
 * Registers the AlerterBackup bean, an alerter writing through the Backup logger plus the
 * Exception logger.
 */
package com.company.product.services.util.logging.core.factories;

import org.springframework.stereotype.Component;

@Component("AlerterBackup")
public class BackupAlerterFactoryImpl extends AbstractAlerterFactory {

	public Object getObject() throws Exception {
		return createAlerter("Backup");
	}

}
