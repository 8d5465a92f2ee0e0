/*
 * Registers the AlerterBandwidthThrottling bean, an alerter writing through the
 * BandwidthThrottling logger plus the Exception logger.
 */
package com.company.product.services.util.logging.core.factories;

import org.springframework.stereotype.Component;

@Component("AlerterBandwidthThrottling")
public class BandwidthThrottlingAlerterFactoryImpl extends AbstractAlerterFactory {

	public Object getObject() throws Exception {
		return createAlerter("BandwidthThrottling");
	}

}
