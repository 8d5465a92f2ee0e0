/* Stand-in for the generated Nutanix Prism REST client (not served by Maven Central): only the members this project calls. */
package io.swagger.client.api;

import io.swagger.client.model.GetDtoApplianceConfigurationClusterDTO;

import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;
import java.util.List;
import java.util.LinkedHashMap;
import java.util.Map;

import nutanix.v2.ApiClient2;
import nutanix.v2.ApiException;

public class ClustersApi {

    private final ApiClient2 apiClient;

    public ClustersApi(ApiClient2 apiClient) {
        this.apiClient = apiClient;
    }

    private static Map<String, Object> query(Object... nameValuePairs) {
        Map<String, Object> query = new LinkedHashMap<>();
        for (int i = 0; i < nameValuePairs.length; i += 2) {
            query.put((String) nameValuePairs[i], nameValuePairs[i + 1]);
        }
        return query;
    }

    public GetDtoApplianceConfigurationClusterDTO getCluster(String uuid, String projection) throws ApiException {
        // Unlike a swagger-codegen client, which throws ApiException for a null required path
        // parameter before sending, this stub does not check uuid.
        return apiClient.invokeAPI("GET", "/clusters/" + ApiClient2.escape(uuid), query("projection", projection), null, GetDtoApplianceConfigurationClusterDTO.class);
    }

    /**
     * All entities of the collection ({"entities": [...]}).
     */
    public List<GetDtoApplianceConfigurationClusterDTO> getClusters() throws ApiException {
        Map<String, List<GetDtoApplianceConfigurationClusterDTO>> collection = apiClient.invokeAPI("GET", "/clusters", null, null,
                new TypeToken<Map<String, List<GetDtoApplianceConfigurationClusterDTO>>>() {
                }.getType());
        return collection == null || collection.get("entities") == null ? new ArrayList<>() : collection.get("entities");
    }
}
