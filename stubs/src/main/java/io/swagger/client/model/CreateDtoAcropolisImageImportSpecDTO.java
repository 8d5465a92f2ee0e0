/* Stand-in for the generated Nutanix Prism REST client (not served by Maven Central): only the members this project calls. */
package io.swagger.client.model;

/**
 * Where an image is imported from.
 */
public class CreateDtoAcropolisImageImportSpecDTO {

    private String storageContainerUuid;
    private String url;
    private String checksum;
    private String checksumType;

    public CreateDtoAcropolisImageImportSpecDTO storageContainerUuid(String storageContainerUuid) {
        this.storageContainerUuid = storageContainerUuid;
        return this;
    }

    public CreateDtoAcropolisImageImportSpecDTO url(String url) {
        this.url = url;
        return this;
    }

    public CreateDtoAcropolisImageImportSpecDTO checksum(String checksum) {
        this.checksum = checksum;
        return this;
    }

    public CreateDtoAcropolisImageImportSpecDTO checksumType(String checksumType) {
        this.checksumType = checksumType;
        return this;
    }
}
