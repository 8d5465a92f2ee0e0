/*
 * Result of a login attempt, made only through static factories since the constructor is private
 * and there are no setters, so each instance is fixed once built. success and login2fa fill
 * firstTime, productConfigured and the UserInfo and leave reason null; every failure factory sets
 * only its RESULT and a reason, leaving the other three fields null.
 */
package com.company.product.services.authentication.core.call;

import com.company.product.services.authentication.core.model.UserInfo;

public class LoginResponse {

    /**
     * Only OK counts as success; LOGIN_2FA also carries user info, but isSuccess returns false for
     * it, so callers must check for it separately.
     */
    public enum RESULT {
        OK,
        FAIL_TENANT_DISABLED,
        FAIL_USER_DISABLED,
        FAIL_BLOCKED_WAIT,
        FAIL_OTHER,
        FAIL_NOT_CONFIGURED,
        FAIL_DOMAIN_INCORRECT,
        FAIL_DOMAIN_NOT_REACHABLE,
        FAIL_USER_NOT_BELONG_TO_ALLOWED_GROUP,
        LOGIN_2FA,
        FAIL_2FA,
        FAIL_EMAIL_NOT_UNIQUE,
        FAIL_NOT_ALLOW_REMOTE_TENANT
    }

    private RESULT result;
    private String reason;
    /**
     * Boxed so failure responses can leave these null; unboxing either one from a failure response
     * throws NullPointerException.
     */
    private Boolean firstTime;
    private Boolean productConfigured;
    private UserInfo userInfo;

    private LoginResponse(RESULT result, String reason, Boolean firstTime, Boolean productConfigured, UserInfo ui) {
        this.reason = reason;
        this.firstTime = firstTime;
        this.result = result;
        this.productConfigured = productConfigured;
        this.userInfo = ui;
    }

    /**
     * Arguments are reordered into the constructor's order: success(true, ui, false) yields OK,
     * reason null, firstTime true, productConfigured false and userInfo ui.
     */
    public static LoginResponse success(boolean firstTime, UserInfo ui, boolean productConfigured) {
        return new LoginResponse(LoginResponse.RESULT.OK, null, firstTime, productConfigured, ui);
    }

    public static LoginResponse failOther(String reason) {
        return new LoginResponse(RESULT.FAIL_OTHER, reason, null, null, null);
    }

    public static LoginResponse failTenantDisabled(String reason) {
        return new LoginResponse(LoginResponse.RESULT.FAIL_TENANT_DISABLED, reason, null, null, null);
    }

    public static LoginResponse failUserDisabled(String reason) {
        return new LoginResponse(LoginResponse.RESULT.FAIL_USER_DISABLED, reason, null, null, null);
    }

    public static LoginResponse failNotConfigured(String reason) {
        return new LoginResponse(LoginResponse.RESULT.FAIL_NOT_CONFIGURED, reason, null, null, null);
    }

    public static LoginResponse failBlockedWait(String reason) {
        return new LoginResponse(LoginResponse.RESULT.FAIL_BLOCKED_WAIT, reason, null, null, null);
    }

    public static LoginResponse failUserNotBelongToGroup(String reason) {
        return new LoginResponse(LoginResponse.RESULT.FAIL_USER_NOT_BELONG_TO_ALLOWED_GROUP, reason, null, null, null);
    }

    public static LoginResponse failDomainIncorrect(String reason) {
        return new LoginResponse(LoginResponse.RESULT.FAIL_DOMAIN_INCORRECT, reason, null, null, null);
    }

    public static LoginResponse failDomainNotReachable(String reason) {
        return new LoginResponse(LoginResponse.RESULT.FAIL_DOMAIN_NOT_REACHABLE, reason, null, null, null);
    }

    public static LoginResponse fail2fa(String reason) {
        return new LoginResponse(LoginResponse.RESULT.FAIL_2FA, reason, null, null, null);
    }

    /**
     * Fills the same fields as success but with LOGIN_2FA, so isSuccess is false even though user
     * info is present.
     */
    public static LoginResponse login2fa(boolean firstTime, UserInfo ui, boolean productConfigured) {
        return new LoginResponse(LoginResponse.RESULT.LOGIN_2FA, null, firstTime, productConfigured, ui);
    }

    /**
     * Maps to FAIL_EMAIL_NOT_UNIQUE; the factory name and the enum constant differ.
     */
    public static LoginResponse failEmailUsed(String reason) {
        return new LoginResponse(LoginResponse.RESULT.FAIL_EMAIL_NOT_UNIQUE, reason, null, null, null);
    }

    public static LoginResponse failRemoteTenantLogin(String reason) {
        return new LoginResponse(LoginResponse.RESULT.FAIL_NOT_ALLOW_REMOTE_TENANT, reason, null, null, null);
    }

    public RESULT getResult() {
        return result;
    }

    public Boolean getFirstTime() {
        return firstTime;
    }

    public String getReason() {
        return reason;
    }

    public UserInfo getUserInfo() {
        return userInfo;
    }

    public Boolean getProductConfigured() {
        return productConfigured;
    }

    /**
     * Equals is called on the constant, and result is never null anyway because every factory
     * supplies one.
     */
    public boolean isSuccess() {
        return RESULT.OK.equals(this.result);
    }

}
