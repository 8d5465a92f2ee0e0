/*
 * Persistent event, because isTransient is false, for one discovery item. It uses the
 * update-failed title with the text7 description and no arguments. lParam holds the item id, and
 * rParam holds the discovery item type UUID, the same value for every instance.
 */
package com.company.product.hypervisors.oraclerman.discovery.core.event;

import com.company.product.hypervisors.oraclerman.constants.OracleRmanConstants;
import com.company.product.hypervisors.oraclerman.discovery.core.model.OracleRmanDiscoveryItem;
import com.company.product.services.event.PlatformEventConstants;
import com.company.product.services.event.annotations.EventObject;
import com.company.product.services.event.core.interfaces.ParameterAware;
import com.company.product.services.event.core.model.AbstractEvent;

@EventObject(
	uuid = "B9ADEFDC761A4C25F93126CB53A6F006",
	id = "oracle.rman.discovery.database.access.denied",
	isTransient = false,
	supportedSeverities = {PlatformEventConstants.SEVERITY.INFO, PlatformEventConstants.SEVERITY.ERROR, PlatformEventConstants.SEVERITY.WARNING}
)
public class OracleRmanDatabaseAccessDeniedAlarm extends AbstractEvent implements ParameterAware {
	private Long lParam;
	// Static, so this value is resolved once when the class is initialized, not for each event.
	private static Long rParam = OracleRmanConstants.TYPE.ORACLE_RMAN_DISCOVERY_ITEM.getTypeUuid();

	public OracleRmanDatabaseAccessDeniedAlarm(OracleRmanDiscoveryItem di) {
		setL7Title("oracle.rman.event.di.update.failed.title");
		setL7Description("oracle.rman.event.di.update.failed.text7");
		// di is dereferenced here, so it must not be null.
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
