/*
 * Persistent event, because isTransient is false, for one discovery item. It shares both its title
 * and description keys with OracleRmanAboveSupportedOsVersionAlarm, so users see the same text for
 * both; the event id and uuid are what tell them apart. lParam is the item id, and rParam is the
 * discovery item type UUID.
 */
package com.company.product.hypervisors.oraclerman.discovery.core.event;

import com.company.product.hypervisors.oraclerman.constants.OracleRmanConstants;
import com.company.product.hypervisors.oraclerman.discovery.core.model.OracleRmanDiscoveryItem;
import com.company.product.services.event.PlatformEventConstants;
import com.company.product.services.event.annotations.EventObject;
import com.company.product.services.event.core.interfaces.ParameterAware;
import com.company.product.services.event.core.model.AbstractEvent;

@EventObject(
	uuid = "15319D86674311EE8C990242AC120002",
	id = "oracle.rman.discovery.item.version.below.supported",
	isTransient = false,
	supportedSeverities = {PlatformEventConstants.SEVERITY.INFO, PlatformEventConstants.SEVERITY.ERROR, PlatformEventConstants.SEVERITY.WARNING}
)
public class OracleRmanBelowSupportedOsVersionAlarm extends AbstractEvent implements ParameterAware {
	private Long lParam;
	// Static, so this value is computed once when the class is initialized and shared by all
	// instances.
	private static Long rParam = OracleRmanConstants.TYPE.ORACLE_RMAN_DISCOVERY_ITEM.getTypeUuid();

	public OracleRmanBelowSupportedOsVersionAlarm(OracleRmanDiscoveryItem di) {
		setL7Title("oracle.rman.event.di.cannot.add.title");
		setL7Description("oracle.rman.event.di.update.failed.text3");
		// Reads the id from di, so a null item throws here.
		lParam = di.getId();
	}

	@Override
	public Long getLParam() {
		return lParam;
	}

	@Override
	public Long getRParam() {
		return rParam;
	}
}
