/*
 * Builds permission tables once, in static initializers that run in textual order. Shared view
 * groups come first, manage groups extend them through concat, and the first static block then
 * assembles the mapping from role permissions. A second block gathers every internal permission
 * into an ordered set. The sources are the all-users defaults, both mappings and a fixed extra
 * list. From that set it builds the full list and the system user's authority map. The public maps
 * and lists are wrapped as unmodifiable, and nothing is reassigned after class loading.
 */
package com.company.product.services.authentication.core;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.springframework.security.core.authority.SimpleGrantedAuthority;

/**
 * Permissions. A role holds role permissions ({@code <AREA>__FULL_ACCESS}, {@code __VIEW_ONLY},
 * {@code __NO_ACCESS}, {@code __CUSTOM}); a session gets the internal permissions that the services
 * check, mapped from the role permissions by {@link #permissionsMapping}.
 */
public final class AuthenticationConstants {

    /**
     * Only static members, so no instances.
     */
    private AuthenticationConstants() {
    }

    // ------------------------------------------------------------------ internal permission groups

    private static final List<String> JOB_VIEW = Arrays.asList(
            "PERMISSION_ACCESS_JOB", "PERMISSION_QUERY_JOB", "PERMISSION_LIST_JOB_SAVEPOINTS", "PERMISSION_VIEW_CALENDAR",
            "PERMISSION_VIEW_ACTIVITY", "PERMISSION_LIST_RE_IP_RULES", "PERMISSION_VIEW_BASIC_INVENTORY",
            "PERMISSION_VIEW_REPOSITORIES_INFO", "PERMISSION_VIEW_GLOBAL_SEARCH", "PERMISSION_ACCESS_OVERVIEW",
            "PERMISSION_VIEW_TAPE_BACKUP");

    /**
     * JOB_VIEW must stay declared above this line: static fields initialize in textual order, and
     * a list read before its initializer ran would still be null, making concat throw. The result
     * is JOB_VIEW followed by three manage permissions.
     */
    private static final List<String> JOB_MANAGE = concat(JOB_VIEW, Arrays.asList(
            "PERMISSION_MANAGE_GROUP", "PERMISSION_MANAGE_RE_IP_RULES", "PERMISSION_REMOVE_RE_IP_RULES"));

    /**
     * Carries no view permissions of its own; the recovery role puts JOB_VIEW in front of it.
     */
    private static final List<String> RECOVERY = Arrays.asList(
            "PERMISSION_RUN_FLR", "PERMISSION_RUN_DISK_MOUNT", "PERMISSION_RUN_BACKUP_EXPORT", "PERMISSION_RUN_OFFICE365_RECOVERY",
            "PERMISSION_RUN_OLR_MS_AD", "PERMISSION_RUN_OLR_MS_EXCHANGE", "PERMISSION_RUN_OLR_MS_SQL");

    /**
     * Shared by both monitoring role permissions; full access adds one edit permission.
     */
    private static final List<String> MONITORING_VIEW = Arrays.asList("PERMISSION_ACCESS_MONITORING", "PERMISSION_VIEW_MONITORING");

    /**
     * Shares PERMISSION_VIEW_BASIC_INVENTORY with JOB_VIEW; such repeats across groups are kept
     * here and collapse only in the set built at the end.
     */
    private static final List<String> INVENTORY_VIEW = Arrays.asList(
            "PERMISSION_SHOW_CONFIGURATION_INVENTORY", "PERMISSION_VIEW_DI", "PERMISSION_VIEW_VMWARE_DI", "PERMISSION_VIEW_AWS_DI",
            "PERMISSION_VIEW_OFFICE365_DI", "PERMISSION_VIEW_S3_COMPATIBLE_DI", "PERMISSION_VIEW_BACKBLAZE_ENTITY",
            "PERMISSION_VIEW_BASIC_INVENTORY", "PERMISSION_VIEW_GLOBAL_SEARCH_INVENTORY");

    /**
     * The view list plus the manage permissions for the same discovery item kinds.
     */
    private static final List<String> INVENTORY_MANAGE = concat(INVENTORY_VIEW, Arrays.asList(
            "PERMISSION_MANAGE_DI", "PERMISSION_MANAGE_VMWARE_DI", "PERMISSION_MANAGE_AWS_DI", "PERMISSION_MANAGE_OFFICE365_DI",
            "PERMISSION_MANAGE_S3_COMPATIBLE_DI"));

    private static final List<String> TRANSPORTER_VIEW = Arrays.asList("PERMISSION_VIEW_TRANSPORTERS", "PERMISSION_VIEW_GLOBAL_SEARCH_TRANSPORTERS");

    /**
     * The two view permissions plus the single manage one, in that order.
     */
    private static final List<String> TRANSPORTER_MANAGE = concat(TRANSPORTER_VIEW, Collections.singletonList("PERMISSION_MANAGE_TRANSPORTERS"));

    /**
     * Shares PERMISSION_VIEW_REPOSITORIES_INFO with JOB_VIEW, just as TAPE_VIEW shares
     * PERMISSION_VIEW_TAPE_BACKUP.
     */
    private static final List<String> REPOSITORY_VIEW = Arrays.asList(
            "PERMISSION_SHOW_CONFIGURATION_REPOSITORIES", "PERMISSION_VIEW_REPOSITORIES", "PERMISSION_VIEW_REPOSITORIES_INFO",
            "PERMISSION_VIEW_GLOBAL_SEARCH_REPOSITORIES");

    private static final List<String> REPOSITORY_MANAGE = concat(REPOSITORY_VIEW, Collections.singletonList("PERMISSION_MANAGE_REPOSITORIES"));

    private static final List<String> TAPE_VIEW = Arrays.asList(
            "PERMISSION_SHOW_CONFIGURATION_TAPE", "PERMISSION_VIEW_TAPE_BACKUP", "PERMISSION_VIEW_TAPE_CARTRIDGE", "PERMISSION_VIEW_TAPE_DEVICE",
            "PERMISSION_VIEW_TAPE_DRIVE", "PERMISSION_VIEW_TAPE_LIBRARY", "PERMISSION_VIEW_TAPE_LOCATION", "PERMISSION_VIEW_TAPE_MEDIA_POOL");

    /**
     * Adds management only for drives, libraries, locations and media pools; cartridges and
     * devices stay view-only.
     */
    private static final List<String> TAPE_MANAGE = concat(TAPE_VIEW, Arrays.asList(
            "PERMISSION_MANAGE_TAPE_DRIVE", "PERMISSION_MANAGE_TAPE_LIBRARY", "PERMISSION_MANAGE_TAPE_LOCATION", "PERMISSION_MANAGE_TAPE_MEDIA_POOL"));

    private static final List<String> GENERAL_VIEW = Arrays.asList(
            "PERMISSION_ACCESS_CONFIGURATION_GENERAL", "PERMISSION_VIEW_EMAIL_SETTINGS", "PERMISSION_VIEW_EVENTS", "PERMISSION_VIEW_BRANDING",
            "PERMISSION_VIEW_LICENSE", "PERMISSION_VIEW_SSL_CERTIFICATE_CONFIGURATION", "PERMISSION_VIEW_CERTIFICATES",
            "PERMISSION_VIEW_SELF_BACKUP", "PERMISSION_VIEW_SELF_BACKUP_STATE", "PERMISSION_VIEW_LIVE_CHAT_CONFIGURATION",
            "PERMISSION_PRODUCT_UPDATE_CHECK");

    /**
     * Full access to the general section: the view list plus every settings, certificate, license
     * and self-backup management permission.
     */
    private static final List<String> GENERAL_MANAGE = concat(GENERAL_VIEW, Arrays.asList(
            "PERMISSION_MANAGE_SETTINGS", "PERMISSION_MANAGE_USER_SETTINGS", "PERMISSION_MANAGE_EMAIL_SETTINGS",
            "PERMISSION_CHECK_EMAIL_CONFIGURATION", "PERMISSION_TEST_EMAIL_CONFIGURATION", "PERMISSION_MANAGE_EXPERT_SETTINGS",
            "PERMISSION_MANAGE_EVENTS", "PERMISSION_MANAGE_BRANDING", "PERMISSION_PROCESS_IMAGES", "PERMISSION_MANAGE_LICENSE",
            "PERMISSION_MANAGE_SSL_CERTIFICATE_CONFIGURATION", "PERMISSION_MANAGE_CERTIFICATES", "PERMISSION_MANAGE_SELF_BACKUP",
            "PERMISSION_CALL_HOME_EVENT_USE", "PERMISSION_SHOW_LIVE_CHAT", "PERMISSION_APTARE_REPORT_GENERATION"));

    /**
     * Copies the first list, then the second, into a new list, keeping order and duplicates, and
     * wraps the copy as unmodifiable.
     */
    private static List<String> concat(List<String> first, List<String> second) {
        List<String> all = new ArrayList<>(first);
        all.addAll(second);
        return Collections.unmodifiableList(all);
    }

    /**
     * Example: manageJob("BACKUP", "OPTIONS") gives JOB_VIEW followed by
     * PERMISSION_MANAGE_BACKUP_JOB and PERMISSION_EDIT_BACKUP_JOB_OPTIONS. With no edits, only the
     * manage permission is added.
     */
    private static List<String> manageJob(String name, String... edits) {
        List<String> all = new ArrayList<>();
        all.add("PERMISSION_MANAGE_" + name + "_JOB");
        for (String edit : edits) {
            all.add("PERMISSION_EDIT_" + name + "_JOB_" + edit);
        }
        return concat(JOB_VIEW, all);
    }

    // ------------------------------------------------------------------ role permissions

    /**
     * Internal permissions granted by each role permission.
     */
    public static final Map<String, List<String>> permissionsMapping;

    static {
        // A HashMap, so iteration over the entries has no fixed order; the order of
        // defaultListPermissions after the defaults depends on it.
        Map<String, List<String>> m = new HashMap<>();
        m.put("PERMISSION_JOB__FULL_ACCESS", JOB_MANAGE);
        m.put("PERMISSION_JOB__VIEW_ONLY", JOB_VIEW);
        m.put("PERMISSION_JOB_BACKUP__FULL_ACCESS", manageJob("BACKUP", "OPTIONS"));
        m.put("PERMISSION_JOB_BACKUP_COPY__FULL_ACCESS", manageJob("BACKUP_COPY", "OPTIONS"));
        m.put("PERMISSION_JOB_REPLICATION__FULL_ACCESS", manageJob("REPLICATION", "OPTIONS", "NETWORK", "RE_IP"));
        m.put("PERMISSION_JOB_FAILOVER_TO_REPLICA__FULL_ACCESS", manageJob("FAILOVER_TO_REPLICA", "OPTIONS", "NETWORK", "RE_IP"));
        m.put("PERMISSION_JOB_REPLICA_FAILBACK__FULL_ACCESS", manageJob("REPLICA_FAILBACK", "OPTIONS", "NETWORK", "RE_IP"));
        m.put("PERMISSION_JOB_FLASH_BOOT__FULL_ACCESS", manageJob("FLASH_BOOT", "OPTIONS"));
        m.put("PERMISSION_JOB_FULL_RECOVERY__FULL_ACCESS", manageJob("FULL_RECOVERY", "OPTIONS"));
        m.put("PERMISSION_JOB_SITE_RECOVERY__FULL_ACCESS", manageJob("SITE_RECOVERY", "OPTIONS", "NETWORK", "RE_IP", "ACTIONS"));
        m.put("PERMISSION_JOB_ORACLE_DATABASE_RECOVERY__FULL_ACCESS", manageJob("ORACLE_DATABASE_RECOVERY", "OPTIONS"));
        m.put("PERMISSION_JOB_FROM_TAPE_TO_BACKUP_RECOVERY__FULL_ACCESS", manageJob("FROM_TAPE_TO_BACKUP_RECOVERY", "OPTIONS"));
        m.put("PERMISSION_JOB_REAL_TIME_REPLICATION__FULL_ACCESS", manageJob("REAL_TIME_REPLICATION", "OPTIONS", "NETWORK", "RE_IP"));
        // Grants exactly the same list as the general job view-only permission.
        m.put("PERMISSION_JOB_REAL_TIME_REPLICATION__VIEW_ONLY", JOB_VIEW);
        m.put("PERMISSION_JOB_RECOVERY__FULL_ACCESS", concat(JOB_VIEW, RECOVERY));
        m.put("PERMISSION_MONITORING__FULL_ACCESS", concat(MONITORING_VIEW, Collections.singletonList("PERMISSION_EDIT__MONITORING")));
        m.put("PERMISSION_MONITORING__VIEW_ONLY", MONITORING_VIEW);
        m.put("PERMISSION_CONF_GENERAL__FULL_ACCESS", GENERAL_MANAGE);
        m.put("PERMISSION_CONF_GENERAL__VIEW_ONLY", GENERAL_VIEW);
        // Custom access to the general section grants only entry to it; the settings themselves
        // come from the more specific role permissions.
        m.put("PERMISSION_CONF_GENERAL__CUSTOM", Collections.singletonList("PERMISSION_ACCESS_CONFIGURATION_GENERAL"));
        m.put("PERMISSION_CONF_GENERAL_USER_MANAGEMENT__FULL_ACCESS",
                Arrays.asList("PERMISSION_VIEW_USER_MANAGEMENT", "PERMISSION_MANAGE_USER_MANAGEMENT", "PERMISSION_MANAGE_USERS"));
        m.put("PERMISSION_CONF_GENERAL_USER_MANAGEMENT__VIEW_ONLY", Collections.singletonList("PERMISSION_VIEW_USER_MANAGEMENT"));
        m.put("PERMISSION_CONF_GENERAL_EXTERNAL_DATABASE__FULL_ACCESS", Collections.singletonList("PERMISSION_VIEW_EXTERNAL_DATABASE"));
        m.put("PERMISSION_CONF_GENERAL_OTHER_SETTINGS_DIRECTOR_SERVICE_REBOOT__FULL_ACCESS", Collections.singletonList("PERMISSION_DIRECTOR_SERVICE_REBOOT"));
        m.put("PERMISSION_CONF_INVENTORY__FULL_ACCESS", INVENTORY_MANAGE);
        m.put("PERMISSION_CONF_INVENTORY__VIEW_ONLY", INVENTORY_VIEW);
        m.put("PERMISSION_CONF_TRANSPORTER__FULL_ACCESS", TRANSPORTER_MANAGE);
        m.put("PERMISSION_CONF_TRANSPORTER__VIEW_ONLY", TRANSPORTER_VIEW);
        m.put("PERMISSION_CONF_REPOSITORY__FULL_ACCESS", REPOSITORY_MANAGE);
        m.put("PERMISSION_CONF_REPOSITORY__VIEW_ONLY", REPOSITORY_VIEW);
        m.put("PERMISSION_CONF_TAPE__FULL_ACCESS", TAPE_MANAGE);
        m.put("PERMISSION_CONF_TAPE__VIEW_ONLY", TAPE_VIEW);
        m.put("PERMISSION_CONF_RU_CRE_SCAN_SERVERS__FULL_ACCESS",
                Arrays.asList("PERMISSION_LIST_SCAN_SERVERS", "PERMISSION_MANAGE_SCAN_SERVERS", "PERMISSION_REMOVE_SCAN_SERVERS"));
        m.put("PERMISSION_CONF_RU_CRE_SCAN_SERVERS__VIEW_ONLY", Collections.singletonList("PERMISSION_LIST_SCAN_SERVERS"));
        // Assigned last, after every entry is put, so the final field is never seen half-filled.
        permissionsMapping = Collections.unmodifiableMap(m);
    }

    /**
     * Internal permissions that a role permission grants only to users of the master tenant.
     */
    public static final Map<String, List<String>> permissionsMTMapping = Collections.singletonMap(
            "PERMISSION_CONF_GENERAL__FULL_ACCESS", Arrays.asList(
                    "PERMISSION_MANAGE_MSP", "PERMISSION_MANAGE_SYSTEM_MIGRATION", "PERMISSION_MANAGE_PRODUCT_AUTO_UPDATE"));

    /**
     * Internal permissions of every logged-in user.
     */
    public static final List<String> defaultPermissionsForAllUsers = Collections.unmodifiableList(Arrays.asList(
            "PERMISSION_USER", "PERMISSION_RUN_BASIC_USER_OPERATIONS", "PERMISSION_USE_2FA_DURING_LOGIN", "PERMISSION_USE_UI_LOGGING",
            "PERMISSION_VIEW_LICENSE_INFO"));

    /**
     * Internal permissions of a user whose second factor is still pending.
     */
    public static final List<String> defaultPermissionsForAllUsersBeforeCompletedTwoFa = Collections.unmodifiableList(Arrays.asList(
            "PERMISSION_USE_2FA_DURING_LOGIN", "PERMISSION_USE_UI_LOGGING"));

    /**
     * Every internal permission, as the web client knows them.
     */
    public static final List<String> defaultListPermissions;

    /**
     * Authorities of the system user: every internal permission.
     */
    public static final Map<String, SimpleGrantedAuthority> defaultAuthoritiesMap;

    static {
        // The all-users defaults come first. They also contain every permission of the
        // before-second-factor list. The LinkedHashSet drops repeats, so
        // PERMISSION_VIEW_BASIC_INVENTORY, found in both JOB_VIEW and INVENTORY_VIEW, is listed
        // once.
        Set<String> all = new LinkedHashSet<>(defaultPermissionsForAllUsers);
        // Reads permissionsMapping and, on the next line, permissionsMTMapping, so both must stay
        // declared above this block.
        permissionsMapping.values().forEach(all::addAll);
        permissionsMTMapping.values().forEach(all::addAll);
        // Permissions that no role permission maps to, added so that they still appear in the full
        // list and among the system user's authorities.
        all.addAll(Arrays.asList("PERMISSION_MASTER_TENANT", "PERMISSION_VIEW_TENANTS", "PERMISSION_SHOW_TENANTS",
                "PERMISSION_SHOW_TENANT_ADDRESS_BAR", "PERMISSION_MANAGE_TENANTS", "PERMISSION_EDIT_TENANTS",
                "PERMISSION_SEND_CRM_BUNDLE", "PERMISSION_SEND_USAGE_BUNDLE"));
        // The set's insertion order is frozen into the list.
        defaultListPermissions = Collections.unmodifiableList(new ArrayList<>(all));
        Map<String, SimpleGrantedAuthority> authorities = new HashMap<>();
        // One authority per permission, keyed by the permission's own string.
        for (String permission : all) {
            authorities.put(permission, new SimpleGrantedAuthority(permission));
        }
        defaultAuthoritiesMap = Collections.unmodifiableMap(authorities);
    }
}
