/*
 * Persistent event, because isTransient is false, for one discovery item that could not be
 * reached. Unlike the other alarms here, it takes a Throwable and passes the text that the
 * inherited getReason derives from it into the text2 description. lParam is the item id, and
 * rParam is the discovery item type UUID.
 */
package com.company.product.hypervisors.oraclerman.discovery.core.event;

import com.company.product.hypervisors.oraclerman.constants.OracleRmanConstants;
import com.company.product.hypervisors.oraclerman.discovery.core.model.OracleRmanDiscoveryItem;
import com.company.product.services.event.PlatformEventConstants;
import com.company.product.services.event.annotations.EventObject;
import com.company.product.services.event.core.interfaces.ParameterAware;
import com.company.product.services.event.core.model.AbstractEvent;

@EventObject(
	uuid = "66C0206A463D43C48F42RG587R2AFE00",
	id = "oracle.rman.discovery.item.cannot.connect",
	isTransient = false,
	supportedSeverities = {PlatformEventConstants.SEVERITY.INFO, PlatformEventConstants.SEVERITY.ERROR, PlatformEventConstants.SEVERITY.WARNING}
)
public class OracleRmanCannotConnectAlarm extends AbstractEvent implements ParameterAware {
	private Long lParam;
	// Static, so this value is set once when the class is initialized and is the same for every
	// instance.
	private static Long rParam = OracleRmanConstants.TYPE.ORACLE_RMAN_DISCOVERY_ITEM.getTypeUuid();

	public OracleRmanCannotConnectAlarm(OracleRmanDiscoveryItem di, Throwable t) {
		setL7Title("oracle.rman.event.di.update.failed.title");
		// The reason text is the only description argument, so the wording depends entirely on
		// what getReason returns for t.
		setL7Description("oracle.rman.event.di.update.failed.text2", getReason(t));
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
