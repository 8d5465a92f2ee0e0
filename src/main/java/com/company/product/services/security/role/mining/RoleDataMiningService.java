/*
 * Exposes the role queries of RoleDataMiningDao inside read-only transactions, which also provide
 * the current session the DAO depends on. Both methods wrap any Throwable, including runtime
 * exceptions and errors, in RoleServiceException so callers handle one checked type.
 */
package com.company.product.services.security.role.mining;

import com.company.product.services.authentication.runas.instrumentation.RunAsMasterTenant;
import com.company.product.services.core.dao.GenericResolver;
import com.company.product.services.security.role.core.RoleServiceException;
import com.company.product.services.security.role.mining.call.GetRoleListRequest;
import com.company.product.services.security.role.mining.call.GetRoleListResponse;
import com.company.product.services.security.role.mining.dto.RoleBasicDto;

import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
public class RoleDataMiningService {

  @Autowired
  private RoleDataMiningDao roleDataMiningDao;

  @Autowired
  @SuppressWarnings("unused")
  private GenericResolver gr;

  @RunAsMasterTenant
  @Transactional(readOnly = true)
  public GetRoleListResponse listRoles(GetRoleListRequest request) throws RoleServiceException {
    try {
      // The page and the total run as two queries with the same request in one transaction, so
      // total counts all matching roles while roles holds only the requested page.
      final List<RoleBasicDto> roles = this.roleDataMiningDao.getRoles(request);
      return new GetRoleListResponse(roles, this.roleDataMiningDao.countRoles(request));
    } catch (Throwable t) {
      throw new RoleServiceException(t);
    }
  }

  @RunAsMasterTenant
  @Transactional(readOnly = true)
  public List<RoleBasicDto> listRolesForUserFilter(String tenantUuid) throws RoleServiceException {
    try {
      return this.roleDataMiningDao.getRolesForUserFilter(tenantUuid);
    } catch (Throwable t) {
      throw new RoleServiceException(t);
    }
  }

}
