/*
 * Keeps the master tenant's branding settings in one volatile snapshot and answers product names,
 * contact emails and image paths from it, falling back to the static product version values
 * wherever a setting is empty. reload() builds a whole new snapshot under the master system
 * account and swaps it in with one assignment. The @EventListener methods call the same reload and
 * are offered to the alerter only at master startup, so the snapshot stays null before then.
 * Readers take no lock: each reads the field once and works on that object.
 */
package com.company.product.services.branding.core;

import static com.company.product.services.settings.core.SettingsConstants.BRANDING_BG_PATH;
import static com.company.product.services.settings.core.SettingsConstants.BRANDING_BOOKMARK_ICON_PATH;
import static com.company.product.services.settings.core.SettingsConstants.BRANDING_COMPANY_TITLE;
import static com.company.product.services.settings.core.SettingsConstants.BRANDING_CONTACT_EMAIL;
import static com.company.product.services.settings.core.SettingsConstants.BRANDING_CONTACT_PHONE;
import static com.company.product.services.settings.core.SettingsConstants.BRANDING_FOOTER_LOGO_PATH;
import static com.company.product.services.settings.core.SettingsConstants.BRANDING_HEADER_FOOTER_COLOR;
import static com.company.product.services.settings.core.SettingsConstants.BRANDING_HEADER_FOOTER_OPACITY;
import static com.company.product.services.settings.core.SettingsConstants.BRANDING_LOGO_PATH;
import static com.company.product.services.settings.core.SettingsConstants.BRANDING_MAIN_BODY_COLOR;
import static com.company.product.services.settings.core.SettingsConstants.BRANDING_MAIN_BODY_OPACITY;
import static com.company.product.services.settings.core.SettingsConstants.BRANDING_NAVIGATION_ACTIVE_ACCENT_BG_COLOR;
import static com.company.product.services.settings.core.SettingsConstants.BRANDING_NAVIGATION_ACTIVE_ITEM_BG_COLOR;
import static com.company.product.services.settings.core.SettingsConstants.BRANDING_NAVIGATION_ACTIVE_ITEM_COLOR;
import static com.company.product.services.settings.core.SettingsConstants.BRANDING_NAVIGATION_BG_COLOR;
import static com.company.product.services.settings.core.SettingsConstants.BRANDING_NAVIGATION_ITEM_COLOR;
import static com.company.product.services.settings.core.SettingsConstants.BRANDING_PRODUCT_TITLE;
import static com.company.product.services.settings.core.SettingsConstants.BRANDING_SUPPORT_EMAIL;
import static com.company.product.services.settings.core.SettingsConstants.BRANDING_TENANT_LOGO_PATH;
import static com.company.product.services.settings.core.SettingsConstants.BRANDING_WEBSITE_URL;

import com.company.product.services.authentication.runas.closures.RunAsClosure;
import com.company.product.services.branding.core.model.BrandingInfo;
import com.company.product.services.branding.event.BrandingChangedEvent;
import com.company.product.services.branding.interfaces.BrandingMultitenancyServiceAware;
import com.company.product.services.event.annotations.EventListener;
import com.company.product.services.multitenancy.core.lifecycle.TenantLifecycleAware;
import com.company.product.services.multitenancy.core.lifecycle.TenantLifecycleRequest;
import com.company.product.services.settings.core.SettingsService;
import com.company.product.services.util.logging.Alerter;
import com.company.product.services.util.maintenance.core.events.BundleImportFinishedEvent;
import com.company.product.services.util.version.VersionService;
import com.company.product.services.util.version.model.ProductVersion;
import com.company.product.utils.CommonUtils;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Service;

/**
 * Resolves the product names, contacts and images: the branding settings of the master tenant where
 * they are set, the product version otherwise. The settings are read on master startup and again
 * whenever the branding changes or an export bundle is imported.
 */
@Service
public class BrandingResolver implements TenantLifecycleAware, BrandingMultitenancyServiceAware {

    /**
     * Used only inside reload().
     */
    @Autowired
    @Qualifier("SettingsService")
    private SettingsService settingsService;

    @Autowired
    @Qualifier("AlerterMain")
    private Alerter alerter;

    /**
     * Null until the first reload. It is volatile so that a snapshot assigned on one thread is
     * seen by readers on other threads. This class replaces the object and never changes it in
     * place.
     */
    private volatile BrandingInfo settings;

    // ---------------------------------------------------------------- static part, usable before Spring starts

    public static ProductVersion getApplicationProductVersion() {
        // These version values are the fallbacks used below whenever a branding value is empty.
        return VersionService.getProductVersion();
    }

    public static String getApplicationName() {
        return getApplicationProductVersion().getProductName();
    }

    public static String getApplicationCompany() {
        return getApplicationProductVersion().getCompany();
    }

    // ---------------------------------------------------------------- lifecycle

    @Override
    public void tenantEnable(TenantLifecycleRequest request) throws Exception {
        // Only the master tenant at startup passes this check. Enabling any other tenant, or the
        // master outside startup, does nothing here.
        if (request.isMasterTenant() && request.isStartup()) {
            // The instance goes to the alerter before the first load, once per master startup.
            alerter.addListenersForInstance(this);
            reload();
        }
    }

    /**
     * Both events only trigger a full reload, and their content is not read.
     */
    @EventListener
    private void onBrandingChanged(BrandingChangedEvent event) {
        reload();
    }

    @EventListener
    private void onBundleImportFinished(BundleImportFinishedEvent event) {
        reload();
    }

    private void reload() {
        // The values are read under the master system account, whatever account caused the reload.
        settings = new RunAsClosure() {
            @Override
            public <T> T execute() throws Exception {
                // All twenty keys are fetched in one call, and the result is read by position. The
                // key order here and the v.get indexes below must stay in step: index 0 is the
                // bookmark icon, 5 the product title and 19 the navigation item colour.
                List<String> v = settingsService.getValues(
                        BRANDING_BOOKMARK_ICON_PATH, BRANDING_LOGO_PATH, BRANDING_BG_PATH, BRANDING_FOOTER_LOGO_PATH,
                        BRANDING_TENANT_LOGO_PATH, BRANDING_PRODUCT_TITLE, BRANDING_COMPANY_TITLE, BRANDING_WEBSITE_URL,
                        BRANDING_CONTACT_EMAIL, BRANDING_SUPPORT_EMAIL, BRANDING_CONTACT_PHONE, BRANDING_HEADER_FOOTER_COLOR,
                        BRANDING_HEADER_FOOTER_OPACITY, BRANDING_MAIN_BODY_COLOR, BRANDING_MAIN_BODY_OPACITY,
                        BRANDING_NAVIGATION_BG_COLOR, BRANDING_NAVIGATION_ACTIVE_ITEM_BG_COLOR,
                        BRANDING_NAVIGATION_ACTIVE_ITEM_COLOR, BRANDING_NAVIGATION_ACTIVE_ACCENT_BG_COLOR,
                        BRANDING_NAVIGATION_ITEM_COLOR);
                // The unchecked cast lets the generic execute return the BrandingInfo. Inserting a
                // key anywhere but at the end shifts every later index and mismatches the setters.
                return (T) new BrandingInfo().setBookmarkIconPath(v.get(0)).setLogoPath(v.get(1)).setBgPath(v.get(2))
                        .setFooterLogoPath(v.get(3)).setTenantLogoPath(v.get(4)).setProductTitle(v.get(5))
                        .setCompanyTitle(v.get(6)).setWebsiteUrl(v.get(7)).setContactEmail(v.get(8))
                        .setSupportEmail(v.get(9)).setContactPhone(v.get(10)).setHeaderFooterColor(v.get(11))
                        .setHeaderFooterOpacity(v.get(12)).setMainBodyColor(v.get(13)).setMainBodyOpacity(v.get(14))
                        .setNavBgColor(v.get(15)).setNavActiveItemBgColor(v.get(16)).setNavActiveItemColor(v.get(17))
                        .setNavActiveAccentBgColor(v.get(18)).setNavItemColor(v.get(19));
            }
        }.runAsMasterSystemNoException();
    }

    // ---------------------------------------------------------------- resolved values

    /**
     * Branding as stored, with file system paths. Empty before the master tenant starts.
     */
    public BrandingInfo getSettings() {
        // The volatile field is read once into a local, so the null check and the return see the
        // same snapshot even if a reload swaps it in between.
        BrandingInfo current = settings;
        // A new empty object is built on each call before the first load, so a caller that changes
        // it affects nothing else. A loaded snapshot is returned as it is.
        return current != null ? current : new BrandingInfo();
    }

    /**
     * Branding for the browser: the image paths are turned into web paths.
     */
    @Override
    public BrandingInfo getWebSettings() {
        BrandingInfo s = getSettings();
        // A new object is built, so the stored snapshot keeps its file system paths. Only the five
        // image paths go through userdataToWebPath; the titles, contacts, colours and opacities
        // are copied unchanged.
        return new BrandingInfo().setBookmarkIconPath(CommonUtils.userdataToWebPath(s.getBookmarkIconPath()))
                .setLogoPath(CommonUtils.userdataToWebPath(s.getLogoPath()))
                .setBgPath(CommonUtils.userdataToWebPath(s.getBgPath()))
                .setFooterLogoPath(CommonUtils.userdataToWebPath(s.getFooterLogoPath()))
                .setTenantLogoPath(CommonUtils.userdataToWebPath(s.getTenantLogoPath()))
                .setProductTitle(s.getProductTitle()).setCompanyTitle(s.getCompanyTitle()).setWebsiteUrl(s.getWebsiteUrl())
                .setContactEmail(s.getContactEmail()).setSupportEmail(s.getSupportEmail()).setContactPhone(s.getContactPhone())
                .setHeaderFooterColor(s.getHeaderFooterColor()).setHeaderFooterOpacity(s.getHeaderFooterOpacity())
                .setMainBodyColor(s.getMainBodyColor()).setMainBodyOpacity(s.getMainBodyOpacity())
                .setNavBgColor(s.getNavBgColor()).setNavActiveItemBgColor(s.getNavActiveItemBgColor())
                .setNavActiveItemColor(s.getNavActiveItemColor()).setNavActiveAccentBgColor(s.getNavActiveAccentBgColor())
                .setNavItemColor(s.getNavItemColor());
    }

    /**
     * Image paths by session bucket: 0 background, 1 product logo, 2 footer logo, 3 tenant logo,
     * 4 bookmark icon. Unset paths are left out.
     */
    public Map<String, String> getRawImagePaths() {
        BrandingInfo s = getSettings();
        // The array order defines the bucket keys, so reordering it renumbers the buckets.
        String[] paths = {s.getBgPath(), s.getLogoPath(), s.getFooterLogoPath(), s.getTenantLogoPath(), s.getBookmarkIconPath()};
        // LinkedHashMap keeps the keys in ascending order when iterated. For example, with only a
        // logo and a bookmark icon set, the result is {"1": logo, "4": icon}, and the keys are not
        // closed up.
        Map<String, String> result = new LinkedHashMap<>();
        for (int i = 0; i < paths.length; i++) {
            // Null and zero-length paths are skipped. A path made only of spaces is kept, because
            // isEmpty does not trim.
            if (!StringUtils.isEmpty(paths[i])) {
                result.put(String.valueOf(i), paths[i]);
            }
        }
        return result;
    }

    /**
     * True when a product or company title is set.
     */
    public boolean isConfigured() {
        BrandingInfo s = getSettings();
        // Images or colours alone do not count.
        return !StringUtils.isEmpty(s.getProductTitle()) || !StringUtils.isEmpty(s.getCompanyTitle());
    }

    public String getLogoPath() {
        return getSettings().getLogoPath();
    }

    public String getProductName() {
        String title = getSettings().getProductTitle();
        // A set product title wins. A null or empty title falls back to the version's product
        // name.
        return StringUtils.isEmpty(title) ? getApplicationName() : title;
    }

    @Override
    public String getFullProductName() {
        String title = getSettings().getProductTitle();
        if (!StringUtils.isEmpty(title)) {
            return title;
        }
        // Without a title, the version's company and product name are joined with one space, so
        // company A and name B give "A B". A set title is returned alone, without the company.
        return getApplicationCompany() + " " + getApplicationName();
    }

    public String getProductSalesEmail() {
        String email = getSettings().getContactEmail();
        // The branding contact email stands in for the sales address. If it is empty, the
        // version's sales email is used.
        return StringUtils.isEmpty(email) ? getApplicationProductVersion().getSalesEmail() : email;
    }

    public String getProductSupportEmail() {
        String email = getSettings().getSupportEmail();
        // An empty branding support email falls back to the version's support email.
        return StringUtils.isEmpty(email) ? getApplicationProductVersion().getSupportEmail() : email;
    }
}
