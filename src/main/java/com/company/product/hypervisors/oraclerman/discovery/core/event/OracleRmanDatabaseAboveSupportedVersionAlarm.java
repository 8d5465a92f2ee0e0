/*
 * Persistent event, because isTransient is false, for one discovery item. It is the only alarm
 * here whose title takes an argument: the item's database SID. The description asks for
 * confirmation to proceed. lParam is the item id, and rParam is the discovery item type UUID,
 * which all instances share.
 */
package com.company.product.hypervisors.oraclerman.discovery.core.event;

import com.company.product.hypervisors.oraclerman.constants.OracleRmanConstants;
import com.company.product.hypervisors.oraclerman.discovery.core.model.OracleRmanDiscoveryItem;
import com.company.product.services.event.PlatformEventConstants;
import com.company.product.services.event.annotations.EventObject;
import com.company.product.services.event.core.interfaces.ParameterAware;
import com.company.product.services.event.core.model.AbstractEvent;

@EventObject(
	uuid = "B9ADEFDC761A4C25F93126CB53A6F008",
	id = "oracle.rman.discovery.database.version.above.supported",
	isTransient = false,
	supportedSeverities = {PlatformEventConstants.SEVERITY.INFO, PlatformEventConstants.SEVERITY.ERROR, PlatformEventConstants.SEVERITY.WARNING}
)
public class OracleRmanDatabaseAboveSupportedVersionAlarm extends AbstractEvent implements ParameterAware {
	private Long lParam;
	// Static, so this value is computed once when the class is initialized.
	private static Long rParam = OracleRmanConstants.TYPE.ORACLE_RMAN_DISCOVERY_ITEM.getTypeUuid();

	public OracleRmanDatabaseAboveSupportedVersionAlarm(OracleRmanDiscoveryItem di) {
		// Reads the SID from di, so a null item throws here before lParam is set.
		setL7Title("oracle.rman.event.di.update.version.unsupported.title", di.getDatabaseSid());
		setL7Description("oracle.rman.event.di.update.version.unsupported.confirm.to.proceed.text");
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
