/*
 * Describes the logged-in user as carried in login responses: id, name, admin flags, permissions,
 * tid, email, first-login value and the two-factor state (enabled, configured, QR code,
 * alternative email, email status, method type), plus user type and chat-bubble flag. The
 * constructor fixes identity and permissions; the other fields are filled afterwards through
 * setters, most of which return this for chaining.
 */
package com.company.product.services.authentication.core.model;

import com.company.product.services.authentication.user.model.TwoFaInfo;
import com.company.product.services.authentication.user.model.User;

public class UserInfo {
    private Long id;
    private String name;
    /**
     * isMasterAdmin and isAdmin are set only by the constructor and have no setters, so changing
     * them requires a new instance.
     */
    private boolean isMasterAdmin;
    private boolean isAdmin;
    /**
     * The constructor stores, and the getter returns, the caller's array reference itself, so
     * changing its elements changes this object.
     */
    private String[] permissions;
    private String tid;
    private String email;
    /**
     * Boxed Long, so it is null whenever the constructor was given null.
     */
    private Long firstLoginRelative;
    private boolean showChatBubble;
    private boolean twoFaEnabled;
    private boolean twoFaConfigured;
    private String qrCode;
    private String alternativeEmail;
    private TwoFaInfo.TWO_FA_EMAIL_STATUS emailStatus;
    private TwoFaInfo.TWO_FA_METHOD_TYPE methodType;
    private User.TYPE userType;
    /**
     * Like twoFaEnabled and twoFaConfigured, this primitive stays false until its setter runs.
     */
    private boolean canSkipTwoFaConfiguration;

    public UserInfo(Long id, String name, boolean masterAdmin, boolean admin, String[] permissions, String tid, String email, Long firstLoginRelative) {
        this.id = id;
        this.name = name;
        this.isMasterAdmin = masterAdmin;
        this.isAdmin = admin;
        this.permissions = permissions;
        this.tid = tid;
        this.email = email;
        this.firstLoginRelative = firstLoginRelative;
        // Explicitly false, the same as the primitive default; only setShowChatBubble changes it.
        this.showChatBubble = false;
    }

    public Long getFirstLoginRelative() {
        return firstLoginRelative;
    }

    public Long getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    /**
     * setName, setEmail and setQrCode return void, unlike the other setters, so they cannot be
     * chained; the two-factor login flow calls setName and setQrCode on the instance the
     * authentication info service returns.
     */
    public void setName(String name) {
        this.name = name;
    }

    public boolean isMasterAdmin() {
        return isMasterAdmin;
    }

    public boolean isAdmin() {
        return isAdmin;
    }

    public String[] getPermissions() {
        return permissions;
    }

    public String getTid() {
        return tid;
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public boolean isShowChatBubble() {
        return showChatBubble;
    }

    public UserInfo setShowChatBubble(boolean showChatBubble) {
        this.showChatBubble = showChatBubble;
        return this;
    }

    public String getQrCode() {
        return qrCode;
    }

    public void setQrCode(String qrCode) {
        this.qrCode = qrCode;
    }

    public String getAlternativeEmail() {
        return alternativeEmail;
    }

    public UserInfo setAlternativeEmail(String alternativeEmail) {
        this.alternativeEmail = alternativeEmail;
        return this;
    }

    public boolean isTwoFaEnabled() {
        return twoFaEnabled;
    }

    public UserInfo setTwoFaEnabled(boolean twoFaEnabled) {
        this.twoFaEnabled = twoFaEnabled;
        return this;
    }

    public boolean isTwoFaConfigured() {
        return twoFaConfigured;
    }

    public UserInfo setTwoFaConfigured(boolean twoFaConfigured) {
        this.twoFaConfigured = twoFaConfigured;
        return this;
    }

    public TwoFaInfo.TWO_FA_EMAIL_STATUS getEmailStatus() {
        return emailStatus;
    }

    public UserInfo setEmailStatus(TwoFaInfo.TWO_FA_EMAIL_STATUS emailStatus) {
        this.emailStatus = emailStatus;
        return this;
    }

    public TwoFaInfo.TWO_FA_METHOD_TYPE getMethodType() {
        return methodType;
    }

    public UserInfo setMethodType(TwoFaInfo.TWO_FA_METHOD_TYPE methodType) {
        this.methodType = methodType;
        return this;
    }

    public User.TYPE getUserType() {
        return userType;
    }

    public UserInfo setUserType(User.TYPE userType) {
        this.userType = userType;
        return this;
    }

    public boolean isCanSkipTwoFaConfiguration() {
        return canSkipTwoFaConfiguration;
    }

    public UserInfo setCanSkipTwoFaConfiguration(boolean canSkipTwoFaConfiguration) {
        this.canSkipTwoFaConfiguration = canSkipTwoFaConfiguration;
        return this;
    }
}
