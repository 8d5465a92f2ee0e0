/* Stand-in for the vSphere Automation SDK (vAPI runtime and CIS bindings, not served by Maven Central): only the members this project calls. */
package com.vmware.vapi.std;

/**
 * Names an object of any type: its type (such as "VirtualMachine") and its id.
 */
public class DynamicID {

    private final String type;
    private final String id;

    public DynamicID(String type, String id) {
        this.type = type;
        this.id = id;
    }

    public String getType() {
        return type;
    }

    public String getId() {
        return id;
    }
}
