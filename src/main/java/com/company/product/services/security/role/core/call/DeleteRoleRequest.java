/*
 * Holds an old and a new role id, each set through a setter that returns the request so calls can
 * be chained.
 */
package com.company.product.services.security.role.core.call;

/**
 * Parameters of delete role operation.
 */
public class DeleteRoleRequest {

	private Long oldRoleId;
	private Long newRoleId;

	public Long getOldRoleId() {
		return oldRoleId;
	}

	public DeleteRoleRequest setOldRoleId(Long id) {
		this.oldRoleId = id;
		return this;
	}

	public Long getNewRoleId() {
		return newRoleId;
	}

	public DeleteRoleRequest setNewRoleId(Long id) {
		this.newRoleId = id;
		return this;
	}
}
