/* Stand-in for the vim25 SOAP client of vSphere (a yavijava-style fork, not served by Maven Central): only the members this project calls. */
package com.vmware.vim25;

import java.rmi.RemoteException;

/**
 * A fault the server reports for a call; the message says what went wrong.
 */
public class RuntimeFault extends RemoteException {

    public RuntimeFault() {
    }

    public RuntimeFault(String message) {
        super(message);
    }
}
