/* Stand-in for the vim25 SOAP client of vSphere (a yavijava-style fork, not served by Maven Central): only the members this project calls. */
package com.vmware.vim25;

public enum HttpNfcLeaseState {
    INITIALIZING("initializing"),
    READY("ready"),
    DONE("done"),
    ERROR("error");

    private final String value;

    HttpNfcLeaseState(String value) {
        this.value = value;
    }

    public String value() {
        return value;
    }
}
