/* Stand-in for the generated Nutanix Prism REST client (not served by Maven Central): only the members this project calls. */
package io.swagger.client.model;

import java.util.List;

/**
 * A task of the cluster (GET /tasks/{uuid}).
 */
public class GetDtoErgonTaskDTO {

    public enum ProgressStatusEnum {
        NONE, QUEUED, RUNNING, SUCCEEDED, FAILED, ABORTED, SUSPENDED, SKIPPED, ABORTING
    }

    private ProgressStatusEnum progressStatus;
    private List<EntityId> entityList;
    private GetDtoErgonMetaResponseDTO metaResponse;

    public ProgressStatusEnum getProgressStatus() {
        return progressStatus;
    }

    public List<EntityId> getEntityList() {
        return entityList;
    }

    public GetDtoErgonMetaResponseDTO getMetaResponse() {
        return metaResponse;
    }

    @Override
    public String toString() {
        return "GetDtoErgonTaskDTO{progressStatus=" + progressStatus + ", entityList=" + entityList + ", metaResponse=" + metaResponse + "}";
    }

    public static class EntityId {
        private String entityId;

        public String getEntityId() {
            return entityId;
        }

        @Override
        public String toString() {
            return entityId;
        }
    }
}
