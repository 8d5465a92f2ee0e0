/*
 * Each toName method has a matching fromName method that maps back. A partition name alone is not
 * enough to map back, so partitionFromName also takes the name of its disk.
 */
package com.company.product.api.plugin.features.itemrestore.call.util;

/**
 * Turns disk and partition uuids into the names shown to the user, and back.
 */
public interface FilesystemObjectNameResolver {

    String partitionToName(String uuid);

    String partitionFromName(String diskName, String partitionName);

    String diskToName(String uuid);

    String diskFromName(String name);

    String diskToPath(String mountPath);
}
