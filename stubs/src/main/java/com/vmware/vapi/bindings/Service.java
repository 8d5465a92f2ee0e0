/* Stand-in for the vSphere Automation SDK (vAPI runtime and CIS bindings, not served by Maven Central): only the members this project calls. */
package com.vmware.vapi.bindings;

/**
 * A service of the automation API that a stub stands for.
 */
public interface Service {
}
