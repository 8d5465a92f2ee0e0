/*
 * Wraps a list of Long values under the name savepointExpiredList; the list is stored and returned
 * as given, without copying.
 */
package com.company.product.services.job.management.core.call;

import java.util.List;

public class SaveJobSchedulesResponse {
  private List<Long> savepointExpiredList;

  public SaveJobSchedulesResponse(List<Long> savepointExpiredList) {
    this.savepointExpiredList = savepointExpiredList;
  }

  public List<Long> getSavepointExpiredList() {
    return savepointExpiredList;
  }
}
