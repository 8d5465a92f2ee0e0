/* Stand-in for the generated Nutanix Prism REST client (not served by Maven Central): only the members this project calls. */
package io.swagger.client.model;

/**
 * A disk to create on a machine.
 */
public class CreateDtoUhuraVMDiskDTO {
}
