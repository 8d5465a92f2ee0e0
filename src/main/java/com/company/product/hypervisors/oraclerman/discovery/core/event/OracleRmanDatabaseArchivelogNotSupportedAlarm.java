/*
 * Persistent event, because isTransient is false, for one discovery item. It is the only alarm
 * here with its own archivelog title and description keys, and neither key takes an argument.
 * lParam carries the item id, and rParam carries the discovery item type UUID shared by all
 * instances.
 */
package com.company.product.hypervisors.oraclerman.discovery.core.event;

import com.company.product.hypervisors.oraclerman.constants.OracleRmanConstants;
import com.company.product.hypervisors.oraclerman.discovery.core.model.OracleRmanDiscoveryItem;
import com.company.product.services.event.PlatformEventConstants;
import com.company.product.services.event.annotations.EventObject;
import com.company.product.services.event.core.interfaces.ParameterAware;
import com.company.product.services.event.core.model.AbstractEvent;

@EventObject(
	uuid = "B9ADEFDC761A4C25F93126CB53A6F001",
	id = "oracle.rman.discovery.item.database.archivelog.not.supported",
	isTransient = false,
	supportedSeverities = {PlatformEventConstants.SEVERITY.INFO, PlatformEventConstants.SEVERITY.ERROR, PlatformEventConstants.SEVERITY.WARNING}
)
public class OracleRmanDatabaseArchivelogNotSupportedAlarm extends AbstractEvent implements ParameterAware {
	private Long lParam;
	// Static, so this value is computed once when the class is initialized and reused for every
	// event.
	private static Long rParam = OracleRmanConstants.TYPE.ORACLE_RMAN_DISCOVERY_ITEM.getTypeUuid();

	public OracleRmanDatabaseArchivelogNotSupportedAlarm(OracleRmanDiscoveryItem di) {
		setL7Title("oracle.rman.event.di.update.failed.archivelog.title");
		setL7Description("oracle.rman.event.di.update.failed.archivelog.text");
		// A null di throws here, because its id is read to fill lParam.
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
