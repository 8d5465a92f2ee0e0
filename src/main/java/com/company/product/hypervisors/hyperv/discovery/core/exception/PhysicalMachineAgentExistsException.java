/*
 * Checked exception that can carry a hostname, but only the one-argument constructor sets it. The
 * message and cause constructors leave getHostname null, and the hostname constructor leaves
 * getMessage null. The four-argument form also controls suppression and stack-trace capture.
 */
package com.company.product.hypervisors.hyperv.discovery.core.exception;

public class PhysicalMachineAgentExistsException extends Exception {

    private String hostname;

    public PhysicalMachineAgentExistsException(String hostname) {
        this.hostname = hostname;
    }

    public String getHostname() {
        return hostname;
    }

    public PhysicalMachineAgentExistsException(String message, Throwable cause) {
        super(message, cause);
    }

    public PhysicalMachineAgentExistsException(Throwable cause) {
        super(cause);
    }

    public PhysicalMachineAgentExistsException(String message, Throwable cause, boolean enableSuppression, boolean writableStackTrace) {
        super(message, cause, enableSuppression, writableStackTrace);
    }
}
