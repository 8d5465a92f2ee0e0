/* Stand-in for the vSphere Automation SDK (vAPI runtime and CIS bindings, not served by Maven Central): only the members this project calls. */
package com.vmware.vapi.bindings;

import com.vmware.vapi.core.ExecutionContext;

/**
 * What the stubs made with it send with their calls.
 */
public class StubConfiguration {

    private ExecutionContext.SecurityContext securityContext;

    public StubConfiguration(ExecutionContext.SecurityContext securityContext) {
        this.securityContext = securityContext;
    }

    public ExecutionContext.SecurityContext getSecurityContext() {
        return securityContext;
    }

    public void setSecurityContext(ExecutionContext.SecurityContext securityContext) {
        this.securityContext = securityContext;
    }
}
