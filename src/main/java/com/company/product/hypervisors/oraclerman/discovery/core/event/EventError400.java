/*
 * Builds an event about an element and a transporter host in the same way as EventError389, but
 * uses the error400 text keys and its own uuid. The title names the element. The description adds
 * the element name, the host value from InventoryTypeService.toVid and the host name. The
 * parameters carry the element id and its inventory type UUID, and the annotation allows info,
 * error and warning severities.
 */
package com.company.product.hypervisors.oraclerman.discovery.core.event;

import com.company.product.services.core.model.Identifiable;
import com.company.product.services.event.PlatformEventConstants;
import com.company.product.services.event.annotations.EventObject;
import com.company.product.services.event.core.interfaces.ParameterAware;
import com.company.product.services.event.core.model.AbstractEvent;
import com.company.product.services.inventory.core.type.InventoryTypeService;
import com.company.product.services.transporter.transporterHost.model.TransporterHost;

@EventObject(
		uuid = "8A9E9EEF3D943565013D9310D1F21238",
		id = "error400",
		supportedSeverities = {PlatformEventConstants.SEVERITY.INFO,PlatformEventConstants.SEVERITY.ERROR,PlatformEventConstants.SEVERITY.WARNING})
public class EventError400 extends AbstractEvent implements ParameterAware {

	//The event parameter identifying the element
	private final Long lParam;
	//The event parameter identifying the type of the element
	private final Long rParam;

	/**
	 * Constructor for class EventError400
	 *
	 * @param item - the element of interest
	 * @param transporterHost - the Transporter Host
	 */
	public EventError400(Identifiable item, TransporterHost transporterHost) {
		super();
		// A null item or transporterHost fails here or on the next line, before lParam and rParam
		// are assigned.
		setL7Title("notification.error400.title", item.getName());
		setL7Description("notification.error400.text", item.getName(), InventoryTypeService.toVid(transporterHost), transporterHost.getName());

		lParam = item.getId();
		// Resolved once from the given instance and then fixed in a final field.
		rParam = InventoryTypeService.getTypeInfoFromInstance(item).getType().getTypeUuid();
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
