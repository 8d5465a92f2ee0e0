/*
 * Wraps one group's REST API behind typed methods. Each public method builds a path and, for
 * writes, a map body, and sends it through call, which nests the body under a data key, performs
 * the exchange and returns the data node of the answer. convert maps that node onto a DTO with a
 * shared ObjectMapper, and find turns a NOT_FOUND failure into an empty Optional. The constructor
 * is package-private, so the factory supplies the prepared RestTemplate and base URL.
 */
package com.company.product.lib.nimble.api.accessor;

import com.company.product.lib.nimble.dto.CloneVolumeCommand;
import com.company.product.lib.nimble.dto.CreateSnapshotCommand;
import com.company.product.lib.nimble.dto.HpeNimbleApiSnapshotDto;
import com.company.product.lib.nimble.dto.HpeNimbleApiVolumeDto;
import com.company.product.lib.nimble.error.handler.HpeNimbleApiException;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpMethod;
import org.springframework.http.MediaType;
import org.springframework.web.client.HttpStatusCodeException;
import org.springframework.web.client.RestTemplate;

/**
 * Calls of the REST API (v1) of one Nimble group. Every answer wraps its object in "data"; a
 * failed call throws HpeNimbleApiException.
 */
public class NimbleApiAccessor {

    /**
     * Shared by all instances; an ObjectMapper is thread-safe once configured, and this one is
     * only used for reading and converting.
     */
    private static final ObjectMapper MAPPER = new ObjectMapper();

    private final RestTemplate restTemplate;
    private final String baseUrl;

    NimbleApiAccessor(RestTemplate restTemplate, String baseUrl) {
        this.restTemplate = restTemplate;
        this.baseUrl = baseUrl;
    }

    /**
     * Sends {"data":{"name":…,"clone":true,"base_snap_id":…,"online":true}}; the LinkedHashMap
     * keeps the keys in that order in the JSON.
     */
    public HpeNimbleApiVolumeDto cloneVolume(CloneVolumeCommand command) {
        Map<String, Object> data = new LinkedHashMap<>();
        data.put("name", command.getName());
        data.put("clone", true);
        data.put("base_snap_id", command.getBaseSnapshotId());
        data.put("online", true);
        return convert(call(HttpMethod.POST, "volumes", data), HpeNimbleApiVolumeDto.class);
    }

    public Optional<HpeNimbleApiVolumeDto> getVolume(String volumeId) {
        return find("volumes/" + volumeId, HpeNimbleApiVolumeDto.class);
    }

    public List<HpeNimbleApiVolumeDto> getVolumes() {
        List<HpeNimbleApiVolumeDto> volumes = new ArrayList<>();
        // Iterating the data node yields the array's elements; a missing data node or an empty
        // body iterates nothing and gives an empty list.
        for (JsonNode volume : call(HttpMethod.GET, "volumes/detail", null)) {
            volumes.add(convert(volume, HpeNimbleApiVolumeDto.class));
        }
        return volumes;
    }

    /**
     * A volume must be offline before the group deletes it.
     */
    public void deleteVolume(String volumeId) {
        // If taking the volume offline fails, its exception ends the method, so DELETE is never
        // sent for a volume still online.
        call(HttpMethod.PUT, "volumes/" + volumeId, Collections.singletonMap("online", false));
        call(HttpMethod.DELETE, "volumes/" + volumeId, null);
    }

    public HpeNimbleApiSnapshotDto createSnapshotFromVolume(CreateSnapshotCommand command) {
        Map<String, Object> data = new LinkedHashMap<>();
        data.put("name", command.getName());
        data.put("vol_id", command.getVolumeId());
        // A null description is left out of the body rather than sent as JSON null.
        if (command.getDescription() != null) {
            data.put("description", command.getDescription());
        }
        return convert(call(HttpMethod.POST, "snapshots", data), HpeNimbleApiSnapshotDto.class);
    }

    public Optional<HpeNimbleApiSnapshotDto> getSnapshot(String snapshotId) {
        return find("snapshots/" + snapshotId, HpeNimbleApiSnapshotDto.class);
    }

    public void deleteSnapshot(String snapshotId) {
        call(HttpMethod.DELETE, "snapshots/" + snapshotId, null);
    }

    /**
     * The model of the first array of the group and the software version the group runs.
     */
    public String[] getModelAndVersion() {
        JsonNode arrays = call(HttpMethod.GET, "arrays/detail", null);
        JsonNode groups = call(HttpMethod.GET, "groups/detail", null);
        // A missing data node has size 0, and asText(null) gives null for a missing field, so
        // either slot can be null: index 0 is the model, index 1 the version.
        String model = arrays.size() == 0 ? null : arrays.get(0).path("model").asText(null);
        String version = groups.size() == 0 ? null : groups.get(0).path("version_current").asText(null);
        return new String[]{model, version};
    }

    private <T> Optional<T> find(String path, Class<T> type) {
        try {
            return Optional.of(convert(call(HttpMethod.GET, path, null), type));
        } catch (HpeNimbleApiException e) {
            // Only NOT_FOUND maps to empty; every other failure type is rethrown unchanged.
            if (e.getType() == HpeNimbleApiException.ExceptionType.NOT_FOUND) {
                return Optional.empty();
            }
            throw e;
        }
    }

    private static <T> T convert(JsonNode json, Class<T> type) {
        return MAPPER.convertValue(json, type);
    }

    private JsonNode call(HttpMethod method, String path, Object data) {
        HttpHeaders headers = new HttpHeaders();
        headers.setContentType(MediaType.APPLICATION_JSON);
        headers.setAccept(Collections.singletonList(MediaType.APPLICATION_JSON));
        // A null data sends no body; otherwise the payload is nested under a data key, so callers
        // pass only the inner object.
        HttpEntity<Object> entity = new HttpEntity<>(data == null ? null : Collections.singletonMap("data", data), headers);
        try {
            String body = restTemplate.exchange(baseUrl + path, method, entity, String.class).getBody();
            // An absent or empty body becomes an empty object node; otherwise the data member is
            // returned, or a missing node when the answer has none.
            return body == null || body.isEmpty() ? MAPPER.createObjectNode() : MAPPER.readTree(body).path("data");
        } catch (HttpStatusCodeException e) {
            throw new HpeNimbleApiException(HpeNimbleApiException.ExceptionType.fromStatus(e.getRawStatusCode()),
                    e.getResponseBodyAsString());
        } catch (IOException e) {
            throw new HpeNimbleApiException(HpeNimbleApiException.ExceptionType.INTERNAL_ERROR, e.getMessage());
        }
    }
}
