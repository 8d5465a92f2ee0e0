/*
 * Checked exception that extends Exception directly, not GenericServiceException. It holds the
 * AwsDiscoveryItem given to its constructor and sets no message or cause.
 */
package com.company.product.hypervisors.aws.discovery.core.exception;

import com.company.product.hypervisors.aws.discovery.core.model.AwsDiscoveryItem;

public class AwsDuplicateAccountException extends Exception {

	private AwsDiscoveryItem existingDi;

	public AwsDuplicateAccountException(AwsDiscoveryItem existingDi) {
		this.existingDi = existingDi;
	}

	public AwsDiscoveryItem getExistingDi() {
		return existingDi;
	}
}
