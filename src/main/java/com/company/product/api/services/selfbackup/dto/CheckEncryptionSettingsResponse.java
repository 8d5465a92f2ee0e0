/*
 * Holds two independent flags, read through isSecurityWarning and isEncryptionChangedWarning; both
 * stay false when not set.
 */
package com.company.product.api.services.selfbackup.dto;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

/**
 * Warnings to show before new self-backup encryption settings are applied.
 */
@Getter
@Setter
@Accessors(chain = true)
public class CheckEncryptionSettingsResponse {
    private boolean securityWarning;
    private boolean encryptionChangedWarning;
}
