/*
 * Identifies the role to copy by id and carries the name to give the copy, with setters that
 * return the request for chaining.
 */
package com.company.product.services.security.role.core.call;

/**
 * Parameters of clone role operation.
 */
public class CloneRoleRequest {

	private Long id;
	private String roleName;

	public Long getId() {
		return id;
	}

	public CloneRoleRequest setId(Long id) {
		this.id = id;
		return this;
	}

	public String getRoleName() {
		return roleName;
	}

	public CloneRoleRequest setRoleName(String roleName) {
		this.roleName = roleName;
		return this;
	}
}
