/* Stand-in for the generated Nutanix Prism REST client (not served by Maven Central): only the members this project calls. */
package io.swagger.client.api;

import io.swagger.client.model.CreateDtoAcropolisImageSpecDTO;
import io.swagger.client.model.CreateDtoAcropolisReturnValueDTOTaskIdDTO;
import io.swagger.client.model.GetBaseEntityCollectionltgetDtoAcropolisImageInfoDTOgt;
import io.swagger.client.model.GetDtoAcropolisImageInfoDTO;

import java.io.File;
import java.util.LinkedHashMap;
import java.util.Map;

import nutanix.v2.ApiClient2;
import nutanix.v2.ApiException;

public class ImagesApi {

    private final ApiClient2 apiClient;

    public ImagesApi(ApiClient2 apiClient) {
        this.apiClient = apiClient;
    }

    private static Map<String, Object> query(Object... nameValuePairs) {
        Map<String, Object> query = new LinkedHashMap<>();
        for (int i = 0; i < nameValuePairs.length; i += 2) {
            query.put((String) nameValuePairs[i], nameValuePairs[i + 1]);
        }
        return query;
    }

    public CreateDtoAcropolisReturnValueDTOTaskIdDTO createImage(CreateDtoAcropolisImageSpecDTO body) throws ApiException {
        return apiClient.invokeAPI("POST", "/images", null, body, CreateDtoAcropolisReturnValueDTOTaskIdDTO.class);
    }

    public GetDtoAcropolisImageInfoDTO getImage(String uuid, Boolean includeVmDiskPaths, Boolean includeVmDiskSizes) throws ApiException {
        // This stub does not check that uuid is non-null; a swagger-codegen client throws
        // ApiException for a missing required path parameter before any request.
        return apiClient.invokeAPI("GET", "/images/" + ApiClient2.escape(uuid),
                query("include_vm_disk_paths", includeVmDiskPaths, "include_vm_disk_sizes", includeVmDiskSizes), null, GetDtoAcropolisImageInfoDTO.class);
    }

    public GetBaseEntityCollectionltgetDtoAcropolisImageInfoDTOgt getImages(Boolean includeVmDiskPaths, Boolean includeVmDiskSizes) throws ApiException {
        return apiClient.invokeAPI("GET", "/images", query("include_vm_disk_paths", includeVmDiskPaths, "include_vm_disk_sizes", includeVmDiskSizes), null,
                GetBaseEntityCollectionltgetDtoAcropolisImageInfoDTOgt.class);
    }

    /**
     * Sends the bytes of the file as the data of the image (PUT /images/{uuid}/upload on the v0.8 base path).
     */
    public CreateDtoAcropolisReturnValueDTOTaskIdDTO uploadImage(String uuid, File file, String storageContainerUuid) throws ApiException {
        // The same check on uuid is missing here.
        return apiClient.invokeAPI("PUT", "/images/" + ApiClient2.escape(uuid) + "/upload", query("storage_container_uuid", storageContainerUuid), file,
                CreateDtoAcropolisReturnValueDTOTaskIdDTO.class);
    }
}
