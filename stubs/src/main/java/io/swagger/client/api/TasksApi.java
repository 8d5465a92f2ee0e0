/* Stand-in for the generated Nutanix Prism REST client (not served by Maven Central): only the members this project calls. */
package io.swagger.client.api;

import io.swagger.client.model.GetDtoErgonTaskDTO;

import java.util.LinkedHashMap;
import java.util.Map;

import nutanix.v2.ApiClient2;
import nutanix.v2.ApiException;

public class TasksApi {

    private final ApiClient2 apiClient;

    public TasksApi(ApiClient2 apiClient) {
        this.apiClient = apiClient;
    }

    private static Map<String, Object> query(Object... nameValuePairs) {
        Map<String, Object> query = new LinkedHashMap<>();
        for (int i = 0; i < nameValuePairs.length; i += 2) {
            query.put((String) nameValuePairs[i], nameValuePairs[i + 1]);
        }
        return query;
    }

    public GetDtoErgonTaskDTO getTask(String uuid, Boolean includeSubtasksInfo) throws ApiException {
        // uuid is not checked for null, unlike swagger-codegen clients, which throw ApiException
        // first.
        return apiClient.invokeAPI("GET", "/tasks/" + ApiClient2.escape(uuid), query("include_subtasks_info", includeSubtasksInfo), null, GetDtoErgonTaskDTO.class);
    }
}
