/*
 * Answers an AD group list request with one page of matching groups plus the total number of
 * matches, both run by ADGroupDataMiningDao with the same request inside one read-only
 * transaction. Any failure from either query is wrapped in AdGroupServiceException.
 */
package com.company.product.services.security.ad.adgroup.mining;

import com.company.product.services.authentication.runas.instrumentation.RunAsMasterTenant;
import com.company.product.services.security.ad.adgroup.core.AdGroupServiceException;
import com.company.product.services.security.ad.adgroup.mining.call.GetADGroupListRequest;
import com.company.product.services.security.ad.adgroup.mining.call.GetADGroupListResponse;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * Data mining calls for ADGroup search and listing.
 */
@Service
public class AdGroupDataMiningService {

  @Autowired private ADGroupDataMiningDao aDGroupDataMiningDao;

  @RunAsMasterTenant
  @Transactional(readOnly = true)
  public GetADGroupListResponse listADGroups(GetADGroupListRequest request)
      throws AdGroupServiceException {
    try{
      // The list query runs before the count; the total ignores start and count, so it stays the
      // full number of matches whatever page is asked for.
      return new GetADGroupListResponse(aDGroupDataMiningDao.getADGroupsByCriteria(request),
          aDGroupDataMiningDao.countADGroups(request));
    } catch (Throwable t){
      throw new AdGroupServiceException(t);
    }
  }
}
