/* Stand-in for the generated Nutanix Prism REST client (not served by Maven Central): only the members this project calls. */
package io.swagger.client.model;

/**
 * The task a request started.
 */
public class CreateDtoAcropolisReturnValueDTOTaskIdDTO {

    private String taskUuid;

    public String getTaskUuid() {
        return taskUuid;
    }

    @Override
    public String toString() {
        return "CreateDtoAcropolisReturnValueDTOTaskIdDTO{" + "taskUuid=" + taskUuid + "}";
    }
}
