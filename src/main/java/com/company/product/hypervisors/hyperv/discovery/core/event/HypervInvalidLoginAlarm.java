/*
 * Builds the non-transient invalid-login alarm for a discovery item. The title carries typeName
 * and the description is fixed. The getters return the item's id and the fixed discovery-item type
 * UUID as the two ParameterAware values.
 */
package com.company.product.hypervisors.hyperv.discovery.core.event;

import com.company.product.hypervisors.hyperv.constants.HypervConstants;
import com.company.product.hypervisors.hyperv.discovery.core.model.HypervDiscoveryItem;
import com.company.product.services.event.PlatformEventConstants;
import com.company.product.services.event.annotations.EventObject;
import com.company.product.services.event.core.interfaces.ParameterAware;
import com.company.product.services.event.core.model.AbstractEvent;

@EventObject(uuid = "4028F381565B745401565B76F0830001", id = "hyperv.discovery.item.invalid.login", isTransient = false, supportedSeverities = { PlatformEventConstants.SEVERITY.INFO, PlatformEventConstants.SEVERITY.ERROR, PlatformEventConstants.SEVERITY.WARNING })
public class HypervInvalidLoginAlarm extends AbstractEvent implements ParameterAware {

	private Long lParam;
 	// Static, so one type UUID is computed when the class loads and shared by every instance.
 	private static Long rParam = HypervConstants.TYPE.HYPERV_DISCOVERY_ITEM.getTypeUuid();

	public HypervInvalidLoginAlarm(HypervDiscoveryItem di, String typeName) {
		setL7Title("hyperv.event.di.update.failed.title", typeName);
		// The description takes no arguments; typeName appears only in the title.
		setL7Description("hyperv.event.di.update.failed.text10");
		lParam = di.getId();
	}

	public Long getLParam() {
		return lParam;
	}

	public Long getRParam() {
		return rParam;
	}

}
