/*
 * Looks up, lists and deletes Nimble volumes through the injected GenericResolver. A lookup by
 * datastore goes through a mapping entity that holds the Nimble volume id. Lookups report "not
 * found" as an empty Optional instead of throwing.
 */
package com.company.product.hypervisors.nimble.discovery.core.operation;

import com.company.product.hypervisors.nimble.discovery.core.model.HpeNimbleVolume;
import com.company.product.hypervisors.nimble.discovery.core.model.HpeNimbleVolumeAndDatastoreMapping;
import com.company.product.services.core.dao.GenericResolver;
import com.company.product.services.core.exceptions.ItemNoLongerExistsException;
import com.company.product.services.core.model.Identifiable;
import com.company.product.services.inventory.core.InventoryUtils;

import java.util.List;
import java.util.Optional;

import org.springframework.stereotype.Component;

@Component
public class CrudHpeNimbleVolumeOperation {

  /**
   * Set only by the constructor and never changed afterwards.
   */
  private final GenericResolver genericResolver;

  public Optional<HpeNimbleVolume> getVolumeByDatastoreId(Long datastoreId) {
    HpeNimbleVolumeAndDatastoreMapping volumeAndDatastoreMapping =
        genericResolver.getSingleByAttribute(
            HpeNimbleVolumeAndDatastoreMapping.class,
            null,
            new Object[] {"datastoreId", datastoreId});
    // No mapping gives an empty result; a mapping whose volume cannot be found also gives an empty
    // result, through ofNullable.
    if (volumeAndDatastoreMapping != null) {
      Long volumeId = volumeAndDatastoreMapping.getNimbleVolumeId();
      HpeNimbleVolume volume = genericResolver.get(HpeNimbleVolume.class, volumeId);
      return Optional.ofNullable(volume);
    }

    return Optional.empty();
  }

  public List<HpeNimbleVolume> getAllVolumes() {
    return genericResolver.getAll(HpeNimbleVolume.class);
  }

  public Optional<HpeNimbleVolume> getVolumeByVolumeVid(String volumeVid) {
    try {
      // An ItemNoLongerExistsException from getExisting turns into an empty Optional; other
      // exceptions propagate.
      return Optional.of(InventoryUtils.getExisting(genericResolver, volumeVid));
    } catch (ItemNoLongerExistsException exception) {
      return Optional.empty();
    }
  }

  /**
   * Delete {@link HpeNimbleVolume}.
   */
  public void deleteHpeNimbleVolume(HpeNimbleVolume volume) {
    // The resolver's remove takes an array, so the single volume is wrapped in one.
    genericResolver.remove(new Identifiable[] {volume});
  }

  public CrudHpeNimbleVolumeOperation(GenericResolver genericResolver) {
    this.genericResolver = genericResolver;
  }

}
