/*
 * Adds the id of the stored credential that an update loads and overwrites.
 */
package com.company.product.services.credential.core.call;

public class UpdateCredentialRequest extends CreateCredentialRequest {

	private Long	id;

	public Long getId() {
		return id;
	}

	public UpdateCredentialRequest setId(Long id) {
		this.id = id;
		return this;
	}
}
