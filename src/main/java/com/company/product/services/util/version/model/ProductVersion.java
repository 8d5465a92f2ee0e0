/*
 * Read-only value with the product's identity, version and contact details. The full constructor
 * sets every field, and the class offers getters and a one-line toString but no setters. The
 * no-argument constructor leaves all fields null, so every getter returns null on such an instance
 * and toString prints "null" for its parts.
 */
package com.company.product.services.util.version.model;

/**
 * The product's name, version and contact data, read by VersionService from the lines of the
 * classpath file config/version in the order of the fields below (shortVersion is joined from the
 * major and minor lines).
 */
public class ProductVersion {
    /**
     * The fields are not final, but only the constructor writes them, so an instance does not
     * change once built.
     */
    private String productName;
    private String productAcronymName;
    private String company;
    private String shortVersion;
    private String majorVersion;
    private String minorVersion;
    private String version;
    private String build;
    private String companyFull;
    private String copyright;
    private String supportEmail;
    private String salesEmail;
    private String phone;
    private String websiteUrl;
    private String supportUrl;
    private String helpCenterUrl;
    private String knowledgeBaseUrl;
    private String supportChatUrl;
    /**
     * Boxed Longs, so both may be null, unlike primitives.
     */
    private Long releaseDate;
    private Long buildTimestamp;
    private String updateCheckUrl;
    private String productPricingUrl;
    private String productSupportPackageUploadUrl;
    private String privacyPolicyUrl;
    private String productUuid;

    public ProductVersion() {
    }

    /**
     * Takes twenty-five positional arguments, twenty-three of them Strings, in field order.
     * Swapping two String arguments still compiles, so callers must follow the field order
     * exactly.
     */
    public ProductVersion(String productName, String productAcronymName, String company, String shortVersion, String majorVersion, String minorVersion, String version, String build, String companyFull, String copyright, String supportEmail, String salesEmail, String phone, String websiteUrl, String supportUrl, String helpCenterUrl, String knowledgeBaseUrl, String supportChatUrl, Long releaseDate, Long buildTimestamp, String updateCheckUrl, String productPricingUrl, String productSupportPackageUploadUrl, String privacyPolicyUrl, String productUuid) {
        this.productName = productName;
        this.productAcronymName = productAcronymName;
        this.company = company;
        // shortVersion is passed in already joined; the constructor does not derive it from
        // majorVersion and minorVersion.
        this.shortVersion = shortVersion;
        this.majorVersion = majorVersion;
        this.minorVersion = minorVersion;
        this.version = version;
        this.build = build;
        this.companyFull = companyFull;
        this.copyright = copyright;
        this.supportEmail = supportEmail;
        this.salesEmail = salesEmail;
        this.phone = phone;
        this.websiteUrl = websiteUrl;
        this.supportUrl = supportUrl;
        this.helpCenterUrl = helpCenterUrl;
        this.knowledgeBaseUrl = knowledgeBaseUrl;
        this.supportChatUrl = supportChatUrl;
        this.releaseDate = releaseDate;
        this.buildTimestamp = buildTimestamp;
        this.updateCheckUrl = updateCheckUrl;
        this.productPricingUrl = productPricingUrl;
        this.productSupportPackageUploadUrl = productSupportPackageUploadUrl;
        this.privacyPolicyUrl = privacyPolicyUrl;
        this.productUuid = productUuid;
    }

    /**
     * Getters return the stored references with no defaulting.
     */
    public String getProductName() {
        return productName;
    }

    public String getProductAcronymName() {
        return productAcronymName;
    }

    public String getCompany() {
        return company;
    }

    public String getShortVersion() {
        return shortVersion;
    }

    public String getVersion() {
        // The full version string, the one toString prints.
        return version;
    }

    public String getBuild() {
        return build;
    }

    public String getCompanyFull() {
        return companyFull;
    }

    public String getCopyright() {
        return copyright;
    }

    public String getSupportEmail() {
        return supportEmail;
    }

    public String getSalesEmail() {
        return salesEmail;
    }

    public String getPhone() {
        return phone;
    }

    public String getWebsiteUrl() {
        return websiteUrl;
    }

    public String getSupportUrl() {
        return supportUrl;
    }

    public String getHelpCenterUrl() {
        return helpCenterUrl;
    }

    public String getKnowledgeBaseUrl() {
        return knowledgeBaseUrl;
    }

    public String getSupportChatUrl() {
        return supportChatUrl;
    }

    /**
     * May be null; callers that unbox it must check first.
     */
    public Long getReleaseDate() {
        return releaseDate;
    }

    public Long getBuildTimestamp() {
        return buildTimestamp;
    }

    public String getUpdateCheckUrl() {
        return updateCheckUrl;
    }

    public String getProductPricingUrl() {
        return productPricingUrl;
    }

    public String getProductSupportPackageUploadUrl() {
        return productSupportPackageUploadUrl;
    }

    public String getPrivacyPolicyUrl() {
        return privacyPolicyUrl;
    }

    public String getProductUuid() {
        return productUuid;
    }

    @Override
    public String toString() {
        // Concatenation prints null fields as "null". With productName P, version 1.0, build 42
        // and companyFull C, the result is "P 1.0 (build 42), C".
        return productName + " " + version + " (build " + build + "), " + companyFull;
    }
}
