/* Stand-in for the generated Nutanix Prism REST client (not served by Maven Central): only the members this project calls. */
package io.swagger.client.model;

/**
 * The network a request created.
 */
public class CreateDtoAcropolisReturnValueDTONetworkIdDTO {

    private String networkUuid;

    public String getNetworkUuid() {
        return networkUuid;
    }

    @Override
    public String toString() {
        return "CreateDtoAcropolisReturnValueDTONetworkIdDTO{" + "networkUuid=" + networkUuid + "}";
    }
}
