package com.company.product.services.reporting.core.call;

import lombok.Getter;

/**
 * Data transfer object for user authentication backup codes report generation.
 */
public class CreateUserAuthenticationBackupCodeReportRequest {

    /**
     * Every field is final and set only by the constructor.
     */
    @Getter
    private final Long userId;

    @Getter
    private final String secretKey;

    @Getter
    private final String qrCode;

    @Getter
    private final String backupCodes;

    /**
     * The getters still return the raw secret values; only toString masks them.
     */
    public CreateUserAuthenticationBackupCodeReportRequest(Long userId, String secretKey, String qrCode, String backupCodes) {
        this.userId = userId;
        this.secretKey = secretKey;
        this.qrCode = qrCode;
        this.backupCodes = backupCodes;
    }

    @Override
    public String toString() {
        // Secret material is masked so that it never ends up in logs.
        return "CreateUserAuthenticationBackupCodeReportRequest(userId=" + this.getUserId() + ", secretKey=****, qrCode=****, backupCodes=****)";
    }
}
