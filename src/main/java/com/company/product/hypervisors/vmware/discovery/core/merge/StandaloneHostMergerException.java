/*
 * Checked failure of a standalone host merge. It extends Throwable directly, so catch blocks for
 * Exception do not catch it.
 */
package com.company.product.hypervisors.vmware.discovery.core.merge;

public class StandaloneHostMergerException extends Throwable {

    public StandaloneHostMergerException() {
        super();
    }

    public StandaloneHostMergerException(String message) {
        super(message);
    }

    public StandaloneHostMergerException(String message, Throwable cause) {
        super(message, cause);
    }

    public StandaloneHostMergerException(Throwable cause) {
        super(cause);
    }
}
