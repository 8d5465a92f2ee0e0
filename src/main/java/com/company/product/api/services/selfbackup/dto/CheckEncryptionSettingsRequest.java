/*
 * Carries only the protection password that checkEncryptionSettings judges.
 */
package com.company.product.api.services.selfbackup.dto;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

@Getter
@Setter
@Accessors(chain = true)
public class CheckEncryptionSettingsRequest {
    private String protectionPassword;
}
