/*
 * Pairs one page of roles with the total number of roles matching the filter, which comes from a
 * separate count query and can exceed the page's size.
 */
package com.company.product.services.security.role.mining.call;

import com.company.product.services.security.role.mining.dto.RoleBasicDto;

import java.util.List;

public class GetRoleListResponse {

  private List<RoleBasicDto> data;

  private int total;

  public GetRoleListResponse(List<RoleBasicDto> data, int total) {
    this.data = data;

    this.total = total;
  }

  public List<RoleBasicDto> getData() {
    return data;
  }

  public int getTotal() {
    return total;
  }

}
