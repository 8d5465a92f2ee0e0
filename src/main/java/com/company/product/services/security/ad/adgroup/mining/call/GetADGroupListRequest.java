/*
 * Carries the filters for an AD group listing: state, tenant uuid, role ids, name fragment, tenant
 * id list, OR-combined search fields and an exact user count, each left null or -1 when unused.
 * Setters return the request itself so calls can be chained.
 */
package com.company.product.services.security.ad.adgroup.mining.call;

import com.company.product.api.constants.ApiConstants;
import com.company.product.services.security.ad.adgroup.core.model.ADGroup;
import com.company.product.services.security.core.call.AbstractUserAndRoleRequest;

import java.util.List;

public class GetADGroupListRequest extends AbstractUserAndRoleRequest {

  private String tid;
  private String name;
  private List<Long> roleIds;
  /**
   * Null lists every group except deleted ones; a value matches only groups in that state.
   */
  private ADGroup.STATE state;

  /**
   * searchName turns on the OR search; roleName, tenantName and tenantType are read only when it
   * is set.
   */
  private String searchName;
  private String roleName;
  private String tenantName;
  private ApiConstants.TENANT_TYPE tenantType;

  /**
   * -1 means no exact user count; 0 or more requires exactly that many non-deleted users and
   * overrides any from/to range.
   */
  private long numberOfUsers = -1;

  /**
   * Tenant uuids, plus the markers "-1" for all tenants and "0" for groups without a tenant.
   */
  private List<String> tenantIds;

  public String getTid() {
    return tid;
  }

  public String getName() {
    return name;
  }

  public List<Long> getRoleIds() {
    return roleIds;
  }

  public ADGroup.STATE getState() {
    return state;
  }

  public String getSearchName() {
    return searchName;
  }

  public String getRoleName() {
    return roleName;
  }

  public String getTenantName() {
    return tenantName;
  }

  public ApiConstants.TENANT_TYPE getTenantType() {
    return tenantType;
  }

  public long getNumberOfUsers() {
    return numberOfUsers;
  }

  public List<String> getTenantIds() {
    return tenantIds;
  }

  public GetADGroupListRequest setTid(String tid) {
    this.tid = tid;
    return this;
  }

  public GetADGroupListRequest setName(String name) {
    this.name = name;
    return this;
  }

  public GetADGroupListRequest setRoleIds(List<Long> roleIds) {
    this.roleIds = roleIds;
    return this;
  }

  public GetADGroupListRequest setState(ADGroup.STATE state) {
    this.state = state;
    return this;
  }

  public GetADGroupListRequest setSearchName(String searchName) {
    this.searchName = searchName;
    return this;
  }

  public GetADGroupListRequest setRoleName(String roleName) {
    this.roleName = roleName;
    return this;
  }

  public GetADGroupListRequest setTenantName(String tenantName) {
    this.tenantName = tenantName;
    return this;
  }

  public GetADGroupListRequest setTenantType(ApiConstants.TENANT_TYPE tenantType){
    this.tenantType = tenantType;
    return this;
  }

  public GetADGroupListRequest setNumberOfUsers(long numberOfUsers) {
    this.numberOfUsers = numberOfUsers;
    return this;
  }

  public GetADGroupListRequest setTenantIds(List<String> tenantIds) {
    this.tenantIds = tenantIds;
    return this;
  }
}
