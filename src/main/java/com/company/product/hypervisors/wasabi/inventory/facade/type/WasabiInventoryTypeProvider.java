/*
 * Registers the three Wasabi inventory types (discovery item, region and bucket) with the shared
 * InventoryTypeService. It answers type lookups by class, type name or type uuid from maps filled
 * once in the static initializer. The registered provider is a separate instance created in that
 * block, added when the class is first loaded. Every lookup returns null for an unknown key, and
 * only the discovery item category reports type names.
 */
package com.company.product.hypervisors.wasabi.inventory.facade.type;

import com.company.product.constants.CommonConstants;
import com.company.product.hypervisors.wasabi.constants.WasabiConstants;
import com.company.product.hypervisors.wasabi.discovery.core.model.WasabiBucket;
import com.company.product.hypervisors.wasabi.discovery.core.model.WasabiDiscoveryItem;
import com.company.product.hypervisors.wasabi.discovery.core.model.WasabiRegion;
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
public class WasabiInventoryTypeProvider implements InventoryTypeProvider {

  /**
   * Single source for the three type entries; the three maps below are indexes over it.
   */
  private static final List<TypeInfo> TYPE_INFO_LIST;

  /**
   * Each map keeps the last entry put for a key, so two entries sharing a class, name or uuid
   * would leave only the later one reachable.
   */
  private static final Map<Class, TypeInfo> CLASS_TO_INFO;
  private static final Map<String, TypeInfo> TYPE_NAME_TO_INFO;
  private static final Map<Long, TypeInfo> TYPE_UUID_TO_INFO;

  static {
    TYPE_INFO_LIST = CollectionUtils.arl(
            TypeInfo.construct(WasabiConstants.TYPE.WASABI_DISCOVERY_ITEM, WasabiDiscoveryItem.class, "name.wasabi.di", CommonConstants.HvType.WASABI),
            TypeInfo.construct(WasabiConstants.TYPE.WASABI_REGION, WasabiRegion.class, "name.wasabi.region", CommonConstants.HvType.WASABI),
            TypeInfo.construct(WasabiConstants.TYPE.WASABI_BUCKET, WasabiBucket.class, "name.wasabi.bucket", CommonConstants.HvType.WASABI)
    );

    CLASS_TO_INFO = new HashMap<>(TYPE_INFO_LIST.size());
    TYPE_NAME_TO_INFO = new HashMap<>(TYPE_INFO_LIST.size());
    TYPE_UUID_TO_INFO = new HashMap<>(TYPE_INFO_LIST.size());

    for (TypeInfo typeInfo : TYPE_INFO_LIST) {
      CLASS_TO_INFO.put(typeInfo.getClazz(), typeInfo);
      TYPE_NAME_TO_INFO.put(typeInfo.getTypeName(), typeInfo);
      TYPE_UUID_TO_INFO.put(typeInfo.getTypeUuid(), typeInfo);
    }

    // Registration happens during class initialization, so the types are resolvable only after
    // this class has been loaded.
    InventoryTypeService.addProvider(new WasabiInventoryTypeProvider());
  }

  @Override
  public TypeInfo resolve(Class clazz, @N Identifiable item) {
    return CLASS_TO_INFO.get(clazz);
  }

  @Override
  public TypeInfo resolve(String typeName) {
    return TYPE_NAME_TO_INFO.get(typeName);
  }

  @Override
  public TypeInfo resolve(Long typeUuid) {
    return TYPE_UUID_TO_INFO.get(typeUuid);
  }

  @Override
  public Set<String> getTypesFor(InventoryTypeProvider.TYPE_CLASS typeClass) {
    switch (typeClass) {
      case DISCOVERY_ITEM:
        return WasabiConstants.DISCOVERY_ITEMS;

      default:
        return Collections.emptySet();
    }
  }

  @Override
  public String resolveSubType(Class clazz, Object item) {
    return null;
  }

  @Override
  public String resolveHumanDisplayName(Class clazz, String subType) {
    // Looks the class up without an item; for a class not in the map, resolve returns null and
    // this line throws a NullPointerException.
    return resolve(clazz, null).getDisplayName();
  }

}
