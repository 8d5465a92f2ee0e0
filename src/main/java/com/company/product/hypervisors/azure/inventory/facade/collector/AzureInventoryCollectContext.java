/*
 * Builds one inventory tree per collection run, creating each object's node at most once and
 * linking it under its parent's node. getOrCreateNode looks the object up in a per-class map keyed
 * by id. On a miss it asks the node service for a new node, records it, then recursively resolves
 * the parent so ancestors exist before the link is made. An object that matches the root's
 * identifier and type resolves to the supplied root node. Only the two classes seeded in the index
 * can be looked up, so callers must pass instances of those classes.
 */
package com.company.product.hypervisors.azure.inventory.facade.collector;

import com.company.product.api.services.inventory.model.InventoryNode;
import com.company.product.hypervisors.azure.discovery.core.model.AzureBlobContainer;
import com.company.product.hypervisors.azure.discovery.core.model.AzureDiscoveryItem;
import com.company.product.services.core.model.Hierarchical;
import com.company.product.services.core.model.Identifiable;
import com.company.product.services.inventory.core.type.InventoryTypeService;
import com.company.product.services.inventory.facade.InventoryNodeService;
import com.company.product.services.inventory.facade.factory.InventoryNodeFactoryException;
import com.company.product.utils.CollectionUtils;
import com.company.product.utils.CommonUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Context for inventory collection
 */
public class AzureInventoryCollectContext {
	private final InventoryNode root;
	/**
	 * Two-level cache from resolved class, then object id, to node; the constructor seeds it with
	 * exactly the discovery-item and blob-container classes.
	 */
	private final Map<Class, Map<Long,InventoryNode>> index;
	private final InventoryNodeService inventoryNodeService;
	private final boolean isFiltered;

	public AzureInventoryCollectContext(InventoryNode root, InventoryNodeService inventoryNodeService, boolean isFiltered) {
		this.isFiltered = isFiltered;
		this.index = CollectionUtils.map(
				AzureDiscoveryItem.class, new HashMap<>(5),
				AzureBlobContainer.class, new HashMap<>(10));

		this.root = root;
		this.inventoryNodeService = inventoryNodeService;
	}
	
	/**
	 * Returns or creates inventory node of the object
	 */
	public InventoryNode getOrCreateNode(Identifiable object) throws InventoryNodeFactoryException {
		Class clazz = CommonUtils.resolveClass(object);
		// Keying by resolved class first keeps a discovery item and a container that share a
		// numeric id from colliding.
		InventoryNode node = index.get(clazz).get(object.getId());
		if (node == null) {
			// Both id and type name must match, since an id alone identifies an object only within
			// its type; the root itself is never put in the index.
			if(object.getId().equals(root.getIdentifier()) && 
					root.getType().equals(InventoryTypeService.getTypeInfoFromInstance(object).getTypeName())) {
				return root;
			}
			node = inventoryNodeService.create(object);
			// The node is indexed before its parent is resolved, so a later call for the same
			// object returns this node instead of creating a second one.
			index.get(clazz).put(object.getId(), node);
			Identifiable parent = (Identifiable) ((Hierarchical) object).getParent();
			
			// A missing parent, or a parent that is the root object, makes this a top-level child
			// of the root.
			if (parent == null || (parent.getId().equals(root.getIdentifier()) && 
					root.getType().equals(InventoryTypeService.getTypeInfoFromInstance(parent).getTypeName()))) {
				root.addChild(node);
			}
			else {
				// Recursion climbs the ancestry, e.g. a container whose discovery item is not yet
				// collected first creates the item node under root, then gets added beneath it.
				InventoryNode parentNode = getOrCreateNode(parent);
				if(parentNode != null) {
					// The identity check catches the shared immutable empty list and swaps in a
					// mutable one before addChild.
					if(parentNode.getChildren() == null || parentNode.getChildren() == (List) Collections.emptyList()) {
						parentNode.setChildren(new ArrayList<>(5));
					}
					parentNode.addChild(node);
				}
			}
		}
		return node;
	}
}
