/* Stand-in for the vim25 SOAP client of vSphere (a yavijava-style fork, not served by Maven Central): only the members this project calls. */
package com.vmware.vim25.mo;

import com.vmware.vim25.ManagedObjectReference;

/**
 * A folder of the inventory tree.
 */
public class Folder extends ManagedEntity {

    public Folder(ServerConnection serverConnection, ManagedObjectReference mor) {
        super(serverConnection, mor);
    }

    public ManagedEntity[] getChildEntity() {
        return entities("childEntity", new ManagedEntity[0]);
    }
}
