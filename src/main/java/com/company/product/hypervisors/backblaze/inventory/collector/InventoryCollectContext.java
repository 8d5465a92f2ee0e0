/*
 * Builds an inventory tree under a given root node by turning discovered objects into nodes and
 * hanging each one under its parent's node. The index caches nodes by resolved class and object
 * id, so repeated calls for the same object return the same node and attach it only once.
 * getOrCreateNode walks up the parent chain recursively, creating missing ancestors first, until
 * it meets the root object or an object without a parent.
 */
package com.company.product.hypervisors.backblaze.inventory.collector;

import com.company.product.api.services.inventory.model.InventoryNode;
import com.company.product.hypervisors.backblaze.discovery.core.model.BackblazeBucket;
import com.company.product.hypervisors.backblaze.discovery.core.model.BackblazeDiscoveryItem;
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
 * Class that provide caching and indexing in order to facilitate to add nodes to its parents.
 *
 */
public class InventoryCollectContext {

	/**
	 * Returned in place of a new node for the object whose id and type name match it, and used as
	 * parent for top-level objects.
	 */
	private final InventoryNode root;
	  /**
	   * Node index split by object class, keyed by object id
	   */
	  private final Map<Class, Map<Long, InventoryNode>> index = CollectionUtils.map(
	      BackblazeDiscoveryItem.class, new HashMap<>(5),
	      BackblazeBucket.class, new HashMap<>(10));

    /**
     * Creates the actual node for each object not yet in the index.
     */
    private final InventoryNodeService inventoryNodeService;

  public InventoryCollectContext(InventoryNode root, InventoryNodeService inventoryNodeService, boolean isFiltered) {
    this.root = root;
    this.inventoryNodeService = inventoryNodeService;
  }

    /**
     * Convert given {@link Identifiable} to the {@link InventoryNode}.
     */
    public InventoryNode getOrCreateNode(Identifiable object) throws InventoryNodeFactoryException {
        // The resolved class is the key into index, so the object must resolve to one of the two
        // classes registered there.
        Class clazz = CommonUtils.resolveClass(object);
        InventoryNode node = index.get(clazz).get(object.getId());
        if (node == null) {
            // The root's own object is matched by id and type name and is never indexed or
            // attached to anything.
            if (object.getId().equals(root.getIdentifier()) &&
                root.getType().equals(InventoryTypeService.getTypeInfoFromInstance(object).getTypeName())) {
                return root;
            }
            // The node is cached before its parent is resolved, so later calls for this object
            // find it instead of creating a duplicate.
            node = inventoryNodeService.create(object);
            index.get(clazz).put(object.getId(), node);
            // Objects must implement Hierarchical and their parent must be Identifiable.
            Identifiable parent = (Identifiable) ((Hierarchical) object).getParent();
            // A parent that is the root object goes to the else branch; for example a bucket whose
            // discovery item is the root is added straight to root.
            if (parent != null &&
                (!parent.getId().equals(root.getIdentifier()) ||
                    !root.getType().equals(InventoryTypeService.getTypeInfoFromInstance(parent).getTypeName()))) {
                InventoryNode parentNode = getOrCreateNode(parent);
                if (parentNode != null) {
                    // A missing list or the shared immutable empty list is replaced by a fresh
                    // mutable one before the child is added.
                    if (parentNode.getChildren() == null || parentNode.getChildren() == (List) Collections.emptyList()) {
                        parentNode.setChildren(new ArrayList<>(5));
                    }
                    parentNode.addChild(node);
                }
            } else {
                root.addChild(node);
            }
        }
        return node;
    }
}
