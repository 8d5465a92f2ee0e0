/*
 * Collects the data for creating a tenant. This covers contact details, a display flag, labels, a
 * set of per-resource allocation counts, a NAS size and a raw map of inventory nodes. Every setter
 * returns this for chaining. UpdateTenantRequest extends it, reuses all these fields and adds an
 * id.
 */
package com.company.product.services.multitenancy.core.call;

import com.company.product.dto.Pair;

import java.util.List;
import java.util.Map;

public class CreateTenantRequest {
    /**
     * This is read through isRemoteTenant() and written through setRemoteTenant(boolean). The
     * accessor names drop the "is" prefix on the setter only.
     */
    private boolean isRemoteTenant;
    private String name;
    private String email;
    private String website;
    private String address;
    private String phone;


    /**
     * This is a primitive boolean, so it is false unless setShowName(true) is called.
     */
    private boolean showName;

    /**
     * Each label pairs a Long with a String. The list is stored and returned by reference, so
     * later changes the caller makes to it show through getLabels.
     */
    private List<Pair<Long, String>> labels;

    /**
     * This and the other int allocation counts below default to 0 when never set. A caller cannot
     * tell an omitted count from an explicit zero, and nothing here rejects negative values.
     */
    private int allocated;

    private int allocatedProtectedVms;

    private int allocatedForRtr;

    private int allocatedProtectedVmsForRtr;

    private int allocatedForMonitoring;

    private int allocatedEc2Instance;

    private int allocatedPhysicalServer;

    private int allocatedPhysicalWorkstation;

    private int allocatedOffice365User;

    private int allocatedOracleDatabase;

    private int allocatedMonitoredVm;

    /**
     * Unlike the int counts, this is a Long. It stays null when never set, so readers must handle
     * null before unboxing.
     */
    private Long allocatedNasSize;

    /**
     * This is a raw Map, so neither keys nor values are type-checked at compile time. Readers must
     * cast entries to whatever types the producer stored.
     */
    private Map tempInventoryNodes;

    public boolean isRemoteTenant() {
        return isRemoteTenant;
    }

    public String getName() {
        return name;
    }

    public String getEmail() {
        return email;
    }

    public String getWebsite() {
        return website;
    }

    public String getAddress() {
        return address;
    }

    public String getPhone() {
        return phone;
    }

    public boolean isShowName() {
        return showName;
    }

    public List<Pair<Long, String>> getLabels() {
        return labels;
    }

    public int getAllocated() {
        return allocated;
    }

    public int getAllocatedProtectedVms() {
        return allocatedProtectedVms;
    }

    public int getAllocatedForRtr() {
        return allocatedForRtr;
    }

    public int getAllocatedProtectedVmsForRtr() {
        return allocatedProtectedVmsForRtr;
    }

    public int getAllocatedForMonitoring() {
        return allocatedForMonitoring;
    }

    public int getAllocatedEc2Instance() {
        return allocatedEc2Instance;
    }

    public int getAllocatedPhysicalServer() {
        return allocatedPhysicalServer;
    }

    public int getAllocatedPhysicalWorkstation() {
        return allocatedPhysicalWorkstation;
    }

    public int getAllocatedOffice365User() {
        return allocatedOffice365User;
    }

    public int getAllocatedOracleDatabase() {
        return allocatedOracleDatabase;
    }

    public int getAllocatedMonitoredVm() {
        return allocatedMonitoredVm;
    }

    /**
     * This can return null. Assigning it to a long without a check throws NullPointerException.
     */
    public Long getAllocatedNasSize() {
        return allocatedNasSize;
    }

    public Map getTempInventoryNodes() {
        return tempInventoryNodes;
    }

    /**
     * The parameter name differs from the field. The assignment works because the field
     * isRemoteTenant is not shadowed.
     */
    public CreateTenantRequest setRemoteTenant(boolean remoteTenant) {
        isRemoteTenant = remoteTenant;
        return this;
    }

    public CreateTenantRequest setName(String name) {
        this.name = name;
        return this;
    }

    public CreateTenantRequest setEmail(String email) {
        this.email = email;
        return this;
    }

    public CreateTenantRequest setWebsite(String website) {
        this.website = website;
        return this;
    }

    public CreateTenantRequest setAddress(String address) {
        this.address = address;
        return this;
    }

    public CreateTenantRequest setPhone(String phone) {
        this.phone = phone;
        return this;
    }

    public CreateTenantRequest setShowName(boolean showName) {
        this.showName = showName;
        return this;
    }

    /**
     * This keeps the caller's list itself, not a copy.
     */
    public CreateTenantRequest setLabels(List<Pair<Long, String>> labels) {
        this.labels = labels;
        return this;
    }

    /**
     * There is no range check. Values such as -1 are stored as given.
     */
    public CreateTenantRequest setAllocated(int allocated) {
        this.allocated = allocated;
        return this;
    }

    public CreateTenantRequest setAllocatedProtectedVms(int allocatedProtectedVms) {
        this.allocatedProtectedVms = allocatedProtectedVms;
        return this;
    }

    public CreateTenantRequest setAllocatedForRtr(int allocatedForRtr) {
        this.allocatedForRtr = allocatedForRtr;
        return this;
    }

    public CreateTenantRequest setAllocatedProtectedVmsForRtr(int allocatedProtectedVmsForRtr) {
        this.allocatedProtectedVmsForRtr = allocatedProtectedVmsForRtr;
        return this;
    }

    public CreateTenantRequest setAllocatedForMonitoring(int allocatedForMonitoring) {
        this.allocatedForMonitoring = allocatedForMonitoring;
        return this;
    }

    public CreateTenantRequest setAllocatedEc2Instance(int allocatedEc2Instance) {
        this.allocatedEc2Instance = allocatedEc2Instance;
        return this;
    }

    public CreateTenantRequest setAllocatedPhysicalServer(int allocatedPhysicalServer) {
        this.allocatedPhysicalServer = allocatedPhysicalServer;
        return this;
    }

    public CreateTenantRequest setAllocatedPhysicalWorkstation(int allocatedPhysicalWorkstation) {
        this.allocatedPhysicalWorkstation = allocatedPhysicalWorkstation;
        return this;
    }

    public CreateTenantRequest setAllocatedOffice365User(int allocatedOffice365User) {
        this.allocatedOffice365User = allocatedOffice365User;
        return this;
    }

    public CreateTenantRequest setAllocatedOracleDatabase(int allocatedOracleDatabase) {
        this.allocatedOracleDatabase = allocatedOracleDatabase;
        return this;
    }

    public CreateTenantRequest setAllocatedMonitoredVm(int allocatedMonitoredVm) {
        this.allocatedMonitoredVm = allocatedMonitoredVm;
        return this;
    }

    public CreateTenantRequest setAllocatedNasSize(Long allocatedNasSize) {
        this.allocatedNasSize = allocatedNasSize;
        return this;
    }

    /**
     * The map is stored by reference. Changes the caller makes afterwards are visible to readers
     * of this request.
     */
    public CreateTenantRequest setTempInventoryNodes(Map tempInventoryNodes) {
        this.tempInventoryNodes = tempInventoryNodes;
        return this;
    }
}
