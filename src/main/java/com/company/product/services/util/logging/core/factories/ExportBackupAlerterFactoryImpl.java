/*
 * Registers the AlerterExportBackup bean, an alerter writing through the ExportBackup logger plus
 * the Exception logger.
 */
package com.company.product.services.util.logging.core.factories;

import org.springframework.stereotype.Component;

@Component("AlerterExportBackup")
public class ExportBackupAlerterFactoryImpl extends AbstractAlerterFactory {

	public Object getObject() throws Exception {
		return createAlerter("ExportBackup");
	}

}
