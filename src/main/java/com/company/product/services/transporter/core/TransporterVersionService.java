/*
 * Keeps the supported transporter version range and the allow-old and allow-new overrides in
 * static volatile fields, so the static checks work without a bean reference. At bean setup it
 * registers for setting-change events and, as the master system account, loads both overrides from
 * settings; later changes seen in the master tenant update them. The isOutdated and isTooNew
 * checks compare a transporter's runtime version with the minimum or maximum, returning false when
 * the matching override is on or no version is known. The range comes from
 * setTransporterMinMaxVersion, and the minimum falls back to the product version when unset.
 */
package com.company.product.services.transporter.core;

import com.company.product.services.authentication.runas.closures.RunAsClosure;
import com.company.product.services.event.annotations.EventListener;
import com.company.product.services.multitenancy.core.MultitenancyInfoService;
import com.company.product.services.settings.VersionComparator;
import com.company.product.services.settings.core.SettingsService;
import com.company.product.services.settings.core.events.SettingChangedEvent;
import com.company.product.services.transporter.transporterHost.model.RuntimeInfo;
import com.company.product.services.transporter.transporterHost.model.TransporterHost;
import com.company.product.services.util.logging.Alerter;
import com.company.product.services.util.version.VersionService;

import java.util.List;

import javax.annotation.PostConstruct;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Service;

@Service
public class TransporterVersionService {

    @Autowired
    @Qualifier("SettingsService")
    private SettingsService settingsService;
    @Autowired
    @Qualifier("AlerterTransporter")
    private Alerter alerter;

    // Whether transporters older or newer than the supported range are allowed
    private static volatile boolean allowOldTransporters = false;
    private static volatile boolean allowNewTransporters = false;

    // Min/Max supported versions; the minimum defaults to the product version
    private static volatile String transporterMinimumVersion;
    private static volatile String transporterMaximumVersion;

    public TransporterVersionService() {
    }

    @PostConstruct
    public void init() {
        // Registers onSettingChanged first, then loads the current flags as the master system
        // account.
        alerter.addListenersForInstance(this);

        new RunAsClosure() {
            @Override
            public <T> T execute() throws Exception {
                initializeSettings();
                return null;
            }
        }.runAsMasterSystemNoException();
    }

    @EventListener
    private void onSettingChanged(SettingChangedEvent event) {
        // Only changes seen in the master tenant context touch the flags, which are static and
        // shared by every tenant.
        if (!MultitenancyInfoService.isMasterTenant()) {
            return;
        }

        if ("system.transporter.allow.old".equals(event.getName())) {
            // Boolean.parseBoolean yields false for null or for anything other than a
            // case-insensitive "true".
            allowOldTransporters = Boolean.parseBoolean(event.getNewValue());
        } else if ("system.transporter.allow.new".equals(event.getName())) {
            allowNewTransporters = Boolean.parseBoolean(event.getNewValue());
        }
    }

    private void initializeSettings() {
        try {
            // Values come back in the order the names are passed: index 0 is allow.old, index 1 is
            // allow.new. A failure is logged, and any flag not yet assigned keeps its previous
            // value.
            List<String> values = settingsService.getValues("system.transporter.allow.old", "system.transporter.allow.new");
            allowOldTransporters = Boolean.parseBoolean(values.get(0));
            allowNewTransporters = Boolean.parseBoolean(values.get(1));
            alerter.l7info("services.transporter.version.allow.old.new", allowOldTransporters, allowNewTransporters,
                    "system.transporter.allow.old", "system.transporter.allow.new");
        }
        catch (Exception e) {
            alerter.error(e);
        }
    }

    /**
     * True only when allowOldTransporters is off, the host reports a runtime version, and that
     * version compares below the minimum; the last compare argument is 4 for hosts that can be
     * upgraded and 3 otherwise.
     */
    public static boolean isOutdated(TransporterHost transporterHost) {
        if (allowOldTransporters) {
            return false;
        }

        RuntimeInfo runtimeInfo = transporterHost.getRuntimeInfo();

        if (runtimeInfo == null) {
            return false;
        }

        String version = runtimeInfo.getVersion();
        boolean canUpgrade = transporterHost.canBeUpgraded();
        return version != null && VersionComparator.compare(version, getTransporterMinimumVersionStatic(),
                canUpgrade ? 4 : 3) < 0;
    }

    /**
     * Like isOutdated, but forceUpgrade bypasses the allow-old override. Example:
     * allowOldTransporters true with forceUpgrade true still runs the comparison; with
     * forceUpgrade false it returns false.
     */
    public static boolean isOutdatedV2(TransporterHost transporterHost, boolean forceUpgrade) {
        if (allowOldTransporters && !forceUpgrade) {
            return false;
        }

        RuntimeInfo runtimeInfo = transporterHost.getRuntimeInfo();

        if (runtimeInfo == null) {
            return false;
        }

        String version = runtimeInfo.getVersion();
        boolean canUpgrade = transporterHost.canBeUpgraded();
        return version != null && VersionComparator.compare(version, getTransporterMinimumVersionStatic(),
                canUpgrade ? 4 : 3) < 0;
    }

    /**
     * String form of the outdated check: always passes 3 to compare, and gives false for a null
     * version.
     */
    public static boolean isOutdated(String version) {
        if (allowOldTransporters) {
            return false;
        }

        return version != null && VersionComparator.compare(version, getTransporterMinimumVersionStatic(), 3) < 0;
    }

    /**
     * True only when allowNewTransporters is off, the host has a runtime version, and that version
     * compares above the maximum.
     */
    public static boolean isTooNew(TransporterHost transporterHost) {
        if (allowNewTransporters) {
            return false;
        }

        RuntimeInfo runtimeInfo = transporterHost.getRuntimeInfo();

        if (runtimeInfo == null) {
            return false;
        }

        String version = runtimeInfo.getVersion();
        return version != null && VersionComparator.compare(version, transporterMaximumVersion, 3) > 0;

    }

    /**
     * String form of the too-new check; a null version gives false.
     */
    public static boolean isTooNew(String version) {
        if (allowNewTransporters) {
            return false;
        }

        return version != null && VersionComparator.compare(version, transporterMaximumVersion, 3) > 0;
    }

    /**
     * An instance method that writes static fields, so the new range applies to every caller of
     * the static checks.
     */
    public void setTransporterMinMaxVersion(String transporterMinimumVersion, String transporterMaximumVersion) {
        TransporterVersionService.transporterMinimumVersion = transporterMinimumVersion;
        TransporterVersionService.transporterMaximumVersion = transporterMaximumVersion;
    }

    public String getTransporterMinimumVersion() {
        return getTransporterMinimumVersionStatic();
    }

    private static String getTransporterMinimumVersionStatic() {

        // With no minimum set, the product version is stored here and stays in use until
        // setTransporterMinMaxVersion replaces it.
        if (transporterMinimumVersion == null) {
            transporterMinimumVersion = VersionService.getProductVersion().getVersion();
        }

        return transporterMinimumVersion;
    }

    public String getTransporterMaximumVersion() {
        return transporterMaximumVersion;
    }
}
