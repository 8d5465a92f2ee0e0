/* Stand-in for the generated Nutanix Prism REST client (not served by Maven Central): only the members this project calls. */
package io.swagger.client.model;

import java.util.List;

/**
 * The images of the image service (GET /images).
 */
public class GetBaseEntityCollectionltgetDtoAcropolisImageInfoDTOgt {

    private List<GetDtoAcropolisImageInfoDTO> entities;
}
