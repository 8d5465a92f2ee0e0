/*
 * Loads a user for a given tenant and converts authentication user models into API DTOs. getUser
 * fetches the user by id through AuthenticationInfoService and then checks that the user's tenant
 * uuid equals the supplied tenant id. Every failure is wrapped in
 * AuthenticationManagementException, including a missing id, an unknown user and a tenant
 * mismatch. The conversion methods hold no state and only copy fields. Enum-typed values are
 * mapped into their API enums through DtoHelperService.convertTo.
 */
package com.company.product.services.authentication.facade;

import com.company.product.api.constants.ApiConstants;
import com.company.product.api.services.authentication.AuthenticationManagementException;
import com.company.product.api.services.authentication.dto.UserDto;
import com.company.product.api.services.authentication.dto.UserInfoDto;
import com.company.product.api.services.userrole.twofa.dto.TwoFaInfoDto;
import com.company.product.services.authentication.core.AuthenticationInfoService;
import com.company.product.services.authentication.core.AuthenticationServiceException;
import com.company.product.services.authentication.core.model.UserInfo;
import com.company.product.services.authentication.user.model.TwoFaInfo;
import com.company.product.services.authentication.user.model.User;
import com.company.product.services.core.facade.DtoHelperService;
import com.company.product.services.i18n.Lang;
import com.company.product.utils.ValidationUtils;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class AuthDtoHelperService {

	@Autowired
	private AuthenticationInfoService authenticationInfoService;

	/*==========================================================================================================
	  ================================================PUBLIC====================================================
	  ========================================================================================================*/

	public User getUser(Long id, String tid) throws AuthenticationManagementException {
		try {
			// user stays null when id is null, so the assertion below rejects a null id the same
			// way it rejects an id with no stored user.
			User user = null;
			if (id != null) {
				user = authenticationInfoService.getUserById(id);
			}

			ValidationUtils.assertNotNull(user, "common.no.item");
			// A user from another tenant is reported as if no user exists. tid is dereferenced
			// here, so a null tid raises a NullPointerException, which the catch below wraps.
			if (!tid.equals(authenticationInfoService.getTenantUuid(user))) {
				throw new AuthenticationServiceException(Lang.get("services.auth.no.user"));
			}
			return user;
		} catch (Exception e) {
			// Catches Exception, so runtime failures from the assertion and the tenant check also
			// reach the caller as AuthenticationManagementException.
			throw new AuthenticationManagementException(e);
		}
	}

	public UserDto toDto(User user) {
		UserDto dto = new UserDto();
		// hasRole is true whenever any role is assigned. enabled is the negation of the disabled
		// flag.
		dto.setId(user.getId()).setLogin(user.getLogin()).setEmail(user.getEmail()).setDescription(user.getDescription()).setHasPassword(user.hasPassword())
				.setHasRole(user.getRole() != null).setEnabled(!user.isDisabled())
				.setType(DtoHelperService.convertTo(ApiConstants.USER_TYPE.class, user.getType()));
		return dto;
	}

	public TwoFaInfoDto toTwoFaInfoDto(User user) {
		// The user must carry TwoFaInfo, because its fields are read below without a null check.
		// login calls this method only after checking that getTwoFaInfo() is non-null.
		TwoFaInfo twoFaInfo = user.getTwoFaInfo();
		TwoFaInfoDto twoFaInfoDto = new TwoFaInfoDto();
		twoFaInfoDto.setId(user.getId()).setName(user.getName()).setUserType(DtoHelperService.convertTo(ApiConstants.USER_TYPE.class, user.getType())).setEmail(user.getEmail())
				.setAlternativeEmail(user.getAlternativeEmail()).setEnabled(twoFaInfo.isEnabled()).setConfigured(twoFaInfo.isTwoFaConfigured())
				.setMethodType(DtoHelperService.convertTo(ApiConstants.TWO_FA_METHOD_TYPE.class, twoFaInfo.getMethodType()))
				.setEmailStatus(DtoHelperService.convertTo(ApiConstants.TWO_FA_EMAIL_STATUS.class, twoFaInfo.getEmailStatus()));
		return twoFaInfoDto;
	}

	public UserInfoDto toDto(UserInfo userInfo) {
		UserInfoDto dto = new UserInfoDto();
		dto.setId(userInfo.getId()).setEmail(userInfo.getEmail()).setIsAdmin(userInfo.isAdmin()).setIsMasterAdmin(userInfo.isMasterAdmin())
				.setName(userInfo.getName()).setPermissions(userInfo.getPermissions()).setTid(userInfo.getTid()).setFirstLoginRelative(userInfo.getFirstLoginRelative());
		return dto;
	}

}
