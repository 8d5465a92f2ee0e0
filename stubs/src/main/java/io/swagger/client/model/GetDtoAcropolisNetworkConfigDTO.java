/* Stand-in for the generated Nutanix Prism REST client (not served by Maven Central): only the members this project calls. */
package io.swagger.client.model;

/**
 * A network of the cluster (GET /networks/{uuid}).
 */
public class GetDtoAcropolisNetworkConfigDTO {

    private String name;
    private String uuid;
    private Integer vlanId;

    public String getName() {
        return name;
    }

    public String getUuid() {
        return uuid;
    }

    public Integer getVlanId() {
        return vlanId;
    }

    @Override
    public String toString() {
        return "GetDtoAcropolisNetworkConfigDTO{" + "name=" + name + ", uuid=" + uuid + ", vlanId=" + vlanId + "}";
    }
}
