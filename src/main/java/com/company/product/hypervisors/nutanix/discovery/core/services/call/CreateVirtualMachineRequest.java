/*
 * Describes a virtual machine to be created: name, description, memory, CPU counts, target storage
 * container, NIC and disk specifications as generated API client DTOs, and the discovery item it
 * belongs to. Fields are filled through chained setters that each return the same request, so a
 * caller can build it in one expression and pass the whole object on. Nothing here validates or
 * cross-checks the values, and the lists are kept by reference rather than copied.
 */
package com.company.product.hypervisors.nutanix.discovery.core.services.call;

import com.company.product.hypervisors.nutanix.discovery.core.model.NutanixDiscoveryItem;

import io.swagger.client.model.CreateDtoAcropolisVMNicSpecDTO;
import io.swagger.client.model.CreateDtoUhuraVMDiskDTO;

import java.util.List;

public class CreateVirtualMachineRequest {

    private String     name;
    private String     description;
    /**
     * A boxed Long, so an unset memory size stays null, while the two CPU counts below are
     * primitive ints that read 0 when never set.
     */
    private Long memoryInMb;
    private int numCoresPerVirtualCpu;
    private int numVirtualCpu;
    private String     storageContainerUuid;

    /**
     * The list passed to setNics is stored as is, so adding to it after the call changes what both
     * getNics and toString see.
     */
    private List<CreateDtoAcropolisVMNicSpecDTO> nics;
    private List<CreateDtoUhuraVMDiskDTO> disks;


    /**
     * Kept apart from the VM settings and left out of toString.
     */
    private NutanixDiscoveryItem discoveryItem;


    public String getName() {
        return name;
    }

    public CreateVirtualMachineRequest setName(String name) {
        this.name = name;
        return this;
    }

    public String getDescription() {
        return description;
    }

    public CreateVirtualMachineRequest setDescription(String description) {
        this.description = description;
        return this;
    }

    public Long getMemoryInMb() {
        return memoryInMb;
    }

    public CreateVirtualMachineRequest setMemoryInMb(Long memoryInMb) {
        this.memoryInMb = memoryInMb;
        return this;
    }

    public int getNumCoresPerVirtualCpu() {
        return numCoresPerVirtualCpu;
    }

    public CreateVirtualMachineRequest setNumCoresPerVirtualCpu(int numCoresPerVirtualCpu) {
        this.numCoresPerVirtualCpu = numCoresPerVirtualCpu;
        return this;
    }

    public int getNumVirtualCpu() {
        return numVirtualCpu;
    }

    public CreateVirtualMachineRequest setNumVirtualCpu(int numVirtualCpu) {
        this.numVirtualCpu = numVirtualCpu;
        return this;
    }

    public String getStorageContainerUuid() {
        return storageContainerUuid;
    }

    public CreateVirtualMachineRequest setStorageContainerUuid(String storageContainerUuid) {
        this.storageContainerUuid = storageContainerUuid;
        return this;
    }

    public List<CreateDtoAcropolisVMNicSpecDTO> getNics() {
        return nics;
    }

    public CreateVirtualMachineRequest setNics(List<CreateDtoAcropolisVMNicSpecDTO> nics) {
        this.nics = nics;
        return this;
    }

    public List<CreateDtoUhuraVMDiskDTO> getDisks() {
        return disks;
    }

    public CreateVirtualMachineRequest setDisks(List<CreateDtoUhuraVMDiskDTO> disks) {
        this.disks = disks;
        return this;
    }

    public NutanixDiscoveryItem getDiscoveryItem() {
        return discoveryItem;
    }

    public CreateVirtualMachineRequest setDiscoveryItem(NutanixDiscoveryItem discoveryItem) {
        this.discoveryItem = discoveryItem;
        return this;
    }

    @Override
    public String toString() {
        // Renders nics and disks through each list's own toString, which in turn prints every DTO,
        // so the output grows with the number of NICs and disks.
        return "CreateVirtualMachineRequest{\n" +
                " name='" + name + '\'' +
                ",\n description='" + description + '\'' +
                ",\n memoryInMb=" + memoryInMb +
                ",\n numCoresPerVirtualCpu=" + numCoresPerVirtualCpu +
                ",\n numVirtualCpu=" + numVirtualCpu +
                ",\n storageContainerUuid='" + storageContainerUuid + '\'' +
                ",\n nics=" + nics +
                ",\n disks=" + disks + '}';
    }
}
