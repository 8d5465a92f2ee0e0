/*
 * Carries the filters for a role listing query; each setter returns the request itself so calls
 * can be chained. A null field means that filter is not applied, and numberOfUsers uses -1 for the
 * same purpose.
 */
package com.company.product.services.security.role.mining.call;

import com.company.product.api.constants.ApiConstants;
import com.company.product.services.security.core.call.AbstractUserAndRoleRequest;

import java.util.List;

public class GetRoleListRequest extends AbstractUserAndRoleRequest {

  private String tid;

  /**
   * When non-empty this list overrides tid; entries "-1" and "0" also select the ALL and MASTER
   * tenant types.
   */
  private List<String> tids;

  private String roleName;

  private String name;

  private ApiConstants.TENANT_TYPE tenantType;

  private String tenantName;

  /**
   * Any value from 0 up adds an exact user-count filter; 0 selects roles with no non-deleted
   * users.
   */
  private long numberOfUsers = -1;

  public String getTid() {
    return tid;
  }

  public List<String> getTids(){
    return tids;
  }

  public String getRoleName() {
    return roleName;
  }

  public String getName() {
    return name;
  }

  public ApiConstants.TENANT_TYPE getTenantType() {
    return tenantType;
  }

  public String getTenantName() {
    return tenantName;
  }

  public long getNumberOfUsers() {
    return numberOfUsers;
  }

  public GetRoleListRequest setTid(String tid) {
    this.tid = tid;

    return this;
  }

  public GetRoleListRequest setTids(List<String> tids) {
    this.tids = tids;

    return this;
  }

  public GetRoleListRequest setRoleName(String roleName) {
    this.roleName = roleName;

    return this;
  }

  public GetRoleListRequest setName(String name) {
    this.name = name;

    return this;
  }

  public GetRoleListRequest setTenantType(ApiConstants.TENANT_TYPE tenantType) {
    this.tenantType = tenantType;

    return this;
  }

  public GetRoleListRequest setTenantName(String tenantName) {
    this.tenantName = tenantName;

    return this;
  }

  public GetRoleListRequest setNumberOfUsers(long numberOfUsers) {
    this.numberOfUsers = numberOfUsers;

    return this;
  }
}
