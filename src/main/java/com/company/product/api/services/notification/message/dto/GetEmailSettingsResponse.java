/*
 * Pairs the SMTP settings with a configured flag; the all-args constructor takes them in field
 * order, settings first, then the flag.
 */
package com.company.product.api.services.notification.message.dto;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.experimental.Accessors;

/**
 * SMTP settings and whether they are complete.
 */
@Getter
@Setter
@Accessors(chain = true)
@NoArgsConstructor
@AllArgsConstructor
public class GetEmailSettingsResponse {
    private EmailSettingsDto settings;
    private boolean configured;
}
