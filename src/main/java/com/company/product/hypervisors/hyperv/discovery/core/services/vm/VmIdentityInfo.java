/*
 * Holds the identity values that one VM reports and offers them through getters, with toString
 * listing all of them for log output. The fields are final and set once in the constructor, so an
 * instance does not change after creation. The one exception is the MAC address list, which is
 * stored and returned as the same list object the caller passed in. No value is checked for null.
 */
package com.company.product.hypervisors.hyperv.discovery.core.services.vm;

import java.util.List;

/**
 * Identity values of one VM as the host reports them, compared attribute by attribute with the stored VMs.
 */
public class VmIdentityInfo {

    private final String name;
    private final String uuid;
    private final String biosGuid;
    private final String biosSerialNumber;
    private final String chassisAssetTag;
    private final String chassisSerialNumber;
    private final String version;
    /**
     * The list is not copied, so changes the caller makes to the passed list, or a reader makes to
     * the returned one, show in this object.
     */
    private final List<String> macAddresses;

    /**
     * Seven of the parameters are Strings, so a swapped pair still compiles and argument order
     * must be checked by hand.
     */
    public VmIdentityInfo(String name, String uuid, String biosGuid, String biosSerialNumber, String chassisAssetTag, String chassisSerialNumber,
                          String version, List<String> macAddresses) {
        this.name = name;
        this.uuid = uuid;
        this.biosGuid = biosGuid;
        this.biosSerialNumber = biosSerialNumber;
        this.chassisAssetTag = chassisAssetTag;
        this.chassisSerialNumber = chassisSerialNumber;
        this.version = version;
        this.macAddresses = macAddresses;
    }

    public String getName() {
        return name;
    }

    public String getUuid() {
        return uuid;
    }

    public String getBiosGuid() {
        return biosGuid;
    }

    public String getBiosSerialNumber() {
        return biosSerialNumber;
    }

    public String getChassisAssetTag() {
        return chassisAssetTag;
    }

    public String getChassisSerialNumber() {
        return chassisSerialNumber;
    }

    public String getVersion() {
        return version;
    }

    public List<String> getMacAddresses() {
        return macAddresses;
    }

    @Override
    public String toString() {
        // Fields print in constructor order; a null field prints as "null" and the MAC list prints
        // in the list's own toString form.
        return "name=" + name + ", uuid=" + uuid + ", biosGuid=" + biosGuid + ", biosSerialNumber=" + biosSerialNumber + ", chassisAssetTag=" + chassisAssetTag
                + ", chassisSerialNumber=" + chassisSerialNumber + ", version=" + version + ", macAddresses=" + macAddresses;
    }
}
