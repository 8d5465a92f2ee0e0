/*
 * Supplies type metadata for Backblaze discovery items and buckets and answers lookups by class,
 * type name or type uuid. The static block fills three maps from the same two-entry list and then
 * registers a new instance with InventoryTypeService, so registration happens once, when the class
 * is initialized. All instances share these maps, and lookups for keys not in the list return
 * null.
 */
package com.company.product.hypervisors.backblaze.inventory.type;

import com.company.product.constants.CommonConstants;
import com.company.product.hypervisors.backblaze.constants.BackblazeConstants;
import com.company.product.hypervisors.backblaze.discovery.core.model.BackblazeBucket;
import com.company.product.hypervisors.backblaze.discovery.core.model.BackblazeDiscoveryItem;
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

@Component
public class BackblazeInventoryTypeProvider implements InventoryTypeProvider
{

	/**
	 * Single source for the maps below; an entry added here is indexed under all three keys.
	 */
	private static final List<TypeInfo> TYPE_INFO_LIST = CollectionUtils.arl(
        TypeInfo.construct(
			BackblazeConstants.TYPE.BACKBLAZE_DISCOVERY_ITEM,
			BackblazeDiscoveryItem.class, "name.backblaze.di", CommonConstants.HvType.BACKBLAZE
		),
		TypeInfo.construct( BackblazeConstants.TYPE.BACKBLAZE_BUCKET, BackblazeBucket.class, "name.backblaze.bucket",
			CommonConstants.HvType.BACKBLAZE
		) );

	private static final Map<Class, TypeInfo> CLASS_TO_INFO = new HashMap<>( TYPE_INFO_LIST.size() );

	private static final Map<String, TypeInfo> TYPE_NAME_TO_INFO = new HashMap<>( TYPE_INFO_LIST.size() );

	private static final Map<Long, TypeInfo> TYPE_UUID_TO_INFO = new HashMap<>( TYPE_INFO_LIST.size() );

	/**
	 * Maps are filled before the provider is registered, so it can answer lookups as soon as it is
	 * added.
	 */
	static
	{
		for ( TypeInfo typeInfo : TYPE_INFO_LIST )
		{
			CLASS_TO_INFO.put( typeInfo.getClazz(), typeInfo );
			TYPE_NAME_TO_INFO.put( typeInfo.getTypeName(), typeInfo );
			TYPE_UUID_TO_INFO.put( typeInfo.getTypeUuid(), typeInfo );
		}
		InventoryTypeService.addProvider( new BackblazeInventoryTypeProvider() );
	}

	@Override
	public TypeInfo resolve( Class clazz, @N Identifiable item )
	{
		// The item is ignored and the class must match a key exactly.
		return CLASS_TO_INFO.get( clazz );
	}

	@Override
	public TypeInfo resolve( String typeName )
	{
		return TYPE_NAME_TO_INFO.get( typeName );
	}

	@Override
	public TypeInfo resolve( Long typeUuid )
	{
		return TYPE_UUID_TO_INFO.get( typeUuid );
	}

	@Override
	public Set<String> getTypesFor( TYPE_CLASS typeClass )
	{
		// Only the discovery item class yields Backblaze types; any other class gets an empty set.
		switch ( typeClass )
		{
		case DISCOVERY_ITEM:
			return BackblazeConstants.DISCOVERY_ITEMS;
		default:
			return Collections.emptySet();
		}
	}

    @Override
    public String resolveSubType(Class clazz, Object item) {
        // Backblaze types have no subtypes.
        return null;
    }

    @Override
	public String resolveHumanDisplayName( Class clazz, String subType )
	{
		// The subtype is ignored, and clazz must be one of the two registered classes because the
		// lookup result is used directly.
		return resolve( clazz, null ).getDisplayName();
	}

}
