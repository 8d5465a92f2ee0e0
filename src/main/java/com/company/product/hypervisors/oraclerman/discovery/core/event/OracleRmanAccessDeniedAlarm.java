/*
 * Persistent event, because isTransient is false, raised against one discovery item. It uses the
 * update-failed title with the text5 description and no message arguments. lParam carries the
 * item's id, and rParam carries the type UUID that every discovery-item alarm in this package
 * shares.
 */
package com.company.product.hypervisors.oraclerman.discovery.core.event;

import com.company.product.hypervisors.oraclerman.constants.OracleRmanConstants;
import com.company.product.hypervisors.oraclerman.discovery.core.model.OracleRmanDiscoveryItem;
import com.company.product.services.event.PlatformEventConstants;
import com.company.product.services.event.annotations.EventObject;
import com.company.product.services.event.core.interfaces.ParameterAware;
import com.company.product.services.event.core.model.AbstractEvent;

@EventObject(
	uuid = "B9ADEFDC761A4C25F93126CB53A6F002",
	id = "oracle.rman.discovery.item.access.denied",
	isTransient = false,
	supportedSeverities = {PlatformEventConstants.SEVERITY.INFO, PlatformEventConstants.SEVERITY.ERROR, PlatformEventConstants.SEVERITY.WARNING}
)
public class OracleRmanAccessDeniedAlarm extends AbstractEvent implements ParameterAware {
	private Long lParam;
	// Static, so this value is set once when the class is initialized and is identical for every
	// instance.
	private static Long rParam = OracleRmanConstants.TYPE.ORACLE_RMAN_DISCOVERY_ITEM.getTypeUuid();

	public OracleRmanAccessDeniedAlarm(OracleRmanDiscoveryItem di) {
		setL7Title("oracle.rman.event.di.update.failed.title");
		setL7Description("oracle.rman.event.di.update.failed.text5");
		// Dereferences di, so a null item throws here.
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
