/* Stand-in for the generated Nutanix Prism REST client (not served by Maven Central): only the members this project calls. */
package io.swagger.client.model;

/**
 * A storage container (GET /storage_containers/{uuid}).
 */
public class GetDtoApplianceConfigurationContainerDTO {

    private String name;
    private String clusterUuid;
    private String storageContainerUuid;
    private Long maxCapacity;
    private String compressionEnabled;
    private String onDiskDedup;
    private java.util.Map<String, String> usageStats;

    public String getName() {
        return name;
    }

    public String getClusterUuid() {
        return clusterUuid;
    }

    public String getStorageContainerUuid() {
        return storageContainerUuid;
    }

    public Long getMaxCapacity() {
        return maxCapacity;
    }

    public String getCompressionEnabled() {
        return compressionEnabled;
    }

    public String getOnDiskDedup() {
        return onDiskDedup;
    }

    /**
     * Usage counters by name, such as "storage.user_unreserved_free_bytes".
     */
    public java.util.Map<String, String> getUsageStats() {
        return usageStats;
    }

    @Override
    public String toString() {
        return "GetDtoApplianceConfigurationContainerDTO{" + "name=" + name + ", storageContainerUuid=" + storageContainerUuid + ", maxCapacity=" + maxCapacity + ", compressionEnabled=" + compressionEnabled + ", onDiskDedup=" + onDiskDedup + "}";
    }
}
