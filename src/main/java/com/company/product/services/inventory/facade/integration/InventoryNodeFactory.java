package com.company.product.services.inventory.facade.integration;

import com.company.product.api.services.inventory.model.BackupObjectNode;
import com.company.product.api.services.inventory.model.InventoryNode;
import com.company.product.services.core.model.Identifiable;
import com.company.product.services.inventory.facade.factory.InventoryNodeFactoryException;

import java.util.Collection;
import java.util.List;

/** Defines contract to collector node factory. */
public interface InventoryNodeFactory {

	/** Returns a collection of classes which are supported by this collector. */
	Collection<Class> getManagedClasses();

	/** Creates an extended tree node for a given object.
	 * @see #create(Identifiable)
	 * @param o A valid object managed by this collector. */
	InventoryNode createExtended(Identifiable o) throws InventoryNodeFactoryException;

	/** Creates a tree node for a given object.
	 * @param o A valid object managed by this collector. */
	InventoryNode create(Identifiable o) throws InventoryNodeFactoryException;

	/** @see #createExtended(Identifiable)
	 * @param o
	 * @param children children of the created node depicting {@code o} object or null if not collected */
	InventoryNode createExtendedWithChildren(Identifiable o, List<InventoryNode> children) throws InventoryNodeFactoryException;

	/** @see #create(Identifiable)
	 * @param o
	 * @param children children of the created node depicting {@code o} object or null if not collected */
	InventoryNode createWithChildren(Identifiable o, List<InventoryNode> children) throws InventoryNodeFactoryException;

	/** Creates a name description of {@link BackupObjectNode}.
	 * @param node extended tree node
	 * @return name with additional information/stats/counts */
	String createNameWithDescription(BackupObjectNode node);

}
