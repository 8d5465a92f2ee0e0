/*
 * Registers the HPE Nimble inventory types with the shared inventory type service and answers
 * lookups for them by model class, by type name or by numeric type id. A static initialiser fills
 * three lookup maps from one list of TypeInfo entries and only then registers a provider instance,
 * so the maps are complete before any lookup can reach it. Only the discovery-item and volume
 * constants have TypeInfo entries, so looking up the snapshot name or id finds nothing and returns
 * null.
 */
package com.company.product.hypervisors.nimble.inventory.facade.type;

import com.company.product.constants.CommonConstants;
import com.company.product.hypervisors.nimble.discovery.core.model.HpeNimbleDiscoveryItem;
import com.company.product.hypervisors.nimble.discovery.core.model.HpeNimbleVolume;
import com.company.product.services.core.model.HasTypeId;
import com.company.product.services.core.model.Identifiable;
import com.company.product.services.inventory.core.type.InventoryTypeProvider;
import com.company.product.services.inventory.core.type.InventoryTypeService;
import com.company.product.services.inventory.core.type.TypeInfo;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.springframework.stereotype.Component;

@Component
public class HpeNimbleInventoryTypeProvider implements InventoryTypeProvider {

  /**
   * Each constant's numeric type id comes from its value string, not its ordinal, so reordering
   * the constants does not change the ids.
   */
  public enum TYPE implements HasTypeId{

    HPE_NIMBLE_DISCOVERY_ITEM("HPE_NIMBLE_DISCOVERY_ITEM"),
    HPE_NIMBLE_VOLUME("HPE_NIMBLE_VOLUME"),
    HPE_NIMBLE_SNAPSHOT("HPE_NIMBLE_SNAPSHOT");

    private final String value;

    @Override
    public Long getTypeUuid() {
      // String.hashCode is fixed by the Java specification, so the id is the same on every run.
      // The int is widened to long, so a negative hash stays negative.
      return (long) value.hashCode ();
    }

    @Override
    public String getTypeName() {
      return name();
    }

    @Override
    public String getValue() {
      return value;
    }

    TYPE(String value) {
      this.value = value;
    }
  }

  /**
   * The single source for the three maps below: an entry added here becomes resolvable by class,
   * name and id. Each entry ties an enum constant to its model class, a message key and the
   * hypervisor type.
   */
  private static final List<TypeInfo> HPE_NIMBLE_TYPE_INFO = Arrays.asList(
      TypeInfo.construct (TYPE.HPE_NIMBLE_DISCOVERY_ITEM, HpeNimbleDiscoveryItem.class,
          "name.hpe.nimble.di", CommonConstants.HvType.HPE_NIMBLE),
      TypeInfo.construct (TYPE.HPE_NIMBLE_VOLUME, HpeNimbleVolume.class,
          "name.hpe.nimble.volume", CommonConstants.HvType.HPE_NIMBLE)
  );

  private static final Set<String> NIMBLE_DISCOVERY_ITEM_TYPES = new HashSet<>(
      Collections.singletonList(TYPE.HPE_NIMBLE_DISCOVERY_ITEM.name())
  );

  /**
   * If two entries shared a class, name or id, put would overwrite and only the later one would
   * remain in that map.
   */
  private static final Map<Class, TypeInfo> CLASS_TO_TYPE_INFO = new HashMap<>(HPE_NIMBLE_TYPE_INFO.size());
  private static final Map<String, TypeInfo> TYPE_NAME_TO_TYPE_INFO = new HashMap<>(HPE_NIMBLE_TYPE_INFO.size());
  private static final Map<Long, TypeInfo> TYPE_UUID_TO_TYPE_INFO = new HashMap<>(HPE_NIMBLE_TYPE_INFO.size());

  static {
    for (TypeInfo typeInfo : HPE_NIMBLE_TYPE_INFO) {
      CLASS_TO_TYPE_INFO.put(typeInfo.getClazz(), typeInfo);
      TYPE_NAME_TO_TYPE_INFO.put(typeInfo.getTypeName(), typeInfo);
      TYPE_UUID_TO_TYPE_INFO.put(typeInfo.getTypeUuid(), typeInfo);
    }

    // The instance registered here is the one InventoryTypeService consults; it is created after
    // the loop, so it never sees half-filled maps.
    InventoryTypeService.addProvider (new HpeNimbleInventoryTypeProvider ());
  }

  @Override
  public TypeInfo resolve(Class clazz, Identifiable item) {
    // Matches the exact class only and ignores the item; a subclass of a mapped class is not found
    // and yields null.
    return CLASS_TO_TYPE_INFO.get(clazz);
  }

  @Override
  public TypeInfo resolve(String typeName) {
    return TYPE_NAME_TO_TYPE_INFO.get(typeName);
  }

  @Override
  public TypeInfo resolve(Long typeUuid) {
    return TYPE_UUID_TO_TYPE_INFO.get(typeUuid);
  }

  @Override
  public Set<String> getTypesFor(TYPE_CLASS typeClass) {
    // Only the discovery-item category lists a type; every other category gets an immutable empty
    // set.
    if (typeClass == TYPE_CLASS.DISCOVERY_ITEM) {
      return NIMBLE_DISCOVERY_ITEM_TYPES;
    }

    return Collections.emptySet();
  }

  @Override
  public String resolveSubType(Class clazz, Object item) {
    return null;
  }

  @Override
  public String resolveHumanDisplayName(Class clazz, String subType) {
    return null;
  }
}
