/*
 * Holds product branding settings as a plain mutable bean: image paths, product and company
 * titles, contact details, and color and opacity values for the header and footer, the main body
 * and the navigation. Every field is a String that starts as null. Every setter stores its
 * argument unchecked and returns this, so a full instance can be built in one chained expression.
 * Nothing here loads, saves or validates these values, and callers decide what a null or empty
 * field means.
 */
package com.company.product.services.branding.core.model;

/**
 * {@link BrandingInfo} holds product branding information.
 */
public class BrandingInfo {
  /**
   * Paths for the image assets are stored exactly as given, with no check that anything exists at
   * them.
   */
  private String bookmarkIconPath;
  private String logoPath;
  private String bgPath;
  private String footerLogoPath;
  private String tenantLogoPath;
  /**
   * Titles and contact details are free text; the email, phone and URL formats are not checked
   * here.
   */
  private String productTitle;
  private String companyTitle;
  private String websiteUrl;
  private String contactEmail;
  private String supportEmail;
  private String contactPhone;
  /**
   * Colors and opacities are kept as strings, so a value such as an opacity is neither parsed nor
   * range-checked when it is set.
   */
  private String headerFooterColor;
  private String headerFooterOpacity;
  /**
   * The main body color and opacity follow the same string form as the header and footer pair
   * above.
   */
  private String mainBodyColor;
  private String mainBodyOpacity;
  /**
   * The navigation colors are one for the bar background, three for the active item and one for
   * ordinary items, and all of them are unvalidated strings.
   */
  private String navBgColor;
  private String navActiveItemBgColor;
  private String navActiveItemColor;
  private String navActiveAccentBgColor;
  private String navItemColor;

  public String getBookmarkIconPath() {
    return bookmarkIconPath;
  }

  /**
   * Like every setter in this class, this one accepts null, which clears the field, and returns
   * this for chaining.
   */
  public BrandingInfo setBookmarkIconPath(String bookmarkIconPath) {
    this.bookmarkIconPath = bookmarkIconPath;
    return this;
  }

  public String getLogoPath() {
    return logoPath;
  }

  public BrandingInfo setLogoPath(String logoPath) {
    this.logoPath = logoPath;
    return this;
  }

  public String getBgPath() {
    return bgPath;
  }

  public BrandingInfo setBgPath(String bgPath) {
    this.bgPath = bgPath;
    return this;
  }

  public String getFooterLogoPath() {
    return footerLogoPath;
  }

  public BrandingInfo setFooterLogoPath(String footerLogoPath) {
    this.footerLogoPath = footerLogoPath;
    return this;
  }

  public String getTenantLogoPath() {
    return tenantLogoPath;
  }

  public BrandingInfo setTenantLogoPath(String tenantLogoPath) {
    this.tenantLogoPath = tenantLogoPath;
    return this;
  }

  public String getProductTitle() {
    return productTitle;
  }

  public BrandingInfo setProductTitle(String productTitle) {
    this.productTitle = productTitle;
    return this;
  }

  public String getCompanyTitle() {
    return companyTitle;
  }

  public BrandingInfo setCompanyTitle(String companyTitle) {
    this.companyTitle = companyTitle;
    return this;
  }

  public String getWebsiteUrl() {
    return websiteUrl;
  }

  public BrandingInfo setWebsiteUrl(String websiteUrl) {
    this.websiteUrl = websiteUrl;
    return this;
  }

  public String getContactEmail() {
    return contactEmail;
  }

  public BrandingInfo setContactEmail(String contactEmail) {
    this.contactEmail = contactEmail;
    return this;
  }

  public String getSupportEmail() {
    return supportEmail;
  }

  public BrandingInfo setSupportEmail(String supportEmail) {
    this.supportEmail = supportEmail;
    return this;
  }

  public String getContactPhone() {
    return contactPhone;
  }

  public BrandingInfo setContactPhone(String contactPhone) {
    this.contactPhone = contactPhone;
    return this;
  }

  public String getHeaderFooterColor() {
    return headerFooterColor;
  }

  public BrandingInfo setHeaderFooterColor(String headerFooterColor) {
    this.headerFooterColor = headerFooterColor;
    return this;
  }

  public String getHeaderFooterOpacity() {
    return headerFooterOpacity;
  }

  public BrandingInfo setHeaderFooterOpacity(String headerFooterOpacity) {
    this.headerFooterOpacity = headerFooterOpacity;
    return this;
  }

  public String getMainBodyColor() {
    return mainBodyColor;
  }

  public BrandingInfo setMainBodyColor(String mainBodyColor) {
    this.mainBodyColor = mainBodyColor;
    return this;
  }

  public String getMainBodyOpacity() {
    return mainBodyOpacity;
  }

  public BrandingInfo setMainBodyOpacity(String mainBodyOpacity) {
    this.mainBodyOpacity = mainBodyOpacity;
    return this;
  }
  
  public String getNavBgColor() {
    return navBgColor;
  }

  public BrandingInfo setNavBgColor(String navBgColor) {
    this.navBgColor = navBgColor;
    return this;
  }

  public String getNavActiveItemBgColor() {
    return navActiveItemBgColor;
  }

  public BrandingInfo setNavActiveItemBgColor(String navActiveItemBgColor) {
    this.navActiveItemBgColor = navActiveItemBgColor;
    return this;
  }

  public String getNavActiveItemColor() {
    return navActiveItemColor;
  }

  public BrandingInfo setNavActiveItemColor(String navActiveItemColor) {
    this.navActiveItemColor = navActiveItemColor;
    return this;
  }

  public String getNavActiveAccentBgColor() {
    return navActiveAccentBgColor;
  }

  public BrandingInfo setNavActiveAccentBgColor(String navActiveAccentBgColor) {
    this.navActiveAccentBgColor = navActiveAccentBgColor;
    return this;
  }

  public String getNavItemColor() {
    return navItemColor;
  }

  public BrandingInfo setNavItemColor(String navItemColor) {
    this.navItemColor = navItemColor;
    return this;
  }
}
