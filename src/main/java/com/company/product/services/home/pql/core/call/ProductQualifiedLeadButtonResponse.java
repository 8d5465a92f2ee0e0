/*
 * Holds one button definition: its label, tooltip and index, its popup content, and lists that
 * describe which installations it targets. Only popupOpenOnPageLoad has a setter, so the other
 * fields are read-only through this class. License types, product versions, platforms,
 * geo-locations and inventory types are returned as PqlList objects, built anew on each call from
 * a lowercased copy, while the remaining lists are returned as the stored list itself. A null list
 * yields null from every getter, and the has* methods let callers test presence without building a
 * PqlList.
 */
package com.company.product.services.home.pql.core.call;

import com.company.product.services.home.pql.core.expression.PqlList;

import java.util.List;

public class ProductQualifiedLeadButtonResponse {

    private String uuid;

    private String btnImageUrl;
    private String btnText;
    private String btnTooltip;
    /**
     * btnIndex is kept as text; nothing here parses or orders it.
     */
    private String btnIndex;

    private String popupImageUrl;
    private String popupImageLink;
    private String popupTitle;
    private String popupContent;
    private String popupBtnText;
    private String popupBtnLink;
    private String popupBtnColor;
    private String popupOpenOnPageLoad;

    /**
     * A list read through PqlList may start with include, except or all, so ["except","trial"]
     * stands for every value other than trial, and a list without a keyword is treated as include.
     */
    private List<String> licenseTypes;
    private List<String> hasExpiration;
    private List<String> productVersions;
    private List<String> customerSize;
    private List<String> platforms;
    private List<String> geoLocations;
    private List<String> inventoryTypes;
    private List<String> jobCount;
    private List<String> loginCount;
    private List<String> daysTillTrialEnd;
    private List<String> daysTillMaintenanceEnd;
    private List<String> daysSinceInstallation;
    private List<String> btnStatus;

    public String getUuid() {
        return uuid;
    }

    public String getBtnImageUrl() {
        return btnImageUrl;
    }

    public String getBtnText() {
        return btnText;
    }

    public String getBtnTooltip() {
        return btnTooltip;
    }

    public String getBtnIndex() {
        return btnIndex;
    }

    public String getPopupImageUrl() {
        return popupImageUrl;
    }

    public String getPopupImageLink() {
        return popupImageLink;
    }

    public String getPopupTitle() {
        return popupTitle;
    }

    public String getPopupContent() {
        return popupContent;
    }

    public String getPopupBtnText() {
        return popupBtnText;
    }

    public String getPopupBtnLink() {
        return popupBtnLink;
    }

    public String getPopupBtnColor() {
        return popupBtnColor;
    }

    public String getPopupOpenOnPageLoad() {
        return popupOpenOnPageLoad;
    }

    public void setPopupOpenOnPageLoad(String popupOpenOnPageLoad) {
        this.popupOpenOnPageLoad = popupOpenOnPageLoad;
    }

    /**
     * Each call builds a fresh PqlList, so its lowercasing and keyword removal never change the
     * stored field; a non-null list needs at least one element for the PqlList constructor to
     * read.
     */
    public PqlList getLicenseTypes() {
        return licenseTypes == null ? null : new PqlList(licenseTypes);
    }

    public PqlList getProductVersions() {
        return productVersions == null ? null : new PqlList(productVersions);
    }

    /**
     * Returned as the stored list itself, so changes made by the caller change this response.
     */
    public List<String> getCustomerSize() {
        return customerSize;
    }

    /**
     * Reports presence only; an empty non-null list still counts as present.
     */
    public boolean hasPlatforms() {
        return this.platforms != null;
    }

    public PqlList getPlatforms() {
        return this.platforms == null ? null : new PqlList(this.platforms);
    }

    public boolean hasGeoLocations() {
        return this.geoLocations != null;
    }

    public PqlList getGeoLocations() {
        return this.geoLocations == null ? null : new PqlList(this.geoLocations);
    }

    public boolean hasInventoryTypes() {
        return this.inventoryTypes != null;
    }

    public PqlList getInventoryTypes() {
        return this.inventoryTypes == null ? null : new PqlList(this.inventoryTypes);
    }

    public List<String> getJobCount() {
        return jobCount;
    }

    public List<String> getLoginCount() {
        return loginCount;
    }

    public List<String> getDaysTillTrialEnd() {
        return daysTillTrialEnd;
    }

    public List<String> getDaysTillMaintenanceEnd() {
        return daysTillMaintenanceEnd;
    }

    public List<String> getDaysSinceInstallation() {
        return daysSinceInstallation;
    }

    public List<String> getBtnStatus() {
        return btnStatus;
    }

    public List<String> getHasExpiration() {
        return hasExpiration;
    }

    /**
     * Lists are printed in their raw stored form, including any leading keyword and original
     * letter case, not as PqlList.
     */
    @Override
    public String toString() {
        return "\n{" + "\n uuid=" + uuid + ",\n btnImageUrl=" + btnImageUrl + ",\n btnText=" + btnText
                + ",\n btnTooltip=" + btnTooltip + ",\n btnIndex=" + btnIndex + ",\n popupImageUrl=" + popupImageUrl
                + ",\n popupImageLink=" + popupImageLink + ",\n popupTitle=" + popupTitle + ",\n popupContent="
                + popupContent + ",\n popupBtnText=" + popupBtnText + ",\n popupBtnLink=" + popupBtnLink
                + ",\n popupBtnColor=" + popupBtnColor + ",\n popupOpenOnPageLoad=" + popupOpenOnPageLoad
                + ",\n licenseTypes=" + licenseTypes + ",\n hasExpiration=" + hasExpiration + ",\n productVersion="
                + productVersions + ",\n customerSize=" + customerSize + ",\n platforms=" + platforms + ",\n geoLocation="
                + geoLocations + ",\n inventoryTypes=" + inventoryTypes + ",\n jobCount=" + jobCount + ",\n loginCount="
                + loginCount + ",\n daysTillTrialEnd=" + daysTillTrialEnd + ",\n daysTillMaintenanceEnd="
                + daysTillMaintenanceEnd + ",\n daysSinceInstallation=" + daysSinceInstallation + ",\n btnStatus="
                + btnStatus + "\n}";
    }

}
