/* Stand-in for the generated Nutanix Prism REST client (not served by Maven Central): only the members this project calls. */
package io.swagger.client.model;

/**
 * A disk to create on a machine: here a clone of an existing vmdisk, such as the one of an image.
 */
public class CreateDtoUhuraVMDiskDTO {

    private VmDiskClone vmDiskClone;

    public CreateDtoUhuraVMDiskDTO vmDiskClone(String vmdiskUuid) {
        this.vmDiskClone = new VmDiskClone();
        this.vmDiskClone.diskAddress = new DiskAddress();
        this.vmDiskClone.diskAddress.vmdiskUuid = vmdiskUuid;
        return this;
    }

    private static class VmDiskClone {
        private DiskAddress diskAddress;
    }

    private static class DiskAddress {
        private String vmdiskUuid;
    }
}
