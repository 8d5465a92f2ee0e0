/* Stand-in for the generated Nutanix Prism REST client (not served by Maven Central): only the members this project calls. */
package io.swagger.client.api;

import io.swagger.client.model.GetDtoApplianceConfigurationNodeDTO;

import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;
import java.util.List;
import java.util.LinkedHashMap;
import java.util.Map;

import nutanix.v2.ApiClient2;
import nutanix.v2.ApiException;

public class HostsApi {

    private final ApiClient2 apiClient;

    public HostsApi(ApiClient2 apiClient) {
        this.apiClient = apiClient;
    }

    private static Map<String, Object> query(Object... nameValuePairs) {
        Map<String, Object> query = new LinkedHashMap<>();
        for (int i = 0; i < nameValuePairs.length; i += 2) {
            query.put((String) nameValuePairs[i], nameValuePairs[i + 1]);
        }
        return query;
    }

    public GetDtoApplianceConfigurationNodeDTO getHost(String uuid, String projection) throws ApiException {
        // A null uuid is not rejected here, whereas a swagger-codegen client throws ApiException
        // for a missing required path parameter.
        return apiClient.invokeAPI("GET", "/hosts/" + ApiClient2.escape(uuid), query("projection", projection), null, GetDtoApplianceConfigurationNodeDTO.class);
    }

    /**
     * All entities of the collection ({"entities": [...]}).
     */
    public List<GetDtoApplianceConfigurationNodeDTO> getHosts() throws ApiException {
        Map<String, List<GetDtoApplianceConfigurationNodeDTO>> collection = apiClient.invokeAPI("GET", "/hosts", null, null,
                new TypeToken<Map<String, List<GetDtoApplianceConfigurationNodeDTO>>>() {
                }.getType());
        return collection == null || collection.get("entities") == null ? new ArrayList<>() : collection.get("entities");
    }
}
