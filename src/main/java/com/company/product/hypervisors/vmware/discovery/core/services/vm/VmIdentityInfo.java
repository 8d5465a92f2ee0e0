/*
 * Holds the identifying attributes of one VM, set once in the constructor and exposed only through
 * getters. empty builds an instance that knows just the name and morId. toString prints one field
 * per line separated by CRLF, passing the hardware UUID and MAC addresses through RenderingUtils
 * instead of printing them as is.
 */
package com.company.product.hypervisors.vmware.discovery.core.services.vm;

import com.company.product.services.i18n.RenderingUtils;

import java.util.List;

public class VmIdentityInfo {

    private String name;

    private String customUuid;

    private String morId;

    private String hwUuid;

    private String instanceUuid;

    private String locationId;

    private String vmPath;

    private String guestId;

    private String version;

    private List<String> macAddresses;

    private boolean ftEnabled;

    /**
     * Every other string and the MAC list are null and ftEnabled is false, so getters on such an
     * instance return null for everything but name and morId.
     */
    public static VmIdentityInfo empty(String name, String morId) {
        return new VmIdentityInfo(name, morId, null, null, null, null, null, null, null, null, false);
    }

    /**
     * Argument order differs from field order: customUuid comes after macAddresses and just before
     * ftEnabled, so positional calls must follow this signature.
     */
    public VmIdentityInfo(String name, String morId, String hwUuid, String instanceUuid, String locationId, String vmPath, String guestId, String version,
                          List<String> macAddresses, String customUuid, boolean ftEnabled) {
        this.name = name;
        this.morId = morId;
        this.hwUuid = hwUuid;
        this.instanceUuid = instanceUuid;
        this.locationId = locationId;
        this.vmPath = vmPath;
        this.guestId = guestId;
        this.version = version;
        // The list is stored as passed, not copied, so later changes by the caller show through
        // getMacAddresses.
        this.macAddresses = macAddresses;
        this.customUuid = customUuid;
        this.ftEnabled = ftEnabled;
    }

    /**
     * May return null, as for instances built by empty.
     */
    public List<String> getMacAddresses() {
        return macAddresses;
    }

    public String getVersion() {
        return version;
    }

    public String getInstanceUuid() {
        return instanceUuid;
    }

    public String getName() {
        return name;
    }

    public String getMorId() {
        return morId;
    }

    public String getHwUuid() {
        return hwUuid;
    }

    public String getLocationId() {
        return locationId;
    }

    public String getVmPath() {
        return vmPath;
    }

    public String getGuestId() {
        return guestId;
    }

    public String getCustomUuid() {
        return customUuid;
    }

    public boolean isFtEnabled() {
        return ftEnabled;
    }

    @Override
    public String toString() {
        return "VmIdentityInfo{" +
                "name='" + name + '\'' + ",\r\n" +
                " morId='" + morId + '\'' + ",\r\n" +
                " hwUuid='" + RenderingUtils.obfuscate(hwUuid) + '\'' + ",\r\n" +
                " instanceUuid='" + instanceUuid + '\'' + ",\r\n" +
                " locationId='" + locationId + '\'' + ",\r\n" +
                " vmPath='" + vmPath + '\'' + ",\r\n" +
                " guestId='" + guestId + '\'' + ",\r\n" +
                " version='" + version + '\'' + ",\r\n" +
                " customUuid='" + customUuid + '\'' + ",\r\n" +
                " macAddresses=" + RenderingUtils.obfuscate(macAddresses) + '\'' + ",\r\n" +
                " ftEnabled=" + ftEnabled +
                '}';
    }
}
