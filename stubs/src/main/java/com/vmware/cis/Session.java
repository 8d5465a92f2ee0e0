/* Stand-in for the vSphere Automation SDK (vAPI runtime and CIS bindings, not served by Maven Central): only the members this project calls. */
package com.vmware.cis;

import com.vmware.vapi.bindings.Service;

/**
 * Logs in (with a user name and password) and out of the automation API.
 */
public interface Session extends Service {

    char[] create();

    void delete();
}
