/* Stand-in for the generated Nutanix Prism REST client (not served by Maven Central): only the members this project calls. */
package io.swagger.client.model;

/**
 * A network to create (POST /networks).
 */
public class CreateDtoAcropolisNetworkConfigDTO {

    private String name;
    private String annotation;
    private Integer vlanId;

    public void setName(String name) {
        this.name = name;
    }

    public void setAnnotation(String annotation) {
        this.annotation = annotation;
    }

    public void setVlanId(Integer vlanId) {
        this.vlanId = vlanId;
    }
}
