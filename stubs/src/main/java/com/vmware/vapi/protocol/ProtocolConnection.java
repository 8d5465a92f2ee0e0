/* Stand-in for the vSphere Automation SDK (vAPI runtime and CIS bindings, not served by Maven Central): only the members this project calls. */
package com.vmware.vapi.protocol;

import com.vmware.vapi.core.ApiProvider;

/**
 * A connection to the automation endpoint of a server.
 */
public class ProtocolConnection {

    private final ApiProvider apiProvider;

    public ProtocolConnection(ApiProvider apiProvider) {
        this.apiProvider = apiProvider;
    }

    public ApiProvider getApiProvider() {
        return apiProvider;
    }

    /**
     * Ends every session of the connection.
     */
    public void disconnect() {
        apiProvider.getSessions().clear();
    }
}
