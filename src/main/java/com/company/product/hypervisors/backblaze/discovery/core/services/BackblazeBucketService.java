/*
 * Looks up the buckets stored for a discovery item through the shared generic resolver, ordered by
 * name without regard to case, and wraps any failure in the service's own checked exception.
 */
package com.company.product.hypervisors.backblaze.discovery.core.services;

import com.company.product.hypervisors.backblaze.discovery.core.exception.BackblazeBucketServiceException;
import com.company.product.hypervisors.backblaze.discovery.core.model.BackblazeBucket;
import com.company.product.hypervisors.backblaze.discovery.core.model.BackblazeDiscoveryItem;
import com.company.product.services.core.dao.GenericResolver;
import com.company.product.services.core.dao.Restriction;

import java.util.List;

import lombok.RequiredArgsConstructor;
import org.springframework.stereotype.Service;

@Service
@RequiredArgsConstructor
public class BackblazeBucketService {

  private final GenericResolver gr;

  public List<BackblazeBucket> getByDiscoveryItem(BackblazeDiscoveryItem di) throws BackblazeBucketServiceException {
    try {
      return gr.getMultipleByAttribute(
          BackblazeBucket.class,
          Restriction.NAME_ASC_CI,
          "discoveryItem", di
      );
    } catch (Throwable t) {
      // Catching Throwable means errors as well as exceptions from the resolver reach the caller
      // only in this wrapped form.
      throw new BackblazeBucketServiceException(t);
    }
  }
}
