/* Stand-in for the generated Nutanix Prism REST client (not served by Maven Central): only the members this project calls. */
package nutanix.v2.auth;

import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.Map;

public class HttpBasicAuth implements Authentication {

    private String username;
    private String password;

    public void setUsername(String username) {
        this.username = username;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    @Override
    public void applyToParams(Map<String, String> headerParams) {
        if (username == null && password == null) {
            return;
        }
        String credentials = (username == null ? "" : username) + ":" + (password == null ? "" : password);
        headerParams.put("Authorization", "Basic " + Base64.getEncoder().encodeToString(credentials.getBytes(StandardCharsets.UTF_8)));
    }
}
