/* Stand-in for the vim25 SOAP client of vSphere (a yavijava-style fork, not served by Maven Central): only the members this project calls. */
package com.vmware.vim25;

/**
 * The guest of the virtual machine cannot take guest operations.
 */
public class GuestOperationsUnavailable extends RuntimeFault {

    public GuestOperationsUnavailable() {
    }

    public GuestOperationsUnavailable(String message) {
        super(message);
    }
}
