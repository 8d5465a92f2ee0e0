/*
 * Registers the AlerterBackupLifecycle bean, an alerter writing through the BackupLifecycle logger
 * plus the Exception logger.
 */
package com.company.product.services.util.logging.core.factories;

import org.springframework.stereotype.Component;

@Component("AlerterBackupLifecycle")
public class BackupLifecycleAlerterFactoryImpl extends AbstractAlerterFactory {

	public Object getObject() throws Exception {
		return createAlerter("BackupLifecycle");
	}

}
