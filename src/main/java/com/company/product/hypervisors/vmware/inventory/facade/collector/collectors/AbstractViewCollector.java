/*
 * Base for collectors that fill an inventory view. It keeps the node service and the resolver, and
 * offers helpers to load objects, drop unwanted folders and turn objects into nodes. processNodes
 * routes objects through an InventoryCollectContext, so they are deduplicated and linked to their
 * parents. appendTo instead creates fresh nodes straight under a given node, without that index.
 */
package com.company.product.hypervisors.vmware.inventory.facade.collector.collectors;

import com.company.product.api.services.inventory.model.InventoryNode;
import com.company.product.hypervisors.vmware.constants.VmwareConstants;
import com.company.product.hypervisors.vmware.discovery.core.model.Folder;
import com.company.product.hypervisors.vmware.inventory.facade.collector.InventoryCollectContext;
import com.company.product.services.core.annotations.N;
import com.company.product.services.core.dao.GenericResolver;
import com.company.product.services.core.exceptions.FeatureNotSupportedException;
import com.company.product.services.core.model.Identifiable;
import com.company.product.services.inventory.facade.InventoryNodeService;
import com.company.product.services.inventory.facade.factory.InventoryNodeFactoryException;

import java.util.Collection;
import java.util.List;
import java.util.Set;

public abstract class AbstractViewCollector {

    protected final InventoryNodeService inventoryNodeService;
    protected final GenericResolver gr;

    /**
     * A null or empty filter loads all objects of the class sorted by name; otherwise a
     * partial-name search is used. The attribute pairs go to both queries unchanged.
     */
    protected <T extends Identifiable> List<T> loadFilteredIf(Class<T> clazz,
            @N String filter, Object... attrNameValuePairs) {
        List<T> ret;
        if (filter == null || filter.isEmpty()){
            ret = gr.getSortedByName(clazz, attrNameValuePairs);
        }
        else{
            ret = gr.searchByPartialName(clazz, filter, attrNameValuePairs);
        }
        return ret;
    }

    /**
     * Removes, in place, the folders whose kind is named in excludeTypes. The collection must
     * allow removal, and null is ignored. A folder of any kind other than datacenter, VM or host
     * throws FeatureNotSupportedException.
     */
    protected void excludeFolders(Collection<Folder> folders, Set<String> excludeTypes) {
        if (folders != null) {
            folders.removeIf(folder -> {
                String type;
                switch (folder.getType()){
                    case DATACENTER:
                        type = VmwareConstants.EXCLUDED_FOLDER_TYPE.DATACENTER_FOLDER.name();
                        break;
                    case VM:
                        type = VmwareConstants.EXCLUDED_FOLDER_TYPE.VM_FOLDER.name();
                        break;
                    case HOST:
                        type = VmwareConstants.EXCLUDED_FOLDER_TYPE.HOST_FOLDER.name();
                        break;
                    default:
                        throw new FeatureNotSupportedException("folder type not supported: " + folder.getType());
                }
                return excludeTypes.contains(type);
            });
        }
    }

    /**
     * Results are discarded; the context keeps the nodes and builds the tree. A null collection
     * does nothing.
     */
    protected void processNodes(Collection<? extends Identifiable> objects, InventoryCollectContext context) throws InventoryNodeFactoryException {
        if (objects != null) {
            for (Identifiable o : objects) {
                context.getOrCreateNode(o);
            }
        }
    }

    /**
     * Each item gets a new node even if one exists elsewhere, since the context index is not
     * consulted.
     */
    protected void appendTo(InventoryNode node, Collection<? extends Identifiable> items) throws InventoryNodeFactoryException {
        for (Identifiable item : items) {
            node.addChild(inventoryNodeService.create(item));
        }
    }

    public AbstractViewCollector(InventoryNodeService inventoryNodeService, GenericResolver gr) {
        this.inventoryNodeService = inventoryNodeService;
        this.gr = gr;
    }
}
