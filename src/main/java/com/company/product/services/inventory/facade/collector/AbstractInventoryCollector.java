/*
 * Serves inventory browsing requests for one kind of discovery item: the children under a node,
 * the name and VID paths of objects, and the details of one item. Subclasses supply the child
 * listing, the entity class of their discovery items and the copy of their type-specific settings.
 * This base turns request VIDs into ids and type names, runs each public call in a read-only
 * transaction, and wraps every failure in InventoryCollectorException. Entities are looked up
 * through the shared GenericResolver, and PathConstructorService builds the paths from the
 * resolved hierarchical object.
 */
package com.company.product.services.inventory.facade.collector;

import com.company.product.api.services.hypervisor.dto.DiscoveryItemDto;
import com.company.product.api.services.hypervisor.dto.InventoryDiscoveryItemDto;
import com.company.product.api.services.inventory.dto.CollectInventoryPathRequest;
import com.company.product.api.services.inventory.dto.ListInventoryRequest;
import com.company.product.api.services.inventory.model.InventoryNode;
import com.company.product.api.services.inventory.model.NamePathDto;
import com.company.product.dto.Pair;
import com.company.product.services.core.dao.GenericResolver;
import com.company.product.services.core.model.HasTypeId;
import com.company.product.services.core.model.Hierarchical;
import com.company.product.services.hypervisor.interfaces.DiscoveryItem;
import com.company.product.services.i18n.Lang;
import com.company.product.services.inventory.core.InventoryUtils;
import com.company.product.services.inventory.core.type.InventoryTypeService;
import com.company.product.services.inventory.facade.InventoryNodeService;
import com.company.product.services.inventory.facade.integration.InventoryCollector;
import com.company.product.services.inventory.facade.path.PathConstructorService;
import com.company.product.services.util.logging.Alerter;
import com.company.product.ui.api.filter.DataFilterCriterion;

import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Set;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.transaction.annotation.Transactional;

/**
 * Base of the inventory collectors: listing under a node, paths and the details of a discovery
 * item, from what the hypervisor's collector provides.
 */
public abstract class AbstractInventoryCollector implements InventoryCollector {

    @Autowired
    protected GenericResolver gr;

    @Autowired
    protected InventoryNodeService inventoryNodeService;

    @Autowired
    protected PathConstructorService pathConstructorService;

    @Autowired
    @Qualifier("AlerterMain")
    protected Alerter alerter;

    /**
     * The node of the object with the given id and type name, with the objects right under it as
     * children.
     */
    protected abstract InventoryNode listChildren(Long id, String type, Set<String> includeTypes, Set<String> excludeTypes,
            List<String> selectedItems, List<DataFilterCriterion> additionalFilters) throws Exception;

    /**
     * Entity class that getInventoryDetails loads by id; its instances must implement
     * DiscoveryItem, because the loaded object is cast to it.
     */
    protected abstract Class getDiscoveryItemClass();

    /**
     * Copies the settings of the collector's own discovery item type into the details.
     */
    protected abstract void convertSpecificDetail(DiscoveryItemDto discoveryItem, InventoryDiscoveryItemDto dto);

    /**
     * Read-only transaction in which a thrown exception does not mark the transaction for
     * rollback; the same setting is used by the other public calls here.
     */
    @Transactional(readOnly = true, noRollbackFor = Throwable.class)
    @Override
    public List<InventoryNode> list(ListInventoryRequest request) throws InventoryCollectorException {
        try {
            // The pair's second value is passed on as the id and its first as the type name; when
            // the VID yields no pair, listChildren gets null for both.
            Pair<String, Long> item = InventoryTypeService.fromVid(request.getVid());
            InventoryNode node = listChildren(item == null ? null : item.getTwo(), item == null ? null : item.getOne(),
                    request.getIncludeTypes(), request.getExcludeTypes(), request.getSelectedItems(), request.getAdditionalFilters());
            // A missing node or a node without a children list gives an empty list; otherwise the
            // node's own children list is returned.
            return node == null || node.getChildren() == null ? Collections.emptyList() : node.getChildren();
        } catch (Throwable t) {
            // Catches Throwable, so errors as well as exceptions reach the caller wrapped in the
            // collector's exception type.
            throw new InventoryCollectorException(t);
        }
    }

    @Transactional(readOnly = true, noRollbackFor = Throwable.class)
    @Override
    public NamePathDto[] getPaths(CollectInventoryPathRequest request) throws InventoryCollectorException {
        try {
            String[] vids = request.getVids();
            // One result per requested VID, in the same order as the request.
            NamePathDto[] paths = new NamePathDto[vids.length];
            for (int i = 0; i < vids.length; i++) {
                Hierarchical item = InventoryUtils.getExisting(gr, vids[i]);
                // The name path and the VID path come from the same resolved item with the same
                // arguments and differ only in the attribute taken from each level.
                paths[i] = new NamePathDto().setVid(vids[i])
                        .setNamePath(pathConstructorService.create(item, true, PathConstructorService.ATTRIBUTE.NAME, null))
                        .setVidPath(pathConstructorService.create(item, true, PathConstructorService.ATTRIBUTE.VID, null));
            }
            return paths;
        } catch (Throwable t) {
            throw new InventoryCollectorException(t);
        }
    }

    @Override
    public Collection<? extends HasTypeId> getListArtificialTypes() {
        // Returns null rather than an empty collection, so callers must check for null.
        return null;
    }

    /**
     * Fills the details of the discovery item that the VID of the given DTO names.
     */
    @Transactional(readOnly = true, noRollbackFor = Throwable.class)
    @Override
    public void getInventoryDetails(InventoryDiscoveryItemDto item) throws InventoryCollectorException {
        try {
            // The id is taken from the item's VID and the entity class comes from the subclass; a
            // loaded object that is not a DiscoveryItem fails the cast and is wrapped below.
            DiscoveryItem di = (DiscoveryItem) gr.get(getDiscoveryItemClass(), InventoryTypeService.getIdFromVid(item.getVid()));
            if (di == null) {
                // A missing entity is reported with a localized message naming the VID.
                throw new InventoryCollectorException(Lang.get("services.inventory.cannot.find", item.getVid()));
            }
            // The entity is converted to a DiscoveryItemDto before the subclass copies its
            // settings into the caller's DTO, which is filled in place.
            convertSpecificDetail(convertToDIDto(di), item);
        } catch (InventoryCollectorException e) {
            // Rethrown as it is, so the not-found message above is not nested inside another
            // wrapper.
            throw e;
        } catch (Throwable t) {
            throw new InventoryCollectorException(t);
        }
    }

    /**
     * Copies the data every discovery item has.
     */
    protected void convertCommonData(DiscoveryItemDto discoveryItem, InventoryDiscoveryItemDto dto) {
        // Each setter returns the DTO, which lets the whole copy chain into one statement.
        dto.setVid(discoveryItem.getVid())
                .setName(discoveryItem.getName())
                .setTargetVid(discoveryItem.getTargetVid())
                .setState(discoveryItem.getState())
                .setStatus(discoveryItem.getStatus())
                .setChangeStatus(discoveryItem.getChangeStatus())
                .setPreventModification(discoveryItem.isPreventModification())
                .setLocked(discoveryItem.isLocked())
                .setWasDiscoveredOnce(discoveryItem.isWasDiscoveredOnce())
                .setWasEdited(discoveryItem.isWasEdited())
                .setProgress(discoveryItem.getProgress())
                .setAlertErrorCode(discoveryItem.getAlertErrorCode())
                .setAlertTitle(discoveryItem.getAlertTitle())
                .setAlertDescription(discoveryItem.getAlertDescription());
    }
}
