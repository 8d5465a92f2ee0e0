/* Stand-in for the generated Nutanix Prism REST client (not served by Maven Central): only the members this project calls. */
package nutanix.v2.auth;

import java.util.Map;

public interface Authentication {

    /**
     * Adds the credentials to the request headers.
     */
    void applyToParams(Map<String, String> headerParams);
}
