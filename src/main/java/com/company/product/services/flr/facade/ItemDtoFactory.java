/*
 * Builds the remote API DTOs for recovery listings, single items and application item extended
 * info. createList filters the session's listed objects, cuts out the requested page and computes
 * the total and hasMore, then passes each item to createItem. createItem sets type, container
 * flag, size, display name and path according to the item's concrete class. Type codes come from
 * the recovery integrations and are cached on first use, while container checks go to
 * ItemRecoveryResolverService.
 */
package com.company.product.services.flr.facade;

import com.company.product.api.plugin.features.flr.model.FlrDisk;
import com.company.product.api.plugin.features.flr.model.FlrFsObject;
import com.company.product.api.plugin.features.flr.model.FlrPartition;
import com.company.product.api.plugin.features.itemrestore.call.util.FilesystemObjectNameResolver;
import com.company.product.api.plugin.features.itemrestore.model.NamedRestorableItem;
import com.company.product.api.plugin.features.itemrestore.model.RestorableItem;
import com.company.product.api.plugin.features.olr.model.ApplicationItem;
import com.company.product.api.plugin.features.olr.model.ApplicationItemExtendedInfo;
import com.company.product.api.plugin.features.olr.msad.model.ItemExtendedInfo;
import com.company.product.api.plugin.features.olr.msad.model.Property;
import com.company.product.api.plugin.features.virtualmount.model.VirtualMountDisk;
import com.company.product.api.plugin.features.virtualmount.model.VirtualMountFsObject;
import com.company.product.api.plugin.features.virtualmount.model.VirtualMountPartition;
import com.company.product.api.services.recovery.dto.FlrListDto;
import com.company.product.api.services.recovery.dto.OlrExtendedInfoDto;
import com.company.product.api.services.recovery.dto.RecoverableItemDto;
import com.company.product.services.core.facade.DtoHelperService;
import com.company.product.services.flr.FlrConstants;
import com.company.product.services.flr.core.ItemRecoveryResolverService;
import com.company.product.services.flr.core.integration.RecoveryIntegration;
import com.company.product.services.flr.core.model.FlrSessionListResult;
import com.company.product.services.integration.IntegrationLocatorService;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * Turns the items and results of recovery sessions into the DTOs of the remote API.
 *
 * An item's path is the path to list, download or recover it with: the path of its listing and its
 * own segment, the uuid for disks, partitions and application items that have one, else its name.
 * Its type is the smallest type code the recovery integrations give its class.
 */
@Component
public class ItemDtoFactory {

    @Autowired
    private ItemRecoveryResolverService itemRecoveryResolverService;

    @Autowired
    private IntegrationLocatorService integrationLocatorService;

    /**
     * Maps each class to its smallest type code. It is built lazily by the first getType call from
     * all recovery integrations and then reused; volatile so that other threads see the fully
     * built map.
     */
    private volatile Map<Class, Float> classToType;

    /**
     * Only ItemExtendedInfo carries properties; any other info, or null properties, gives the DTO
     * with no properties added.
     */
    public OlrExtendedInfoDto createExtendedInfo(ApplicationItemExtendedInfo info) {
        OlrExtendedInfoDto dto = new OlrExtendedInfoDto();
        if (info instanceof ItemExtendedInfo && ((ItemExtendedInfo) info).getProperties() != null) {
            for (Property property : ((ItemExtendedInfo) info).getProperties()) {
                dto.getProperties().add(new OlrExtendedInfoDto.PropertyDto().setName(property.getName()).setValue(property.getValue()));
            }
        }
        return dto;
    }

    /**
     * The page of the result from start, at most limit items, after the filter; a result the
     * session already paged starts at its own start.
     */
    public FlrListDto<RecoverableItemDto> createList(FlrSessionListResult result, int start, int limit, FlrConstants.LIST_FILTER listFilter,
                                                     FilesystemObjectNameResolver resolver, String dbName) {
        FlrListDto<RecoverableItemDto> dto = new FlrListDto<RecoverableItemDto>().setStart(start).setDbName(dbName);
        // No result yet gives an OK page with total 0 that keeps the requested start and database
        // name.
        if (result == null) {
            return dto.setTotal(0).setResult(FlrListDto.LIST_RESULT.OK);
        }
        dto.setPath(result.getPath()).setSearch(result.isSearch()).setOlrSupport(result.isOlrSupport())
                .setOlrResult(result.isOlrResult())
                .setResult(DtoHelperService.convertTo(FlrListDto.LIST_RESULT.class, result.getResult()));
        List<RestorableItem> items = new ArrayList<>();
        if (result.getObjects() != null) {
            for (RestorableItem item : result.getObjects()) {
                // With CONTAINERS_ONLY, only items the resolver calls containers are kept, judged
                // with the result's application item support flag; any other filter keeps every
                // object.
                if (listFilter != FlrConstants.LIST_FILTER.CONTAINERS_ONLY || itemRecoveryResolverService.isContainer(result.isOlrSupport(), item)) {
                    items.add(item);
                }
            }
        }
        // The result may already be a page beginning at its own start, so the requested start is
        // made relative to it. Example: result start 50, request start 60, limit 20 and 40 kept
        // items give from 10 and to 30, so kept items 10 to 29 are returned, which are items 60 to
        // 79 overall.
        int offset = result.getStart() == null ? 0 : result.getStart();
        // Clamped into 0..size, so a start before the result's page begins at its first item, and
        // one past its end gives an empty page.
        int from = Math.min(Math.max(start - offset, 0), items.size());
        // A limit of zero or less means everything to the end; the long sum keeps a large limit
        // such as Integer.MAX_VALUE from overflowing.
        int to = limit <= 0 ? items.size() : (int) Math.min((long) from + limit, items.size());
        for (RestorableItem item : items.subList(from, to)) {
            dto.getItems().add(createItem(item, result.getPath(), result.isOlrSupport(), resolver));
        }
        // The reported total counts unfiltered objects, so it is used only without the container
        // filter, and never below what was seen; with CONTAINERS_ONLY the total is the offset plus
        // the kept items. Continuing the example with a reported total of 200: max(200, 90) gives
        // 200.
        int total = result.getTotal() != null && listFilter != FlrConstants.LIST_FILTER.CONTAINERS_ONLY
                ? Math.max(result.getTotal(), offset + items.size()) : offset + items.size();
        // More remains when the session says so, or when the page end lies before the total: 50 +
        // 30 = 80 < 200 gives true.
        return dto.setTotal(total).setHasMore(result.isHasMore() || offset + to < total);
    }

    /**
     * Disk and partition names prefer the resolver's name for the uuid. Fs objects carrying their
     * own path are placed under it instead of under parentPath. Items that are not
     * NamedRestorableItem start with a null name.
     */
    public RecoverableItemDto createItem(RestorableItem item, String parentPath, boolean appDbSupport, FilesystemObjectNameResolver resolver) {
        RecoverableItemDto dto = new RecoverableItemDto()
                .setType(getType(item.getClass()))
                .setContainer(itemRecoveryResolverService.isContainer(appDbSupport, item));
        String name = item instanceof NamedRestorableItem ? ((NamedRestorableItem) item).getName() : null;
        String segment = name;
        if (item instanceof FlrDisk) {
            FlrDisk disk = (FlrDisk) item;
            segment = disk.getUuid();
            name = displayName(name, resolver == null ? null : resolver.diskToName(disk.getUuid()), disk.getUuid());
            dto.setSize(disk.getSize());
        } else if (item instanceof VirtualMountDisk) {
            VirtualMountDisk disk = (VirtualMountDisk) item;
            segment = disk.getUuid();
            name = displayName(name, resolver == null ? null : resolver.diskToName(disk.getUuid()), disk.getUuid());
            dto.setSize(disk.getSize());
        } else if (item instanceof FlrPartition) {
            FlrPartition partition = (FlrPartition) item;
            segment = partition.getUuid();
            name = displayName(name, resolver == null ? null : resolver.partitionToName(partition.getUuid()), partition.getUuid());
            dto.setSize(partition.getSize());
        } else if (item instanceof VirtualMountPartition) {
            VirtualMountPartition partition = (VirtualMountPartition) item;
            segment = partition.getUuid();
            name = displayName(name, resolver == null ? null : resolver.partitionToName(partition.getUuid()), partition.getUuid());
            dto.setSize(partition.getSize());
        } else if (item instanceof FlrFsObject) {
            FlrFsObject file = (FlrFsObject) item;
            // A null path on the object keeps the listing path as parent.
            parentPath = file.getPath() == null ? parentPath : file.getPath();
            dto.setSize(file.getSize()).setModified(file.getModified());
        } else if (item instanceof VirtualMountFsObject) {
            VirtualMountFsObject file = (VirtualMountFsObject) item;
            parentPath = file.getPath() == null ? parentPath : file.getPath();
            dto.setSize(file.getSize()).setModified(file.getModified());
        } else if (item instanceof ApplicationItem && ((ApplicationItem) item).getUuid() != null) {
            segment = ((ApplicationItem) item).getUuid();
        }
        return dto.setName(name).setPath(childPath(parentPath, segment));
    }

    /**
     * Resolver name first, then a non-empty own name, else the uuid; e.g. resolved null, own name
     * empty and uuid u1 give u1.
     */
    private static String displayName(String own, String resolved, String uuid) {
        return resolved != null ? resolved : own != null && !own.isEmpty() ? own : uuid;
    }

    /**
     * Joins with exactly one separator and a leading slash: parent "vol/" becomes "/vol" and gives
     * "/vol/seg", while a null or "/" parent gives "/seg".
     */
    private static String childPath(String parentPath, String segment) {
        String parent = parentPath == null ? "" : parentPath;
        if (parent.endsWith("/")) {
            parent = parent.substring(0, parent.length() - 1);
        }
        if (!parent.isEmpty() && !parent.startsWith("/")) {
            parent = "/" + parent;
        }
        return parent + "/" + segment;
    }

    /**
     * Returns null for a class that no integration maps; the lookup is by exact class, so a
     * subclass of a mapped class is not found.
     */
    private Float getType(Class itemClass) {
        Map<Class, Float> types = classToType;
        if (types == null) {
            types = new HashMap<>();
            for (RecoveryIntegration integration : integrationLocatorService.getIntegrations(RecoveryIntegration.class).getIntegrations()) {
                for (Map.Entry<Float, Class> entry : integration.getTypeToClassMapping().entrySet()) {
                    // When several integrations map the same class, the smaller code is kept:
                    // codes 3 and 1.5 give 1.5.
                    types.merge(entry.getValue(), entry.getKey(), Math::min);
                }
            }
            classToType = types;
        }
        return types.get(itemClass);
    }
}
