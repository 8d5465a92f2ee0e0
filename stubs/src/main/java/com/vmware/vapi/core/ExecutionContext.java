/* Stand-in for the vSphere Automation SDK (vAPI runtime and CIS bindings, not served by Maven Central): only the members this project calls. */
package com.vmware.vapi.core;

/**
 * What a call carries besides its arguments.
 */
public class ExecutionContext {

    /**
     * Who makes the call.
     */
    public static class SecurityContext {
    }
}
