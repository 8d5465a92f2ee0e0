/*
 * Adds a Long id to every field inherited from CreateBackupRepositoryRequest. Its setter returns
 * this subtype, so it can be chained.
 */
package com.company.product.services.backup.core.call;

public class UpdateBackupRepositoryRequest extends CreateBackupRepositoryRequest {
	private Long id;

	public UpdateBackupRepositoryRequest setId(Long id) {
		this.id = id;
		return this;
	}

	public Long getId() {
		return id;
	}
}
