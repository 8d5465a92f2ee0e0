/*
 * Answers a user-list request with one page of rows and the total match count. UserDataMiningDao
 * builds both from the same request inside one read-only transaction, and any Throwable becomes
 * UsersServiceException.
 */
package com.company.product.services.security.user.mining;

import com.company.product.services.authentication.runas.instrumentation.RunAsMasterTenant;
import com.company.product.services.security.user.core.UsersServiceException;
import com.company.product.services.security.user.mining.call.GetUserListRequest;
import com.company.product.services.security.user.mining.call.GetUserListResponse;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
public class UserDataMiningService {

    @Autowired
    private UserDataMiningDao userDataMiningDao;

   @RunAsMasterTenant
   @Transactional(readOnly = true)
   public GetUserListResponse listUsers(GetUserListRequest request) throws UsersServiceException {
       try {
           // The count ignores start and count, so it reports all matching users, not just the
           // page size.
           return new GetUserListResponse(userDataMiningDao.getUsersByCriteria(request),
                   userDataMiningDao.countUsersByCriteria(request));

       } catch (Throwable t) {
           throw new UsersServiceException(t);
       }
   }
}
