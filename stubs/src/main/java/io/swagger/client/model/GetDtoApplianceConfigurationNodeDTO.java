/* Stand-in for the generated Nutanix Prism REST client (not served by Maven Central): only the members this project calls. */
package io.swagger.client.model;

/**
 * A node (host) of the cluster (GET /hosts/{uuid}).
 */
public class GetDtoApplianceConfigurationNodeDTO {

    private String name;
    private String uuid;
    private String clusterUuid;
    private String hypervisorFullName;
    private String hypervisorType;
    private String managementServerName;
    private Long numCpuCores;
    private Long numCpuSockets;
    private Long memoryCapacityInBytes;
    private Boolean hostInMaintenanceMode;

    public String getName() {
        return name;
    }

    public String getUuid() {
        return uuid;
    }

    public String getClusterUuid() {
        return clusterUuid;
    }

    public String getHypervisorFullName() {
        return hypervisorFullName;
    }

    public String getHypervisorType() {
        return hypervisorType;
    }

    public String getManagementServerName() {
        return managementServerName;
    }

    public Long getNumCpuCores() {
        return numCpuCores;
    }

    public Long getNumCpuSockets() {
        return numCpuSockets;
    }

    public Long getMemoryCapacityInBytes() {
        return memoryCapacityInBytes;
    }

    public Boolean isHostInMaintenanceMode() {
        return hostInMaintenanceMode;
    }

    @Override
    public String toString() {
        return "GetDtoApplianceConfigurationNodeDTO{" + "name=" + name + ", uuid=" + uuid + ", clusterUuid=" + clusterUuid + ", hypervisorFullName=" + hypervisorFullName + ", hypervisorType=" + hypervisorType + ", managementServerName=" + managementServerName + ", numCpuCores=" + numCpuCores + ", numCpuSockets=" + numCpuSockets + ", memoryCapacityInBytes=" + memoryCapacityInBytes + ", hostInMaintenanceMode=" + hostInMaintenanceMode + "}";
    }
}
