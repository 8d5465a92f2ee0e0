/* Stand-in for the generated Nutanix Prism REST client (not served by Maven Central): only the members this project calls. */
package io.swagger.client.api;

import io.swagger.client.model.CreateDtoAcropolisReturnValueDTOTaskIdDTO;
import io.swagger.client.model.CreateDtoUhuraVMPowerStateDTO;
import io.swagger.client.model.GetDtoUhuraVmConfigDTO;

import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;
import java.util.List;
import java.util.LinkedHashMap;
import java.util.Map;

import nutanix.v2.ApiClient2;
import nutanix.v2.ApiException;

public class VmsApi {

    private final ApiClient2 apiClient;

    public VmsApi(ApiClient2 apiClient) {
        this.apiClient = apiClient;
    }

    private static Map<String, Object> query(Object... nameValuePairs) {
        Map<String, Object> query = new LinkedHashMap<>();
        for (int i = 0; i < nameValuePairs.length; i += 2) {
            query.put((String) nameValuePairs[i], nameValuePairs[i + 1]);
        }
        return query;
    }

    public GetDtoUhuraVmConfigDTO getVM(String uuid, Boolean includeVmDiskConfig, Boolean includeVmNicConfig) throws ApiException {
        // This stub does not reject a null uuid; a swagger-codegen client throws ApiException for
        // a missing required path parameter before sending.
        return apiClient.invokeAPI("GET", "/vms/" + ApiClient2.escape(uuid),
                query("include_vm_disk_config", includeVmDiskConfig, "include_vm_nic_config", includeVmNicConfig), null, GetDtoUhuraVmConfigDTO.class);
    }

    /**
     * All entities of the collection ({"entities": [...]}).
     */
    public List<GetDtoUhuraVmConfigDTO> getVMs(Boolean includeVmDiskConfig, Boolean includeVmNicConfig) throws ApiException {
        Map<String, List<GetDtoUhuraVmConfigDTO>> collection = apiClient.invokeAPI("GET", "/vms", query("include_vm_disk_config", includeVmDiskConfig, "include_vm_nic_config", includeVmNicConfig), null,
                new TypeToken<Map<String, List<GetDtoUhuraVmConfigDTO>>>() {
                }.getType());
        return collection == null || collection.get("entities") == null ? new ArrayList<>() : collection.get("entities");
    }

    /**
     * Deletes the machine with its disks and returns the task that does it.
     */
    public CreateDtoAcropolisReturnValueDTOTaskIdDTO deleteVM(String uuid, Boolean deleteSnapshots) throws ApiException {
        // deleteVM skips that uuid check too.
        return apiClient.invokeAPI("DELETE", "/vms/" + ApiClient2.escape(uuid), query("delete_snapshots", deleteSnapshots), null,
                CreateDtoAcropolisReturnValueDTOTaskIdDTO.class);
    }

    /**
     * Creates a machine from the spec and returns the task that does it; the task names the new machine.
     */
    public CreateDtoAcropolisReturnValueDTOTaskIdDTO createVM(Object body) throws ApiException {
        return apiClient.invokeAPI("POST", "/vms", null, body, CreateDtoAcropolisReturnValueDTOTaskIdDTO.class);
    }

    public CreateDtoAcropolisReturnValueDTOTaskIdDTO setPowerState(String uuid, CreateDtoUhuraVMPowerStateDTO body) throws ApiException {
        // So does setPowerState.
        return apiClient.invokeAPI("POST", "/vms/" + ApiClient2.escape(uuid) + "/set_power_state", null, body,
                CreateDtoAcropolisReturnValueDTOTaskIdDTO.class);
    }
}
