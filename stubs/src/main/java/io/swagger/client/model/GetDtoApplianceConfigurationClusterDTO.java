/* Stand-in for the generated Nutanix Prism REST client (not served by Maven Central): only the members this project calls. */
package io.swagger.client.model;

/**
 * The cluster (GET /clusters/{uuid}).
 */
public class GetDtoApplianceConfigurationClusterDTO {

    private String name;
    private String uuid;
    private String version;

    public String getName() {
        return name;
    }

    public String getUuid() {
        return uuid;
    }

    public String getVersion() {
        return version;
    }

    @Override
    public String toString() {
        return "GetDtoApplianceConfigurationClusterDTO{" + "name=" + name + ", uuid=" + uuid + ", version=" + version + "}";
    }
}
