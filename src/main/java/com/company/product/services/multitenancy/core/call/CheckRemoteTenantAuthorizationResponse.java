/*
 * Carries the outcome of a remote tenant authorization check: a RESULT code, an optional free-text
 * reason, and tenant and user identity fields. The three static factories cover the shapes used.
 * successAuthorization fills the identity fields under SUCCESS_AUTHORIZATION. fail sets only a
 * code. failOthers sets OTHERS plus a reason. Setters return this, so an instance can also be
 * adjusted by chaining after construction.
 */
package com.company.product.services.multitenancy.core.call;

public class CheckRemoteTenantAuthorizationResponse {
    private RESULT result;
    private String reason;

    private Long tenantId;
    private String tenantUuid;
    private Long userId;
    private String email;

    /**
     * Only OK and SUCCESS_AUTHORIZATION count as success. Every other RESULT value, including
     * SUCCESS_GET_CERTIFICATE, gives false, and so does a null result, because == on an enum
     * reference never throws.
     */
    public boolean isOK() {
        return RESULT.OK == result || RESULT.SUCCESS_AUTHORIZATION == result;
    }

    /**
     * The reason stays null here, so a successful response carries identity data but no text.
     */
    public static CheckRemoteTenantAuthorizationResponse successAuthorization(Long tenantId, String tenantUuid, Long userId, String email) {
        return new CheckRemoteTenantAuthorizationResponse(RESULT.SUCCESS_AUTHORIZATION, null, tenantId, tenantUuid, userId, email);
    }

    /**
     * The reason and all four identity fields stay null, so callers can read only getResult from
     * such a response.
     */
    public static CheckRemoteTenantAuthorizationResponse fail(RESULT result){
        return new CheckRemoteTenantAuthorizationResponse(result, null, null, null, null, null);
    }

    /**
     * This is the only factory that sets a reason. The code is always OTHERS, and the identity
     * fields stay null.
     */
    public static CheckRemoteTenantAuthorizationResponse failOthers(String reason) {
        return new CheckRemoteTenantAuthorizationResponse(RESULT.OTHERS, reason, null, null, null, null);
    }

    public RESULT getResult() {
        return result;
    }

    public String getReason() {
        return reason;
    }

    public Long getTenantId() {
        return tenantId;
    }

    public String getTenantUuid() {
        return tenantUuid;
    }

    public Long getUserId() {
        return userId;
    }

    public String getEmail() {
        return email;
    }

    public CheckRemoteTenantAuthorizationResponse setResult(RESULT result) {
        this.result = result;
        return this;
    }

    public CheckRemoteTenantAuthorizationResponse setReason(String reason) {
        this.reason = reason;
        return this;
    }

    public CheckRemoteTenantAuthorizationResponse setTenantId(Long tenantId) {
        this.tenantId = tenantId;
        return this;
    }

    public CheckRemoteTenantAuthorizationResponse setTenantUuid(String tenantUuid) {
        this.tenantUuid = tenantUuid;
        return this;
    }

    public CheckRemoteTenantAuthorizationResponse setUserId(Long userId) {
        this.userId = userId;
        return this;
    }

    public CheckRemoteTenantAuthorizationResponse setEmail(String email) {
        this.email = email;
        return this;
    }

    /**
     * Fields are stored exactly as given, with no checks, so any combination of code and identity
     * data can be built directly.
     */
    public CheckRemoteTenantAuthorizationResponse(RESULT result, String reason, Long tenantId, String tenantUuid, Long userId, String email) {
        this.result = result;
        this.reason = reason;
        this.tenantId = tenantId;
        this.tenantUuid = tenantUuid;
        this.userId = userId;
        this.email = email;
    }

    /**
     * isOK treats only the first two values as success. Callers tell the remaining outcomes apart
     * by their exact value.
     */
    public enum RESULT {
        OK, SUCCESS_AUTHORIZATION, SUCCESS_GET_CERTIFICATE, CERTIFICATE_NOT_FOUND, INVALID_CREDENTIAL, CREDENTIAL_NOT_EXIST, TENANT_DISABLED, TENANT_USED, TENANT_DELETED, INCOMPATIBLE, CONNECTION_TIMEOUT, OTHERS
    }

}
