/*
 * Holds one page of user rows and the overall count of matching users, for paged listing.
 */
package com.company.product.services.security.user.mining.call;

import com.company.product.services.security.user.mining.dto.UserInfoDto;

import java.util.List;

public class GetUserListResponse {

  /**
   * Rows of the current page only, so its size may be smaller than total.
   */
  private List<UserInfoDto> data;

  /**
   * This is the number of matching users over all pages, not the size of data.
   */
  private int total;

  public GetUserListResponse(List<UserInfoDto> data, int total) {
    this.data = data;

    this.total = total;
  }

  public List<UserInfoDto> getData() {
    return data;
  }

  public int getTotal() {
    return total;
  }

}
