/* Stand-in for the vim25 SOAP client of vSphere (a yavijava-style fork, not served by Maven Central): only the members this project calls. */
package com.vmware.vim25;

/**
 * The server's licence does not allow the call.
 */
public class RestrictedVersion extends RuntimeFault {

    public RestrictedVersion() {
    }

    public RestrictedVersion(String message) {
        super(message);
    }
}
