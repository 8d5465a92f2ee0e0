/*
 * Builds an event for a discovery item that could not be discovered, entirely in the constructor.
 * The title and description are message keys filled with the item's host and device type name. The
 * item's id is returned by getLParam and a fixed type value by getRParam.
 */
package com.company.product.hypervisors.hpe3par.discovery.core.event;

import com.company.product.hypervisors.hpe3par.constants.Hpe3ParConstants;
import com.company.product.hypervisors.hpe3par.discovery.core.model.Hpe3ParDiscoveryItem;
import com.company.product.services.event.PlatformEventConstants;
import com.company.product.services.event.annotations.EventObject;
import com.company.product.services.event.core.interfaces.ParameterAware;
import com.company.product.services.event.core.model.AbstractEvent;

@EventObject (
                uuid = "TC905082823F572091325F7KAB1X1003",
                id = "hpe3par.discovery.item.cannot.discover",
                isTransient = false,
                supportedSeverities = {PlatformEventConstants.SEVERITY.INFO,
                                       PlatformEventConstants.SEVERITY.ERROR,
                                       PlatformEventConstants.SEVERITY.WARNING}
)
public class Hpe3ParCannotConnectAlarm extends AbstractEvent implements ParameterAware {

	private Long lParam;
	// Static, so it is read once when the class loads and shared by every instance of this alarm.
	private static Long rParam = Hpe3ParConstants.TYPE.HPE3PAR_DISCOVERY_ITEM.getTypeUuid();

	public Hpe3ParCannotConnectAlarm(Hpe3ParDiscoveryItem di) {
		String deviceTypeName = di.getDeviceTypeName();
		setL7Title("hpe3par.event.di.update.failed.title", di.getHost(), deviceTypeName);

		// The description depends on the item's change status: one key while creation is pending,
		// another otherwise. The item, its state info and its change status must all be non-null,
		// or construction throws.
		if (di.getStateInfo().getChangeStatus().createIsPending()) {
			setL7Description("hpe3par.event.di.add.failed.text1", di.getHost(), deviceTypeName);
		} else {
			setL7Description("hpe3par.event.di.update.failed.text3", di.getHost(), deviceTypeName);
		}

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
