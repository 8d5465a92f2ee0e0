/* Stand-in for the vim25 SOAP client of vSphere (a yavijava-style fork, not served by Maven Central): only the members this project calls. */
package com.vmware.vim25;

/**
 * The user name or password is not accepted.
 */
public class InvalidLogin extends RuntimeFault {

    public InvalidLogin() {
    }

    public InvalidLogin(String message) {
        super(message);
    }
}
