/*
 * Static registry of the inventory types, answering each lookup from the providers added through
 * addProvider. Name and UUID lookups ask the providers in the order they were added. Class lookups
 * start at the object's resolved class and climb its superclasses, asking every provider at each
 * level, so the most specific known class wins over provider order. VID helpers build and parse
 * "type name, dash, id" strings and feed the parsed type name into the name lookup. The type-class
 * checks succeed when any provider lists the VID's type name under that class.
 */
package com.company.product.services.inventory.core.type;

import com.company.product.dto.ImmutablePair;
import com.company.product.dto.Pair;
import com.company.product.services.core.annotations.N;
import com.company.product.services.core.model.HasTypeId;
import com.company.product.services.core.model.Identifiable;
import com.company.product.services.core.model.IdentifiableVid;
import com.company.product.utils.CommonUtils;

import java.util.Collection;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.stream.Collectors;

/**
 * Static registry of the inventory types. Each InventoryTypeProvider adds itself from its static
 * block; every lookup asks the providers in the order they were added and takes the first answer.
 * A VID is the type name, a dash and the item id, for example "JOB-12".
 */
public final class InventoryTypeService {

    public static final String VID_SEPARATOR = "-";

    /**
     * A copy-on-write list lets lookups iterate while providers register from their static blocks,
     * without ConcurrentModificationException. The order of additions is the priority order for
     * names and UUIDs.
     */
    private static final List<InventoryTypeProvider> PROVIDERS = new CopyOnWriteArrayList<>();

    private InventoryTypeService() {
    }

    public static void addProvider(InventoryTypeProvider provider) {
        // Duplicates are not checked; a provider added twice is just asked twice.
        PROVIDERS.add(provider);
    }

    public static String toVid(String typeName, Long id) {
        // For example, ("JOB", 12L) gives "JOB-12", while a null type name or a null id gives
        // null.
        return typeName == null || id == null ? null : typeName + VID_SEPARATOR + id;
    }

    public static String toVid(HasTypeId type, Long id) {
        // Only the type name is used, so a HasTypeId whose name is null also gives null.
        return type == null ? null : toVid(type.getTypeName(), id);
    }

    /**
     * An unknown type UUID gives null.
     */
    public static String toVid(Long typeUuid, Long id) {
        // An unknown UUID gives a null TypeInfo, which the HasTypeId overload turns into null.
        return toVid(getTypeInfo(typeUuid), id);
    }

    /**
     * An Identifiable item of a known type gets its type name and id; otherwise an IdentifiableVid
     * item gives its own VID. A null item, or one of an unknown type, gives null.
     */
    public static String toVid(@N Object item) {
        if (item == null) {
            return null;
        }
        // The type lookup comes before the IdentifiableVid check, so an item that is both kinds
        // and has a known type gets type name plus id rather than its own getVid.
        if (item instanceof Identifiable) {
            TypeInfo typeInfo = getTypeInfoFromInstance(item);
            if (typeInfo != null) {
                return toVid(typeInfo, ((Identifiable) item).getId());
            }
        }
        return item instanceof IdentifiableVid ? ((IdentifiableVid) item).getVid() : null;
    }

    /**
     * The VIDs of the items, in their order; a null collection gives null.
     */
    public static List<String> toVid(@N Collection<?> items) {
        // Items with no VID become null elements, so the list keeps the size and order of the
        // input.
        return items == null ? null : items.stream().map(item -> toVid(item)).collect(Collectors.toList());
    }

    /**
     * Type name and id of a VID, or null when the VID is null or cannot be parsed.
     */
    public static Pair<String, Long> fromVid(@N String vid) {
        if (vid == null) {
            return null;
        }
        // indexOf finds the first dash, so the type name cannot contain one. Everything after that
        // dash must parse as a long; for example "JOB-12" gives ("JOB", 12) and "JOB--5" gives
        // ("JOB", -5).
        int pos = vid.indexOf(VID_SEPARATOR);
        // A position of -1 means there is no dash. Position 0 means an empty type name, as in
        // "-12", and a dash in the last position leaves no id, as in "JOB-".
        if (pos <= 0 || pos == vid.length() - 1) {
            return null;
        }
        try {
            return new ImmutablePair<>(vid.substring(0, pos), Long.valueOf(vid.substring(pos + 1)));
        } catch (NumberFormatException e) {
            return null;
        }
    }

    public static Long getIdFromVid(@N String vid) {
        Pair<String, Long> pair = fromVid(vid);
        return pair == null ? null : pair.getTwo();
    }

    public static List<Long> getIdFromVid(@N Collection<String> vids) {
        // VIDs that cannot be parsed become null elements, in the same positions.
        return vids == null ? null : vids.stream().map(vid -> getIdFromVid(vid)).collect(Collectors.toList());
    }

    /**
     * The type of the class or of its nearest superclass that a provider knows; null when none does.
     */
    public static TypeInfo getTypeInfo(@N Class clazz) {
        // No item is passed, so providers see only the class.
        return resolveClass(clazz, null);
    }

    public static TypeInfo getTypeInfo(@N Long typeUuid) {
        if (typeUuid == null) {
            return null;
        }
        // When several providers know the same UUID, the first one added wins.
        for (InventoryTypeProvider provider : PROVIDERS) {
            TypeInfo typeInfo = provider.resolve(typeUuid);
            if (typeInfo != null) {
                return typeInfo;
            }
        }
        return null;
    }

    public static TypeInfo getTypeInfo(@N HasTypeId type) {
        return type == null ? null : getTypeInfoFromTypeName(type.getTypeName());
    }

    public static TypeInfo getTypeInfo(@N Object item) {
        // Overloads are chosen by the argument's declared type, so a Long or a Class declared as
        // Object arrives here and is treated as an instance.
        return getTypeInfoFromInstance(item);
    }

    /**
     * Resolves the persistent class of the item (Hibernate proxies and Spring proxies are looked
     * through); null for a null item or an unknown type.
     */
    public static TypeInfo getTypeInfoFromInstance(@N Object item) {
        return item == null ? null : resolveClass(CommonUtils.resolveClass(item), item);
    }

    public static TypeInfo getTypeInfoFromTypeName(@N String typeName) {
        if (typeName == null) {
            return null;
        }
        for (InventoryTypeProvider provider : PROVIDERS) {
            TypeInfo typeInfo = provider.resolve(typeName);
            if (typeInfo != null) {
                return typeInfo;
            }
        }
        return null;
    }

    public static TypeInfo getTypeInfoFromVid(@N String vid) {
        Pair<String, Long> pair = fromVid(vid);
        // Only the type part is used; whether an object with that id exists is not checked.
        return pair == null ? null : getTypeInfoFromTypeName(pair.getOne());
    }

    /**
     * The sub type the item's provider gives, null when it has none or the type is unknown.
     */
    public static String getSubType(@N Object item) {
        if (item == null) {
            return null;
        }
        // At each level only providers that know the exact class count. The sub type is asked of
        // the first such provider, with the matched class rather than the runtime class.
        for (Class current = CommonUtils.resolveClass(item); current != null; current = current.getSuperclass()) {
            InventoryTypeProvider provider = findProvider(current, item);
            if (provider != null) {
                return provider.resolveSubType(current, item);
            }
        }
        return null;
    }

    /**
     * The display name of the item's type, refined by its sub type where the provider has one.
     */
    public static String getHumanDisplayName(@N Object item) {
        if (item == null) {
            return null;
        }
        for (Class current = CommonUtils.resolveClass(item); current != null; current = current.getSuperclass()) {
            InventoryTypeProvider provider = findProvider(current, item);
            if (provider != null) {
                // The sub type goes to the same provider that matched. The base provider ignores
                // it, so there the display name is that of the class entry.
                return provider.resolveHumanDisplayName(current, provider.resolveSubType(current, item));
            }
        }
        return null;
    }

    public static boolean isTypeClass(@N String vid, InventoryTypeProvider.TYPE_CLASS typeClass) {
        Pair<String, Long> pair = fromVid(vid);
        // An unparsable VID gives false, and only the type name part is checked.
        return pair != null && isTypeNameOf(pair.getOne(), typeClass);
    }

    public static boolean isTypeClass(@N HasTypeId type, InventoryTypeProvider.TYPE_CLASS typeClass) {
        return type != null && isTypeNameOf(type.getTypeName(), typeClass);
    }

    public static boolean isVm(@N String vid) {
        return isTypeClass(vid, InventoryTypeProvider.TYPE_CLASS.VM);
    }

    public static boolean isVm(@N HasTypeId type) {
        return isTypeClass(type, InventoryTypeProvider.TYPE_CLASS.VM);
    }

    public static boolean isVirtualDisk(@N String vid) {
        return isTypeClass(vid, InventoryTypeProvider.TYPE_CLASS.VIRTUAL_DISK);
    }

    public static boolean isVirtualNic(@N String vid) {
        return isTypeClass(vid, InventoryTypeProvider.TYPE_CLASS.VIRTUAL_NIC);
    }

    public static boolean isStorage(@N String vid) {
        return isTypeClass(vid, InventoryTypeProvider.TYPE_CLASS.STORAGE);
    }

    public static boolean isBackup(@N String vid) {
        return isTypeClass(vid, InventoryTypeProvider.TYPE_CLASS.BACKUP);
    }

    public static boolean isDiscoveryItem(@N String vid) {
        return isTypeClass(vid, InventoryTypeProvider.TYPE_CLASS.DISCOVERY_ITEM);
    }

    public static boolean isVolume(@N String vid) {
        return isTypeClass(vid, InventoryTypeProvider.TYPE_CLASS.VOLUME);
    }

    public static boolean isMailbox(@N String vid) {
        return isTypeClass(vid, InventoryTypeProvider.TYPE_CLASS.MAILBOX);
    }

    public static boolean isDrive(@N String vid) {
        return isTypeClass(vid, InventoryTypeProvider.TYPE_CLASS.DRIVE);
    }

    public static boolean isSite(@N String vid) {
        return isTypeClass(vid, InventoryTypeProvider.TYPE_CLASS.SITE);
    }

    public static boolean isDatabase(@N String vid) {
        return isTypeClass(vid, InventoryTypeProvider.TYPE_CLASS.DATABASE);
    }

    public static boolean isTeam(@N String vid) {
        return isTypeClass(vid, InventoryTypeProvider.TYPE_CLASS.TEAM);
    }

    public static boolean isFileShare(@N String vid) {
        return isTypeClass(vid, InventoryTypeProvider.TYPE_CLASS.FILE_SHARE);
    }

    private static boolean isTypeNameOf(String typeName, InventoryTypeProvider.TYPE_CLASS typeClass) {
        for (InventoryTypeProvider provider : PROVIDERS) {
            // The providers' sets are combined with OR: any provider listing the name is enough.
            if (provider.getTypesFor(typeClass).contains(typeName)) {
                return true;
            }
        }
        return false;
    }

    private static TypeInfo resolveClass(Class clazz, Object item) {
        Identifiable identifiable = item instanceof Identifiable ? (Identifiable) item : null;
        // Levels are the outer loop and providers the inner one. If class B extends A, one
        // provider knows A and a later provider knows B, then a B instance gets B's info from the
        // later provider.
        for (Class current = clazz; current != null; current = current.getSuperclass()) {
            for (InventoryTypeProvider provider : PROVIDERS) {
                TypeInfo typeInfo = provider.resolve(current, identifiable);
                if (typeInfo != null) {
                    return typeInfo;
                }
            }
        }
        return null;
    }

    /**
     * Only the exact class is tested; the callers do the superclass walk.
     */
    private static InventoryTypeProvider findProvider(Class clazz, Object item) {
        Identifiable identifiable = item instanceof Identifiable ? (Identifiable) item : null;
        for (InventoryTypeProvider provider : PROVIDERS) {
            if (provider.resolve(clazz, identifiable) != null) {
                return provider;
            }
        }
        return null;
    }
}
