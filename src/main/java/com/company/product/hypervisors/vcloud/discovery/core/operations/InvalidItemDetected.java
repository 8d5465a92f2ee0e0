/*
 * Checked exception with the four usual constructors, taking a message, a cause, both or neither.
 */
package com.company.product.hypervisors.vcloud.discovery.core.operations;

public class InvalidItemDetected extends Exception {

	public InvalidItemDetected() {
	}

	public InvalidItemDetected(String message) {
		super(message);
	}

	public InvalidItemDetected(String message, Throwable cause) {
		super(message, cause);
	}

	public InvalidItemDetected(Throwable cause) {
		super(cause);
	}
}
