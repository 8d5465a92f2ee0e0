/*
 * Builds the non-transient "version not supported" alarm for a discovery item. The title carries
 * typeName and the description is fixed. The getters return the item's id and the fixed
 * discovery-item type UUID.
 */
package com.company.product.hypervisors.hyperv.discovery.core.event;

import com.company.product.hypervisors.hyperv.constants.HypervConstants;
import com.company.product.hypervisors.hyperv.discovery.core.model.HypervDiscoveryItem;
import com.company.product.services.event.PlatformEventConstants;
import com.company.product.services.event.annotations.EventObject;
import com.company.product.services.event.core.interfaces.ParameterAware;
import com.company.product.services.event.core.model.AbstractEvent;

@EventObject(uuid = "4028F381565B745401565B7454E70000", id = "hyperv.discovery.item.version.not.supported", isTransient = false, supportedSeverities = { PlatformEventConstants.SEVERITY.INFO, PlatformEventConstants.SEVERITY.ERROR, PlatformEventConstants.SEVERITY.WARNING })
public class HypervVersionNotSupportedAlarm extends AbstractEvent implements ParameterAware {

	private Long lParam;
 	// Static; computed once at class initialisation and shared by all instances, whatever item is
 	// passed.
 	private static Long rParam = HypervConstants.TYPE.HYPERV_DISCOVERY_ITEM.getTypeUuid();

	public HypervVersionNotSupportedAlarm(HypervDiscoveryItem di, String typeName) {
		setL7Title("hyperv.event.di.update.failed.title", typeName);
		// The description takes no arguments, so the unsupported version itself does not appear in
		// the text.
		setL7Description("hyperv.event.di.update.failed.text5");
		lParam = di.getId();
	}

	public Long getLParam() {
		return lParam;
	}

	public Long getRParam() {
		return rParam;
	}

}
