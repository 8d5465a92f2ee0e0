/*
 * Builds an event about an element and a transporter host. The title shows the element's name. The
 * description adds the element's name again, the value InventoryTypeService.toVid returns for the
 * host, and the host's name. The two parameters record the element's id and its inventory type
 * UUID. The annotation registers the event as error389 with info, error and warning severities.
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
		uuid = "8A9E0ABF3D922965013D9310D1F20128",
		id = "error389",
		supportedSeverities = {PlatformEventConstants.SEVERITY.INFO,PlatformEventConstants.SEVERITY.ERROR,PlatformEventConstants.SEVERITY.WARNING})
public class EventError389 extends AbstractEvent implements ParameterAware {

	//The event parameter identifying the element
	private final Long lParam;
	//The event parameter identifying the type of the element
	private final Long rParam;

	/**
	 * Constructor for class EventError389
	 *
	 * @param item - the element of interest
	 * @param transporterHost - the Transporter Host
	 */
	public EventError389(Identifiable item, TransporterHost transporterHost) {
		super();
		// item is dereferenced here and transporterHost on the next line, so a null for either
		// throws a NullPointerException before any parameter is set.
		setL7Title("notification.error389.title", item.getName());
		setL7Description("notification.error389.text", item.getName(), InventoryTypeService.toVid(transporterHost), transporterHost.getName());

		lParam = item.getId();
		// The type is resolved from the item instance at construction and then fixed, because the
		// field is final.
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
