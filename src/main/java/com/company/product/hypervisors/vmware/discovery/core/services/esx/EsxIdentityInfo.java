/*
 * Holds the identity attributes of an ESX host and scores how well they match a given EsxHost.
 * getIdentityPoints compares seven attributes: three against the EsxHost itself and four against
 * the EsxHost's own EsxIdentityInfo. For each match it adds that attribute's weight from
 * VmwareConstants.ESX_ATTR to a total and records the match by name. The result comes back as an
 * IdentityPointsCalculationResponse holding both the total and the per-attribute map. The name,
 * oemSpecificInfo, assetTag and apiVersion fields are carried and printed but never scored.
 */
package com.company.product.hypervisors.vmware.discovery.core.services.esx;

import com.company.product.hypervisors.vmware.constants.VmwareConstants;
import com.company.product.hypervisors.vmware.discovery.core.model.EsxHost;
import com.company.product.services.i18n.RenderingUtils;

import java.util.HashMap;
import java.util.Map;

public class EsxIdentityInfo {
    private String name;
    private String morId;
    private String hwUuid;

    private String serviceTag;

    private String oemSpecificInfo;
    private String sslThumbprint;
    private String assetTag;
    private String managementAddress;
    private String version;
    private String apiVersion;
    private String hostname;

    /**
     * All eleven arguments are Strings given by position, so a swapped argument compiles silently.
     * With no setters, the values cannot change after construction.
     */
    public EsxIdentityInfo(String name, String morId, String hwUuid, String serviceTag, String oemSpecificInfo, String sslThumbprint, String assetTag, String managementAddress, String version, String apiVersion, String hostname) {
        this.name = name;
        this.morId = morId;
        this.hwUuid = hwUuid;
        this.serviceTag = serviceTag;
        this.oemSpecificInfo = oemSpecificInfo;
        this.sslThumbprint = sslThumbprint;
        this.assetTag = assetTag;
        this.managementAddress = managementAddress;
        this.version = version;
        this.apiVersion = apiVersion;
        this.hostname = hostname;
    }

    public String getApiVersion() {
        return apiVersion;
    }

    public String getHostname() {
        return hostname;
    }

    public String getAssetTag() {
        return assetTag;
    }

    public String getManagementAddress() {
        return managementAddress;
    }

    public String getVersion() {
        return version;
    }

    public String getMorId() {
        return morId;
    }

    public String getSslThumbprint() {
        return sslThumbprint;
    }

    public String getHwUuid() {
        return hwUuid;
    }

    public String getServiceTag() {
        return serviceTag;
    }

    public String getOemSpecificInfo() {
        return oemSpecificInfo;
    }

    public String getName() {
        return name;
    }

    /**
     * When useUniversalOnly is true, only attributes whose ESX_ATTR entry reports isUniversal()
     * are scored; when it is false, all seven are scored. A null value on either side never
     * matches, so a missing attribute adds nothing.
     */
    public IdentityPointsCalculationResponse getIdentityPoints(EsxHost esxHost, boolean useUniversalOnly) {
        int points = 0;
        // Maps each matched ESX_ATTR name to that attribute's weight. Its size is the number of
        // matched attributes, which the lone-match rule below relies on.
        Map<String, Integer> values = new HashMap<>(5);

        // The first three checks read esxHost directly: the MOR id, the hardware UUID via getUuid,
        // and the hostname.
        if ((!useUniversalOnly || VmwareConstants.ESX_ATTR.MOR_ID.isUniversal()) && areEqual(getMorId(), esxHost.getMorId())) {
            points += VmwareConstants.ESX_ATTR.MOR_ID.getWeight();
            values.put(VmwareConstants.ESX_ATTR.MOR_ID.name(), VmwareConstants.ESX_ATTR.MOR_ID.getWeight());
        }

        if ((!useUniversalOnly || VmwareConstants.ESX_ATTR.HW_UUID.isUniversal()) && areEqual(getHwUuid(), esxHost.getUuid())) {
            points += VmwareConstants.ESX_ATTR.HW_UUID.getWeight();
            values.put(VmwareConstants.ESX_ATTR.HW_UUID.name(), VmwareConstants.ESX_ATTR.HW_UUID.getWeight());
        }

        if ((!useUniversalOnly || VmwareConstants.ESX_ATTR.HOSTNAME.isUniversal()) && areEqual(getHostname(), esxHost.getHostname())) {
            points += VmwareConstants.ESX_ATTR.HOSTNAME.getWeight();
            values.put(VmwareConstants.ESX_ATTR.HOSTNAME.name(), VmwareConstants.ESX_ATTR.HOSTNAME.getWeight());
        }

        // The remaining four attributes come from the host's stored identity info. When that is
        // null they are skipped, and only the first three checks can score.
        EsxIdentityInfo identityInfo = esxHost.getIdentityInfo();
        if (identityInfo != null) {

            if ((!useUniversalOnly || VmwareConstants.ESX_ATTR.VERSION.isUniversal()) && areEqual(getVersion(), identityInfo.getVersion())) {
                points += VmwareConstants.ESX_ATTR.VERSION.getWeight();
                values.put(VmwareConstants.ESX_ATTR.VERSION.name(), VmwareConstants.ESX_ATTR.VERSION.getWeight());
            }

            if ((!useUniversalOnly || VmwareConstants.ESX_ATTR.SERVICE_TAG.isUniversal()) && areEqual(getServiceTag(), identityInfo.getServiceTag())) {
                points += VmwareConstants.ESX_ATTR.SERVICE_TAG.getWeight();
                values.put(VmwareConstants.ESX_ATTR.SERVICE_TAG.name(), VmwareConstants.ESX_ATTR.SERVICE_TAG.getWeight());
            }

            if ((!useUniversalOnly || VmwareConstants.ESX_ATTR.MANAGEMENT_ADDRESS.isUniversal()) && areEqual(getManagementAddress(), identityInfo.getManagementAddress())) {
                points += VmwareConstants.ESX_ATTR.MANAGEMENT_ADDRESS.getWeight();
                values.put(VmwareConstants.ESX_ATTR.MANAGEMENT_ADDRESS.name(), VmwareConstants.ESX_ATTR.MANAGEMENT_ADDRESS.getWeight());
            }

            if ((!useUniversalOnly || VmwareConstants.ESX_ATTR.SSL_THUMBPRINT.isUniversal()) && areEqual(getSslThumbprint(), identityInfo.getSslThumbprint())) {
                points += VmwareConstants.ESX_ATTR.SSL_THUMBPRINT.getWeight();
                values.put(VmwareConstants.ESX_ATTR.SSL_THUMBPRINT.name(), VmwareConstants.ESX_ATTR.SSL_THUMBPRINT.getWeight());
            }
        }

        // A lone match on hardware UUID or management address gets a fixed score
        if (values.size() == 1 && (values.containsKey(VmwareConstants.ESX_ATTR.HW_UUID.name()) || values.containsKey(VmwareConstants.ESX_ATTR.MANAGEMENT_ADDRESS.name()))) {
            // This replaces the weighted sum rather than adding to it. If only HW_UUID matched,
            // the result is 3 whatever that attribute's weight is, while HW_UUID plus HOSTNAME
            // gives the sum of their two weights.
            points = 3;
        }

        // Passes on the same map it built, so callers can see which attributes matched.
        return new IdentityPointsCalculationResponse(points, values);
    }

    /**
     * Uses equals, so string matches must be exact, including case. A null on either side returns
     * false instead of throwing.
     */
    private boolean areEqual(Object first, Object second) {
        return first != null && second != null && first.equals(second);
    }

    @Override
    public String toString() {
        // Renders each field on its own line, separated by \r\n. The hwUuid and serviceTag values
        // go through a RenderingUtils call first, and managementAddress appears under the label
        // managementIp.
        return "EsxIdentityInfo{" +
                "name='" + name + '\'' +
                ",\r\n morId='" + morId + '\'' +
                ",\r\n hwUuid='" + RenderingUtils.obfuscate(hwUuid) + '\'' +
                ",\r\n hostname='" + hostname + '\'' +
                ",\r\n serviceTag='" + RenderingUtils.obfuscate(serviceTag) + '\'' +
                ",\r\n oemSpecificInfo='" + oemSpecificInfo + '\'' +
                ",\r\n sslThumbprint='" + sslThumbprint + '\'' +
                ",\r\n assetTag='" + assetTag + '\'' +
                ",\r\n managementIp='" + managementAddress + '\'' +
                ",\r\n version='" + version + '\'' +
                ",\r\n apiVersion='" + apiVersion + '\'' +
                '}';
    }
}
