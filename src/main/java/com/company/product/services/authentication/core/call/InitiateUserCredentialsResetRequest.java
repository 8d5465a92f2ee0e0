/*
 * Describes a request to start a credentials reset: a search string, a caller identifier and a
 * RESET_TYPE choosing between email followed by file, or file only; the setters return this for
 * chaining.
 */
package com.company.product.services.authentication.core.call;

public class InitiateUserCredentialsResetRequest {

    public enum RESET_TYPE {EMAIL_THEN_FILE, FILE_ONLY}

    private RESET_TYPE resetType;
    private String callerIdentifier;
    private String searchString;

    /**
     * Returns false when resetType is null or FILE_ONLY; calling equals on the constant keeps a
     * null type from throwing.
     */
    public boolean isResetViaEmail() {
        return RESET_TYPE.EMAIL_THEN_FILE.equals(resetType);
    }

    public String getSearchString() {
        return searchString;
    }

    public InitiateUserCredentialsResetRequest setSearchString(String searchString) {
        this.searchString = searchString;
        return this;
    }

    public RESET_TYPE getResetType() {
        return resetType;
    }

    public InitiateUserCredentialsResetRequest setResetType(RESET_TYPE type) {
        this.resetType = type;
        return this;
    }

    public String getCallerIdentifier() {
        return callerIdentifier;
    }

    public InitiateUserCredentialsResetRequest setCallerIdentifier(String callerIdentifier) {
        this.callerIdentifier = callerIdentifier;
        return this;
    }

}
