/* Stand-in for the generated Nutanix Prism REST client (not served by Maven Central): only the members this project calls. */
package io.swagger.client.model;

/**
 * A network card to create on a machine.
 */
public class CreateDtoAcropolisVMNicSpecDTO {

    private String networkUuid;

    public CreateDtoAcropolisVMNicSpecDTO networkUuid(String networkUuid) {
        this.networkUuid = networkUuid;
        return this;
    }
}
