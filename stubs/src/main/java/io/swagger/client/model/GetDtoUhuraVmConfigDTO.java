/* Stand-in for the generated Nutanix Prism REST client (not served by Maven Central): only the members this project calls. */
package io.swagger.client.model;

import java.util.List;

/**
 * A virtual machine as Prism v2 reports it (GET /vms/{uuid}).
 */
public class GetDtoUhuraVmConfigDTO {

    public enum PowerStateEnum {
        UNKNOWN, ON, MIGRATING, PAUSED, SUSPENDED, SHUTTING_DOWN, POWERING_ON, OFF, POWERING_OFF, PAUSING, RESUMING, RESETTING, SUSPENDING
    }

    private String uuid;
    private String name;
    private PowerStateEnum powerState;
    private Integer numVcpus;
    private Integer numCoresPerVcpu;
    private Long memoryMb;
    private String hostUuid;
    private List<VmDiskInfo> vmDiskInfo;
    private List<VmNicInfo> vmNics;

    public String getUuid() {
        return uuid;
    }

    public String getName() {
        return name;
    }

    public PowerStateEnum getPowerState() {
        return powerState;
    }

    public Integer getNumVcpus() {
        return numVcpus;
    }

    public Integer getNumCoresPerVcpu() {
        return numCoresPerVcpu;
    }

    public Long getMemoryMb() {
        return memoryMb;
    }

    public String getHostUuid() {
        return hostUuid;
    }

    public List<VmDiskInfo> getVmDiskInfo() {
        return vmDiskInfo;
    }

    public List<VmNicInfo> getVmNics() {
        return vmNics;
    }

    @Override
    public String toString() {
        // Leaves out numCoresPerVcpu and prints everything on one line, unlike the toString of a
        // swagger-codegen model, which lists every property on a line of its own.
        return "GetDtoUhuraVmConfigDTO{uuid=" + uuid + ", name=" + name + ", powerState=" + powerState + ", numVcpus=" + numVcpus
                + ", memoryMb=" + memoryMb + ", hostUuid=" + hostUuid + ", vmDiskInfo=" + vmDiskInfo + ", vmNics=" + vmNics + "}";
    }

    public static class VmDiskInfo {
        private Boolean isCdrom;
        private Boolean shared;
        private Long size;
        private String storageContainerUuid;
        private DiskAddress diskAddress;

        public Boolean getIsCdrom() {
            return isCdrom;
        }

        public Boolean getShared() {
            return shared;
        }

        public Long getSize() {
            return size;
        }

        public String getStorageContainerUuid() {
            return storageContainerUuid;
        }

        public DiskAddress getDiskAddress() {
            return diskAddress;
        }

        @Override
        public String toString() {
            // Leaves out shared, and prints a short one-line form instead of the per-property
            // listing that swagger-codegen models give.
            return "{size=" + size + ", container=" + storageContainerUuid + ", address=" + diskAddress + ", cdrom=" + isCdrom + "}";
        }
    }

    public static class DiskAddress {
        private String deviceBus;
        private Integer deviceIndex;
        private String vmdiskUuid;
        private String volumeGroupUuid;

        public String getDeviceBus() {
            return deviceBus;
        }

        public Integer getDeviceIndex() {
            return deviceIndex;
        }

        public String getVmdiskUuid() {
            return vmdiskUuid;
        }

        public String getVolumeGroupUuid() {
            return volumeGroupUuid;
        }

        @Override
        public String toString() {
            return deviceBus + "." + deviceIndex + "(" + vmdiskUuid + ")";
        }
    }

    public static class VmNicInfo {
        private String macAddress;
        private String networkUuid;
        private String nicUuid;
        private String ipAddress;
        private List<String> ipAddresses;

        public String getMacAddress() {
            return macAddress;
        }

        public String getNetworkUuid() {
            return networkUuid;
        }

        public String getNicUuid() {
            return nicUuid;
        }

        public String getIpAddress() {
            return ipAddress;
        }

        public List<String> getIpAddresses() {
            return ipAddresses;
        }

        @Override
        public String toString() {
            return "{mac=" + macAddress + ", network=" + networkUuid + ", ip=" + ipAddress + "}";
        }
    }
}
