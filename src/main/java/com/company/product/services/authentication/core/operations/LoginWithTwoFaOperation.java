/*
 * Completes the second login step for the user named in the current logged-in info: a submitted
 * key code is checked against a time-based code, emailed codes or stored backup codes. On success
 * the security token is replaced by one marked LOGGED_IN. Each attempt is throttled under a
 * LOGIN_2FA caller key, begun before the check and finished in a finally block with its outcome.
 * The failed count is then read back, and at the configured maximum a warning email and an alarm
 * are sent.
 */
package com.company.product.services.authentication.core.operations;

import com.company.product.services.authentication.core.AuthenticationService;
import com.company.product.services.authentication.core.AuthenticationServiceException;
import com.company.product.services.authentication.core.RequestThrottlingService;
import com.company.product.services.authentication.core.call.CanTryResponse;
import com.company.product.services.authentication.core.call.LoginResponse;
import com.company.product.services.authentication.core.call.LoginWithTwoFaRequest;
import com.company.product.services.authentication.core.model.UserInfo;
import com.company.product.services.authentication.core.utils.TwofaUtils;
import com.company.product.services.authentication.events.UnauthorizedAccessAttemptEvent;
import com.company.product.services.authentication.events.UserLogin2FaFailedEvent;
import com.company.product.services.authentication.events.UserLoginEvent;
import com.company.product.services.authentication.user.UserService;
import com.company.product.services.authentication.user.model.TwoFaInfo;
import com.company.product.services.authentication.user.model.User;
import com.company.product.services.authentication.user.model.UserAuthenticationToken;
import com.company.product.services.core.exceptions.FeatureNotSupportedException;
import com.company.product.services.event.EventConstants;
import com.company.product.services.i18n.Lang;
import com.company.product.services.notification.message.email.EmailService;
import com.company.product.services.notification.message.email.EmailServiceException;
import com.company.product.services.notification.message.email.call.SendEmailRequest;
import com.company.product.services.security.role.core.model.Role;
import com.company.product.utils.DatetimeUtils;

import java.util.Arrays;

import org.apache.commons.lang3.StringUtils;
import org.joda.time.DateTime;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class LoginWithTwoFaOperation extends AbstractAuthenticationOperation {
    @Autowired
    private EmailService emailService;

    /**
     * Hides the userService inherited from the base class; this.userService here refers to this
     * field.
     */
    @Autowired
    private UserService userService;

    /**
     * Any exception in the try, including a null key code at equals, is rethrown as
     * AuthenticationServiceException; finally runs on every exit, including the early throttling
     * returns, and success stays false unless a code matched.
     */
    public LoginResponse loginWithTwoFa(LoginWithTwoFaRequest request) throws AuthenticationServiceException {
        boolean success = false;
        try {
            UserInfo ui = this.authenticationInfoService.getLoggedUserInfoCurrent();
            // The user is found by the current info's name; that info then gets the user's stored
            // name and QR code.
            User user = this.userService.getByEnabledUserByLoginName(ui.getName());
            ui.setName(user.getName());
            ui.setQrCode(user.getTwoFaInfo().getQrCode());
            RequestThrottlingService.BeginAttemptResponse result = this.requestThrottlingService.beginAttempt(createCallerId(AuthenticationService.REQUEST_TYPE.LOGIN_2FA, request.getCallerIdentifier()));
            // A refused attempt returns before any code is checked; results other than
            // OTHER_IN_PROGRESS and ATTEMPT_REACHED throw, and the catch wraps them.
            if (!result.isOk())
                switch (result.getResult()) {
                    case OTHER_IN_PROGRESS:
                        return LoginResponse.failOther(Lang.get("services.auth.failed.twofa.in.progress", new Object[0]));
                    case ATTEMPT_REACHED:
                        return LoginResponse.failBlockedWait(Lang.get("services.auth.failed.twofa.attempts", new Object[0]));
                    default:
                        throw new FeatureNotSupportedException("result not supported 2fa: " + result.getResult());
                }
            TwoFaInfo twoFaInfo = user.getTwoFaInfo();
            String secretKey = twoFaInfo.getSecretKey();
            String keyCode = request.getKeyCode();
            String backupCodes = twoFaInfo.getBackupCodes();
            LoginResponse response;
            // Checks stop at the first match: time-based code when a secret key exists, emailed
            // code for the primary address, then for the alternative address (both with the same
            // 600000L argument), then exact membership in the comma-separated backup list. The
            // empty-key guard matters because a list like 111,,333 splits into an empty element
            // that would otherwise match.
            if ((secretKey != null && keyCode.equals(TwofaUtils.getTotpCode(secretKey)))
                    || TwofaUtils.checkPassCodeFromEmail(keyCode, user.getEmail(), 600000L)
                    || (user.getAlternativeEmail() != null && TwofaUtils.checkPassCodeFromEmail(keyCode, user.getAlternativeEmail(), 600000L))
                    || (!keyCode.isEmpty() && backupCodes != null && Arrays.asList(backupCodes.split(",")).contains(keyCode))) {
                // Runs after any successful check, not only a backup match, and removes every
                // occurrence of keyCode as a substring: for 111,222,333 and key 222, remove gives
                // 111,,333 and collapsing ,, gives 111,333, saved before the token changes.
                if (backupCodes != null && !backupCodes.isEmpty()) {
                    String updatedBackupCodes = TwofaUtils.removePrefixAndSuffix(StringUtils.remove(backupCodes, keyCode), ",");
                    twoFaInfo.setBackupCodes(updatedBackupCodes.replaceAll(",,", ","));
                    this.gr.save(twoFaInfo);
                }
                applyTwoFaLoggedStateToCurrentlyLoggedUser(user);
                success = true;
                // Read again after the new token is installed; the earlier ui, with its name and
                // QR code set, is not what the success response carries.
                ui = this.authenticationInfoService.getLoggedUserInfoCurrent();
                response = LoginResponse.success(false, ui, false);
                this.alerter.l7info("services.auth.login.second.step.done", new Object[] { user.getLogin(), request.getSourceHost() });
                this.alerter.eventInfo(EventConstants.SOURCE.AUTH, new UserLoginEvent(user.getLogin(), request.getSourceHost()));
            } else {
                // A wrong code only records a failure event and returns fail2fa; the failed count
                // changes through finishAttempt in finally.
                String reason = Lang.get("services.auth.login.twofa.invalid", new Object[0]);
                this.alerter.eventWarning(EventConstants.SOURCE.AUTH, new UserLogin2FaFailedEvent(user.getName(), reason));
                response = LoginResponse.fail2fa(reason);
            }
            return response;
        } catch (Exception e) {
            throw new AuthenticationServiceException(e);
        } finally {
            this.requestThrottlingService.finishAttempt(createCallerId(AuthenticationService.REQUEST_TYPE.LOGIN_2FA, request.getCallerIdentifier()), success);
            sendWarningIfTwoFaLimitReached(request.getCallerIdentifier(), request.getSourceHost());
        }
    }

    public void applyTwoFaLoggedStateToCurrentlyLoggedUser(User user) {
        Role role = (user.getRole() != null) ? this.gr.reattach(user.getRole()) : null;
        // A first login stamps the token with the current time, otherwise the stored first-login
        // time; isFirstLogin is a Boolean, so null throws on unboxing.
        DateTime tokenTimestamp = user.isFirstLogin().booleanValue() ? DatetimeUtils.getCurrentDatetime() : user.getFirstLogin();
        UserAuthenticationToken token = ManageSecurityTokenOperation.collectSecurityTokensFrom(user, getTenantUuid(user), tokenTimestamp, role, UserAuthenticationToken.TWO_FA_LOGIN_STATUS.LOGGED_IN);
        applySecurityToken(token);
    }

    /**
     * Runs after finishAttempt, so the count includes this attempt; every exception goes to
     * alerter.error, which keeps this call, made from a finally block, from replacing the login
     * result or its exception.
     */
    private void sendWarningIfTwoFaLimitReached(String callerIdentifier, String callerHost) {
        try {
            CanTryResponse canTryResponse = canRequest(callerIdentifier);
            int maxFailedTwoFaCount = this.requestThrottlingService.getMaxFailedLogin2faCount();
            int failedAttempts = canTryResponse.getFailedAttempts();
            // With 5 failures and a maximum of 5, both an email and an alarm are sent, and again
            // on each later attempt while the count stays there; secondsLeft / 60 is integer
            // division, so 150 becomes 2.
            if (failedAttempts >= maxFailedTwoFaCount) {
                UserInfo ui = this.authenticationInfoService.getLoggedUserInfoCurrent();
                User user = this.userService.getByEnabledUserByLoginName(ui.getName());
                String userName = user.getName();
                String email = user.getEmail();
                sendMaxFailedTwoFaAttemptsLimitReachedEmail(failedAttempts, canTryResponse.getSecondsLeft(), userName, email, callerHost);
                this.alerter.alarmWarning(EventConstants.SOURCE.AUTH, new UnauthorizedAccessAttemptEvent(failedAttempts, userName, email, callerHost, canTryResponse.getSecondsLeft() / 60));
            }
        } catch (Exception e) {
            this.alerter.error(e);
        }
    }

    private void sendMaxFailedTwoFaAttemptsLimitReachedEmail(int failedAttempts, int secondsLeft, String userName, String email, String callerHost) throws EmailServiceException {
        String body = Lang.get("services.auth.failed.attempts.twofa", new Object[] { failedAttempts, userName, email, callerHost, secondsLeft / 60 });
        SendEmailRequest request = (new SendEmailRequest()).setMessage(body).setSubject(Lang.get("services.auth.failed.attempts.twofa.subject", new Object[0])).setTo(email);
        this.emailService.sendEmail(request);
    }

    /**
     * Copies the throttling service's two-factor values for this caller key into a CanTryResponse:
     * whether another try is possible, failed attempts and seconds left.
     */
    private CanTryResponse canRequest(String callerIdentifier) {
        RequestThrottlingService.CanAttemptResponse result = this.requestThrottlingService.canAttempt(createCallerId(AuthenticationService.REQUEST_TYPE.LOGIN_2FA, callerIdentifier));
        return new CanTryResponse(result.isPossible2fa(), result.getFailedAttempts2fa(), result.getSecondsLeft2fa());
    }
}
