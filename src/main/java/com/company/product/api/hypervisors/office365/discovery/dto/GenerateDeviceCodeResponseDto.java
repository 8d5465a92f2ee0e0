/*
 * Answer of Office365Discovery.generateDeviceCode; the deviceCode is what getAccessToken takes
 * next.
 */
package com.company.product.api.hypervisors.office365.discovery.dto;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

/**
 * The code the administrator enters at the sign-in page, and the device code that later fetches
 * the access token.
 */
@Getter
@Setter
@Accessors(chain = true)
public class GenerateDeviceCodeResponseDto {
    private String userCode;
    private String deviceCode;
}
