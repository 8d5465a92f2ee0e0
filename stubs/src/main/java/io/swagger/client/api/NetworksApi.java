/* Stand-in for the generated Nutanix Prism REST client (not served by Maven Central): only the members this project calls. */
package io.swagger.client.api;

import io.swagger.client.model.CreateDtoAcropolisNetworkConfigDTO;
import io.swagger.client.model.CreateDtoAcropolisReturnValueDTONetworkIdDTO;
import io.swagger.client.model.GetDtoAcropolisNetworkConfigDTO;

import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;
import java.util.List;
import java.util.LinkedHashMap;
import java.util.Map;

import nutanix.v2.ApiClient2;
import nutanix.v2.ApiException;

public class NetworksApi {

    private final ApiClient2 apiClient;

    public NetworksApi(ApiClient2 apiClient) {
        this.apiClient = apiClient;
    }

    private static Map<String, Object> query(Object... nameValuePairs) {
        Map<String, Object> query = new LinkedHashMap<>();
        for (int i = 0; i < nameValuePairs.length; i += 2) {
            query.put((String) nameValuePairs[i], nameValuePairs[i + 1]);
        }
        return query;
    }

    public GetDtoAcropolisNetworkConfigDTO getNetwork(String uuid) throws ApiException {
        // A null uuid passes here unchecked, while a swagger-codegen client throws ApiException
        // for a missing required path parameter.
        return apiClient.invokeAPI("GET", "/networks/" + ApiClient2.escape(uuid), null, null, GetDtoAcropolisNetworkConfigDTO.class);
    }

    public CreateDtoAcropolisReturnValueDTONetworkIdDTO createNetwork(CreateDtoAcropolisNetworkConfigDTO body) throws ApiException {
        return apiClient.invokeAPI("POST", "/networks", null, body, CreateDtoAcropolisReturnValueDTONetworkIdDTO.class);
    }

    public void deleteNetwork(String uuid, String projection) throws ApiException {
        // deleteNetwork likewise skips that check on uuid.
        apiClient.invokeAPI("DELETE", "/networks/" + ApiClient2.escape(uuid), query("projection", projection), null, null);
    }

    /**
     * All entities of the collection ({"entities": [...]}).
     */
    public List<GetDtoAcropolisNetworkConfigDTO> getNetworks() throws ApiException {
        Map<String, List<GetDtoAcropolisNetworkConfigDTO>> collection = apiClient.invokeAPI("GET", "/networks", null, null,
                new TypeToken<Map<String, List<GetDtoAcropolisNetworkConfigDTO>>>() {
                }.getType());
        return collection == null || collection.get("entities") == null ? new ArrayList<>() : collection.get("entities");
    }
}
