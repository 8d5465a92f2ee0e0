/* Stand-in for the vim25 SOAP client of vSphere (a yavijava-style fork, not served by Maven Central): only the members this project calls. */
package com.vmware.vim25;

/**
 * The managed object the call names is not in the inventory.
 */
public class ManagedObjectNotFound extends RuntimeFault {

    public ManagedObjectNotFound() {
    }

    public ManagedObjectNotFound(String message) {
        super(message);
    }
}
