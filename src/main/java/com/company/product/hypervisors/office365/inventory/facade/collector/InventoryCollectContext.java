/*
 * Builds an inventory tree under a given root from discovered Office 365 objects, creating each
 * node once and linking it under its parent's node. Nodes are cached in index by resolved class
 * and object id, so repeated calls return the same node, and creating a deep object also creates
 * its missing ancestors recursively. sortContainerNodes then orders the built tree in place.
 */
package com.company.product.hypervisors.office365.inventory.facade.collector;

import com.company.product.api.hypervisors.office365.inventory.model.ExchangeFolderNodeDto;
import com.company.product.api.services.inventory.model.InventoryNode;
import com.company.product.hypervisors.office365.discovery.core.model.ExchangeFolder;
import com.company.product.hypervisors.office365.discovery.core.model.ExchangeMailbox;
import com.company.product.hypervisors.office365.discovery.core.model.Office365DiscoveryItem;
import com.company.product.hypervisors.office365.discovery.core.model.Office365Group;
import com.company.product.hypervisors.office365.discovery.core.model.Office365TypeGroup;
import com.company.product.hypervisors.office365.discovery.core.model.OneDrive;
import com.company.product.hypervisors.office365.discovery.core.model.SharePoint;
import com.company.product.hypervisors.office365.discovery.core.model.Team;
import com.company.product.hypervisors.office365.discovery.core.model.TeamChannel;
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

public class InventoryCollectContext {
    private final InventoryNode root;

    /**
     * Holds one id-to-node map per class. getOrCreateNode works only for objects whose resolved
     * class is one of these nine keys.
     */
    private final Map<Class, Map<Long, InventoryNode>> index = CollectionUtils.map(Office365DiscoveryItem.class, new HashMap<>(),
            Office365TypeGroup.class, new HashMap<>(),
            ExchangeMailbox.class, new HashMap<>(),
            ExchangeFolder.class, new HashMap<>(),
            OneDrive.class, new HashMap<>(),
            SharePoint.class, new HashMap<>(),
            Office365Group.class, new HashMap<>(),
            Team.class, new HashMap<>(),
            TeamChannel.class, new HashMap<>()
    );

    private final InventoryNodeService inventoryNodeService;

    /**
     * When false, discovery items are not used as parents, and their children attach to root
     * instead.
     */
    private final boolean showDiscoveryItem;

    public InventoryCollectContext(InventoryNode root, InventoryNodeService inventoryNodeService, boolean showDiscoveryItem){
        this.root = root;
        this.inventoryNodeService = inventoryNodeService;
        this.showDiscoveryItem = showDiscoveryItem;
    }

    /**
     * Example with showDiscoveryItem false: take a folder whose mailbox sits under a discovery
     * item. The folder node is created and indexed, and the recursive call creates the mailbox
     * node and attaches it to root. The folder node is then added under the mailbox node.
     */
    public InventoryNode getOrCreateNode(Identifiable object) throws InventoryNodeFactoryException {
        Class clazz = CommonUtils.resolveClass(object);
        InventoryNode node = index.get(clazz).get(object.getId());
        if (node == null) {
            // The root is matched by identifier and type name, not through index, so an object
            // equal to the root returns root itself instead of a duplicate node.
            if(object.getId().equals(root.getIdentifier()) && root.getType().equals(InventoryTypeService.getTypeInfoFromInstance(object).getTypeName())){
                return root;
            }
            node = inventoryNodeService.create(object);
            index.get(clazz).put(object.getId(), node);
            // Objects must implement Hierarchical; the cast fails otherwise.
            Identifiable parent = (Identifiable)((Hierarchical)object).getParent();
            if(parent == null || (!showDiscoveryItem && parent instanceof Office365DiscoveryItem)){
                root.addChild(node);
            } else {
                InventoryNode parentNode = getOrCreateNode(parent);
                if(parentNode != null){
                    // replace a missing or shared immutable empty list before adding
                    if(parentNode.getChildren() == null || parentNode.getChildren() == (List) Collections.emptyList()){
                        parentNode.setChildren(new ArrayList<>(5));
                    }
                    parentNode.addChild(node);
                }
            }
        }
        return node;
    }

    /**
     * Sorts in place, so the lists must be mutable. Each child list is judged only by its first
     * element: if that element is an ExchangeFolderNodeDto, the list and everything below it keep
     * their order.
     */
    public void sortContainerNodes(List<InventoryNode> children){
        children.sort(InventoryNode::compareTo);
        for(InventoryNode node : children){
            if(node.getChildren() != null && !node.getChildren().isEmpty()){
                InventoryNode sample = node.getChildren().get(0);
                // Exchange folder nodes are left in their original order
                if(!(sample instanceof ExchangeFolderNodeDto)){
                    sortContainerNodes(node.getChildren());
                }
            }
        }
    }
}
