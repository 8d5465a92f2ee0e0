/*
 * Asks every registered licensing integration to record its monitoring usage. The first failure
 * stops the loop, so the remaining integrations are skipped, and the cause is rethrown wrapped in
 * UpdateUsageStateInfoException.
 */
package com.company.product.services.licensing.core.operations;

import com.company.product.services.integration.IntegrationHolder;
import com.company.product.services.licensing.core.exception.UpdateUsageStateInfoException;
import com.company.product.services.licensing.core.integration.LicensingIntegration;

import org.springframework.stereotype.Component;

@Component
public class CheckMonitoringForLicenseComplianceOperation extends AbstractLicensingOperation {

	public void updateMonitoringUsage() throws UpdateUsageStateInfoException {
		try {
			IntegrationHolder<LicensingIntegration> integrationHolder = integrationLocatorService.getIntegrations(LicensingIntegration.class);
			for (LicensingIntegration integration : integrationHolder.getIntegrations()) {
				integration.addMonitoringState();
			}
		} catch (Throwable t) {
			throw new UpdateUsageStateInfoException(t);
		}
	}

}
