/*
 * Maps the four Oracle RMAN inventory types to their model classes, display-name keys and
 * hypervisor type, and answers lookups by class, type name or type UUID. The static initializer
 * indexes TYPE_INFO_LIST into three maps, then registers a fresh provider instance with
 * InventoryTypeService. That registration happens when the class loads, separately from the
 * Spring-managed bean. Each lookup is a plain map get, so an unknown key yields null.
 */
package com.company.product.hypervisors.oraclerman.inventory.facade.type;

import com.company.product.constants.CommonConstants;
import com.company.product.hypervisors.oraclerman.constants.OracleRmanConstants;
import com.company.product.hypervisors.oraclerman.discovery.core.model.OracleRmanDatabase;
import com.company.product.hypervisors.oraclerman.discovery.core.model.OracleRmanDatabaseGroup;
import com.company.product.hypervisors.oraclerman.discovery.core.model.OracleRmanDatabaseSavepoint;
import com.company.product.hypervisors.oraclerman.discovery.core.model.OracleRmanDiscoveryItem;
import com.company.product.services.core.annotations.N;
import com.company.product.services.core.model.Identifiable;
import com.company.product.services.inventory.core.type.InventoryTypeProvider;
import com.company.product.services.inventory.core.type.InventoryTypeService;
import com.company.product.services.inventory.core.type.TypeInfo;
import com.company.product.utils.CollectionUtils;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.springframework.stereotype.Component;

/**
 * An inventory Type Provider Implementation for the Oracle RMAN plugin
 */
@Component
public class OracleRmanInventoryTypeProvider implements InventoryTypeProvider {

    /**
     * Each entry pairs a type constant with its model class, a display-name key and the ORACLERMAN
     * hypervisor type; every map below is built from this list.
     */
    private static final List<TypeInfo> TYPE_INFO_LIST = CollectionUtils.arl(
            TypeInfo.construct(OracleRmanConstants.TYPE.ORACLE_RMAN_DATABASE, OracleRmanDatabase.class,
                    "name.oracle.rman.database", CommonConstants.HvType.ORACLERMAN),
            TypeInfo.construct(OracleRmanConstants.TYPE.ORACLE_RMAN_DATABASE_GROUP, OracleRmanDatabaseGroup.class,
                    "name.oracle.rman.database.group", CommonConstants.HvType.ORACLERMAN),
            TypeInfo.construct(OracleRmanConstants.TYPE.ORACLE_RMAN_DISCOVERY_ITEM, OracleRmanDiscoveryItem.class,
                    "name.oracle.rman.di", CommonConstants.HvType.ORACLERMAN),
            TypeInfo.construct(OracleRmanConstants.TYPE.ORACLE_RMAN_SAVEPOINT, OracleRmanDatabaseSavepoint.class,
                    "name.oracle.rman.database.savepoint", CommonConstants.HvType.ORACLERMAN)
    );

    /**
     * Static references to the maps storing different type of mappings between class and type etc
     */
    private static final Map<Class, TypeInfo> CLASS_TO_INFO = new HashMap<>(TYPE_INFO_LIST.size());
    private static final Map<String, TypeInfo> TYPE_NAME_TO_INFO = new HashMap<>(TYPE_INFO_LIST.size());
    private static final Map<Long, TypeInfo> TYPE_UUID_TO_INFO = new HashMap<>(TYPE_INFO_LIST.size());

    static {
        //Initialize the maps here
        for (TypeInfo typeInfo : TYPE_INFO_LIST) {
            // If two entries share a class, name or UUID, the later one overwrites the earlier in
            // that map.
            CLASS_TO_INFO.put(typeInfo.getClazz(), typeInfo);
            TYPE_NAME_TO_INFO.put(typeInfo.getTypeName(), typeInfo);
            TYPE_UUID_TO_INFO.put(typeInfo.getTypeUuid(), typeInfo);
        }

        //Add the inventory type provider
        InventoryTypeService.addProvider(new OracleRmanInventoryTypeProvider());
    }

    /**
     * The item argument is ignored. The match is on the exact class key, so a subclass of a
     * registered model class resolves to null.
     */
    @Override
    public TypeInfo resolve(Class clazz, @N final Identifiable item) {
        return CLASS_TO_INFO.get(clazz);
    }


    @Override
    public TypeInfo resolve(final String typeName) {
        return TYPE_NAME_TO_INFO.get(typeName);
    }

    @Override
    public TypeInfo resolve(final Long typeUuid) {
        return TYPE_UUID_TO_INFO.get(typeUuid);
    }

    @Override
    public Set<String> getTypesFor(final TYPE_CLASS typeClass) {
        // Switching on the enum requires a non-null typeClass. Any type class other than DATABASE
        // or DISCOVERY_ITEM gets an empty set rather than null.
        switch (typeClass) {
            case DATABASE:
                return OracleRmanConstants.ORACLE_RMAN_DATABASES;
            case DISCOVERY_ITEM:
                return OracleRmanConstants.DISCOVERY_ITEMS;
            default:
                return Collections.emptySet();
        }
    }

    /**
     * These types have no subtypes; the result is null for every class and item.
     */
    @Override
    public String resolveSubType(Class clazz, final Object item) {
        return null;
    }

    /**
     * The subType is ignored. For a class that is not one of the four registered, resolve returns
     * null and this call throws NullPointerException.
     */
    @Override
    public String resolveHumanDisplayName(Class clazz, String subType) {
        return resolve(clazz, null).getDisplayName();
    }


}
