/*
 * Persistent event, because isTransient is false, tied to one discovery item. It uses the shared
 * update-failed title with its own agent-not-supported description. lParam carries the item id,
 * and rParam carries the discovery item type UUID, which is the same for all instances.
 */
package com.company.product.hypervisors.oraclerman.discovery.core.event;

import com.company.product.hypervisors.oraclerman.constants.OracleRmanConstants;
import com.company.product.hypervisors.oraclerman.discovery.core.model.OracleRmanDiscoveryItem;
import com.company.product.services.event.PlatformEventConstants;
import com.company.product.services.event.annotations.EventObject;
import com.company.product.services.event.core.interfaces.ParameterAware;
import com.company.product.services.event.core.model.AbstractEvent;

@EventObject(
	uuid = "B9ADEFDC761A4C25AG3126CB53A6F710",
	id = "oracle.rman.discovery.item.agent.not.supported",
	isTransient = false,
	supportedSeverities = {PlatformEventConstants.SEVERITY.INFO, PlatformEventConstants.SEVERITY.ERROR, PlatformEventConstants.SEVERITY.WARNING}
)
public class OracleRmanAgentNotSupportedAlarm extends AbstractEvent implements ParameterAware {
	private Long lParam;
	// Static, so this value is resolved once when the class is initialized, not for each event.
	private static Long rParam = OracleRmanConstants.TYPE.ORACLE_RMAN_DISCOVERY_ITEM.getTypeUuid();

	public OracleRmanAgentNotSupportedAlarm(OracleRmanDiscoveryItem di) {
		setL7Title("oracle.rman.event.di.update.failed.title");
		setL7Description("oracle.rman.event.di.agent.not.supported.text");
		// di must not be null, because its id is read here.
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
