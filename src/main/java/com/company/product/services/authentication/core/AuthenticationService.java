/*
 * Authenticates users and manages their credentials: login and logout, first-time setup of the
 * master administrator, reset of forgotten credentials, and second-factor setup. Login and both
 * reset steps go through the request throttling service. Each begins an attempt keyed by request
 * type and caller, then reports success or failure in a finally block, so every begun attempt is
 * finished. User reads and writes go through inMaster, which runs them in the master tenant. The
 * session lives in the security context reached through AuthenticationInfoService; login sets it
 * and logout clears it, while the two reset steps share the in-memory map of pending reset tokens.
 */
package com.company.product.services.authentication.core;

import com.company.product.api.licensing.LicensingConstants;
import com.company.product.services.authentication.core.call.CanTryResponse;
import com.company.product.services.authentication.core.call.CanUseDefaultCredentialsResponse;
import com.company.product.services.authentication.core.call.CheckUniquenessRequest;
import com.company.product.services.authentication.core.call.FinishUserCredentialsResetRequest;
import com.company.product.services.authentication.core.call.FinishUserCredentialsResetResponse;
import com.company.product.services.authentication.core.call.InitiateUserCredentialsResetRequest;
import com.company.product.services.authentication.core.call.InitiateUserCredentialsResetResponse;
import com.company.product.services.authentication.core.call.LoginRequest;
import com.company.product.services.authentication.core.call.LoginResponse;
import com.company.product.services.authentication.core.call.LoginWithTwoFaRequest;
import com.company.product.services.authentication.core.model.UserInfo;
import com.company.product.services.authentication.core.operations.LoginWithTwoFaOperation;
import com.company.product.services.authentication.core.operations.ManageSecurityTokenOperation;
import com.company.product.services.authentication.core.utils.TwofaUtils;
import com.company.product.services.authentication.events.CredentialsResetAttemptedEvent;
import com.company.product.services.authentication.events.CredentialsResetEvent;
import com.company.product.services.authentication.events.UserLoginEvent;
import com.company.product.services.authentication.events.UserLoginFailedEvent;
import com.company.product.services.authentication.events.UserLogoutEvent;
import com.company.product.services.authentication.runas.closures.RunAsClosure;
import com.company.product.services.authentication.user.UserService;
import com.company.product.services.authentication.user.model.TwoFaInfo;
import com.company.product.services.authentication.user.model.User;
import com.company.product.services.authentication.user.model.UserAuthenticationToken;
import com.company.product.services.core.annotations.N;
import com.company.product.services.core.exceptions.FeatureNotSupportedException;
import com.company.product.services.event.EventConstants;
import com.company.product.services.i18n.Lang;
import com.company.product.services.licensing.core.LicensingService;
import com.company.product.services.multitenancy.core.MultitenancyInfoService;
import com.company.product.services.notification.message.email.EmailService;
import com.company.product.services.notification.message.email.call.SendEmailRequest;
import com.company.product.services.security.role.core.model.Role;
import com.company.product.services.util.logging.Alerter;
import com.company.product.utils.DatetimeUtils;

import java.security.SecureRandom;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.commons.lang3.RandomStringUtils;
import org.apache.commons.lang3.StringUtils;
import org.joda.time.DateTime;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.security.core.Authentication;
import org.springframework.stereotype.Service;

/**
 * Logs users in and out, sets up the first credentials of the default administrator, resets
 * forgotten credentials and verifies second factors. Users are kept in the master tenant, so user
 * lookups run there.
 */
@Service
public class AuthenticationService {

    /**
     * Keeps throttling counters apart: createCallerId prefixes the caller with the type, so failed
     * logins and failed reset steps of one caller are counted separately, and canRequest reads the
     * second-factor counters only for LOGIN_2FA.
     */
    public enum REQUEST_TYPE {
        LOGIN, LOGIN_2FA, RESET_START, RESET_FINISH
    }

    /**
     * Lifetime of a credentials reset token.
     */
    private static final long RESET_TOKEN_VALIDITY_MS = 60 * 60 * 1000L;

    /**
     * Lifetime of a pass code sent by e-mail.
     */
    private static final long EMAIL_PASS_CODE_VALIDITY_MS = 600000L;

    /**
     * Login under which getSystemUser looks up the system user; login also refuses any user
     * flagged as system.
     */
    private static final String SYSTEM_USER_LOGIN = "8A9E9ED63750271B0137502757F80001";

    @Autowired
    private AuthenticationInfoService authenticationInfoService;

    @Autowired
    private RequestThrottlingService requestThrottlingService;

    @Autowired
    private UserService userService;

    @Autowired
    private ManageSecurityTokenOperation manageSecurityTokenOperation;

    @Autowired
    private LoginWithTwoFaOperation loginWithTwoFaOperation;

    @Autowired
    private LicensingService licensingService;

    @Autowired
    private EmailService emailService;

    @Autowired
    @Qualifier("AlerterEvent")
    private Alerter alerter;

    /**
     * Pending credentials reset tokens: token to user id and expiry.
     */
    private final Map<String, ResetToken> resetTokens = new ConcurrentHashMap<>();

    // ================================================================================ security context

    public static void impersonateSystemUser() {
        // Replaces the current authentication with the system token for the current tenant
        // identifier, even an empty one; nothing here keeps or restores the authentication that
        // was there before.
        AuthenticationInfoService.setCurrentAuth(ManageSecurityTokenOperation.getSystemAuthenticationToken(MultitenancyInfoService.getTenantIdentifierEvenIfEmpty()));
    }

    /**
     * The token carries the current time and NOT_REQUIRED second-factor status, so the session
     * counts as fully logged in whatever the user's second-factor settings; role may be null.
     */
    public static void impersonateUser(User user, String tenantUuid, @N Role role) {
        AuthenticationInfoService.setCurrentAuth(ManageSecurityTokenOperation.collectSecurityTokensFrom(user, tenantUuid,
                DatetimeUtils.getCurrentDatetime(), role, UserAuthenticationToken.TWO_FA_LOGIN_STATUS.NOT_REQUIRED));
    }

    public static boolean isCurrentUser(Long userId) {
        // A null id is never the current user; equals compares the boxed values, not their
        // identity.
        return userId != null && userId.equals(AuthenticationInfoService.getCurrentUserId());
    }

    public void applyPermissionsToCurrentlyLoggedUser(User user, Role role) {
        manageSecurityTokenOperation.applyPermissionsToCurrentlyLoggedUser(user, role);
    }

    // ================================================================================ login

    /**
     * Checks the credentials against the local users. A wrong password, a disabled user or a
     * disabled tenant fail the attempt; failed attempts are counted per caller and block further
     * attempts for a while.
     */
    public LoginResponse login(LoginRequest request) throws AuthenticationServiceException {
        // Example: type LOGIN and caller "host1" give the key "LOGIN_host1".
        String callerId = createCallerId(REQUEST_TYPE.LOGIN, request.getCallerIdentifier());
        // A refused attempt returns before the try, so finishAttempt is called only for attempts
        // that were begun.
        RequestThrottlingService.BeginAttemptResponse attempt = requestThrottlingService.beginAttempt(callerId);
        if (!attempt.isOk()) {
            switch (attempt.getResult()) {
                case OTHER_IN_PROGRESS:
                    return LoginResponse.failOther(Lang.get("services.auth.failed.login.in.progress"));
                case ATTEMPT_REACHED:
                    return LoginResponse.failBlockedWait(Lang.get("services.auth.failed.login.attempts"));
                default:
                    // Any other refusal result is unexpected; this exception is thrown outside the
                    // try and so is not wrapped.
                    throw new FeatureNotSupportedException("result not supported: " + attempt.getResult());
            }
        }
        // Stays false on every failing return and on exceptions, so the finally block counts wrong
        // credentials, disabled users and disabled tenants as failed attempts.
        boolean success = false;
        try {
            // A null or empty username skips the lookup and fails with the same message as a wrong
            // password.
            User user = StringUtils.isEmpty(request.getUsername()) ? null : findUser(request.getUsername());
            // The system user can never log in here, even with a correct password.
            if (user == null || user.isSystemUser() || !user.isCorrectPassword(request.getPassword())) {
                return failLogin(request, Lang.get("services.auth.login.invalid.credentials"));
            }
            // Checked only after the password matched, so only a caller who knows the password
            // gets the disabled-user response.
            if (user.isDisabled() || User.STATE.DISABLED.equals(user.getState()) || user.getDisabledByUnsupportedLicense()) {
                return failLogin(request, Lang.get("services.auth.login.user.disabled"), LoginResponse.failUserDisabled(Lang.get("services.auth.login.user.disabled")));
            }
            String tenantUuid = authenticationInfoService.getTenantUuid(user);
            // The master tenant is always allowed; any other tenant must be enabled.
            if (!MultitenancyInfoService.isMasterTenant(tenantUuid) && !MultitenancyInfoService.isEnabled(tenantUuid)) {
                return failLogin(request, Lang.get("services.auth.login.tenant.disabled"), LoginResponse.failTenantDisabled(Lang.get("services.auth.login.tenant.disabled")));
            }

            // Boolean.TRUE.equals treats a null flag as false; it is read before recordLogin,
            // which clears the flag on a reloaded copy, not on this object.
            boolean firstTime = Boolean.TRUE.equals(user.isFirstLogin());
            // Pending only when the user has second-factor info whose enabled flag is exactly
            // TRUE.
            boolean twoFaPending = Boolean.TRUE.equals(user.getTwoFaInfo() != null ? user.getTwoFaInfo().getEnabled() : null);
            // A first login stamps the token with now; later logins reuse the first-login time
            // that recordLogin stored.
            DateTime tokenTimestamp = firstTime ? DatetimeUtils.getCurrentDatetime() : user.getFirstLogin();
            Role role = authenticationInfoService.getRole(user);
            // With PENDING status isLogged reports false until the second factor is completed, for
            // example through loginWithoutTwoFa.
            AuthenticationInfoService.setCurrentAuth(ManageSecurityTokenOperation.collectSecurityTokensFrom(user, tenantUuid, tokenTimestamp, role,
                    twoFaPending ? UserAuthenticationToken.TWO_FA_LOGIN_STATUS.PENDING : UserAuthenticationToken.TWO_FA_LOGIN_STATUS.NOT_REQUIRED));
            // Reloads the user by id in the master tenant, updates the first-login data and login
            // count, and saves it.
            recordLogin(user.getId());
            success = true;

            // Read back from the session just set, so it reflects the token built above.
            UserInfo ui = authenticationInfoService.getLoggedUserInfoCurrent();
            if (ui != null && user.getTwoFaInfo() != null) {
                // A user who has not configured the second factor yet may skip its configuration.
                ui.setCanSkipTwoFaConfiguration(!user.getTwoFaInfo().isTwoFaConfigured());
            }
            alerter.l7info("services.auth.login.done", user.getLogin(), request.getSourceHost());
            // For a pending second factor the login event is left out here; loginWithoutTwoFa
            // emits it when that path completes the login.
            if (!twoFaPending) {
                alerter.eventInfo(EventConstants.SOURCE.AUTH, new UserLoginEvent(user.getLogin(), request.getSourceHost()));
            }
            // The last argument becomes true once the administrator has a password, that is once
            // default credentials can no longer be used.
            return LoginResponse.success(firstTime, ui, !canUseDefaultCredentials().isPossible());
        } catch (Exception e) {
            // Every exception, including AuthenticationServiceException from the helpers, is
            // wrapped into a new one.
            throw new AuthenticationServiceException(e);
        } finally {
            // Runs for every begun attempt, with success true only when the session was set and
            // the login recorded.
            requestThrottlingService.finishAttempt(callerId, success);
        }
    }

    private LoginResponse failLogin(LoginRequest request, String reason) {
        // Uses the reason both for the warning event and for a generic failure response.
        return failLogin(request, reason, LoginResponse.failOther(reason));
    }

    private LoginResponse failLogin(LoginRequest request, String reason, LoginResponse response) {
        // Emits the warning event, then returns the given response unchanged.
        alerter.eventWarning(EventConstants.SOURCE.AUTH, new UserLoginFailedEvent(request.getUsername(), request.getPassword(), reason));
        return response;
    }

    public LoginResponse loginWithTwoFa(LoginWithTwoFaRequest request) throws AuthenticationServiceException {
        return loginWithTwoFaOperation.loginWithTwoFa(request);
    }

    /**
     * Completes a pending login without a second factor, allowed only while the user has not set
     * up the second factor yet.
     */
    public LoginResponse loginWithoutTwoFa(@N User user) throws AuthenticationServiceException {
        try {
            // Skipping is refused for a null user, a user without second-factor info, or one whose
            // second factor is already configured.
            if (user == null || user.getTwoFaInfo() == null || user.getTwoFaInfo().isTwoFaConfigured()) {
                return LoginResponse.fail2fa(Lang.get("services.auth.login.twofa.required"));
            }
            // Lifts the pending status of the current session so isLogged turns true.
            loginWithTwoFaOperation.applyTwoFaLoggedStateToCurrentlyLoggedUser(user);
            // No request is at hand, so the source host is null.
            alerter.eventInfo(EventConstants.SOURCE.AUTH, new UserLoginEvent(user.getLogin(), null));
            // Never reported as a first login, since login already handled that.
            return LoginResponse.success(false, authenticationInfoService.getLoggedUserInfoCurrent(), !canUseDefaultCredentials().isPossible());
        } catch (Exception e) {
            throw new AuthenticationServiceException(e);
        }
    }

    public CanTryResponse canRequest(REQUEST_TYPE type, String callerIdentifier) {
        // Builds the key the same way as the attempt methods, so it reads the same counters they
        // update.
        RequestThrottlingService.CanAttemptResponse result = requestThrottlingService.canAttempt(createCallerId(type, callerIdentifier));
        // Example: LOGIN_2FA reports the second-factor counters; every other type reports the
        // plain ones.
        return REQUEST_TYPE.LOGIN_2FA.equals(type)
               ? new CanTryResponse(result.isPossible2fa(), result.getFailedAttempts2fa(), result.getSecondsLeft2fa())
               : new CanTryResponse(result.isPossible(), result.getFailedAttempts(), result.getSecondsLeft());
    }

    /**
     * True for a user session whose second factor, if any, is done.
     */
    public boolean isLogged() {
        UserAuthenticationToken token = AuthenticationInfoService.getUserAuthentication();
        // Virtual users and sessions waiting for a second factor both count as not logged.
        return token != null && !AuthenticationInfoService.isVirtualUser(token.getUserId())
               && token.getTwoFaLoginStatus() != UserAuthenticationToken.TWO_FA_LOGIN_STATUS.PENDING;
    }

    /**
     * The user of the current session: the system user for system tasks, null when anonymous.
     */
    public User getLoggedUser() throws AuthenticationServiceException {
        Long userId = AuthenticationInfoService.getCurrentUserId();
        // No session user and the anonymous user both give null.
        if (userId == null || AuthenticationInfoService.isAnonymousUser(userId)) {
            return null;
        }
        if (AuthenticationInfoService.isSystemUser(userId)) {
            // Resolved through getSystemUser so the lookup runs in the master tenant.
            return getSystemUser();
        }
        return authenticationInfoService.getUserById(userId);
    }

    public void logout() throws AuthenticationServiceException {
        Authentication auth = AuthenticationInfoService.getCurrentAuth();
        // Only user tokens produce a logout event; any other authentication is cleared silently.
        if (auth instanceof UserAuthenticationToken) {
            alerter.eventInfo(EventConstants.SOURCE.AUTH, new UserLogoutEvent(String.valueOf(auth.getPrincipal())));
        }
        // Clears the authentication of the current context; nothing else is reset here.
        AuthenticationInfoService.getContext().setAuthentication(null);
    }

    // ================================================================================ users

    public User getSystemUser() throws AuthenticationServiceException {
        return inMaster(() -> userService.getByUsername(SYSTEM_USER_LOGIN));
    }

    /**
     * The first created enabled user of the master tenant that has an e-mail address.
     */
    public User getOldestMasterTenantUserWithEmail() throws AuthenticationServiceException {
        return inMaster(() -> {
            User oldest = null;
            // Scans all master users; the smallest id counts as oldest. Example: qualifying ids 7
            // and 3 give the user with id 3. Returns null when none qualify.
            for (User user : userService.getByTenant(null)) {
                if (user.hasEmail() && !user.isSystemUser() && !user.isDisabled()
                    && (oldest == null || user.getId() < oldest.getId())) {
                    oldest = user;
                }
            }
            return oldest;
        });
    }

    /**
     * A free login for a new user of the type: its default name, numbered when taken.
     */
    public String proposeUserName(User.TYPE type) throws AuthenticationServiceException {
        // Any type other than GUEST gets the "admin" base.
        String base = User.TYPE.GUEST.equals(type) ? "guest" : "admin";
        return inMaster(() -> {
            String name = base;
            // Tries the base, then base1, base2, and so on, with one lookup per try. Example:
            // "admin" and "admin1" taken gives "admin2".
            for (int i = 1; userService.getByUsername(name) != null; i++) {
                name = base + i;
            }
            return name;
        });
    }

    /**
     * Whether no other user has this login or e-mail address; comparison ignores case.
     */
    public boolean checkUniqueness(CheckUniquenessRequest request) throws AuthenticationServiceException {
        // All users are loaded in the master tenant; the comparison runs afterwards.
        List<User> users = inMaster(() -> userService.getByTenant(null));
        for (User user : users) {
            // The user being edited is skipped, so keeping its own value counts as unique.
            if (Objects.equals(user.getId(), request.getUserId())) {
                continue;
            }
            // Any type other than EMAIL compares logins.
            String value = CheckUniquenessRequest.TYPE.EMAIL.equals(request.getType()) ? user.getEmail() : user.getLogin();
            // Users without a value are skipped, and a null request value never matches, so it is
            // reported unique.
            if (value != null && value.equalsIgnoreCase(request.getValue())) {
                return false;
            }
        }
        return true;
    }

    public boolean canAccessUsersRolePage() {
        // Needs the licensing property, false by default, and either the view or the manage
        // permission.
        return licensingService.canDo(LicensingConstants.PROPERTY.AUTH_ALLOW_USERS_ROLES, false)
               && (AuthenticationInfoService.hasPermission("PERMISSION_VIEW_USER_MANAGEMENT")
                   || AuthenticationInfoService.hasPermission("PERMISSION_MANAGE_USER_MANAGEMENT"));
    }

    // ================================================================================ default credentials

    /**
     * Possible while the administrator of the master tenant has no password yet.
     */
    public CanUseDefaultCredentialsResponse canUseDefaultCredentials() throws AuthenticationServiceException {
        User admin = authenticationInfoService.getMasterAdminUser();
        CanUseDefaultCredentialsResponse response = new CanUseDefaultCredentialsResponse();
        // The response is filled only for an existing administrator without a password; otherwise
        // it goes back empty.
        if (admin != null && !admin.hasPassword()) {
            response.setUser(admin).setDefaultLogin(admin.getLogin());
        }
        return response;
    }

    public void configureDefaultCredentials(String username, @N String password) throws AuthenticationServiceException {
        // Null name and e-mail leave those fields unchanged.
        configureDefaultCredentials(null, username, null, password);
    }

    /**
     * Sets the login, password and optionally name and e-mail of the administrator, once: only
     * while it has no password.
     */
    public void configureDefaultCredentials(@N String fullname, String username, @N String email, @N String password) throws AuthenticationServiceException {
        // An empty password is refused before anything else, so it can never be set this way.
        if (StringUtils.isEmpty(password)) {
            throw new AuthenticationServiceException(Lang.get("services.auth.default.credentials.password.empty"));
        }
        // The one-time gate: once the administrator has a password, this throws.
        CanUseDefaultCredentialsResponse canUse = canUseDefaultCredentials();
        if (!canUse.isPossible()) {
            throw new AuthenticationServiceException(Lang.get("services.auth.default.credentials.configured"));
        }
        User admin = canUse.getUser();
        // Keeping the current login needs no check; a new login must not belong to any other
        // master user.
        if (!admin.getLogin().equals(username)) {
            User other = inMaster(() -> userService.getByUsername(username));
            if (other != null) {
                throw new AuthenticationServiceException(Lang.get("services.auth.login.not.unique", username));
            }
        }
        inMaster(() -> {
            // Login, password and update time are set together and saved in one master call.
            admin.setLogin(username).updatePassword(password).setUpdated(DatetimeUtils.getCurrentDatetime());
            if (fullname != null) {
                admin.setFullName(fullname);
            }
            if (email != null) {
                admin.setEmail(email);
            }
            return userService.save(admin);
        });
        alerter.l7info("services.auth.default.credentials.done", username);
    }

    // ================================================================================ credentials reset

    /**
     * Starts a reset of forgotten credentials: a token is sent to the user's e-mail address, or
     * written to a file on this server when e-mail is not wanted or fails.
     */
    public InitiateUserCredentialsResetResponse initiateUserCredentialsReset(InitiateUserCredentialsResetRequest request) throws AuthenticationServiceException {
        // Uses RESET_START counters, separate from the login counters of the same caller.
        String callerId = createCallerId(REQUEST_TYPE.RESET_START, request.getCallerIdentifier());
        RequestThrottlingService.BeginAttemptResponse attempt = requestThrottlingService.beginAttempt(callerId);
        if (!attempt.isOk()) {
            // ATTEMPT_REACHED gives the blocked-wait response; any other refusal is reported as in
            // progress.
            return RequestThrottlingService.BeginAttemptResponse.REQUEST_ATTEMPT_RESULT.ATTEMPT_REACHED.equals(attempt.getResult())
                   ? InitiateUserCredentialsResetResponse.failBlockedWait(Lang.get("services.auth.reset.attempts"))
                   : InitiateUserCredentialsResetResponse.failOther(Lang.get("services.auth.reset.in.progress"), true);
        }
        boolean success = false;
        try {
            // No matching user gives failImpossible and leaves the attempt counted as failed.
            User user = findResetUser(request.getSearchString());
            if (user == null) {
                return InitiateUserCredentialsResetResponse.failImpossible(true);
            }
            // 32 random letters or digits drawn with SecureRandom.
            String token = RandomStringUtils.random(32, 0, 0, true, true, null, new SecureRandom());
            // Expires one hour after issue; tokens are keyed by value, so earlier tokens for the
            // same user stay in the map.
            resetTokens.put(token, new ResetToken(user.getId(), System.currentTimeMillis() + RESET_TOKEN_VALIDITY_MS));
            boolean sent = false;
            // Mail is tried only when requested and the user has an address.
            if (request.isResetViaEmail() && user.hasEmail()) {
                try {
                    emailService.sendEmail(SendEmailRequest.textEmail(Lang.get("services.auth.reset.email.subject"),
                            Lang.get("services.auth.reset.email.text", user.getLogin(), token)).setTo(user.getEmail()));
                    sent = true;
                } catch (Exception e) {
                    // A failed send is reported and falls through to the local path.
                    alerter.error(e);
                }
            }
            if (!sent) {
                // The token goes to the log of this server, readable only with access to it.
                alerter.l7info("services.auth.reset.token.local", user.getLogin(), token);
            }
            // The event records whether the token was mailed.
            alerter.eventInfo(EventConstants.SOURCE.AUTH, new CredentialsResetAttemptedEvent(request.getCallerIdentifier(), request.getSearchString(), sent));
            success = true;
            return new InitiateUserCredentialsResetResponse()
                    .setResult(sent ? InitiateUserCredentialsResetResponse.START_RESULT.OK_EMAIL : InitiateUserCredentialsResetResponse.START_RESULT.OK_LOCAL)
                    .setCanDoLocal(true);
        } catch (Exception e) {
            throw new AuthenticationServiceException(e);
        } finally {
            requestThrottlingService.finishAttempt(callerId, success);
        }
    }

    /**
     * Ends a reset with its token: the user's password is removed, so the next login takes an empty
     * password and the user sets a new one.
     */
    public FinishUserCredentialsResetResponse finishUserCredentialsReset(FinishUserCredentialsResetRequest request) throws AuthenticationServiceException {
        String callerId = createCallerId(REQUEST_TYPE.RESET_FINISH, request.getCallerIdentifier());
        RequestThrottlingService.BeginAttemptResponse attempt = requestThrottlingService.beginAttempt(callerId);
        if (!attempt.isOk()) {
            // Any refusal, whatever its result, gives the blocked-wait response.
            return FinishUserCredentialsResetResponse.failBlockedWait(Lang.get("services.auth.reset.attempts"));
        }
        boolean success = false;
        try {
            // A null token would make ConcurrentHashMap.get throw; that exception is wrapped
            // below.
            ResetToken resetToken = resetTokens.get(request.getToken());
            // Valid up to and including its expiry. Example: issued at 0, it expires at 3,600,000;
            // a check at 3,600,000 passes and one at 3,600,001 fails.
            if (resetToken == null || resetToken.expires < System.currentTimeMillis()) {
                String reason = Lang.get("services.auth.reset.token.invalid");
                alerter.eventWarning(EventConstants.SOURCE.AUTH, new CredentialsResetEvent(request.getCallerIdentifier(), request.getToken(), false, reason));
                return FinishUserCredentialsResetResponse.failOther(reason);
            }
            // Removed before the password change, so a token works only once, even if the save
            // below fails.
            resetTokens.remove(request.getToken());
            User user = inMaster(() -> {
                User target = userService.getById(resetToken.userId);
                // A null password means the next login takes an empty one and the user sets a new
                // one.
                target.updatePassword(null).setUpdated(DatetimeUtils.getCurrentDatetime());
                return userService.save(target);
            });
            alerter.eventInfo(EventConstants.SOURCE.AUTH, new CredentialsResetEvent(request.getCallerIdentifier(), request.getToken(), true, null));
            success = true;
            return FinishUserCredentialsResetResponse.ok(user.getLogin());
        } catch (Exception e) {
            throw new AuthenticationServiceException(e);
        } finally {
            requestThrottlingService.finishAttempt(callerId, success);
        }
    }

    private User findResetUser(String searchString) throws AuthenticationServiceException {
        return inMaster(() -> {
            // Returns the first match in list order: an enabled admin or normal user whose login
            // or e-mail equals the search string, ignoring case.
            for (User user : userService.getByTenant(null)) {
                if ((user.isAdminUser() || user.isNormalUser()) && !user.isDisabled()
                    && (searchString.equalsIgnoreCase(user.getLogin()) || searchString.equalsIgnoreCase(user.getEmail()))) {
                    return user;
                }
            }
            return null;
        });
    }

    // ================================================================================ second factor

    /**
     * Sends a one-time pass code to the address, for a login or to verify the address.
     */
    public void sendRandomKeyCodeToEmail(String email, boolean forLogin) throws AuthenticationServiceException {
        try {
            // The code is derived for this address, and isPassCodeValid must be called with the
            // same address.
            String code = TwofaUtils.generatePassCodeForEmail(email);
            String subject = Lang.get(forLogin ? "services.auth.twofa.email.login.subject" : "services.auth.twofa.email.verify.subject");
            emailService.sendEmail(SendEmailRequest.textEmail(subject, Lang.get("services.auth.twofa.email.text", code)).setTo(email));
        } catch (Exception e) {
            throw new AuthenticationServiceException(e);
        }
    }

    public boolean isPassCodeValid(String email, String passCode) throws AuthenticationServiceException {
        try {
            // Codes older than the ten-minute validity are rejected.
            return TwofaUtils.checkPassCodeFromEmail(passCode, email, EMAIL_PASS_CODE_VALIDITY_MS);
        } catch (Exception e) {
            throw new AuthenticationServiceException(e);
        }
    }

    /**
     * Marks the address verified for e-mail based second factor of the logged user; the primary
     * or the alternative address is set to it.
     */
    public void markEmailVerifiedForLoggedUser(boolean isPrimaryEmail, String email) throws AuthenticationServiceException {
        // Throws when no user is logged in.
        User user = requireLoggedUser();
        inMaster(() -> {
            // The stored user is reloaded and changed in the master tenant; the session's copy is
            // not modified.
            User target = userService.getById(user.getId());
            if (isPrimaryEmail) {
                target.setEmail(email);
            } else {
                target.setAlternativeEmail(email);
            }
            // The user must already have second-factor info; a missing one raises an exception
            // that inMaster wraps.
            target.getTwoFaInfo().setEmailStatus(TwoFaInfo.TWO_FA_EMAIL_STATUS.VERIFIED);
            return userService.save(target);
        });
    }

    /**
     * Checks a code of the authenticator app against the new secret key; on success the key is
     * kept for the logged user.
     */
    public boolean verifyTwoFaTotpSetup(String keyCode, String secretKey) throws AuthenticationServiceException {
        // The code must equal the current authenticator code for the secret; a mismatch returns
        // false without needing a session.
        if (keyCode == null || secretKey == null || !keyCode.equals(TwofaUtils.getTotpCode(secretKey))) {
            return false;
        }
        User user = requireLoggedUser();
        inMaster(() -> {
            User target = userService.getById(user.getId());
            // Key, method and enabled flag are set together, so the second factor is on once the
            // key is saved.
            target.getTwoFaInfo().setSecretKey(secretKey).setMethodType(TwoFaInfo.TWO_FA_METHOD_TYPE.GOOGLE_AUTHENTICATION).setEnabled(true);
            return userService.save(target);
        });
        return true;
    }

    // ================================================================================ helpers

    private User requireLoggedUser() throws AuthenticationServiceException {
        User user = getLoggedUser();
        if (user == null) {
            throw new AuthenticationServiceException(Lang.get("services.auth.no.user"));
        }
        return user;
    }

    private User findUser(String login) throws AuthenticationServiceException {
        // Looks up by login in the master tenant; a null result means no such user.
        return inMaster(() -> userService.getByUsername(login));
    }

    private void recordLogin(Long userId) throws AuthenticationServiceException {
        inMaster(() -> {
            User target = userService.getById(userId);
            if (Boolean.TRUE.equals(target.isFirstLogin())) {
                // Two different overloads: the flag turns false and the time is recorded, and
                // login later uses that time as the token timestamp.
                target.setFirstLogin(false).setFirstLogin(DatetimeUtils.getCurrentDatetime());
            }
            // A missing count starts at 1.
            target.setLoggedInCount(target.getLoggedInCount() == null ? 1 : target.getLoggedInCount() + 1);
            return userService.save(target);
        });
    }

    private static String createCallerId(REQUEST_TYPE requestType, String callerIdentifier) {
        // Example: RESET_FINISH and "host1" give "RESET_FINISH_host1".
        return requestType.toString() + "_" + callerIdentifier;
    }

    /**
     * Unlike Supplier, this lets the lambdas throw checked exceptions.
     */
    private interface MasterCall<T> {
        T call() throws Exception;
    }

    /**
     * Runs in the master tenant, where the users are kept; the authentication stays as it is.
     */
    private static <T> T inMaster(MasterCall<T> call) throws AuthenticationServiceException {
        try {
            return new RunAsClosure() {
                @Override
                public <R> R execute() throws Exception {
                    // Unchecked cast from the call's result type to the type runAsMaster returns.
                    return (R) call.call();
                }
            }.runAsMaster();
        } catch (AuthenticationServiceException e) {
            // Rethrown as it is, so it is not wrapped twice; any other exception is wrapped once.
            throw e;
        } catch (Exception e) {
            throw new AuthenticationServiceException(e);
        }
    }

    /**
     * The user id and absolute expiry time, in milliseconds, of one pending token; it never
     * changes once made.
     */
    private static final class ResetToken {
        private final Long userId;
        private final long expires;

        private ResetToken(Long userId, long expires) {
            this.userId = userId;
            this.expires = expires;
        }
    }
}
