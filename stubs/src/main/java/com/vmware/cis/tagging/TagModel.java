/* Stand-in for the vSphere Automation SDK (vAPI runtime and CIS bindings, not served by Maven Central): only the members this project calls. */
package com.vmware.cis.tagging;

/**
 * A tag of the server.
 */
public class TagModel {

    /**
     * Only the id and name are kept, while the SDK's TagModel also carries a category id, a
     * description and usedBy.
     */
    private final String id;
    private final String name;

    public TagModel(String id, String name) {
        this.id = id;
        this.name = name;
    }

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }
}
