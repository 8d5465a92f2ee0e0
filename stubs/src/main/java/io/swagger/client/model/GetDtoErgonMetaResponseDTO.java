/* Stand-in for the generated Nutanix Prism REST client (not served by Maven Central): only the members this project calls. */
package io.swagger.client.model;

/**
 * Why a task failed.
 */
public class GetDtoErgonMetaResponseDTO {

    private String errorCode;
    private String errorDetail;

    public String getErrorCode() {
        return errorCode;
    }

    public String getErrorDetail() {
        return errorDetail;
    }

    @Override
    public String toString() {
        return "GetDtoErgonMetaResponseDTO{" + "errorCode=" + errorCode + ", errorDetail=" + errorDetail + "}";
    }
}
