/*
 * Static helpers that turn VIDs into entities loaded through a GenericResolver, test what type a
 * VID has, check that items exist and copy type-to-id maps. InventoryTypeService.fromVid splits a
 * VID into a type name and a numeric id. Most lookups then resolve that type name to a TypeInfo
 * and ask the resolver for the TypeInfo's entity class and the id. The getExisting variants wrap
 * these lookups and turn a null result into ItemNoLongerExistsException.
 */
package com.company.product.services.inventory.core;

import com.company.product.dto.Pair;
import com.company.product.services.core.dao.GenericResolver;
import com.company.product.services.core.exceptions.FeatureNotSupportedException;
import com.company.product.services.core.exceptions.ItemNoLongerExistsException;
import com.company.product.services.core.model.HasTypeId;
import com.company.product.services.core.model.Identifiable;
import com.company.product.services.i18n.Lang;
import com.company.product.services.inventory.core.type.InventoryTypeService;
import com.company.product.services.inventory.core.type.TypeInfo;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class InventoryUtils {

    /**
     * Throws with the localized "cannot find" message naming the VID whenever get returns null,
     * which includes a VID that fromVid cannot parse.
     */
    public static <T> T getExisting(GenericResolver gr, String vid) {
        T item = get(gr, vid);
        if (item == null) {
            throw new ItemNoLongerExistsException(Lang.get("services.inventory.cannot.find", vid));
        }
        return item;
    }

    public static <T> T getExisting(GenericResolver gr, Pair<String, Long> itemInfo) {
        T item = get(gr, itemInfo);
        if (item == null) {
            throw new ItemNoLongerExistsException(Lang.get("services.inventory.cannot.find",
                    InventoryTypeService.toVid(itemInfo.getOne(), itemInfo.getTwo())));
        }
        return item;
    }

    public static <T> T get(GenericResolver gr, Long typeUuid, Long id) {
        HasTypeId type = InventoryTypeService.getTypeInfo(typeUuid);
        return get(gr, type, id);
    }

    public static <T> List<T> get(GenericResolver gr, HasTypeId type, Collection<Long> idList) {
        TypeInfo typeInfo = InventoryTypeService.getTypeInfo(type);
        return gr.get(typeInfo.getClazz(), idList);
    }

    /**
     * Builds a VID string first, so the type and id go through the same parsing path as string
     * lookups.
     */
    public static <T> T get(GenericResolver gr, HasTypeId type, Long id) {
        String vid = InventoryTypeService.toVid(type, id);
        return get(gr, vid);
    }

    /**
     * An unparseable VID yields null. The result is cast to T without a check, so a wrong expected
     * type only fails as a ClassCastException at the caller.
     */
    public static <T> T get(GenericResolver gr, String vid) {
        Pair<String, Long> typeInfo = InventoryTypeService.fromVid(vid);
        return typeInfo == null ? null :
                (T) gr.get(InventoryTypeService.getTypeInfoFromTypeName(typeInfo.getOne()).getClazz(), typeInfo.getTwo());
    }

    /**
     * Groups ids by type name so the resolver is called once per type. For example, three VIDs of
     * one type and two of another lead to two resolver calls. Results come in HashMap order of the
     * types, not in input order.
     */
    public static <T> Collection<T> getCollection(GenericResolver gr, Collection<String> vidList) {
        if (vidList == null || vidList.isEmpty()) {
            return Collections.emptyList();
        }
        Map<String, List<Long>> typeIdListMap = new HashMap<>();
        List<T> results = new ArrayList<>();
        for (String vid : vidList) {
            Pair<String, Long> typeInfo = InventoryTypeService.fromVid(vid);
            typeIdListMap.computeIfAbsent(typeInfo.getOne(), k -> new ArrayList<>()).add(typeInfo.getTwo());
        }
        typeIdListMap.forEach((type, idList) -> {
            TypeInfo typeInfo = InventoryTypeService.getTypeInfoFromTypeName(type);
            results.addAll(gr.get(typeInfo.getClazz(), idList));
        });
        return results;
    }

    /**
     * Every VID must have the first VID's type name, so that a single resolver call can serve them
     * all. The first VID that differs aborts the lookup with FeatureNotSupportedException. Ids
     * keep their input order, and duplicates are kept.
     */
    public static <T> List<T> get(GenericResolver gr, List<String> vidList) {
        if (vidList == null || vidList.isEmpty()) {
            return Collections.emptyList();
        }
        List<Long> idList = new ArrayList<>(vidList.size());
        Pair<String, Long> initialTypeInfo = InventoryTypeService.fromVid(vidList.get(0));
        for (String vid : vidList) {
            Pair<String, Long> typeInfo = InventoryTypeService.fromVid(vid);
            if (!initialTypeInfo.getOne().equals(typeInfo.getOne())) {
                throw new FeatureNotSupportedException("Mixed VID types are not supported: " + vid);
            }
            idList.add(typeInfo.getTwo());
        }
        TypeInfo typeInfo = InventoryTypeService.getTypeInfoFromTypeName(initialTypeInfo.getOne());
        return gr.get(typeInfo.getClazz(), idList);
    }

    /**
     * Returns null when the type name resolves to no TypeInfo.
     */
    public static <T> T get(GenericResolver gr, Pair<String, Long> itemInfo) {
        TypeInfo typeInfo = InventoryTypeService.getTypeInfoFromTypeName(itemInfo.getOne());
        return typeInfo == null ? null : (T) gr.get(typeInfo.getClazz(), itemInfo.getTwo());
    }

    public static boolean exists(GenericResolver gr, String vid) {
        Pair<String, Long> typeInfo = InventoryTypeService.fromVid(vid);
        return typeInfo != null && gr.exists(InventoryTypeService.getTypeInfoFromTypeName(typeInfo.getOne()).getClazz(), typeInfo.getTwo());
    }

    /**
     * Enum.valueOf throws for an unknown constant rather than returning null, so the catch
     * supplies the false result.
     */
    public static boolean isTypeOfTypeClass(Class<? extends Enum> typeClass, String typeName) {
        try {
            return Enum.valueOf(typeClass, typeName) != null;
        } catch (IllegalArgumentException noSuchValue) {
            return false;
        }
    }

    public static boolean isVidOfTypeClass(Class<? extends Enum> typeClass, String vid) {
        Pair<String, Long> sourceInfo = InventoryTypeService.fromVid(vid);
        return sourceInfo != null && isTypeOfTypeClass(typeClass, sourceInfo.getOne());
    }

    /**
     * A VID that fromVid cannot parse counts as no match.
     */
    public static boolean is(String typeName, String vidToCheck) {
        Pair<String, Long> itemInfo = InventoryTypeService.fromVid(vidToCheck);
        return itemInfo != null && (typeName.equals(itemInfo.getOne()));
    }

    public static boolean is(HasTypeId typeInfo, String vidToCheck) {
        Pair<String, Long> itemInfo = InventoryTypeService.fromVid(vidToCheck);
        return itemInfo != null && (typeInfo.getTypeName().equals(itemInfo.getOne()));
    }

    /**
     * Compares type UUIDs only, and calls equals on typeId's UUID.
     */
    public static boolean is(TypeInfo typeInfo, HasTypeId typeId) {
        return typeId.getTypeUuid().equals(typeInfo.getTypeUuid());
    }

    /**
     * The same reference, including two nulls, counts as same. Otherwise both items must be
     * non-null and have equal ids.
     */
    public static boolean isSame(Identifiable instance1, Identifiable instance2) {
        return instance1 == instance2
                || (instance1 != null && instance2 != null && instance1.getId().equals(instance2.getId()));
    }

    /**
     * Keys are shared while each id set is copied into a new HashSet, so changing the copy's sets
     * leaves the original's sets untouched. Null sets stay null.
     */
    public static Map<HasTypeId, Set<Long>> deepCopy(Map<HasTypeId, Set<Long>> original) {
        if (original == null) {
            return null;
        }
        Map<HasTypeId, Set<Long>> copy = new HashMap<>(original.size());
        for (Map.Entry<HasTypeId, Set<Long>> entry : original.entrySet()) {
            copy.put(entry.getKey(), entry.getValue() == null ? null : new HashSet<>(entry.getValue()));
        }
        return copy;
    }

    /**
     * A null item gives the localized "common.na" text.
     */
    public static String getName(Identifiable item) {
        return item == null ? Lang.get("common.na") : item.getName();
    }
}
