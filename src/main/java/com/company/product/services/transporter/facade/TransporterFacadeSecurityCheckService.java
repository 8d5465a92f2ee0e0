/*
 * Checks whether a caller may save or remove a transporter host, given the Spring Security
 * authentication and either the DTO or the id. Both checks reject any authentication that is not a
 * user authentication token. When multitenancy mode is on and the caller is not the master tenant,
 * both also reject hosts that MultiTenantUtils reports as assigned.
 */
package com.company.product.services.transporter.facade;

import com.company.product.api.services.transporter.dto.TransporterHostDto;
import com.company.product.services.authentication.user.model.UserAuthenticationToken;
import com.company.product.services.core.dao.GenericResolver;
import com.company.product.services.inventory.core.MultiTenantUtils;
import com.company.product.services.multitenancy.core.MultitenancyInfoService;
import com.company.product.services.transporter.transporterHost.model.TransporterHost;
import com.company.product.utils.ValidationUtils;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.security.core.Authentication;
import org.springframework.stereotype.Service;

@Service("TransporterFacadeSecurityCheckService")
public class TransporterFacadeSecurityCheckService {
    
   @Autowired private GenericResolver gr;
 
   public <T extends TransporterHostDto> boolean canSave(Authentication authentication, T dto) {
      if (!(authentication instanceof UserAuthenticationToken)) {
         return false;
      }
      
      // An id that is not valid marks a new host, which is allowed without any lookup or tenant
      // check.
      boolean hasValidId = ValidationUtils.isValidId((long)dto.getId());
      boolean isNew = !hasValidId;
      if (!isNew) {
         TransporterHost th = gr.get(TransporterHost.class, (long) dto.getId());
         // An existing id must resolve to a stored host, and the result is asserted non-null
         // before the tenant checks run.
         ValidationUtils.assertNotNull(th, "common.no.item");
         if (MultitenancyInfoService.isMultitenancyModeEnabled()) {
            if (th != null && !MultitenancyInfoService.isMasterTenant()) {
               if (MultiTenantUtils.isAssignedTransporter(th)) {
                  return false;
               }
            }
         }
      }
      return true;
   }  
   
   public boolean canRemove(Authentication authentication, Long id) {
      if (!(authentication instanceof UserAuthenticationToken)) {
         return false;
      }
      
      // Unlike canSave, every id is looked up here, so there is no shortcut for new items.
      TransporterHost th = gr.get(TransporterHost.class, id);
      ValidationUtils.assertNotNull(th, "common.no.item");
      if (MultitenancyInfoService.isMultitenancyModeEnabled()) {
         if (th != null && !MultitenancyInfoService.isMasterTenant()) {
            if (MultiTenantUtils.isAssignedTransporter(th)) {
               return false;
            }
         }
      }
      return true;
   }   
}
