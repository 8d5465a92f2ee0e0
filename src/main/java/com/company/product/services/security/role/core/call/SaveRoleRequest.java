/*
 * Holds the fields shared by create and update requests, each set through a setter that returns
 * this for chaining. ManageRoleOperation checks tenantUuid first: when it is null the role gets
 * ALL scope and masterTenant is ignored. permissions must be non-null, because it is passed
 * straight to Arrays.asList.
 */
package com.company.product.services.security.role.core.call;

/**
 * Parameters of save role operation.
 */
public abstract class SaveRoleRequest {

	private String name;
	private String description;
	private String tenantUuid;
	private boolean masterTenant;
	private String[] permissions;

	public String getName() {
		return name;
	}

	public SaveRoleRequest setName(String name) {
		this.name = name;
		return this;
	}

	public String getDescription() {
		return description;
	}

	public SaveRoleRequest setDescription(String description) {
		this.description = description;
		return this;
	}

	public String getTenantUuid() {
		return tenantUuid;
	}

	public SaveRoleRequest setTenantUuid(String tenantUuid) {
		this.tenantUuid = tenantUuid;
		return this;
	}

	public boolean isMasterTenant() {
		return masterTenant;
	}

	public SaveRoleRequest setMasterTenant(boolean masterTenant) {
		this.masterTenant = masterTenant;
		return this;
	}

	public String[] getPermissions() {
		return permissions;
	}

	public SaveRoleRequest setPermissions(String[] permissions) {
		this.permissions = permissions;
		return this;
	}
}
