/*
 * Flat string holder for product and version details, filled through chained setters. No field is
 * validated.
 */
package com.company.product.api.services.configuration.dto;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

/**
 * Product name, version and the addresses and contacts of its maker, as an installation reports them.
 */
@Getter
@Setter
@Accessors(chain = true)
public class ProductVersionResponseDto {
    private String productName;
    /**
     * version, shortVersion and build are separate strings, and nothing here derives one from
     * another.
     */
    private String version;
    private String shortVersion;
    private String build;
    private String copyright;
    private String company;
    private String websiteUrl;
    private String salesEmail;
    private String supportEmail;
    private String productSupportPackageUploadUrl;
    private String updateCheckUrl;
    private String helpCenterUrl;
    private String knowledgeBaseUrl;
    private String supportChatUrl;
}
