/*
 * Holds one page of Active Directory group rows together with the overall match count, so a client
 * can page through the list.
 */
package com.company.product.services.security.ad.adgroup.mining.call;

import com.company.product.services.security.ad.adgroup.mining.dto.ADGroupInfoDto;

import java.util.List;

public class GetADGroupListResponse {

  /**
   * Rows of the current page only.
   */
  private List<ADGroupInfoDto> data;

  /**
   * This is the number of matching groups over all pages, not the size of data.
   */
  private int total;

  public GetADGroupListResponse(List<ADGroupInfoDto> data, int total) {
    this.data = data;

    this.total = total;
  }

  public List<ADGroupInfoDto> getData() {
    return data;
  }

  public int getTotal() {
    return total;
  }

}
