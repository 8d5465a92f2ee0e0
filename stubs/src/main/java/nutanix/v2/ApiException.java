/* Stand-in for the generated Nutanix Prism REST client (not served by Maven Central): only the members this project calls. */
package nutanix.v2;

/**
 * A request the Prism gateway answered with an error status, or that could not be sent.
 */
public class ApiException extends Exception {

    private final int code;
    private final String responseBody;

    public ApiException(int code, String message, String responseBody) {
        super(message);
        this.code = code;
        this.responseBody = responseBody;
    }

    public ApiException(Throwable cause) {
        super(cause);
        this.code = 0;
        this.responseBody = null;
    }

    public int getCode() {
        return code;
    }

    public String getResponseBody() {
        return responseBody;
    }
}
