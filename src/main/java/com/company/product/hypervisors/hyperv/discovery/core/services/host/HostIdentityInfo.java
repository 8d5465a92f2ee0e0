package com.company.product.hypervisors.hyperv.discovery.core.services.host;

import com.company.product.hypervisors.hyperv.constants.HypervConstants.HYPERV_HOST_ATTR;
import com.company.product.hypervisors.hyperv.discovery.core.model.HypervHost;

import java.util.HashMap;
import java.util.Map;

import static com.company.product.services.i18n.RenderingUtils.obfuscate;

public class HostIdentityInfo {

    private String name;
    private String uuid;
    private String biosGuid;
    private String serviceTag;
    private String hostname;
    private String version;

    public HostIdentityInfo(String name, String uuid, String biosGuid, String serviceTag, String hostname, String version) {
        this.name = name;
        this.uuid = uuid;
        this.biosGuid = biosGuid;
        this.serviceTag = serviceTag;
        this.hostname = hostname;
        this.version = version;
    }

    /**
     * Returns the total and the per-attribute map together; hypervHost must be non-null because
     * its getters are called straight away.
     */
    public IdentityPointsCalculationResponse getIdentityPoints(HypervHost hypervHost) {

        int points = 0;
        Map<String, Integer> values = new HashMap<String, Integer>(5);

        // True when either side's BIOS GUID is null or empty; it then prevents any HW_UUID match
        // and switches service tag, hostname and version to their alternate weights.
        boolean hwUuidIsNotAvailable = ((hypervHost.getBiosGuid() == null) || hypervHost.getBiosGuid().isEmpty())
                || ((getBiosGuid() == null) || getBiosGuid().isEmpty());

        if (!hwUuidIsNotAvailable && areEqual(getBiosGuid(), hypervHost.getBiosGuid())) {
            points += HYPERV_HOST_ATTR.HW_UUID.getWeight();
            values.put(HYPERV_HOST_ATTR.HW_UUID.name(), HYPERV_HOST_ATTR.HW_UUID.getWeight());
        }

        // For example, if the host has an empty BIOS GUID and both service tag and hostname match,
        // points become the two alternate weights and the map holds SERVICE_TAG and HOSTNAME but
        // no HW_UUID.
        if (areEqual(getServiceTag(), hypervHost.getServiceTag())) {
            points += hwUuidIsNotAvailable ? HYPERV_HOST_ATTR.SERVICE_TAG.getWeightIfHwUuidIsNotAvailable()
                    : HYPERV_HOST_ATTR.SERVICE_TAG.getWeight();
            // The map always records the regular weight here, whichever weight was added to
            // points, so the map values do not have to add up to the total.
            values.put(HYPERV_HOST_ATTR.SERVICE_TAG.name(), HYPERV_HOST_ATTR.SERVICE_TAG.getWeight());
        }

        if (areEqual(getHostname(), hypervHost.getHostname())) {
            points += hwUuidIsNotAvailable ? HYPERV_HOST_ATTR.HOSTNAME.getWeightIfHwUuidIsNotAvailable()
                    : HYPERV_HOST_ATTR.HOSTNAME.getWeight();
            values.put(HYPERV_HOST_ATTR.HOSTNAME.name(), HYPERV_HOST_ATTR.HOSTNAME.getWeight());
        }

        // a version of "0" on either side never counts as a match
        if (!"0".equals(getVersion()) && !"0".equals(hypervHost.getVersion())
                && areEqual(getVersion(), hypervHost.getVersion())) {
            points += hwUuidIsNotAvailable ? HYPERV_HOST_ATTR.VERSION.getWeightIfHwUuidIsNotAvailable()
                    : HYPERV_HOST_ATTR.VERSION.getWeight();
            values.put(HYPERV_HOST_ATTR.VERSION.name(), HYPERV_HOST_ATTR.VERSION.getWeight());
        }

        return new IdentityPointsCalculationResponse(points, values);
    }

    /**
     * Returns false if either value is null, so two missing values never score, while two equal
     * empty strings do.
     */
    private boolean areEqual(Object first, Object second) {
        return first != null && second != null && first.equals(second);
    }

    public String getHostname() {
        return hostname;
    }

    public String getName() {
        return name;
    }

    public String getBiosGuid() {
        return biosGuid;
    }

    public String getVersion() {
        return version;
    }

    public String getServiceTag() {
        return serviceTag;
    }

    public String getUuid() {
        return uuid;
    }

    @Override
    public String toString() {
        return "HostIdentityInfo{" +
                "name='" + name + '\'' +
                ",\n uuid='" + obfuscate(uuid) + '\'' +
                ",\n biosGuid='" + obfuscate(biosGuid) + '\'' +
                ",\n serviceTag='" + obfuscate(serviceTag) + '\'' +
                ",\n hostname='" + hostname + '\'' +
                ",\n version='" + version + '\'' +
                '}';
    }
}
