/* Stand-in for the vSphere Automation SDK (vAPI runtime and CIS bindings, not served by Maven Central): only the members this project calls. */
package com.vmware.vapi.security;

import com.vmware.vapi.core.ExecutionContext;

/**
 * Calls made within a session that a login opened.
 */
public class SessionSecurityContext extends ExecutionContext.SecurityContext {

    private final char[] sessionId;

    public SessionSecurityContext(char[] sessionId) {
        this.sessionId = sessionId;
    }

    public char[] getSessionId() {
        return sessionId;
    }
}
