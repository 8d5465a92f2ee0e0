/*
 * Builds an event about a node in a named cluster. The constructor puts the node and cluster names
 * into the title and only the node name into the description. It then stores the node's id and its
 * inventory type UUID, and the two ParameterAware getters return these values unchanged.
 */
package com.company.product.hypervisors.hyperv.discovery.core.event;

import com.company.product.services.core.model.Identifiable;
import com.company.product.services.event.PlatformEventConstants;
import com.company.product.services.event.annotations.EventObject;
import com.company.product.services.event.core.interfaces.ParameterAware;
import com.company.product.services.event.core.model.AbstractEvent;
import com.company.product.services.inventory.core.type.InventoryTypeService;

@EventObject(uuid = "851e431f5a4a42558bc167380f773297", id = "error368", supportedSeverities = {
		PlatformEventConstants.SEVERITY.INFO, PlatformEventConstants.SEVERITY.WARNING, PlatformEventConstants.SEVERITY.ERROR })
public class EventError368 extends AbstractEvent implements ParameterAware {

	// Id of the node given to the constructor; final, so it cannot change once the event is built.
	private final Long lParam;
	private final Long rParam;
	
	public EventError368(Identifiable node, String nodeName, String clusterName) {
		setL7Title("notification.error368.title", nodeName, clusterName);
		setL7Description("notification.error368.text", nodeName);
		this.lParam = node.getId();
		// The type UUID is looked up from the node instance itself rather than fixed, so it
		// follows whatever inventory type the passed node has.
		this.rParam = InventoryTypeService.getTypeInfoFromInstance(node).getType().getTypeUuid();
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
