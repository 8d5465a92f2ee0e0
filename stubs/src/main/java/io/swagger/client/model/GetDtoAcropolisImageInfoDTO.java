/* Stand-in for the generated Nutanix Prism REST client (not served by Maven Central): only the members this project calls. */
package io.swagger.client.model;

/**
 * An image of the image service.
 */
public class GetDtoAcropolisImageInfoDTO {

    private String uuid;
    private String vmDiskId;
    private String storageContainerUuid;
    private Long vmDiskSize;

    public String getUuid() {
        return uuid;
    }

    public String getVmDiskId() {
        return vmDiskId;
    }

    public String getStorageContainerUuid() {
        return storageContainerUuid;
    }

    public Long getVmDiskSize() {
        return vmDiskSize;
    }

    @Override
    public String toString() {
        return "GetDtoAcropolisImageInfoDTO{" + "uuid=" + uuid + ", vmDiskId=" + vmDiskId + ", storageContainerUuid=" + storageContainerUuid + ", vmDiskSize=" + vmDiskSize + "}";
    }
}
