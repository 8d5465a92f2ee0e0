/*
 * Declares the login, account and two-factor calls of the remote API. A password login returns a
 * LoginResponseDto whose RESULT values include the second-factor requests. loginTwoFa takes the
 * code in a LoginTwoFaRequest, and an authenticator setup is checked through verifyTwoFaTotpSetup.
 * A credentials reset is split between initiateUserCredentialsReset and resetUserCredentials; both
 * responses carry a CanTryResponseDto with throttling state. Every call throws only
 * AuthenticationManagementException.
 */
package com.company.product.api.services.authentication;

import com.company.product.api.services.authentication.call.LoginTwoFaRequest;
import com.company.product.api.services.authentication.call.VerifyTwoFaTotpSetupRequest;
import com.company.product.api.services.authentication.call.VerifyTwoFaTotpSetupResponse;
import com.company.product.api.services.authentication.dto.AuthProposeLoginResponseDto;
import com.company.product.api.services.authentication.dto.ConfigureDefaultCredentialsDto;
import com.company.product.api.services.authentication.dto.FinishUserCredentialsResetResponseDto;
import com.company.product.api.services.authentication.dto.InitiateUserCredentialsResetResponseDto;
import com.company.product.api.services.authentication.dto.LoginResponseDto;
import com.company.product.api.services.authentication.dto.UserDto;

/**
 * Remote API of login, user credentials and two-factor authentication.
 */
public interface AuthenticationManagement {

    AuthProposeLoginResponseDto proposeUserLogin() throws AuthenticationManagementException;

    boolean checkUserLoginUniqueness(Long userId, String login) throws AuthenticationManagementException;

    boolean checkUserEmailUniqueness(Long userId, String email) throws AuthenticationManagementException;

    boolean canAccessUsersRolePage() throws AuthenticationManagementException;

    /**
     * rememberMe is a boxed Boolean, so null is a possible argument, separate from false.
     */
    LoginResponseDto login(String username, String password, Boolean rememberMe) throws AuthenticationManagementException;

    boolean isLogged() throws AuthenticationManagementException;

    UserDto getLoggedUser() throws AuthenticationManagementException;

    String getLoggedUserContactEmails() throws AuthenticationManagementException;

    void logoutCurrentUser() throws AuthenticationManagementException;

    void configureDefaultCredentials(ConfigureDefaultCredentialsDto request) throws AuthenticationManagementException;

    /**
     * The outcome comes back as a START_RESULT, together with canDoLocal and the throttling state.
     */
    InitiateUserCredentialsResetResponseDto initiateUserCredentialsReset(String searchString, boolean preferFile) throws AuthenticationManagementException;

    FinishUserCredentialsResetResponseDto resetUserCredentials(String token) throws AuthenticationManagementException;

    boolean canAutoLogout() throws AuthenticationManagementException;

    void sendKeyCodeToEmail(String email) throws AuthenticationManagementException;

    VerifyTwoFaTotpSetupResponse verifyTwoFaTotpSetup(VerifyTwoFaTotpSetupRequest request) throws AuthenticationManagementException;

    boolean verifyEmailByPassCode(String email, String passCode, boolean isPrimaryEmail) throws AuthenticationManagementException;

    void sendKeyCodeToLogin(String email) throws AuthenticationManagementException;

    void sendKeyCodeToVerifyEmail(String email) throws AuthenticationManagementException;

    LoginResponseDto loginWithoutTwoFa() throws AuthenticationManagementException;

    /**
     * Unlike login, this step carries no username or password, only the code inside the request
     * object.
     */
    LoginResponseDto loginTwoFa(LoginTwoFaRequest request) throws AuthenticationManagementException;
}

