/*
 * Create request plus the id of the existing pool to edit; its toString puts the id in front of
 * the parent's text.
 */
package com.company.product.services.tape.pool.core.call;

public class UpdateTapeMediaPoolRequest extends CreateTapeMediaPoolRequest {

	private Long id;
	
	public Long getId() { return id; }
	public UpdateTapeMediaPoolRequest setId(Long id) { this.id = id; return this; }

	@Override
	public String toString() {
		return "UpdateTapeMediaPoolRequest{" +
				"id=" + id +
				"} " + super.toString();
	}
}
