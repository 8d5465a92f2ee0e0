/*
 * Hands out a single shared NAS group with id 1 for any discovery item.
 */
package com.company.product.hypervisors.nas.util;

import com.company.product.hypervisors.nas.discovery.core.model.NasDiscoveryItem;
import com.company.product.hypervisors.nas.discovery.core.model.NasGroup;

public class NasUtils {
  private static final NasGroup NAS_GROUP = new NasGroup().setId(1L);

  /**
   * The argument is never read, so every call, even with null, returns the same static instance; a
   * change made through one caller is seen by all others.
   */
  public static NasGroup getNasGroup(NasDiscoveryItem nasDiscoveryItem) {
    return NAS_GROUP;
  }
}
