/* Stand-in for the generated Nutanix Prism REST client (not served by Maven Central): only the members this project calls. */
package io.swagger.client.model;

/**
 * An image to create (POST /images).
 */
public class CreateDtoAcropolisImageSpecDTO {

    public enum ImageTypeEnum {
        DISK_IMAGE, ISO_IMAGE
    }

    private String name;
    private String annotation;
    private ImageTypeEnum imageType;
    private CreateDtoAcropolisImageImportSpecDTO imageImportSpec;

    public CreateDtoAcropolisImageSpecDTO name(String name) {
        this.name = name;
        return this;
    }

    public CreateDtoAcropolisImageSpecDTO annotation(String annotation) {
        this.annotation = annotation;
        return this;
    }

    public CreateDtoAcropolisImageSpecDTO imageType(ImageTypeEnum imageType) {
        this.imageType = imageType;
        return this;
    }

    public CreateDtoAcropolisImageSpecDTO imageImportSpec(CreateDtoAcropolisImageImportSpecDTO imageImportSpec) {
        this.imageImportSpec = imageImportSpec;
        return this;
    }
}
