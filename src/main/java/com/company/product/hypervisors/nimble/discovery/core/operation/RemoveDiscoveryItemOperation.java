/*
 * Removes the Nimble content of a discovery item, meaning its volumes and their datastore
 * mappings, as the item-specific step of AbstractRemoveOperation. Both removals run inside a
 * single gr.write call. Any failure there is sent as an error alert and then rethrown as
 * HypervisorDiscoveryServiceException.
 */
package com.company.product.hypervisors.nimble.discovery.core.operation;

import com.company.product.hypervisors.nimble.discovery.core.model.HpeNimbleDiscoveryItem;
import com.company.product.hypervisors.nimble.discovery.core.model.HpeNimbleVolume;
import com.company.product.hypervisors.nimble.discovery.core.model.HpeNimbleVolumeAndDatastoreMapping;
import com.company.product.services.hypervisor.core.HypervisorDiscoveryServiceException;
import com.company.product.services.hypervisor.core.operation.AbstractRemoveOperation;
import com.company.product.services.i18n.Lang;

import java.util.Collections;
import java.util.List;
import java.util.Optional;
import java.util.stream.Collectors;

import org.springframework.stereotype.Component;

@Component("HpeNimbleRemoveDiscoveryItemOperation")
public class RemoveDiscoveryItemOperation
    extends AbstractRemoveOperation<HpeNimbleDiscoveryItem> {

  /**
   * The item itself is not removed here; this method handles only the content that belongs to it.
   */
  @Override
  protected void removeDiscoveryItemContents(HpeNimbleDiscoveryItem item)
      throws HypervisorDiscoveryServiceException {
    try {
      gr.write(
          () -> {
            // Mappings reference the volumes, so they are removed first.
            removeDatastoreMapping(item);
            gr.removeByAttribute(HpeNimbleVolume.class, null, new Object[] {"discoveryItem", item});
          });
    } catch (Exception exception) {
      String message =
          Lang.get("hpe.nimble.services.discovery.item.exception.message.remove.discovery.content",
              new Object[] {item});
      alerter.error(message);
      throw new HypervisorDiscoveryServiceException(exception);
    }
  }

  /**
   * Collects the ids of the item's volumes and treats a null result as empty. For example, volumes
   * 5 and 9 lead to the removal of the mappings matched by nimbleVolumeId against the list [5, 9].
   */
  private void removeDatastoreMapping(HpeNimbleDiscoveryItem item) {
    List<Long> volumeIds =
        Optional.ofNullable(
                gr.getMultipleByAttribute(
                    HpeNimbleVolume.class, null, new Object[] {"discoveryItem", item}))
            .orElse(Collections.emptyList()).stream()
            .map(HpeNimbleVolume::getId)
            .collect(Collectors.toList());
    // With no volumes there are no mappings to match, so no removal call is made.
    if (volumeIds.size() > 0) {
      gr.removeByAttribute(
          HpeNimbleVolumeAndDatastoreMapping.class,
          null,
          new Object[] {"nimbleVolumeId", volumeIds});
    }
  }
}
