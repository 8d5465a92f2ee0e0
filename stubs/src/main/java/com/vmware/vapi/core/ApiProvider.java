/* Stand-in for the vSphere Automation SDK (vAPI runtime and CIS bindings, not served by Maven Central): only the members this project calls. */
package com.vmware.vapi.core;

import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The automation API of one server: it answers from that server's inventory and knows the sessions
 * opened on it.
 */
public class ApiProvider {

    private final String host;
    private final Set<String> sessions = ConcurrentHashMap.newKeySet();

    public ApiProvider(String host) {
        this.host = host;
    }

    public String getHost() {
        return host;
    }

    public Set<String> getSessions() {
        return sessions;
    }
}
