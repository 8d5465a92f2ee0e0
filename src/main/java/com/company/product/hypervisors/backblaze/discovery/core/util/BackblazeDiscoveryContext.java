/*
 * Carries a list of buckets and turns it into a map from the bucket inventory type to the set of
 * their ids.
 */
package com.company.product.hypervisors.backblaze.discovery.core.util;

import com.company.product.hypervisors.backblaze.constants.BackblazeConstants;
import com.company.product.hypervisors.backblaze.discovery.core.model.BackblazeBucket;
import com.company.product.services.core.model.HasTypeId;
import com.company.product.services.core.model.Identifiable;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

public class BackblazeDiscoveryContext {

  private List<BackblazeBucket> buckets;

  /**
   * With no buckets set the map is empty, while an empty list still adds the bucket type with an
   * empty set; duplicate ids collapse into one set entry.
   */
  public Map<HasTypeId, Set<Long>> toMap() {
    Map<HasTypeId, Set<Long>> map = new LinkedHashMap<>(10);
    if (buckets != null) {
      map.put(BackblazeConstants.TYPE.BACKBLAZE_BUCKET,
          buckets.stream().map(Identifiable::getId).collect(Collectors.toSet()));
    }
    return map;
  }

  public List<BackblazeBucket> getBuckets() {
    return buckets;
  }

  /**
   * Returns this so calls can be chained; the list reference is stored as given.
   */
  public BackblazeDiscoveryContext setBuckets(List<BackblazeBucket> buckets) {
    this.buckets = buckets;
    return this;
  }

}
