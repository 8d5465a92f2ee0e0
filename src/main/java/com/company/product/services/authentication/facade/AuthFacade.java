/*
 * Implements the authentication management remote API as thin wrappers over AuthenticationService.
 * Each method validates its arguments, calls the service, maps the service result into API DTOs
 * through AuthDtoHelperService or DtoHelperService.convertTo, and wraps failures in
 * AuthenticationManagementException. Per-call data comes from CallContext: the caller identifier
 * keys attempt throttling, the caller address becomes the source host, and the HTTP response
 * carries the remember-me cookie. The throttled operations (login, 2FA login and both credential
 * reset steps) query canRequest after the attempt. Their responses therefore describe the attempt
 * state left by that call.
 */
package com.company.product.services.authentication.facade;

import com.company.product.api.services.authentication.AuthenticationManagement;
import com.company.product.api.services.authentication.AuthenticationManagementException;
import com.company.product.api.services.authentication.call.LoginTwoFaRequest;
import com.company.product.api.services.authentication.call.VerifyTwoFaTotpSetupRequest;
import com.company.product.api.services.authentication.call.VerifyTwoFaTotpSetupResponse;
import com.company.product.api.services.authentication.dto.AuthProposeLoginResponseDto;
import com.company.product.api.services.authentication.dto.CanTryResponseDto;
import com.company.product.api.services.authentication.dto.ConfigureDefaultCredentialsDto;
import com.company.product.api.services.authentication.dto.FinishUserCredentialsResetResponseDto;
import com.company.product.api.services.authentication.dto.InitiateUserCredentialsResetResponseDto;
import com.company.product.api.services.authentication.dto.LoginResponseDto;
import com.company.product.api.services.authentication.dto.UserDto;
import com.company.product.api.services.authentication.dto.UserInfoDto;
import com.company.product.api.services.userrole.twofa.dto.TwoFaInfoDto;
import com.company.product.direct.server.controller.CallContext;
import com.company.product.direct.server.controller.CallMetadata;
import com.company.product.direct.server.controller.interfaces.WrappedHttpResponse;
import com.company.product.direct.server.rpc.annotations.RemotingApiAction;
import com.company.product.direct.server.rpc.annotations.RemotingApiMethod;
import com.company.product.services.authentication.core.AuthenticationService;
import com.company.product.services.authentication.core.call.CanTryResponse;
import com.company.product.services.authentication.core.call.CheckUniquenessRequest;
import com.company.product.services.authentication.core.call.FinishUserCredentialsResetRequest;
import com.company.product.services.authentication.core.call.FinishUserCredentialsResetResponse;
import com.company.product.services.authentication.core.call.InitiateUserCredentialsResetRequest;
import com.company.product.services.authentication.core.call.InitiateUserCredentialsResetResponse;
import com.company.product.services.authentication.core.call.LoginRequest;
import com.company.product.services.authentication.core.call.LoginResponse;
import com.company.product.services.authentication.core.call.LoginWithTwoFaRequest;
import com.company.product.services.authentication.core.utils.RememberMeUtils;
import com.company.product.services.authentication.core.utils.TwofaUtils;
import com.company.product.services.authentication.user.model.TwoFaInfo;
import com.company.product.services.authentication.user.model.User;
import com.company.product.services.core.annotations.N;
import com.company.product.services.core.facade.DtoHelperService;
import com.company.product.services.flr.core.ItemRecoveryService;
import com.company.product.services.multitenancy.core.MultitenancyInfoService;
import com.company.product.services.notification.message.core.MessageNotificationSettingsResolver;
import com.company.product.services.util.logging.Alerter;
import com.company.product.utils.NetUtils;
import com.company.product.utils.ObjectUtils;
import com.company.product.utils.ValidationUtils;

import java.util.HashMap;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.security.access.annotation.Secured;
import org.springframework.stereotype.Service;
import org.springframework.web.context.request.RequestContextHolder;

@Service
@RemotingApiAction(AuthenticationManagement.class)
public class AuthFacade implements AuthenticationManagement {

	/**
	 * Injected under the "AlerterEvent" qualifier.
	 */
	@Autowired
	@Qualifier("AlerterEvent")
	protected Alerter alerter;

	@Autowired
	private AuthenticationService authenticationService;
	@Autowired
	private AuthDtoHelperService authDtoHelperService;
	@Autowired
	private MessageNotificationSettingsResolver messageNotificationSettingsResolver;
	@Autowired
	private ItemRecoveryService itemRecoveryService;

	/*==========================================================================================================
	  ================================================PUBLIC====================================================
	  ========================================================================================================*/

	// ============= Propose new user name ================
	@Override
	@RemotingApiMethod(isMasterTenantAllowed = true)
	@Secured({ "PERMISSION_MANAGE_USERS" })
	public AuthProposeLoginResponseDto proposeUserLogin() throws AuthenticationManagementException {
		try {
			// Proposes one name for each user type, admin and guest, so the client can offer a
			// default for either kind of new user.
			String adminName = authenticationService.proposeUserName(User.TYPE.ADMIN);
			String guestName = authenticationService.proposeUserName(User.TYPE.GUEST);
			return new AuthProposeLoginResponseDto().setAdmin(adminName).setGuest(guestName);
		} catch (Exception e) {
			throw new AuthenticationManagementException(e);
		}
	}

	// ============= Validate user login is unique ================
	@Override
	@RemotingApiMethod(isMasterTenantAllowed = true)
	@Secured({ "PERMISSION_MANAGE_USERS" })
	public boolean checkUserLoginUniqueness(@N Long userId, String login) throws AuthenticationManagementException {
		// Validation runs outside the try, so an empty login fails with ValidationUtils' own
		// exception rather than a wrapped one.
		ValidationUtils.assertNotEmpty(login, "common.error.empty.value", "login");
		try {
			// userId may be null. It is passed through so the service can tell a new user from an
			// existing one that keeps its current login.
			CheckUniquenessRequest request = new CheckUniquenessRequest().setType(CheckUniquenessRequest.TYPE.LOGIN).setUserId(userId).setValue(login);
			return authenticationService.checkUniqueness(request);
		} catch (Exception e) {
			throw new AuthenticationManagementException(e);
		}
	}

	// ============= Validate user email is unique ================
	@Override
	@RemotingApiMethod(isMasterTenantAllowed = true)
	@Secured({ "PERMISSION_MANAGE_USERS" })
	public boolean checkUserEmailUniqueness(@N Long userId, String email) throws AuthenticationManagementException {
		// As in the login check, an empty email fails before the try and is not wrapped.
		ValidationUtils.assertNotEmpty(email, "common.error.empty.value", "email");
		try {
			CheckUniquenessRequest request = new CheckUniquenessRequest().setType(CheckUniquenessRequest.TYPE.EMAIL).setUserId(userId).setValue(email);
			return authenticationService.checkUniqueness(request);
		} catch (Exception e) {
			throw new AuthenticationManagementException(e);
		}
	}

	// ============= Can Access Users And Role Page ================
	@Override
	@RemotingApiMethod(isMasterTenantAllowed = true)
	@Secured({ "PERMISSION_RUN_BASIC_USER_OPERATIONS" })
	public boolean canAccessUsersRolePage() throws AuthenticationManagementException {
		try {
			return authenticationService.canAccessUsersRolePage();
		} catch (Exception e) {
			throw new AuthenticationManagementException(e);
		}
	}

	// ============= Login operations =================================
	@Override
	@RemotingApiMethod(isMasterTenantAllowed = true, disableBuffering = true)
	public LoginResponseDto login(@N String username, @N String password, @N Boolean rememberMe) throws AuthenticationManagementException {
		try {
			// create login request
			CallMetadata cm = CallContext.getCallMetadata();
			// The source host prefers the resolved hostname of the caller address. When resolution
			// yields null, the raw address is used instead.
			LoginRequest request = new LoginRequest().setCallerIdentifier(cm.getCallIdentifier()).setUsername(username).setPassword(password)
					.setSourceHost(ObjectUtils.firstNonNull(NetUtils.getHostname(cm.getCallerAddress()), cm.getCallerAddress()));

			// login user
			LoginResponse response = authenticationService.login(request);

			// do post login operations
			LoginResponseDto.RESULT loginResult = DtoHelperService.convertTo(LoginResponseDto.RESULT.class, response.getResult());
			// Queried after the attempt, so failedAttempts and waitTimeLeft already include this
			// login.
			CanTryResponse canTryResponse = authenticationService.canRequest(AuthenticationService.REQUEST_TYPE.LOGIN, cm.getCallIdentifier());
			// Read after authenticationService.login, so it returns whichever user that call left
			// logged in. The cookie and the 2FA checks below depend on it.
			final User user = authenticationService.getLoggedUser();
			// A null rememberMe counts as false. The cookie is set only on a successful login.
			if (Boolean.TRUE.equals(rememberMe) && response.isSuccess()) {
				RememberMeUtils.setCookie((WrappedHttpResponse) cm.getResponse(), user);
			}
			UserInfoDto userInfoDto = response.getUserInfo() == null ? null : authDtoHelperService.toDto(response.getUserInfo());

			// handle 2FA
			if (response.getResult() == LoginResponse.RESULT.OK && user.getTwoFaInfo() != null) {
				TwoFaInfo twoFaInfo = user.getTwoFaInfo();
				if (Boolean.TRUE.equals(twoFaInfo.isEnabled())) {
					if (twoFaInfo.isTwoFaConfigured()) {
						loginResult = LoginResponseDto.RESULT.REQUEST_LOGIN_TWO_FA;
					} else {
						loginResult = LoginResponseDto.RESULT.REQUEST_SETUP_TWO_FA;
					}
				}
				final TwoFaInfoDto twoFaInfoDto = authDtoHelperService.toTwoFaInfoDto(user);
				// Whether the user may skip 2FA configuration comes from the service's user info,
				// not from the user model.
				twoFaInfoDto.setCanSkipTwoFaConfiguration(response.getUserInfo().isCanSkipTwoFaConfiguration());
				// The 2FA info is attached only when the service returned user info, because it
				// travels inside the UserInfoDto.
				if (userInfoDto != null) {
					userInfoDto.setTwoFaInfo(twoFaInfoDto);
				}
			}

			// create response
			return new LoginResponseDto().setReason(response.getReason()).setResult(loginResult).setProductConfigured(response.getProductConfigured())
					.setFirstTime(response.getFirstTime()).setUserInfo(userInfoDto)
					.setCanTry(new CanTryResponseDto().setFailedAttempts(canTryResponse.getFailedAttempts()).setIsPossible(canTryResponse.isPossible())
							.setWaitTimeLeft(canTryResponse.getSecondsLeft()));
		} catch (Exception e) {
			throw new AuthenticationManagementException(e);
		}
	}

	// ============= Check for logged user  ===========================
	@Override
	@RemotingApiMethod(isMasterTenantAllowed = true)
	public boolean isLogged() throws AuthenticationManagementException {
		try {
			// Delegates entirely to the service's logged-in check.
			return authenticationService.isLogged();
		} catch (Exception e) {
			throw new AuthenticationManagementException(e);
		}
	}

	@Override
	@RemotingApiMethod(isMasterTenantAllowed = true)
	@Secured({ "PERMISSION_RUN_BASIC_USER_OPERATIONS", "PERMISSION_USE_2FA_DURING_LOGIN" })
	public UserDto getLoggedUser() throws AuthenticationManagementException {
		try {
			User user = authenticationService.getLoggedUser();
			// A caller with no logged-in user gets null rather than an error.
			return user != null ? authDtoHelperService.toDto(user) : null;
		} catch (Exception e) {
			throw new AuthenticationManagementException(e);
		}
	}

	@Override
	@RemotingApiMethod(isMasterTenantAllowed = true)
	@Secured({ "PERMISSION_RUN_BASIC_USER_OPERATIONS" })
	public String getLoggedUserContactEmails() throws AuthenticationManagementException {
		try {
			User user = authenticationService.getLoggedUser();
			if (user == null) {
				return null;
			}
			// A non-empty personal email is returned first. Without one, a user in any tenant
			// other than the master tenant gets null, and a master-tenant user falls back to the
			// default address from the message notification settings.
			if (user.getEmail() != null && !user.getEmail().isEmpty()) {
				return user.getEmail();
			} else if(!MultitenancyInfoService.isMasterTenant()){
				return null;
			} else {
				return messageNotificationSettingsResolver.getDefaultAddress();
			}
		} catch (Exception e) {
			throw new AuthenticationManagementException(e);
		}
	}

	@Override
	@RemotingApiMethod(isMasterTenantAllowed = true)
	@Secured({ "PERMISSION_RUN_BASIC_USER_OPERATIONS" })
	public void logoutCurrentUser() throws AuthenticationManagementException {
		try {
			// The cookie is removed only after logout returns. If logout throws, the remember-me
			// cookie stays in place.
			authenticationService.logout();
			RememberMeUtils.removeCookie((WrappedHttpResponse) CallContext.getCallMetadata().getResponse());
		} catch (Exception e) {
			throw new AuthenticationManagementException(e);
		}
	}

	// =========== 'External email' login credentials reset ==========================
	@Override
	@RemotingApiMethod(isMasterTenantAllowed = true)
	public void configureDefaultCredentials(ConfigureDefaultCredentialsDto request) throws AuthenticationManagementException {
		ValidationUtils.assertNotNull(request, "common.error.empty.value", "request");
		// Only the username must be non-empty here. The password is passed on unchecked, and the
		// empty-value message labels this field "request".
		ValidationUtils.assertNotEmpty(request.getUsername(), "common.error.empty.value", "request");
		try {
			authenticationService.configureDefaultCredentials(request.getUsername(), request.getPassword());
		} catch (Exception e) {
			throw new AuthenticationManagementException(e);
		}
	}

	@Override
	@RemotingApiMethod(isMasterTenantAllowed = true)
	public InitiateUserCredentialsResetResponseDto initiateUserCredentialsReset(String searchString, boolean preferFile) throws AuthenticationManagementException {
		// searchString must be non-empty. This check fails before the try and is therefore not
		// wrapped.
		ValidationUtils.assertNotEmpty(searchString, "common.error.empty.value", "searchString");
		try {
			CallMetadata cm = CallContext.getCallMetadata();
			InitiateUserCredentialsResetRequest request = new InitiateUserCredentialsResetRequest().setCallerIdentifier(cm.getCallIdentifier())
					.setResetType(preferFile ? InitiateUserCredentialsResetRequest.RESET_TYPE.FILE_ONLY : InitiateUserCredentialsResetRequest.RESET_TYPE.EMAIL_THEN_FILE).setSearchString(searchString);
			InitiateUserCredentialsResetResponse response = authenticationService.initiateUserCredentialsReset(request);
			// Counted under RESET_START, which is separate from the login and finish-reset
			// counters.
			CanTryResponse canTryResponse = authenticationService.canRequest(AuthenticationService.REQUEST_TYPE.RESET_START, cm.getCallIdentifier());
			return new InitiateUserCredentialsResetResponseDto().setReason(response.getReason())
					.setResult(DtoHelperService.convertTo(InitiateUserCredentialsResetResponseDto.START_RESULT.class, response.getResult()))
					.setCanDoLocal(response.getCanDoLocal()).setCanTry(new CanTryResponseDto().setFailedAttempts(canTryResponse.getFailedAttempts())
					.setIsPossible(canTryResponse.isPossible()).setWaitTimeLeft(canTryResponse.getSecondsLeft()));
		} catch (Exception e) {
			throw new AuthenticationManagementException(e);
		}
	}

	@Override
	@RemotingApiMethod(isMasterTenantAllowed = true)
	public FinishUserCredentialsResetResponseDto resetUserCredentials(String token) throws AuthenticationManagementException {
		// An empty token is rejected before any service call, so it never reaches the RESET_FINISH
		// throttle.
		ValidationUtils.assertNotEmpty(token, "common.error.empty.value", "token");
		try {
			CallMetadata cm = CallContext.getCallMetadata();
			FinishUserCredentialsResetRequest request = new FinishUserCredentialsResetRequest().setCallerIdentifier(cm.getCallIdentifier()).setToken(token);
			// On success the response carries the username whose credentials were reset, and it is
			// copied into the DTO.
			FinishUserCredentialsResetResponse response = authenticationService.finishUserCredentialsReset(request);
			CanTryResponse canTryResponse = authenticationService.canRequest(AuthenticationService.REQUEST_TYPE.RESET_FINISH, cm.getCallIdentifier());
			return new FinishUserCredentialsResetResponseDto().setUsername(response.getUsername()).setReason(response.getReason())
					.setResult(DtoHelperService.convertTo(FinishUserCredentialsResetResponseDto.FINISH_RESULT.class, response.getResult()))
					.setCanTry(new CanTryResponseDto().setFailedAttempts(canTryResponse.getFailedAttempts()).setIsPossible(canTryResponse.isPossible())
							.setWaitTimeLeft(canTryResponse.getSecondsLeft()));
		} catch (Exception e) {
			throw new AuthenticationManagementException(e);
		}
	}

	// ================ Logout user =======================	
	@Override
	@RemotingApiMethod(isMasterTenantAllowed = true)
	@Secured({ "PERMISSION_RUN_BASIC_USER_OPERATIONS" })
	public boolean canAutoLogout() throws AuthenticationManagementException {
		// Auto-logout is refused while the current HTTP session has any active item recovery
		// session. There is no try here, so failures propagate unwrapped, including Spring's
		// IllegalStateException when no request is bound to the thread.
		return !itemRecoveryService.hasActiveRecoverySessions(RequestContextHolder.currentRequestAttributes().getSessionId());
	}

	// ==================== Send KeyCode to Email ===========================
	@Override
	@RemotingApiMethod(isMasterTenantAllowed = true)
	@Secured({ "PERMISSION_RUN_BASIC_USER_OPERATIONS" })
	public void sendKeyCodeToEmail(String email) throws AuthenticationManagementException {
		try {
			// Passes false as the second argument, the same as sendKeyCodeToVerifyEmail. Only
			// sendKeyCodeToLogin passes true.
			authenticationService.sendRandomKeyCodeToEmail(email, false);
		} catch (Throwable t) {
			throw new AuthenticationManagementException(t);
		}
	}

	// ==================== Verify Two Fa Totp Setup ===========================
	@Override
	@RemotingApiMethod(isMasterTenantAllowed = true)
	@Secured({ "PERMISSION_RUN_BASIC_USER_OPERATIONS", "PERMISSION_USE_2FA_DURING_LOGIN" })
	public VerifyTwoFaTotpSetupResponse verifyTwoFaTotpSetup(VerifyTwoFaTotpSetupRequest request) throws AuthenticationManagementException {
		try {
			// The service's boolean is mapped to OK or FAILED. A null request raises a
			// NullPointerException, which is wrapped below.
			boolean success = authenticationService.verifyTwoFaTotpSetup(request.getKeyCode(), request.getSecretKey());
			return new VerifyTwoFaTotpSetupResponse().setResult(success ? VerifyTwoFaTotpSetupResponse.RESULT.OK : VerifyTwoFaTotpSetupResponse.RESULT.FAILED);
		} catch (Throwable t) {
			throw new AuthenticationManagementException(t);
		}
	}

	// ==================== Generate QR code ===========================
	@RemotingApiMethod(isMasterTenantAllowed = true)
	@Secured({ "PERMISSION_RUN_BASIC_USER_OPERATIONS", "PERMISSION_USE_2FA_DURING_LOGIN" })
	public HashMap<String, String> getQRCode(String email, String name) throws AuthenticationManagementException {
		try {
			// Returns whatever map TwofaUtils builds from the email and name. No session state is
			// read or changed here.
			return TwofaUtils.generateQrCode(email, name);
		} catch (Throwable t) {
			throw new AuthenticationManagementException(t);
		}
	}

	// ==================== Verify Email Code ===========================		
	@Override
	@RemotingApiMethod(isMasterTenantAllowed = true)
	@Secured({ "PERMISSION_RUN_BASIC_USER_OPERATIONS", "PERMISSION_USE_2FA_DURING_LOGIN" })
	public boolean verifyEmailByPassCode(String email, String passCode, boolean isPrimaryEmail) throws AuthenticationManagementException {
		try {
			boolean validPassCode = authenticationService.isPassCodeValid(email, passCode);
			// An invalid pass code is a normal false result, not an exception, and leaves the
			// email unverified.
			if (!validPassCode) {
				return false;
			}
			// isPrimaryEmail selects which of the logged-in user's addresses is marked verified.
			authenticationService.markEmailVerifiedForLoggedUser(isPrimaryEmail, email);
		} catch (Throwable t) {
			throw new AuthenticationManagementException(t);
		}
		// Reached only after a valid pass code and a successful verification update.
		return true;
	}

	// ==================== Send KeyCode for login ===========================
	@Override
	@RemotingApiMethod(isMasterTenantAllowed = true, disableBuffering = true)
	@Secured({ "PERMISSION_USE_2FA_DURING_LOGIN" })
	public void sendKeyCodeToLogin(String email) throws AuthenticationManagementException {
		try {
			// true is the only difference from sendKeyCodeToEmail and sendKeyCodeToVerifyEmail,
			// which pass false. This method is also available to callers holding only the
			// 2FA-during-login permission.
			authenticationService.sendRandomKeyCodeToEmail(email, true);
		} catch (Throwable t) {
			throw new AuthenticationManagementException(t);
		}
	}
	
	// ==================== Send KeyCode to verify Email ===========================
	@Override
	@RemotingApiMethod(isMasterTenantAllowed = true, disableBuffering = true)
	@Secured({ "PERMISSION_USE_2FA_DURING_LOGIN" })
	public void sendKeyCodeToVerifyEmail(String email) throws AuthenticationManagementException {
		try {
			// Makes the same service call as sendKeyCodeToEmail but requires only the
			// 2FA-during-login permission.
			authenticationService.sendRandomKeyCodeToEmail(email, false);
		} catch (Throwable t) {
			throw new AuthenticationManagementException(t);
		}
	}

	// ==================== Login without verification ===========================
	@Override
	@RemotingApiMethod(isMasterTenantAllowed = true, disableBuffering = true)
	@Secured({ "PERMISSION_USE_2FA_DURING_LOGIN" })
	public LoginResponseDto loginWithoutTwoFa() throws AuthenticationManagementException {
		LoginResponseDto.RESULT loginResult = null;
		try {
			// Uses the user already logged in by the password step instead of taking credentials.
			final User user = authenticationService.getLoggedUser();
			LoginResponse response = authenticationService.loginWithoutTwoFa(user);
			UserInfoDto userInfoDto = response.getUserInfo() == null ? null : authDtoHelperService.toDto(response.getUserInfo());
			loginResult = DtoHelperService.convertTo(LoginResponseDto.RESULT.class, response.getResult());
			// Unlike login and loginTwoFa, this response carries no canTry block, because no
			// throttle is queried.
			return new LoginResponseDto().setReason(response.getReason()).setResult(loginResult).setProductConfigured(response.getProductConfigured())
					.setFirstTime(response.getFirstTime()).setUserInfo(userInfoDto);
		} catch (Throwable t) {
			throw new AuthenticationManagementException(t);
		}
	}

	// ================ Login with Two Fa =======================
	@Override
	@RemotingApiMethod(isMasterTenantAllowed = true, disableBuffering = true)
	@Secured({ "PERMISSION_USE_2FA_DURING_LOGIN" })
	public LoginResponseDto loginTwoFa(LoginTwoFaRequest request) throws AuthenticationManagementException {
		try {
			CallMetadata cm = CallContext.getCallMetadata();
			// The source host is derived the same way as in login: the hostname when it resolves,
			// otherwise the raw caller address.
			LoginWithTwoFaRequest serviceRequest = new LoginWithTwoFaRequest().setKeyCode(request.getKeyCode()).setCallerIdentifier(cm.getCallIdentifier())
					.setSourceHost(ObjectUtils.firstNonNull(NetUtils.getHostname(cm.getCallerAddress()), cm.getCallerAddress()));
			LoginResponse response = authenticationService.loginWithTwoFa(serviceRequest);
			// Counted under LOGIN_2FA, separately from password login attempts.
			CanTryResponse canTryResponse = authenticationService.canRequest(AuthenticationService.REQUEST_TYPE.LOGIN_2FA, cm.getCallIdentifier());
			return new LoginResponseDto().setReason(response.getReason()).setResult(DtoHelperService.convertTo(LoginResponseDto.RESULT.class, response.getResult()))
					.setProductConfigured(response.getProductConfigured()).setFirstTime(response.getFirstTime())
					.setUserInfo(response.getUserInfo() == null ? null : authDtoHelperService.toDto(response.getUserInfo()))
					.setCanTry(new CanTryResponseDto().setIsPossible2fa(canTryResponse.isPossible()).setFailedAttempts2fa(canTryResponse.getFailedAttempts())
							.setWaitTimeLeft2fa(canTryResponse.getSecondsLeft()));
		} catch (Throwable t) {
			throw new AuthenticationManagementException(t);
		}
	}

}
