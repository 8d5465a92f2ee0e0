/*
 * Reads users for a tenant inside read-only transactions and turns each User entity into the
 * UserDto the API returns. Both public methods carry @RunAsMasterTenant and wrap any Throwable
 * from UserService in UsersServiceException, so callers see one checked exception type.
 * getTenantUsers streams the entities through the private toDto mapper. toDto copies the plain
 * fields, then fills the role, tenant, AD group and two-factor sections only when the matching
 * association is present.
 */
package com.company.product.services.security.user.facade;

import com.company.product.api.constants.ApiConstants;
import com.company.product.api.services.userrole.twofa.dto.TwoFaInfoDto;
import com.company.product.api.services.userrole.user.dto.UserDto;
import com.company.product.services.authentication.runas.instrumentation.RunAsMasterTenant;
import com.company.product.services.authentication.user.UserService;
import com.company.product.services.authentication.user.model.TwoFaInfo;
import com.company.product.services.authentication.user.model.User;
import com.company.product.services.core.facade.DtoHelperService;
import com.company.product.services.multitenancy.core.MultitenancyInfoService;
import com.company.product.services.multitenancy.tenant.model.Tenant;
import com.company.product.services.security.UserRoleUtils;
import com.company.product.services.security.role.core.model.Role;
import com.company.product.services.security.user.core.UsersServiceException;

import java.util.List;
import java.util.stream.Collectors;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
public class UserDtoHelperService {
    @Autowired
    private UserService userService;

    /**
     * Returns the number UserService reports for the given tenant, unchanged.
     */
    @RunAsMasterTenant
    @Transactional(readOnly = true)
    public Integer getTenantUserCount(Tenant tenant) throws UsersServiceException {
        try {
            Integer userCount = userService.getByTenantCount(tenant);
            return userCount;

        } catch (Throwable t) {
            // Catching Throwable means errors as well as runtime exceptions reach the caller
            // wrapped in UsersServiceException.
            throw new UsersServiceException(t);
        }
    }

    @RunAsMasterTenant
    @Transactional(readOnly = true)
    public List<UserDto> getTenantUsers(Tenant tenant) throws UsersServiceException {
        try {
            // Mapping runs inside the same read-only transaction, so the associations toDto reads
            // are fetched within the transaction that loaded the users.
            return userService.getByTenant(tenant).stream().map(this::toDto).collect(Collectors.toList());
        } catch (Throwable t) {
            throw new UsersServiceException(t);
        }
    }

    /**
     * Builds the DTO from one user. Both disabled flags are true only when the state equals
     * DISABLED, and type values are converted to the API enums through DtoHelperService.convertTo.
     */
    private UserDto toDto(User user) {
        UserDto dto = new UserDto()
                .setId(user.getId())
                .setUsername(user.getName())
                .setUserType(DtoHelperService.convertTo(ApiConstants.USER_TYPE.class, user.getType()))
                .setName(user.getFullName())
                .setDisabledCheck(User.STATE.DISABLED == user.getState())
                .setDisabled(User.STATE.DISABLED == user.getState())
                .setDescription(user.getDescription())
                .setEmail(user.getEmail())
                .setAdministrator(user.getAdministrator());

        // Users without a role leave roleId and roleName unset.
        if (user.getRole() != null) {
            Role role = user.getRole();
            String r = role.getName();

            // UserRoleUtils composes the display role name from the role name, the role's tenant
            // type and the owning tenant's name, passing null when the role belongs to no tenant.
            String roleName = UserRoleUtils.getRoleName(role.getName(), true, role.getTenantType(),
                    role.getTenant() != null ? role.getTenant().getName() : null);
            dto.setRoleId(role.getId())
                    .setRoleName(roleName);
        }

        if (user.getTenant() != null) {
            Tenant tenant = user.getTenant();
            dto.setTenantUuid(tenant.getUuid())
                    .setTenantName(tenant.getName());
        } else {
            // A user with no tenant gets the current tenant identifier from
            // MultitenancyInfoService, and tenantName stays unset.
            dto.setTenantUuid(MultitenancyInfoService.getTenantIdentifier());
        }

        if (user.getAdGroup() != null) {
            dto.setAdGroupName(user.getAdGroup().getDescriptiveName());
        }

        // The two-factor DTO repeats the id, name, type and emails from the user itself and takes
        // only the enabled, configured, method and email-status values from TwoFaInfo.
        if (user.getTwoFaInfo() != null) {
            TwoFaInfo  twoFaInfo = user.getTwoFaInfo();
            TwoFaInfoDto twoFaInfoDto = new TwoFaInfoDto();
            twoFaInfoDto.setId(user.getId())
                    .setName(user.getName())
                    .setUserType(DtoHelperService.convertTo(ApiConstants.USER_TYPE.class, user.getType()))
                    .setEmail(user.getEmail())
                    .setAlternativeEmail(user.getAlternativeEmail())
                    .setEnabled(twoFaInfo.isEnabled())
                    .setConfigured(twoFaInfo.isTwoFaConfigured())
                    .setMethodType(DtoHelperService.convertTo(ApiConstants.TWO_FA_METHOD_TYPE.class, twoFaInfo.getMethodType()))
                    .setEmailStatus(DtoHelperService.convertTo(ApiConstants.TWO_FA_EMAIL_STATUS.class, twoFaInfo.getEmailStatus()));
            dto.setTwoFaInfo(twoFaInfoDto);
        }

        return dto;
    }

}
