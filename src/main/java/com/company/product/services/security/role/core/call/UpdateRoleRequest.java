/*
 * Adds two things to the shared role fields: the id of the role to change, and a flag that, when
 * true, makes updateRole stamp the role's enabled users with a permission-change time.
 */
package com.company.product.services.security.role.core.call;

/**
 * Parameters of update role operation.
 */
public class UpdateRoleRequest extends SaveRoleRequest {

	private Long id;
	private boolean permissionsChanged;

	public Long getId() {
		return id;
	}

	public UpdateRoleRequest setId(Long id) {
		this.id = id;
		return this;
	}

	public boolean isPermissionsChanged() {
		return permissionsChanged;
	}

	public UpdateRoleRequest setPermissionsChanged(boolean permissionsChanged) {
		this.permissionsChanged = permissionsChanged;
		return this;
	}
}
