/*
 * Holds the display type name and the names of the tables that store HPE Nimble discovery items,
 * their state, volumes and volume-to-datastore mappings.
 */
package com.company.product.hypervisors.nimble.constants;

public final class HpeNimbleConstants {
  /**
   * Throws even when reached through reflection, so the class cannot be instantiated and its
   * members are only used statically.
   */
  private HpeNimbleConstants() {
    throw new UnsupportedOperationException(
        "Suppress default constructor for non-instantiable constant class");
  }

  public static final String TYPE_NAME = "HPE Nimble";

  public static final String TABLE_DISCOVERY_ITEM = "hpenimble_DiscoveryItems";
  public static final String TABLE_DISCOVERY_ITEM_STATE = "hpenimble_DiscoveryItemsStateInfo";
  public static final String TABLE_VOLUME = "hpenimble_Volumes";
  public static final String TABLE_VOLUME_DATASTORE_MAPPING = "hpenimble_Volume_Datastore_Mapping";
}
