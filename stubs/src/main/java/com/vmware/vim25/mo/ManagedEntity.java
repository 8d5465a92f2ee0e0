/* Stand-in for the vim25 SOAP client of vSphere (a yavijava-style fork, not served by Maven Central): only the members this project calls. */
package com.vmware.vim25.mo;

import com.vmware.vim25.ManagedEntityStatus;
import com.vmware.vim25.ManagedObjectReference;

/**
 * An object of the inventory tree: it has a name and a parent.
 */
public class ManagedEntity extends ManagedObject {

    public ManagedEntity(ServerConnection serverConnection, ManagedObjectReference mor) {
        super(serverConnection, mor);
    }

    public String getName() {
        return (String) getCurrentProperty("name");
    }

    public ManagedEntity getParent() {
        return entity((ManagedObjectReference) getCurrentProperty("parent"));
    }

    /**
     * Removes the object and its children from the server.
     */
    public Task destroy_Task() throws com.vmware.vim25.RuntimeFault {
        // Removal happens at once and the task comes back finished, unlike vSphere, where the
        // server removes the entity as the task runs.
        existing().remove(getMOR());
        return Task.finished(this, null);
    }

    /**
     * Objects whose status the server has not set are green.
     */
    public ManagedEntityStatus getOverallStatus() {
        Object status = getCurrentProperty("overallStatus");
        return status == null ? ManagedEntityStatus.GREEN : (ManagedEntityStatus) status;
    }
}
