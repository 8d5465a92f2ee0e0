/*
 * Builds the inventory tree of the Office 365 tenants for the default view, and converts tenants
 * to DTOs. collect loads each tenant's type groups and its four item kinds, keeps those below the
 * requested root, and hands them to InventoryCollectContext to place as nodes. listChildren
 * instead answers one level at a time, with a fixed rule per parent type. Both read through the
 * inherited gr and inventoryNodeService, and toDto adds the lock state from LockService.
 */
package com.company.product.hypervisors.office365.inventory.facade.collector;

import com.company.product.api.constants.ApiConstants;
import com.company.product.api.hypervisors.office365.discovery.dto.Office365DiscoveryItemDto;
import com.company.product.api.services.hypervisor.dto.DiscoveryItemDto;
import com.company.product.api.services.hypervisor.dto.InventoryDiscoveryItemDto;
import com.company.product.api.services.inventory.dto.CollectInventoryRequest;
import com.company.product.api.services.inventory.dto.SearchInventoryRequest;
import com.company.product.api.services.inventory.model.InventoryNode;
import com.company.product.api.services.inventory.model.InventoryNodeImpl;
import com.company.product.hypervisors.office365.constants.Office365Constants;
import com.company.product.hypervisors.office365.discovery.core.model.ExchangeFolder;
import com.company.product.hypervisors.office365.discovery.core.model.ExchangeMailbox;
import com.company.product.hypervisors.office365.discovery.core.model.Office365DiscoveryItem;
import com.company.product.hypervisors.office365.discovery.core.model.Office365TypeGroup;
import com.company.product.hypervisors.office365.discovery.core.model.OneDrive;
import com.company.product.hypervisors.office365.discovery.core.model.SharePoint;
import com.company.product.hypervisors.office365.discovery.core.model.StateInfo;
import com.company.product.hypervisors.office365.discovery.core.model.Team;
import com.company.product.hypervisors.office365.discovery.core.model.TeamChannel;
import com.company.product.services.core.facade.DtoHelperService;
import com.company.product.services.core.model.HasTypeId;
import com.company.product.services.core.model.Hierarchical;
import com.company.product.services.core.model.Identifiable;
import com.company.product.services.core.state.Alert;
import com.company.product.services.hypervisor.interfaces.DiscoveryItem;
import com.company.product.services.inventory.core.InventoryUtils;
import com.company.product.services.inventory.core.type.InventoryTypeService;
import com.company.product.services.inventory.facade.collector.AbstractInventoryCollector;
import com.company.product.services.inventory.facade.collector.InventoryCollectorException;
import com.company.product.services.util.lock.LockService;
import com.company.product.ui.api.filter.DataFilterCriterion;
import com.company.product.utils.CollectionUtils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Set;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;
import org.springframework.transaction.annotation.Transactional;

/**
 * The inventory of the Office 365 tenants: each tenant with its type groups, and under them the
 * mailboxes, OneDrives, sites and teams; mailbox folders, subsites and channels are listed under
 * their item.
 */
@Component
public class Office365InventoryCollector extends AbstractInventoryCollector {

    /**
     * The item kinds that collect loads per tenant next to the type groups. Subsites come in with
     * SharePoint and are filtered out later.
     */
    private static final Class<?>[] ITEM_CLASSES = {ExchangeMailbox.class, OneDrive.class, SharePoint.class, Team.class};

    @Autowired
    private LockService lockService;

    @Override
    public Collection<ApiConstants.INVENTORY_VIEW_TYPE> getSupportedViews() {
        return CollectionUtils.arl(ApiConstants.INVENTORY_VIEW_TYPE.DEFAULT);
    }

    @Override
    public Collection<? extends HasTypeId> getListableTypes() {
        // Exchange folders and team channels are not among the listable types.
        return CollectionUtils.arl(
                Office365Constants.TYPE.OFFICE365_DISCOVERY_ITEM,
                Office365Constants.TYPE.OFFICE365_TYPE_GROUP,
                Office365Constants.TYPE.OFFICE365_EXCHANGE_MAILBOX,
                Office365Constants.TYPE.OFFICE365_ONE_DRIVE,
                Office365Constants.TYPE.OFFICE365_SHARE_POINT,
                Office365Constants.TYPE.OFFICE365_TEAM);
    }

    /**
     * The whole tree under the given root, or of all tenants. Folders, subsites and channels are
     * left to list.
     */
    @Transactional(readOnly = true, noRollbackFor = Throwable.class)
    @Override
    public List<InventoryNode> collect(CollectInventoryRequest request) throws InventoryCollectorException {
        try {
            // A root vid that resolves to nothing is treated like no root, so the whole inventory
            // is built.
            Identifiable candidateRoot = request.getRootNodeVid() == null ? null : InventoryUtils.get(gr, request.getRootNodeVid());
            // Without a root, an empty node carries the tenants as children. With a root, the
            // root's own node carries what lies below it.
            InventoryNode root = candidateRoot == null ? new InventoryNodeImpl() : inventoryNodeService.create(candidateRoot);
            root.setChildren(new ArrayList<>(5));
            InventoryCollectContext context = new InventoryCollectContext(root, inventoryNodeService, candidateRoot == null);

            // With a root, only the tenant above it is walked, found by getDiscoveryItem.
            List<Office365DiscoveryItem> dis = candidateRoot == null ? gr.getAll(Office365DiscoveryItem.class)
                    : CollectionUtils.arl(getDiscoveryItem(candidateRoot));
            for (Office365DiscoveryItem di : dis) {
                // Type groups come first in the list, then mailboxes, OneDrives, sites and teams
                // in ITEM_CLASSES order.
                List<Identifiable> objects = new ArrayList<>(gr.getMultipleByAttribute(Office365TypeGroup.class, null, "discoveryItem", di));
                for (Class<?> clazz : ITEM_CLASSES) {
                    objects.addAll((List<Identifiable>) gr.getMultipleByAttribute(clazz, null, "discoveryItem", di));
                }
                for (Identifiable object : objects) {
                    // Subsites, meaning sites whose topLevelSite is set, are skipped. Objects not
                    // strictly below the root are skipped too, so the root itself is never added
                    // as its own child.
                    if (isUnder(object, candidateRoot) && !(object instanceof SharePoint && ((SharePoint) object).getTopLevelSite() != null)) {
                        context.getOrCreateNode(object);
                    }
                }
            }
            // The nodes are sorted once, after all tenants have been added.
            context.sortContainerNodes(root.getChildren());
            return root.getChildren();
        } catch (Throwable t) {
            throw new InventoryCollectorException(t);
        }
    }

    /**
     * Climbs the parent links until a tenant is reached. The item itself is returned when it is a
     * tenant, and null when the chain ends first.
     */
    private static Office365DiscoveryItem getDiscoveryItem(Identifiable item) {
        Object current = item;
        while (current != null && !(current instanceof Office365DiscoveryItem)) {
            current = ((Hierarchical) current).getParent();
        }
        return (Office365DiscoveryItem) current;
    }

    /**
     * Whether the object lies below the root; everything does when there is no root.
     */
    private static boolean isUnder(Identifiable object, Identifiable root) {
        if (root == null) {
            return true;
        }
        // Objects are compared by vid rather than by reference, so a separately loaded copy of the
        // root still matches.
        String rootVid = InventoryTypeService.toVid(root);
        // The walk starts at the parent, so the root object is not below itself. A mailbox in a
        // group of tenant T is below both T and that group.
        for (Object current = ((Hierarchical) object).getParent(); current != null; current = ((Hierarchical) current).getParent()) {
            if (current instanceof Identifiable && rootVid.equals(InventoryTypeService.toVid((Identifiable) current))) {
                return true;
            }
        }
        return false;
    }

    /**
     * The node of the object with the objects right under it: the tenants under no object, the
     * top type groups under a tenant, the subgroups and items under a group, the top folders under
     * a mailbox, the subfolders under a folder, the subsites under a site and the channels under a
     * team.
     */
    @Override
    protected InventoryNode listChildren(Long id, String type, Set<String> includeTypes, Set<String> excludeTypes, List<String> selectedItems,
            List<DataFilterCriterion> additionalFilters) throws Exception {
        // No id means the top of the tree, which holds all tenants.
        Identifiable item = id == null ? null : InventoryUtils.get(gr, InventoryTypeService.toVid(type, id));
        List<Identifiable> children = new ArrayList<>();
        if (item == null) {
            children.addAll(gr.getAll(Office365DiscoveryItem.class));
        } else if (item instanceof Office365DiscoveryItem) {
            // Only groups without a parentGroup sit directly under a tenant.
            children.addAll(gr.getMultipleByAttribute(Office365TypeGroup.class, null, "discoveryItem", item, "parentGroup", null));
        } else if (item instanceof Office365TypeGroup) {
            children.addAll(gr.getMultipleByAttribute(Office365TypeGroup.class, null, "parentGroup", item));
            children.addAll(gr.getMultipleByAttribute(ExchangeMailbox.class, null, "office365TypeGroup", item));
            children.addAll(gr.getMultipleByAttribute(OneDrive.class, null, "office365TypeGroup", item));
            // Only top-level sites appear under a group, and subsites come under their site.
            children.addAll(gr.getMultipleByAttribute(SharePoint.class, null, "office365TypeGroup", item, "topLevelSite", null));
            children.addAll(gr.getMultipleByAttribute(Team.class, null, "office365TypeGroup", item));
        } else if (item instanceof ExchangeMailbox) {
            // Only top folders appear under a mailbox, and deeper folders come under their parent
            // folder.
            children.addAll(gr.getMultipleByAttribute(ExchangeFolder.class, null, "mailbox", item, "parentFolder", null));
        } else if (item instanceof ExchangeFolder) {
            children.addAll(gr.getMultipleByAttribute(ExchangeFolder.class, null, "parentFolder", item));
        } else if (item instanceof SharePoint) {
            // Subsites are found by parentSite, one level at a time.
            children.addAll(gr.getMultipleByAttribute(SharePoint.class, null, "parentSite", item));
        } else if (item instanceof Team) {
            // Channels of any condition are listed, NOT_FOUND ones included.
            children.addAll(gr.getMultipleByAttribute(TeamChannel.class, null, "team", item));
        }
        // A null item gives an empty root node. A type not handled above gets its own node with no
        // children.
        InventoryNode node = item == null ? new InventoryNodeImpl() : inventoryNodeService.create(item);
        List<InventoryNode> childNodes = new ArrayList<>();
        for (Identifiable child : children) {
            String childType = InventoryTypeService.getTypeInfoFromInstance(child).getTypeName();
            // An empty or null include set lets every type through, and the exclude set wins. For
            // example, include {A, B} with exclude {B} keeps only A.
            if ((includeTypes == null || includeTypes.isEmpty() || includeTypes.contains(childType))
                    && (excludeTypes == null || !excludeTypes.contains(childType))) {
                childNodes.add(inventoryNodeService.create(child));
            }
        }
        node.setChildren(childNodes);
        return node;
    }

    @Override
    public List<InventoryNode> search(SearchInventoryRequest request) throws InventoryCollectorException {
        return null;
    }

    @Override
    public List<InventoryNode> getVirtualMachines(Long id, String type) throws Exception {
        return null;
    }

    @Override
    protected Class getDiscoveryItemClass() {
        return Office365DiscoveryItem.class;
    }

    @Override
    protected void convertSpecificDetail(DiscoveryItemDto discoveryItem, InventoryDiscoveryItemDto dto) {
        // Only the tenant and client ids are specific to Office 365 here. The shared fields are
        // copied by convertCommonData.
        Office365DiscoveryItemDto office365DiDto = (Office365DiscoveryItemDto) discoveryItem;
        dto.setTenantId(office365DiDto.getTenantId())
                .setClientId(office365DiDto.getClientId());
        convertCommonData(office365DiDto, dto);
    }

    @Override
    public <T extends DiscoveryItemDto> T convertToDIDto(DiscoveryItem discoveryItem) throws InventoryCollectorException {
        try {
            // Any failure, including an item that fails the cast, is rethrown as
            // InventoryCollectorException.
            return (T) toDto((Office365DiscoveryItem) discoveryItem);
        } catch (Throwable t) {
            throw new InventoryCollectorException(t);
        }
    }

    /**
     * Secrets and passwords stay out of the DTO.
     */
    private Office365DiscoveryItemDto toDto(Office365DiscoveryItem di) {
        // The same vid is used as both the vid and the target vid.
        String diVid = InventoryTypeService.toVid(di);
        StateInfo si = di.getStateInfo();
        // wasDiscoveredOnce is true when no create is pending, and wasEdited is true when a change
        // is pending; both are read from the change status. locked reflects LockService at the
        // time of the call.
        Office365DiscoveryItemDto dto = (Office365DiscoveryItemDto) new Office365DiscoveryItemDto()
                .setTenantId(di.getTenantId())
                .setClientId(di.getClientId())
                .setAuthType(DtoHelperService.convertTo(ApiConstants.OFFICE365_AUTH_TYPE.class, di.getAuthType()))
                .setClientCertificateVid(di.getClientCertificateVid())
                .setUsername(di.getUsername())
                .setDiscoveryServices(DtoHelperService.convertTo(ApiConstants.OFFICE365_DISCOVERY_SERVICE.class, di.getDiscoveryServices()))
                .setPermissionsAutoGranted(di.isPermissionsAutoGranted())
                .setEnabledMfa(di.isEnabledMfa())
                .setEnabledTeamsExportApi(di.isEnabledTeamsExportApi())
                .setVid(diVid)
                .setName(di.getName())
                .setTargetVid(diVid)
                .setState(DtoHelperService.convertTo(ApiConstants.STATE.class, di.getState()))
                .setStatus(DtoHelperService.convertTo(ApiConstants.DISCOVERY_ITEM_STATUS.class, si.getStatus()))
                .setChangeStatus(DtoHelperService.convertTo(ApiConstants.DISCOVERY_ITEM_CHANGE_STATUS.class, si.getChangeStatus()))
                .setPreventModification(di.getPreventModification())
                .setLocked(lockService.isLocked(di))
                .setWasDiscoveredOnce(!si.getChangeStatus().createIsPending())
                .setWasEdited(si.getChangeStatus().changeIsPending())
                .setProgress(si.getProgress());
        Alert alert = si.getAlert();
        // The alert fields stay unset when the tenant has no alert.
        if (alert != null) {
            dto.setAlertErrorCode(alert.getErrorCode())
                    .setAlertTitle(alert.getTitle())
                    .setAlertDescription(alert.getDescription());
        }
        return dto;
    }
}
