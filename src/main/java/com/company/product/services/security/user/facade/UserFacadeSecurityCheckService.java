/*
 * Decides whether the caller may enable the given users. The caller must hold a
 * UserAuthenticationToken with the user-management permission. An advanced users and roles license
 * then allows any request. Otherwise the users' roles are checked through GenericResolver, either
 * for a single id or as a batch.
 */
package com.company.product.services.security.user.facade;

import com.company.product.api.licensing.LicensingConstants;
import com.company.product.services.authentication.user.model.User;
import com.company.product.services.authentication.user.model.UserAuthenticationToken;
import com.company.product.services.core.dao.GenericResolver;
import com.company.product.services.licensing.core.LicensingService;
import com.company.product.services.security.role.core.model.Role;
import com.company.product.utils.ValidationUtils;

import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.security.core.Authentication;
import org.springframework.stereotype.Service;

@Service("UserFacadeSecurityCheckService")
public class UserFacadeSecurityCheckService {
    @Autowired
    private LicensingService licensingService;

    @Autowired
    private GenericResolver gr;

    /**
     * Checks run in order: token type, permission, license, then per-user rules. An empty ids
     * array falls through to false.
     */
    public boolean allowEnableUser(Authentication authentication, Long ... ids) {
        if (!(authentication instanceof UserAuthenticationToken)){
            return false;
        }
        UserAuthenticationToken auth = (UserAuthenticationToken) authentication;
        boolean authorized = true;

        if (authorized && !(auth.hasPermission("PERMISSION_MANAGE_USER_MANAGEMENT"))) {
            return false;
        }
        // With the advanced users and roles license, no per-user check is made.
        if (licensingService.canDo(LicensingConstants.PROPERTY.AUTH_ALLOW_ADVANCED_USERS_ROLES, true)){
            return true;
        }
        if (ids.length == 1) {
            try {
                User user = gr.get(User.class, ids[0]);
                ValidationUtils.assertNotNull(user, "common.no.item");
                // The role is reattached through GenericResolver before its builtin flag is read.
                Role role = user.getRole() != null ? gr.reattach(user.getRole()) : null;
                // With one id, a non-admin user with a built-in role may be enabled; otherwise
                // only the default guest user holding the view-only role passes.
                if (role != null && role.getBuiltin() && !user.isAdminUser()) {
                    return true;
                }
                return User.DEFAULT_GUEST_USER_ID.equals(user.getId())
                        && Role.VIEW_ONLY_ROLE.equals(user.getRole().getId());
            } catch (Exception e) {
                // Any exception, including the not-null assertion failing for an unknown id, makes
                // the answer false.
                return false;
            }
        } else if (ids.length > 1) {
            List<User> users = gr.get(User.class, ids);
            boolean userListIsAllowedToEnable = true;
            for (User user: users){
                Role role = user.getRole() != null ? gr.reattach(user.getRole()) : null;
                // With several ids, each user must be non-admin and have either no role or a
                // built-in one. A single admin or custom-role user makes the whole batch false,
                // and an empty result from the resolver leaves it true.
                if (!user.isAdminUser() && (role == null || role.getBuiltin())){
                    continue;
                }
                userListIsAllowedToEnable = false;
            }
            return userListIsAllowedToEnable;
        }
        return false;
    }
}
