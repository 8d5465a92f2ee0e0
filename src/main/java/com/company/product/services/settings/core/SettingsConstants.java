/*
 * Names every settings key as a String constant and builds three default tables from those keys:
 * an eager list, an expert list and a per-user list of SettingMetadata entries. Each entry pairs a
 * key with a default value and, when made by a WithRemote factory, an access level. While the
 * class initializes, each list is copied into a HashMap keyed by the entry's getName(); static
 * fields initialize in textual order, so every map must stay below the list it reads. Many keys
 * appear in both the eager and the expert list with equal defaults, often via createNoRemote in
 * one and createWithRemote with RW in the other, so changing a default in one list leaves the
 * other untouched. Some constants have no entry in any list, and STOP is the only field declared
 * as Integer.
 */
package com.company.product.services.settings.core;

import com.company.product.constants.CommonConstants;
import com.company.product.services.hypervisor.interfaces.Storage;
import com.company.product.services.settings.core.model.SettingMetadata;
import com.company.product.utils.CommonUtils;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import static com.company.product.constants.CommonConstants.MAP_NEW_SOURCE_ITEM_SCOPE;
import static com.company.product.constants.CommonConstants.SMTP_CONNECTION_ENCRYPTION;
import static com.company.product.constants.CommonConstants.SMTP_LOCAL_HOST_MODE;
import static com.company.product.constants.CommonConstants.SMTP_TLS_VERSION;
import static com.company.product.constants.CommonConstants.VO_PROCESSING_TYPE;
import static com.company.product.services.backup.repository.model.BackupRepository.DATA_STORAGE_TYPE.INCREMENTAL_WITH_FULL_BACKUPS;
import static com.company.product.services.backup.repository.model.BackupRepository.TYPE.LOCAL;
import static com.company.product.services.settings.core.model.SettingMetadata.createNoRemote;
import static com.company.product.services.settings.core.model.SettingMetadata.createPasswordWithRemote;
import static com.company.product.services.settings.core.model.SettingMetadata.createWithRemote;
import static com.company.product.utils.CollectionUtils.arl;

/**
 * Class with all constants used for settings.
 *
 */
public class SettingsConstants {

    // Debug mode settings
    public static final String SYSTEM_DEBUG_MODE_ENABLED = "system.debug.mode.enabled";
    /**
     * Eager default 0 through createWithRemote with RW; the expert list repeats the same value and
     * access.
     */
    public static final String SYSTEM_DEBUG_MODE_ENABLED_RESET_IN = "system.debug.mode.enabled.reset.in";
    /**
     * Defaults to false with RW in both the eager and the expert list.
     */
    public static final String SYSTEM_DEBUG_MODE_LOG_PASSWORDS = "system.debug.mode.log.passwords";
    /**
     * Defaults to false with RW in both the eager and the expert list.
     */
    public static final String SYSTEM_DEBUG_MODE_LOG_API_REQUESTS = "system.debug.mode.log.api.requests";
    /**
     * Defaults to false with RW in both the eager and the expert list; it is the last of the five
     * debug mode keys.
     */
    public static final String SYSTEM_DEBUG_MODE_LOG_SOCKET_REQUESTS = "system.debug.mode.log.socket.requests";

    /**
     * Eager default 3600, written as a bare literal, with RW access; this key has no expert entry.
     */
    public static final String SYSTEM_INVENTORY_DISCOVERY_FREQ = "system.discovery.frequency";
    /**
     * Eager default 3600 with RW access, the same figure as the inventory and transporter
     * frequencies; no expert entry.
     */
    public static final String SYSTEM_BACKUP_DISCOVERY_FREQ = "system.backup.discovery.frequency";
    /**
     * Eager default 3600 with RW access; no expert entry.
     */
    public static final String SYSTEM_TRANSPORTER_DISCOVERY_FREQ = "system.transporter.discovery.frequency";
    /**
     * Eager entry uses createNoRemote with 24 * 60 * 60 = 86400, while the expert list gives the
     * same 86400 through createWithRemote with RW.
     */
    public static final String SYSTEM_DELETED_USERS_GROUPS_REMOVE_FREQ = "system.deleted.users.groups.remove.frequency";
    /**
     * Eager default 3600 with RW access, listed far down the eager list next to the other tape
     * keys instead of with the discovery frequencies.
     */
    public static final String SYSTEM_TAPE_DISCOVERY_FREQ = "system.tape.discovery.frequency";
    /**
     * Eager default false with RW access; no expert entry.
     */
    public static final String SYSTEM_TRANSPORTER_DISCOVERY_BEFORE_JOB_RUN = "system.transporter.discovery.before.job.run";

    // System localization settings
    public static final String SYSTEM_CLOCK_FORMAT = "system.clock.format";
    /**
     * Default comes from CommonUtils.getDefaultShortDateFormat(), which runs once while this class
     * initializes, so a failure there fails class initialization.
     */
    public static final String SYSTEM_SHORT_DATE_FORMAT = "system.short.date.format";
    /**
     * Default comes from CommonUtils.getDefaultLongDateFormat(), evaluated once at class
     * initialization; RW access.
     */
    public static final String SYSTEM_LONG_DATE_FORMAT = "system.long.date.format";
    /**
     * Default comes from CommonUtils.getDefaultFirstDayOfWeek(), evaluated once at class
     * initialization; RW access.
     */
    public static final String SYSTEM_FIRST_DAY_OF_WEEK = "system.first.day.of.week";
    /**
     * Default comes from CommonUtils.getDefaultDecimalSymbol(), evaluated once at class
     * initialization; RW access.
     */
    public static final String SYSTEM_DECIMAL_SYMBOL = "system.decimal.symbol";
    /**
     * Default is the literal String "AUTOMATIC_DETECTION" rather than a zone identifier; RW
     * access.
     */
    public static final String SYSTEM_DEFAULT_TIMEZONE = "system.default.timezone";
    /**
     * Registered through createNoRemote with a null default.
     */
    public static final String SYSTEM_LOCALIZATION_DEFAULT_LOCALIZATION_MODULE_IDENTIFIER = "system.localization.default.localization.module.identifier";

    // System email settings
    public static final String SYSTEM_EMAIL_HOST = "system.email.host";
    /**
     * Eager default null with RW access.
     */
    public static final String SYSTEM_EMAIL_USER = "system.email.user";
    /**
     * Registered through createPasswordWithRemote with a null default and RW access, the only
     * entry in all three lists made by that factory.
     */
    public static final String SYSTEM_EMAIL_PASS = "system.email.pass";
    /**
     * Eager default null with RW access.
     */
    public static final String SYSTEM_EMAIL_FROM = "system.email.from";
    /**
     * Eager default null with RW access.
     */
    public static final String SYSTEM_EMAIL_TO = "system.email.to";
    /**
     * Eager default 25 with RW access.
     */
    public static final String SYSTEM_EMAIL_PORT = "system.email.port";
    /**
     * Default is the enum constant SMTP_CONNECTION_ENCRYPTION.NONE rather than a Boolean, so
     * readers of this key receive that enum type.
     */
    public static final String SYSTEM_EMAIL_SSL = "system.email.ssl";
    /**
     * Registered through createNoRemote with default false.
     */
    public static final String SYSTEM_EMAIL_ATTACH_PDF = "system.email.attach.pdf";
    /**
     * Registered through createNoRemote with default false.
     */
    public static final String SYSTEM_EMAIL_ATTACH_CSV = "system.email.attach.csv";
    /**
     * Eager default null with access R, one of the few R entries among the email keys.
     */
    public static final String SYSTEM_EMAIL_SEND_JOB_REPORTS = "system.email.send.job.reports";
    /**
     * Eager default null with access R, matching SYSTEM_EMAIL_SEND_JOB_REPORTS.
     */
    public static final String SYSTEM_EMAIL_JOB_REPORT_RECIPIENT_LIST = "system.email.job.report.recipient.list";
    /** Defines if user want to automatically send scheduled reports. */
    public static final String SYSTEM_EMAIL_SEND_SCHEDULED_OVERVIEW_REPORTS =
            "system.email.send.scheduled.reports";
    /** List of emails which will receive scheduled reports email. */
    public static final String SYSTEM_EMAIL_SCHEDULED_OVERVIEW_REPORT_RECIPIENT_LIST =
            "system.email.scheduled.report.recipient.list";

    /** Defines if user want to automatically send scheduled protection coverage reports. */
    public static final String SYSTEM_EMAIL_SEND_SCHEDULED_PROTECTION_COVERAGE_REPORTS =
            "system.email.send.scheduled.protection.coverage.reports";
    /** List of emails which will receive scheduled protection coverage reports email. */
    public static final String SYSTEM_EMAIL_SCHEDULED_PROTECTION_COVERAGE_REPORT_RECIPIENT_LIST =
            "system.email.scheduled.protection.coverage.report.recipient.list";

    /** Defines if user want to automatically send scheduled failed item protection reports */
    public static final String SYSTEM_EMAIL_SEND_SCHEDULED_FAILED_ITEM_PROTECTION_REPORTS =
            "system.email.send.scheduled.failed.item.protection.reports";
    /** List of emails which will receive scheduled failed item protection reports email. */
    public static final String SYSTEM_EMAIL_SEND_SCHEDULED_FAILED_ITEM_PROTECTION_REPORT_RECIPIENT_LIST =
            "system.email.scheduled.failed.item.protection.report.recipient.list";
    /**
     * Time configuration for the prior time option in the failed item protection report send settings
     */
    public static final String SYSTEM_EMAIL_SEND_SCHEDULED_FAILED_ITEM_PROTECTION_REPORT_PRIOR_TIME =
            "system.email.scheduled.failed.item.protection.report.prior.time";
    /**
     * Time type for prior time which were saved for the failed item protection report send settings
     */
    public static final String SYSTEM_EMAIL_SEND_SCHEDULED_FAILED_ITEM_PROTECTION_REPORT_TIME_TYPE =
            "system.email.scheduled.failed.item.protection.report.time.type";

    /** Defines when scheduled reports will be started to send to the specified recipients. */
    public static final String SYSTEM_EMAIL_SCHEDULED_REPORT_SCHEDULE =
            "system.email.scheduled.report.schedule";

    /** Defines when scheduled reports last started. */
    public static final String SYSTEM_EMAIL_SCHEDULED_REPORT_LAST_RUN =
            "system.email.scheduled.report.last.run";
    /**
     * Registered through createNoRemote with default false.
     */
    public static final String SYSTEM_EMAIL_SEND_ERRORS = "system.email.send.errors";
    /**
     * Registered through createNoRemote with default false.
     */
    public static final String SYSTEM_EMAIL_SEND_WARNINGS = "system.email.send.warnings";
    /**
     * Registered through createNoRemote with a null default.
     */
    public static final String SYSTEM_EMAIL_RECIPIENT_LIST = "system.email.recipient.list";
    /**
     * Eager entry uses createNoRemote with SMTP_LOCAL_HOST_MODE.DEFAULT; the expert list gives the
     * same default through createWithRemote with RW, and the enum shares its simple name with the
     * statically imported type.
     */
    public static final String SYSTEM_EMAIL_SMTP_LOCAL_HOST_MODE = "system.email.smtp.localhost.mode";
    /**
     * Eager createNoRemote with null; the expert entry uses createWithRemote with null and RW.
     */
    public static final String SYSTEM_EMAIL_SMTP_LOCAL_HOST_NAME = "system.email.smtp.localhost.name";
    /**
     * Eager createNoRemote with SMTP_TLS_VERSION.DEFAULT; the expert entry carries the same enum
     * default through createWithRemote with RW.
     */
    public static final String SYSTEM_EMAIL_SMTP_TLS_VERSION = "system.email.smtp.tls.version";
    /**
     * Registered through createNoRemote with default true, the only Boolean email notification key
     * that starts enabled.
     */
    public static final String SYSTEM_EMAIL_LIMIT_NOTIFICATION = "system.email.limit.notification";
    /**
     * Default is the String "10", not an Integer, so readers must parse it.
     */
    public static final String SYSTEM_EMAIL_NOTIFICATION_FREQUENCY = "system.email.notification.frequency";
    /**
     * Default is the String "3", stored as text like the notification frequency.
     */
    public static final String SYSTEM_EMAIL_NOTIFICATIONS_PER_HOUR = "system.email.notifications.per.hour";
    /**
     * Default is the Integer 0, so a fresh install starts with no notifications counted in the
     * current hour.
     */
    public static final String SYSTEM_EMAIL_NOTIFICATIONS_IN_CURRENT_HOUR = "system.email.notifications.in.current.hour";
    /**
     * Registered through createNoRemote with a null default.
     */
    public static final String SYSTEM_EMAIL_LAST_CREATION_DATETIME = "system.email.last.creation.datetime";
    /**
     * Default 0 through createNoRemote, an Integer starting point for the highest event id seen.
     */
    public static final String SYSTEM_EMAIL_LAST_MAX_EVENT_ID = "system.email.last.max.event.id";
    /**
     * Default 0 through createNoRemote, kept apart from SYSTEM_EMAIL_LAST_MAX_EVENT_ID.
     */
    public static final String SYSTEM_EMAIL_LAST_MAX_CRITICAL_EVENT_ID = "system.email.last.max.critical.event.id";
    /**
     * Eager createNoRemote with null; the expert list gives it createWithRemote with null and RW.
     */
    public static final String SYSTEM_EMAIL_NOTIFICATIONS_SKIP_EVENT_LIST = "system.email.notifications.skip.event.list";

    // System backup settings.
    public static final String SYSTEM_DATABASE_SCHEDULED_BACKUP_MAX_COUNT =
            "system.database.scheduled.backup.max.count";
    /**
     * Default is the relative path "userdata", given by createNoRemote in the eager list and by
     * createWithRemote with RW in the expert list; the branding paths share the same prefix.
     */
    public static final String SYSTEM_DATABASE_SCHEDULED_BACKUP_PATH =
            "system.database.scheduled.backup.path";

    // System transporter settings.
    public static final String SYSTEM_TRANSPORTER_INFO_SCREEN_SEEN =
            "system.transporter.info.screen.seen";
    // Defines if transporter should be created automatically.
    public static final String SYSTEM_TRANSPORTER_ONBOARD_AUTO_CREATE =
            "system.transporter.onboard.auto.create";
    // Defines the max onboard load for an onboard host.
    public static final String SYSTEM_TRANSPORTER_DEFAULT_MAX_ONBOARD_LOAD =
            "system.transporter.default.max.onboard.load";
    // Defines the password for an onboard host.
    public static final String SYSTEM_TRANSPORTER_ONBOARD_MASTER_PASSWORD =
            "system.transporter.onboard.master.password";
    // Defines if agent injection should skip VC redistributable installation.
    public static final String SYSTEM_TRANSPORTER_AGENT_INJECTION_SKIP_VC_REDIST =
            "system.transporter.agent.injection.skip.vc.redist";
    // Defines if load should timeout if in created state up to x hours.
    public static final String SYSTEM_TRANSPORTER_LOAD_MAX_TIME_CREATED_STATE =
            "system.transporter.load.max.time.created.state.hours";
    // Defines the max variation to which a new load path can cost more than an old one to prefer the old load path. (2 cases)
    public static final String SYSTEM_TRANSPORTER_LOAD_PATH_COST_VARIATION_PERCENT =
            "system.transporter.load.path.cost.variation.percent";
    /**
     * Eager default false with RW access; no expert entry.
     */
    public static final String SYSTEM_TRANSPORTER_ACCEPT_ALL_TRANSPORTER_CERTIFICATE =
            "system.transporter.accept.all.transporter.certificate";
    // Defines whether SSL connection distribution must use pre-shared keys
    public static final String SYSTEM_TRANSPORTER_ENFORCE_USAGE_OF_PRESHARED_KEY =
            "system.transporter.enforce.usage.of.preshared.key";
    /**
     * Eager default true with RW access, as is SYSTEM_TRANSPORTER_TRUST_CERTIFICATE_NOT_YET_VALID;
     * no expert entry.
     */
    public static final String SYSTEM_TRANSPORTER_TRUST_CERTIFICATE_EXPIRED =
            "system.transporter.trust.certificate.expired";
    // Defines whether system should trust certificates which is not yet valid.
    public static final String SYSTEM_TRANSPORTER_TRUST_CERTIFICATE_NOT_YET_VALID =
            "system.transporter.trust.certificate.not.yet.valid";
    /**
     * Default false with RW in both the eager and the expert list.
     */
    public static final String SYSTEM_TRANSPORTER_ALLOW_OLD = "system.transporter.allow.old";
    /**
     * Default false with RW in both the eager and the expert list.
     */
    public static final String SYSTEM_TRANSPORTER_ALLOW_NEW = "system.transporter.allow.new";
    // Defines default min tcp connect timeout
    public static final String SYSTEM_TRANSPORTER_MIN_CONNECT_TIMEOUT_SECONDS =
            "system.transporter.min.connect.timeout.seconds";
    // Defines default min write timeout
    public static final String SYSTEM_TRANSPORTER_MIN_WRITE_TIMEOUT_SECONDS =
            "system.transporter.min.write.timeout.seconds";
    // Defines default min idle timeout
    public static final String SYSTEM_TRANSPORTER_MIN_IDLE_TIMEOUT_SECONDS =
            "system.transporter.min.idle.timeout.seconds";

    // System repository settings.
    // Defines if system should create default repository on transporter added or not.
    public static final String SYSTEM_REPOSITORY_AUTO_CREATE = "system.repository.default.create";
    // Defines if system repository already autocreated.
    public static final String SYSTEM_REPOSITORY_AUTO_CREATED = "system.repo.autocreated";
    // Defines default data storage type
    public static final String SYSTEM_REPOSITORY_DEFAULT_DATA_STORAGE_TYPE = "system.repository.default.datastorage.type";
    // Defines default type for new repositories.
    public static final String SYSTEM_REPOSITORY_DEFAULT_TYPE =
            "system.repository.default.type";
    // Defines default path to create new repositories
    public static final String SYSTEM_REPOSITORY_DEFAULT_PATH =
            "system.repository.default.path";
    // Defines default compression level for new repositories.
    public static final String SYSTEM_REPOSITORY_DEFAULT_COMPRESSION_LEVEL =
            "system.repository.default.compression.level";
    /**
     * Default is the String "false" from Boolean.FALSE.toString() rather than a Boolean, as for
     * every repository flag in this group; createNoRemote, no expert entry.
     */
    public static final String SYSTEM_REPOSITORY_DEFAULT_USE_DEDUPLICATION =
            "system.repository.default.use.deduplication";
    /**
     * Default is the String "false" from Boolean.FALSE.toString(); createNoRemote, no expert
     * entry.
     */
    public static final String SYSTEM_REPOSITORY_DEFAULT_USE_ENCRYPTION =
            "system.repository.default.use.encryption";
    // Defines default username used to mount new repositories.
    public static final String SYSTEM_REPOSITORY_DEFAULT_USERNAME =
            "system.repository.default.username";
    // Defines default password used to mount new repositories.
    public static final String SYSTEM_REPOSITORY_DEFAULT_PASSWORD =
            "system.repository.default.password";
    // Defines default advanced mount options that will be used to mount new repositories.
    public static final String SYSTEM_REPOSITORY_DEFAULT_ADVANCED_MOUNT_OPTIONS =
            "system.repository.default.advanced.mount.options";
    // Defines minimum percent of free space that we are trying to achieve automatically.
    public static final String SYSTEM_REPOSITORY_EC2_MIN_FREE_SPACE_RESIZE_PERCENT = "system.repository.ec2.min.free.space.resize.percent";
    // Defines maximum percent of free space that should not be exceeded when we are trying to achieve automatically minimum free space.
    public static final String SYSTEM_REPOSITORY_EC2_MAX_FREE_SPACE_RESIZE_PERCENT = "system.repository.ec2.max.free.space.resize.percent";
    // Defines minimum percent of free space that we are trying to maintain on used disks by product.
    public static final String SYSTEM_REPOSITORY_MIN_FREE_SPACE_PERCENT = "system.repository.min.free.space.percent";
    // Defines minimum number of bytes free disk space that we are trying to maintain on used disks by product.
    public static final String SYSTEM_REPOSITORY_MIN_FREE_SPACE_BYTE = "system.repository.min.free.space.byte";
    // Defines what timeout do we have to wait to interrupt repository maintenance operation in case of Transporter is not responding.
    public static final String SYSTEM_REPOSITORY_MAINTENANCE_INTERRUPT_TIMEOUT_SECONDS =
            "system.repository.maintenance.interrupt.timeout.seconds";
    // Defines whether to run size refresh of the backups inside repository when runs a new JOB.
    public static final String SYSTEM_REPOSITORY_REFRESH_BACKUP_SIZE_CALCULATION =
            "system.repository.refresh.backup.size.calculation";
    // Defines whether backups that used by jobs should be removed along with jobs.
    public static final String SYSTEM_REPOSITORY_REMOVE_BACKUPS_USED_BY_JOB =
            "system.repository.remove.backups.used.by.job";
    // Defines timeout of repository refresh, in seconds.
    public static final String SYSTEM_REPOSITORY_REFRESH_TIMEOUT_SECONDS =
            "system.repository.refresh.timeout.seconds";
    /**
     * Eager createNoRemote with false; the expert entry uses createWithRemote with false and RW.
     */
    public static final String SYSTEM_REPOSITORY_SKIP_PERIODIC_REFRESH_ON_TRANSPORTER_BUSY_WITH_JOB =
            "system.repository.skip.periodic.refresh.on.transporter.busy.with.job";


    // System autosend support bundles settings.
    // Defines whether support bundles are sent automatically.
    public static final String SYSTEM_AUTOSEND_BUNDLES = "system.autosend.bundles";
    /**
     * Registered through createNoRemote with a null default.
     */
    public static final String SYSTEM_AUTOSEND_BUNDLES_START = "system.autosend.bundles.start.time";
    // Notification presented for an update install (which is still not expired)
    public static final String SYSTEM_PRODUCT_INSTALL_NOTIFIED_FOR_BUILD = "system.product.install.notified.for.build";

    /**
     * Default false with RW in both the eager and the expert list.
     */
    public static final String SYSTEM_PRODUCT_SKIP_UPDATE_SERVER_SSL_CERTIFICATE_VERIFICATION =
            "system.product.skip.update.server.ssl.certificate.verification";

    // Product register settings
    public static final String SYSTEM_PRODUCT_REGISTER_STATUS = "system.product.register.status";
    /**
     * Eager default false with RW access.
     */
    public static final String SYSTEM_CANNOT_SEND_CRM_BY_SERVER = "system.cannot.send.crm.by.server";
    /**
     * Registered through createNoRemote with a null default.
     */
    public static final String SYSTEM_PRODUCT_REGISTER_LAST_CRM_SENT = "system.product.register.last.crm.sent";

    // Product usage Settings
    public static final String SYSTEM_PRODUCT_USAGE_LAST_SENT_TIME = "system.product.usage.last.sent.time";
    /**
     * Registered through createNoRemote with default false.
     */
    public static final String SYSTEM_PRODUCT_USAGE_BEFORE_LICENSE_EXPIRE_SENT = "system.product.usage.before.license.expire.sent";
    /**
     * Eager default false with RW access.
     */
    public static final String SYSTEM_CANNOT_SEND_PRODUCT_USAGE_BY_SERVER = "system.cannot.send.product.usage.by.server";
    // Defines whether information will be collected and sent by product usage service
    public static final String SYSTEM_PRODUCT_REGISTER_DISABLE_PERIODIC_DATA_COLLECTION = "system.product.register.disable.periodic.data.collection";
    /**
     * Default true with RW in both lists; note the key string contains "product.product", and
     * stored values are matched against that exact text.
     */
    public static final String SYSTEM_PRODUCT_USAGE_ENABLE_DATA_COLLECTION = "system.product.product.usage.enable.data.collection";
    /**
     * Default null with RW in both lists; the key string also contains "product.product".
     */
    public static final String SYSTEM_PRODUCT_USAGE_STATUS = "system.product.product.usage.status";

    /**
     * Default null with RW, listed in both the eager list and defaultUserSettings, so it appears
     * in both defaultSettingsMap and defaultUserSettingsMap.
     */
    public static final String SYSTEM_SEND_SUPPORT_BUNDLES_SCHEDULE =
            "system.send.support.bundles.schedule";
    /**
     * Eager default null with RW access.
     */
    public static final String SYSTEM_SEND_SUPPORT_BUNDLES_CONTACT_EMAIL =
            "system.send.support.bundles.contact.email";
    /**
     * Key string omits the word "include" that the constant name carries; eager default false with
     * RW.
     */
    public static final String SYSTEM_SEND_SUPPORT_BUNDLES_INCLUDE_ALL_TENANT_LOGS =
            "system.send.support.bundles.all.tenant.logs";
    /**
     * Key string omits "include"; eager default false with RW.
     */
    public static final String SYSTEM_SEND_SUPPORT_BUNDLES_INCLUDE_MAIN_DATABASE =
            "system.send.support.bundles.main.database";
    /**
     * Key string omits "include"; eager default false with RW.
     */
    public static final String SYSTEM_SEND_SUPPORT_BUNDLES_INCLUDE_TENANT_DATABASES =
            "system.send.support.bundles.tenant.databases";
    /**
     * Eager default true with RW access.
     */
    public static final String SYSTEM_PRODUCT_QUALIFIED_LEAD_ENABLE =
            "system.product.qualified.lead.enable";
    /**
     * Default 30 with RW in both the eager and the expert list.
     */
    public static final String SYSTEM_BANDWIDTH_THROTTLING_FREQUENCY =
            "system.bandwidth.throttling.frequency";

    // Executor pool settings.
    public static final String SYSTEM_TASK_POOL_THREAD_MIN = "system.task.pool.thread.min";
    /**
     * Eager createNoRemote with 200; the expert entry uses createWithRemote with 200 and RW,
     * keeping the max above the min of 30.
     */
    public static final String SYSTEM_TASK_POOL_THREAD_MAX = "system.task.pool.thread.max";
    /**
     * Eager createNoRemote with 20; the expert entry gives 20 with RW.
     */
    public static final String SYSTEM_TASK_POOL_QUEUE_LENGTH = "system.task.pool.queue.length";
    /**
     * Eager createWithRemote with 60 and RW, unlike the other three task pool keys, which are
     * createNoRemote; no expert entry.
     */
    public static final String SYSTEM_TASK_POOL_IDLE_SECONDS = "system.task.pool.idle.seconds";
    /**
     * Eager createNoRemote with 30; the expert entry gives 30 with RW, equal to the task pool
     * minimum.
     */
    public static final String SYSTEM_JOB_POOL_THREAD_MIN = "system.job.pool.thread.min";
    /**
     * Eager createNoRemote with 200; the expert entry gives 200 with RW.
     */
    public static final String SYSTEM_JOB_POOL_THREAD_MAX = "system.job.pool.thread.max";
    /**
     * Eager createNoRemote with 20; the expert entry gives 20 with RW.
     */
    public static final String SYSTEM_JOB_POOL_QUEUE_LENGTH = "system.job.pool.queue.length";
    /**
     * Eager createWithRemote with 60 and RW; no expert entry, mirroring
     * SYSTEM_TASK_POOL_IDLE_SECONDS.
     */
    public static final String SYSTEM_JOB_POOL_IDLE_SECONDS = "system.job.pool.idle.seconds";

    // Job settings
    public static final String SYSTEM_JOB_RUN_LOCK_SOURCE_VM = "system.job.run.lock.source.vm";
    /**
     * Eager default false with RW; no expert entry.
     */
    public static final String SYSTEM_JOB_AUTO_REMOVE_INACCESSIBLE_VM = "system.job.auto.remove.inaccessible.vm";
    /**
     * Eager default false with RW; no expert entry.
     */
    public static final String SYSTEM_JOB_USE_APTARE_INTEGRATION = "system.job.use.aptare.integration";
    /**
     * Eager default 3 with RW; no expert entry.
     */
    public static final String SYSTEM_JOB_RUN_RETRY_COUNT = "system.job.run.retry.count";
    /**
     * Eager default 15 with RW; no expert entry.
     */
    public static final String SYSTEM_JOB_RUN_RETRY_INTERVAL = "system.job.run.retry.interval";
    /**
     * Eager default false with RW; no expert entry.
     */
    public static final String SYSTEM_JOB_RUN_RETRY_CRITICAL_ERRORS = "system.job.run.retry.critical.errors";
    /**
     * Eager default true with RW; no expert entry.
     */
    public static final String SYSTEM_JOB_CHECK_INSUFFICIENT_RAM_TARGET_HOST = "system.job.check.insufficient.ram.target.host";
    /**
     * Default false with RW in both the eager and the expert list.
     */
    public static final String SYSTEM_JOB_RESOLVE_HOST_HOSTNAME_ON_TRANSPORTER = "system.job.resolve.host.hostname.on.transporter";
    /**
     * Default false with RW in both lists.
     */
    public static final String SYSTEM_JOB_RESOLVE_TRANSPORTER_HOSTNAME_ON_TRANSPORTER = "system.job.resolve.transporter.hostname.on.transporter";
    /**
     * Default true with RW in both lists.
     */
    public static final String SYSTEM_JOB_BANDWIDTH_THROTTLING_SOURCE = "system.job.bandwidth.throttling.source";
    /**
     * Default true with RW; the expert list names this key twice with equal values, so its map
     * keeps one entry.
     */
    public static final String SYSTEM_JOB_BANDWIDTH_THROTTLING_TARGET = "system.job.bandwidth.throttling.target";
    /**
     * Default true with RW in both lists.
     */
    public static final String SYSTEM_JOB_BANDWIDTH_THROTTLING_NETWORK = "system.job.bandwidth.throttling.network";
    /**
     * Default false with RW in both lists.
     */
    public static final String SYSTEM_JOB_SKIP_MANUAL_TRANSPORTER_DATA_PATH_VALIDATION = "system.job.skip.manual.transporter.data.path.validation";
    /**
     * Default is MAP_NEW_SOURCE_ITEM_SCOPE.DEFAULT_LOCATION from CommonConstants in both lists, an
     * enum value rather than a String.
     */
    public static final String SYSTEM_JOB_MAP_NEW_SOURCE_ITEM_SCOPE = "system.job.map.new.source.item.scope";
    /**
     * Default false with RW in both lists.
     */
    public static final String SYSTEM_JOB_ICT_SKIP_NEW_DISK = "system.job.ict.skip.new.disk";
    /**
     * Default false with RW in both lists.
     */
    public static final String SYSTEM_JOB_ICT_SKIP_NEW_SOURCE_ITEM = "system.job.ict.skip.new.source.item";
    /**
     * Default is the String "-replica" with RW in both lists.
     */
    public static final String SYSTEM_JOB_REPLICA_VM_SUFFIX = "system.job.replica.vm.suffix";
    /**
     * Default is the String "-recovered" with RW in both lists.
     */
    public static final String SYSTEM_JOB_RECOVERED_VM_SUFFIX = "system.job.recovered.vm.suffix";
    /**
     * Default false with RW in both lists.
     */
    public static final String SYSTEM_JOB_FORCE_NORMAL_SNAPSHOT_ON_QUIESCED_FAILURE = "system.job.force.normal.snapshot.on.quiesced.failure";
    /**
     * Default false with RW in both lists.
     */
    public static final String SYSTEM_JOB_HIDE_MESSAGE_SWITCH_SCHEDULER = "system.job.hide.message.switch.scheduler";
    /**
     * Default is CommonConstants.DEFAULT_BLOCK_SIZE in both lists, read when this class
     * initializes.
     */
    public static final String SYSTEM_JOB_BLOCK_SIZE = "system.job.block.size";
    /**
     * Default null with RW in both lists.
     */
    public static final String SYSTEM_JOB_DEFAULT_RETENTION_APPROACH = "system.job.default.retention.approach";
    /**
     * Default false with RW in both lists.
     */
    public static final String SYSTEM_JOB_RUN_SKIP_INFRASTRUCTURE_REFRESH = "system.job.run.skip.infrastructure.refresh";

    // Active Directory integration.
    public static final String SYSTEM_AUTH_AD_INTEGRATION_ENABLED = "system.auth.ad.integration.enabled";
    /**
     * Registered through createNoRemote with a null default; no expert entry.
     */
    public static final String SYSTEM_AUTH_AD_INTEGRATION_DOMAIN_NAME = "system.auth.ad.integration.domain.name";
    /**
     * Registered through createNoRemote with a null default.
     */
    public static final String SYSTEM_AUTH_AD_INTEGRATION_PREFERRED_DC = "system.auth.ad.integration.preferred.dc";
    /**
     * Registered through createNoRemote with a null default.
     */
    public static final String SYSTEM_AUTH_AD_INTEGRATION_ADMIN_GROUPS =
            "system.auth.ad.integration.admin.groups";
    /**
     * Registered through createNoRemote with a null default.
     */
    public static final String SYSTEM_AUTH_AD_INTEGRATION_GUEST_GROUPS =
            "system.auth.ad.integration.guest.groups";
    /**
     * Default is the String "follow" with RW in both the eager and the expert list.
     */
    public static final String SYSTEM_AUTH_AD_INTEGRATION_FOLLOW_REFERRALS =
            "system.auth.ad.integration.follow.referrals";
    /**
     * Default 2000 with RW in both lists.
     */
    public static final String SYSTEM_AUTH_AD_INTEGRATION_CONNECT_TIMEOUT =
            "system.auth.ad.integration.connect.timeout";
    /**
     * Default 10000 with RW in both lists, five times the connect timeout default.
     */
    public static final String SYSTEM_AUTH_AD_INTEGRATION_READ_TIMEOUT =
            "system.auth.ad.integration.read.timeout";
    // Defines how many second factor authentication attempts are allowed before blocking.
    public static final String SYSTEM_AUTH_MAX_LOGIN_2FA_ATTEMPT_COUNT =
            "system.auth.max.login.2fa.attempt.count";
    // Defines how many minutes to block 2FA attempts.
    public static final String SYSTEM_AUTH_LOCKOUT_2FA_TIMEOUT =
            "system.auth.lockout.2fa.timeout";

    // System licensing settings
    public static final String SYSTEM_LICENSING_EULA_MUST_AGREE = "system.licensing.eula.must.agree";
    /**
     * Eager default false with access R, like SYSTEM_LICENSING_EULA_MUST_AGREE.
     */
    public static final String SYSTEM_LICENSING_EULA_AGREED = "system.licensing.eula.agreed";
    /**
     * Registered through createNoRemote with default false.
     */
    public static final String SYSTEM_LICENSING_LIC13_REGENERATED = "system.licensing.lic13.regenerated";
    /**
     * Registered through createNoRemote with a null default.
     */
    public static final String SYSTEM_LICENSING_TRY_FULL_LICENSE_CONTENT = "system.licensing.try.full.license.content";
    /**
     * Registered through createNoRemote with default false.
     */
    public static final String SYSTEM_LICENSING_TRY_FULL_LICENSE_FLAG = "system.licensing.try.full.license.flag";
    /**
     * Eager default false with RW access.
     */
    public static final String SYSTEM_LICENSING_TRY_All_FEATURES_MESSAGE_SEEN =
            "system.licensing.try.all.features.message.seen";
    /**
     * Eager default true with RW access.
     */
    public static final String SYSTEM_LICENSING_TRY_All_FEATURES_MESSAGE_DIALOG_DISPLAY =
            "system.licensing.try.all.features.message.dialog.display";
    /**
     * Registered through createNoRemote with the Boolean false, whereas
     * SYSTEM_LICENSING_TRY_FULL_LICENSE_CONTENT defaults to null.
     */
    public static final String SYSTEM_LICENSING_TRY_ALL_FEATURES_CONTENT = "system.licensing.try.all.features.content";
    /**
     * Registered through createNoRemote with a null default.
     */
    public static final String SYSTEM_LICENSING_TRY_All_FEATURES_VERSION = "system.licensing.try.all.features.version";
    /**
     * Key string uses the "system.licensing." prefix although the constant is named
     * SYSTEM_LICENSE_; eager default null with RW.
     */
    public static final String SYSTEM_LICENSE_LAST_VIEWED_TIME = "system.licensing.last.viewed.time";

    // System branding settings
    public static final String BRANDING_BOOKMARK_ICON_PATH = "branding.bookmark.icon.path";
    /**
     * Default is the relative path "userdata/branding/logo.png"; every branding key is registered
     * through createNoRemote.
     */
    public static final String BRANDING_LOGO_PATH = "branding.logo.path";
    /**
     * Default "userdata/branding/background.jpg", the only branding image default ending in .jpg.
     */
    public static final String BRANDING_BG_PATH = "branding.bg.path";
    /**
     * Default "userdata/branding/footer-logo.png".
     */
    public static final String BRANDING_FOOTER_LOGO_PATH = "branding.footer.logo.path";
    /**
     * Default "userdata/branding/tenant-logo.png".
     */
    public static final String BRANDING_TENANT_LOGO_PATH = "branding.tenant.logo.path";
    /**
     * Default null.
     */
    public static final String BRANDING_PRODUCT_TITLE = "branding.product.title";
    /**
     * Default null.
     */
    public static final String BRANDING_COMPANY_TITLE = "branding.company.title";
    /**
     * Default null.
     */
    public static final String BRANDING_WEBSITE_URL = "branding.website.url";
    /**
     * Default null.
     */
    public static final String BRANDING_CONTACT_EMAIL = "branding.contact.email";
    /**
     * Default null.
     */
    public static final String BRANDING_SUPPORT_EMAIL = "branding.support.email";
    /**
     * Default null.
     */
    public static final String BRANDING_CONTACT_PHONE = "branding.contact.phone";
    /**
     * Default is the String "17,17,17": three comma-separated numbers held as text, like every
     * branding color default.
     */
    public static final String BRANDING_HEADER_FOOTER_COLOR = "branding.header.footer.color";
    /**
     * Default is the String "0.4", held as text rather than a number.
     */
    public static final String BRANDING_HEADER_FOOTER_OPACITY = "branding.header.footer.opacity";
    /**
     * Default "103,103,103".
     */
    public static final String BRANDING_MAIN_BODY_COLOR = "branding.main.body.color";
    /**
     * Default is the String "0.95".
     */
    public static final String BRANDING_MAIN_BODY_OPACITY = "branding.main.body.opacity";
    /**
     * Default "0,29,64".
     */
    public static final String BRANDING_NAVIGATION_BG_COLOR = "branding.navigation.bg.color";
    /**
     * Default "57,51,102".
     */
    public static final String BRANDING_NAVIGATION_ACTIVE_ITEM_BG_COLOR = "branding.navigation.active.item.bg.color";
    /**
     * Default "255,255,255".
     */
    public static final String BRANDING_NAVIGATION_ACTIVE_ITEM_COLOR = "branding.navigation.active.item.color";
    /**
     * Default "0,114,250".
     */
    public static final String BRANDING_NAVIGATION_ACTIVE_ACCENT_BG_COLOR = "branding.navigation.active.accent.bg.color";
    /**
     * Default "99,132,169", the last branding entry in the eager list.
     */
    public static final String BRANDING_NAVIGATION_ITEM_COLOR = "branding.navigation.item.color";

    /**
     * Default 15 * 60 = 900 with RW in both the eager and the expert list.
     */
    public static final String SYSTEM_PLUGIN_FLR_OPERATION_TIMEOUT_SECONDS = "system.plugin.flr.operation.timeout.seconds";

    // Modern Transporter Config Path
    public static final String SYSTEM_TRANSPORTER_MODERN_MIN_HEAP_SIZE = "system.transporter.modern.min.heap.size.megabyte";
    /**
     * Default 3072 with RW in both lists, six times the 512 minimum heap default.
     */
    public static final String SYSTEM_TRANSPORTER_MODERN_MAX_HEAP_SIZE = "system.transporter.modern.max.heap.size.megabyte";
    /**
     * Default 512 with RW in both lists.
     */
    public static final String SYSTEM_TRANSPORTER_MODERN_THREAD_STACK_SIZE = "system.transporter.modern.thread.stack.size.kilobyte";
    /**
     * Default 10 with RW in both lists.
     */
    public static final String SYSTEM_TRANSPORTER_MODERN_JOB_HANDLER_MAX_THREAD_COUNT = "system.transporter.modern.job.handler.max.thread.count";
    /**
     * Default 10 with RW in both lists.
     */
    public static final String SYSTEM_TRANSPORTER_MODERN_SERVICE_HANDLER_MAX_THREAD_COUNT = "system.transporter.modern.service.handler.max.thread.count";
    /**
     * Default is the long literal 4294967296L, which is 4 * 1024 * 1024 * 1024; it exceeds the int
     * range, so the L suffix is required.
     */
    public static final String SYSTEM_TRANSPORTER_JVM_RAM_REQUIREMENT = "system.transporter.jvm.ram.requirement";
    /**
     * Default 1000 with RW in both lists.
     */
    public static final String SYSTEM_TRANSPORTER_MODERN_THREAD_POOL_SIZE = "system.transporter.modern.thread.pool.size";
    /**
     * Default is CommonConstants.MODERN_TRANSPORTER_IDLE_TIMEOUT in both lists.
     */
    public static final String SYSTEM_TRANSPORTER_MODERN_IDLE_TIMEOUT = "system.transporter.modern.idle.timeout";
    /**
     * Default is the single JVM option string "-XX:+HeapDumpOnOutOfMemoryError" with RW in both
     * lists.
     */
    public static final String SYSTEM_TRANSPORTER_MODERN_ARGUMENTS = "system.transporter.modern.arguments";

    //Logging Settings
    public static final String SYSTEM_LOGGING_MAX_INDEX = "system.logging.max.index";

    /**
     * An Integer of -1 rather than a key String; it has no entry in any default list.
     */
    public static final Integer STOP = -1;

    // Survey
    // Defines number of days when product will sent reminder to user to participate in survey
    public static final String SYSTEM_SURVEY_MESSAGE_DELAY = "system.survey.message.delay";
    // Defines whether user has seen product survey
    public static final String SYSTEM_SURVEY_MESSAGE_SEEN = "system.survey.message.seen";
    // Defines index to take proper message, provided from product
    public static final String SYSTEM_SURVEY_MESSAGE_INDEX = "system.survey.message.index";

    // MT entry screen tracking.
    public static final String USER_MT_INFO_SCREEN_SEEN = "system.mt.info.screen.seen";
    /**
     * Key starts with "system." despite the USER_ name, and its entry sits in defaultUserSettings
     * with false and RW.
     */
    public static final String USER_MT_TENANT_WIZARD_INFO_INVENTORY_STEP_SEEN = "system.mt.tenant.wizard.info.inventory.step.seen";
    /**
     * Per-user default false with RW.
     */
    public static final String USER_MT_TENANT_WIZARD_INFO_TRANSPORTER_STEP_SEEN = "system.mt.tenant.wizard.info.transporter.step.seen";
    /**
     * Per-user default false with RW.
     */
    public static final String USER_MT_TENANT_WIZARD_INFO_REPOSITORY_STEP_SEEN = "system.mt.tenant.wizard.info.repository.step.seen";
    /**
     * Per-user default false with RW.
     */
    public static final String USER_MT_TENANT_WIZARD_INFO_USER_STEP_SEEN = "system.mt.tenant.wizard.info.user.step.seen";

    // Transporter entry screen tracking.
    public static final String USER_TRANSPORTER_INFO_SCREEN_SEEN = "system.transporter.info.screen.seen";

    // Defines unique id of the product instance.
    public static final String SYSTEM_PRODUCT_INSTANCE_UUID = "system.product.instance.uuid";
    // Defines anonymized product id.
    public static final String SYSTEM_PRODUCT_USAGE_ANONYMIZED_ID = "system.product.anonymized.id";
    //Job run details history
    public static final String SYSTEM_JOB_EXECUTIONS_STORE_DAYS = "system.job.executions.store.days";
    //Repo maintenance details history
    public static final String SYSTEM_REPO_MAINTENANCE_EXECUTIONS_STORE_DAYS = "system.repo.maintenance.executions.store.days";
    //Selfbackup run details history
    public static final String SYSTEM_SELF_BACKUP_EXECUTIONS_STORE_DAYS = "system.selfbackup.executions.store.days";
    //Minimum size of free space to run Job
    public static final String SYSTEM_PRODUCT_MIN_FREE_SPACE_BYTE = "system.product.min.free.space.byte";
    // Minimum size of free memory
    public static final String SYSTEM_PRODUCT_FREE_MEMORY_THRESHOLD = "system.product.free.memory.threshold";
    // Last viewed time for activities
    public static final String SYSTEM_ACTIVITIES_LAST_VIEWED_TIME = "system.activities.last.viewed.time";

    // Defines the maximum file size that is allowed for uploading
    public static final String HTTP_MAX_UPLOAD_SIZE = "http.max.upload.size";

    // Product Version Setting
    public static final String SYSTEM_PRODUCT_VERSION = "system.product.version";

    /**
     * The shortest key here, "system.mt"; it has no entry in any of the three lists, so each
     * default map returns null for it.
     */
    public static final String SYSTEM_MULTITENANCY_MODE_ENABLED = "system.mt";

    // Show whether system database is running or not.
    public static final String SYSTEM_PRODUCT_ALIVE = "system.product.alive";
    // Ensure whether encryption is enabled
    public static final String SYSTEM_ENCRYPTION_TEST = "system.encryption.test";
    // Ensure whether database capability is checked for slow performance
    public static final String SYSTEM_DATABASE_PERFORMANCE_CAPABILITY_CHECKED = "system.database.performance.capability.checked";

    // Defines whether settings is seen by user.
    public static final String SYSTEM_EMAIL_SETTINGS_SEEN = "system.email.settings.seen";
    // Defines whether settings is seen by user.
    public static final String SYSTEM_SELF_BACKUP_SEEN = "system.self.backup.seen";
    // Defines whether settings is seen by user.
    public static final String SYSTEM_BANDWIDTH_THROTTLING_SEEN = "system.bandwidth.throttling.seen";
    // Defines whether settings is seen by user.
    public static final String SYSTEM_BRANDING_SEEN = "system.branding.seen";
    /** Defines the file name of the custom PQL list. */
    public static final String SYSTEM_PQL_CUSTOM_FILE_NAME = "system.pql.custom.file.name";
    /**
     * Defines how long cached PQL data stays valid, in hours.
     */
    public static final String SYSTEM_PQL_CACHE_TTL_HOURS = "system.pql.cache.ttl.hours";

    // User settings
    public static final String USER_FREE_LICENSE_MESSAGE_SEEN = "user.free.license.message.seen";

    // AWS EC2 metadata
    public static final String SYSTEM_METADATA_EC2_INSTANCE_ID = "system.metadata.ec2.instance.id";
    // Defines whether EC2 instance id should be updated.
    public static final String SYSTEM_METADATA_DISABLE_EC2_INSTANCE_ID_UPDATE =
            "system.metadata.disable.ec2.instance.id.update";

    // User settings for ui
    public static final String USER_UI_JOB_INFO_PORTLET_ALARMS_IS_COLLAPSED = "ui.jobinfo.portlet.alarms.isCollapsed";
    /**
     * Per-user default null with RW.
     */
    public static final String USER_UI_SB_CONTACT_EMAIL = "user.ui.sb.contact.email";
    /**
     * Per-user default false with RW; the eager
     * SYSTEM_SEND_SUPPORT_BUNDLES_INCLUDE_ALL_TENANT_LOGS is a separate key.
     */
    public static final String USER_UI_SB_INCLUDE_TENANT_LOGS = "user.ui.sb.include.tenant.logs";
    /**
     * Per-user default false with RW.
     */
    public static final String USER_UI_SB_INCLUDE_TENANT_DATABASES = "user.ui.sb.include.tenant.databases";
    /**
     * Per-user default false with RW.
     */
    public static final String USER_UI_SB_INCLUDE_MAIN_DATABASE = "user.ui.sb.include.main.database";
    /**
     * Per-user default false with RW; unlike the three keys above, it has no
     * SYSTEM_SEND_SUPPORT_BUNDLES counterpart.
     */
    public static final String USER_UI_SB_INCLUDE_REPOSITORY_METADATA = "user.ui.sb.include.repository.metadata";

    // Defines id of update which current user skipped to seen.
    public static final String USER_PRODUCT_UPDATE_SKIP_TO_BUILD = "user.product.update.skip.to.build";
    // Defines id of update which current user seen but did not skip or update yet
    public static final String USER_PRODUCT_UPDATE_SEEN_UPDATE_BUILD = "user.product.update.seen.update.build";

    // Defines date when product update scheduled to.
    public static final String SYSTEM_AUTO_UPDATE_SCHEDULE_DATETIME = "system.auto.update.schedule.datetime";
    // Defines timezone in which user scheduled update date time
    public static final String SYSTEM_AUTO_UPDATE_SCHEDULE_TIMEZONE = "system.auto.update.schedule.timezone";
    // Defines user that was scheduling auto update
    public static final String SYSTEM_AUTO_UPDATE_SCHEDULE_INITIATED_USER_EMAIL = "system.auto.update.schedule.initiated.user.email";
    // Defines current state of product update progress.
    public static final String SYSTEM_AUTO_UPDATE_STATE = "system.auto.update.state";
    // Defines which version of the product update state expected to be updated to.
    public static final String SYSTEM_AUTO_UPDATE_EXPECT_TO_VERSION = "system.auto.update.expect.to.version";
    // Defines date time when product checked for updates last time.
    public static final String SYSTEM_PRODUCT_UPDATE_LAST_CHECK = "system.product.update.last.check";
    // Defines whether to continue update if self backup failed
    public static final String SYSTEM_AUTO_UPDATE_CONTINUE_WHEN_SELF_BACKUP_FAILED = "system.auto.update.continue.when.selfbackup.failed";
    // Defines need we send scheduled notifications to users
    public static final String SYSTEM_AUTO_UPDATE_SCHEDULED_NOTIFY_USERS = "system.auto.update.scheduled.notify.users";

    /**
     * Key sits under "system.job."; the eager default is null, not false, with RW access.
     */
    public static final String SYSTEM_USE_NEW_RETENTION_FOR_NEW_BACKUP_AND_BACKUP_COPY_JOBS = "system.job.use.new.retention.for.new.backup.backup.copy.jobs";

    /**
     * Key sits under "system.job."; eager default false with RW.
     */
    public static final String SYSTEM_UPDATE_FROM_VERSION_NOT_SUPPORT_SCHEDULE_RETENTION_APPROACH = "system.job.updated.from.a.version.does.not.support.schedule.retention";
    // Self backup update message
    public static final String SYSTEM_SELF_BACKUP_UPDATE_MESSAGE = "system.self.backup.update.message";
    // User already seen self backup message or not
    public static final String USER_SELF_BACKUP_UPDATE_MESSAGE_SEEN = "user.self.backup.update.message.seen";

    // Defines default frequency for Active Directory discovery process
    public static final String SYSTEM_ACTIVE_DIRECTORY_DISCOVERY_FREQ = "system.active.directory.discovery.frequency";
    // Define value, which can be used to access ESXi host over SSH
    // it can be port 22 or some other
    public static final String SYSTEM_VMWARE_ESXI_SSH_PORT = "system.vmware.esxi.ssh.port";
    /**
     * Default false with RW in both the eager and the expert list.
     */
    public static final String SYSTEM_VMWARE_SKIP_OUTDATED_TOOLS_CHECKING =
            "system.vmware.skip.outdated.tools.checking";
    /**
     * Default false with RW in both lists.
     */
    public static final String SYSTEM_VMWARE_SKIP_TAG_DISCOVERY = "system.vmware.skip.tag.discovery";
    // Define log level for VMWare API wrapper
    public static final String SYSTEM_VMWARE_API_INCOMING_REQUESTS =
            "system.debug.mode.log.vmware.api.incoming.requests";
    /**
     * Key sits under "system.debug.mode." rather than "system.vmware."; default false with RW in
     * both lists.
     */
    public static final String SYSTEM_VMWARE_API_OUTGOING_REQUESTS =
            "system.debug.mode.log.vmware.api.outgoing.requests";

    /**
     * Default true with RW in both lists.
     */
    public static final String SYSTEM_VMWARE_DISCOVERY_VM_DETECT_IPADDRESS_BY_DNS_SKIP =
            "system.vmware.discovery.vm.detect.ipaddress.by.dns.skip";

    // Define value, which can be used to define whether some queries for HyperV should be optimized
    public static final String SYSTEM_HYPERV_OPTIMIZE_QUERIES = "system.hyperv.optimize.queries";
    // Defines max thread count used on hyper v discovery of hosts
    public static final String SYSTEM_HYPERV_DISCOVERY_HOST_THREAD_COUNT =
            "system.hyperv.discovery.host.thread.count";
    // Defines max thread count used on hyper v discovery of VMs
    public static final String SYSTEM_HYPERV_DISCOVERY_VM_THREAD_COUNT =
            "system.hyperv.discovery.vm.thread.count";
    // Defines max thread count used on Nutanix discovery of VMs
    public static final String SYSTEM_NUTANIX_DISCOVERY_VM_THREAD_COUNT =
            "system.nutanix.discovery.vm.thread.count";
    // Defines max thread count used on AWS discovery of regions
    public static final String SYSTEM_AWS_DISCOVERY_REGION_THREAD_COUNT =
            "system.aws.discovery.region.thread.count";
    // Defines max thread count used on AWS discovery of other objects
    public static final String SYSTEM_AWS_DISCOVERY_OTHER_THREAD_COUNT =
            "system.aws.discovery.other.thread.count";
    // Defines default setting for auto erase feature
    public static final String SYSTEM_TAPE_AUTO_ERASE_EXPIRED = "system.tape.auto.erase.expired";
    // Defines how many seconds to wait if tape media is not available at the moment for the tape backup
    public static final String SYSTEM_TAPE_JOB_WAIT_FOR_TIMEOUT =
            "system.tape.job.wait.for.timeout";
    // Defines whether send email notification to user or not
    public static final String SYSTEM_TAPE_JOB_EMAIL_WAIT_FOR_TIMEOUT =
            "system.tape.job.email.wait.for.timeout";
    /**
     * Eager default false with RW; no expert entry.
     */
    public static final String SYSTEM_MONITORING_AUTO_REMOVE_INACCESSIBLE_ITEM =
            "system.monitoring.auto.remove.inaccessible.item";

    // Allocation size for physical LVM snapshots, in megabytes
    public static final String SYSTEM_JOB_RUN_PHYSICAL_LVM_SNAPSHOT_ALLOCATION_SIZE =
            "system.job.run.physical.lvm.snapshot.allocation.size";

    /**
     * Default false with RW in both lists.
     */
    public static final String SYSTEM_PHYSICAL_SKIP_OS_CHECKING = "system.physical.skip.os.checking";

    /**
     * Default null with RW in both lists.
     */
    public static final String SYSTEM_WASABI_OVERRIDE_HOSTNAME = "system.wasabi.override.hostname";

    /**
     * Default false with RW in both lists.
     */
    public static final String SYSTEM_INVENTORY_ALLOW_DUPLICATED = "system.inventory.allow.duplicated";
    /**
     * Default false with RW in both lists.
     */
    public static final String SYSTEM_INVENTORY_OPTIMIZE_DISCOVERY_TIME = "system.inventory.optimize.discovery.time";

    /**
     * Suppresses O365 throttling events.
     * */
    public static final String SYSTEM_O365_SUPPRESS_THROTTLING_EVENT = "system.o365.suppress.throttling.event";

    /**
     * Eager default 30 with RW; no expert entry.
     */
    public static final String SYSTEM_EVENTS_STORE_DAYS = "system.events.store.days";
    /**
     * Default null with RW in both lists.
     */
    public static final String SYSTEM_EVENT_SKIP_CREATING_EVENT_LIST = "system.event.skip.creating.event.list";
    /**
     * Default false with RW in both lists.
     */
    public static final String SYSTEM_EVENTS_USE_WINDOWS_EVENT_INTEGRATION = "system.events.use.windows.event.integration";

    // Defines whether data consistency check has finished.
    public static final String SYSTEM_DATA_CONSISTENCY_CHECK_FINISHED = "system.data.consistency.check.finished";

    /**
     * Default false with RW in both lists.
     */
    public static final String SYSTEM_EXCHANGE_ENABLE_DIRECT_RECOVERY = "system.exchange.enable.direct.recovery";

    /**
     * Default 5000 with RW in both lists.
     */
    public static final String SYSTEM_OLR_DSAMAIN_MOUNT_PORT = "system.olr.dsamain.mount.port";

    /**
     * Default 6702 with RW in both lists.
     */
    public static final String SYSTEM_MSP_CONSOLE_LISTENING_PORT = "system.msp.console.listening.port";
    /**
     * Default false with RW in both lists.
     */
    public static final String SYSTEM_STANDALONE_CONNECT_MSP_CONNECTED = "system.standalone.connect.msp.connected";

    /**
     * The eager default is the String from VO_PROCESSING_TYPE.DEFAULT.name(); the expert list also
     * carries this key with RW.
     */
    public static final String SYSTEM_VOLATILE_OBJECT_PROCESSING_TYPE = "system.volatile.object.processing.type";
    /**
     * Default 7 with RW in both lists.
     */
    public static final String SYSTEM_VOLATILE_OBJECT_RETRY_COUNT = "system.volatile.object.retry.count";
    /**
     * Default 60 with RW in both lists.
     */
    public static final String SYSTEM_VOLATILE_OBJECT_RETRY_INTERVAL = "system.volatile.object.retry.interval";
    /**
     * Default 2 with RW in both lists.
     */
    public static final String SYSTEM_VOLATILE_OBJECT_EXPONENTIAL_RETRY_INTERVAL_FACTOR = "system.volatile.object.exponential.retry.interval.factor";

    // User table configuration settings
    public static final String USER_USER_TABLE_CONFIG = "user.user.table.config";
    /**
     * Per-user default null with RW, like every table config key in defaultUserSettings.
     */
    public static final String USER_ROLE_TABLE_CONFIG = "user.role.table.config";
    /**
     * Per-user default null with RW.
     */
    public static final String USER_AD_GROUP_TABLE_CONFIG = "user.ad.group.table.config";
    /**
     * Per-user default null with RW.
     */
    public static final String USER_AD_DOMAINS_TABLE_CONFIG = "user.ad.domains.table.config";

    /**
     * Constant lacks the USER_ prefix, but the key starts with "user." and sits in
     * defaultUserSettings with null.
     */
    public static final String BANDWIDTH_THROTTLING_RULE_TABLE_CONFIG = "user.bandwidth.throttling.rule.table.config";

    /**
     * Per-user default null with RW.
     */
    public static final String EVENTS_TABLE_CONFIG = "user.events.table.config";
    /**
     * Per-user default null with RW.
     */
    public static final String OVERVIEW_EVENTS_TABLE_CONFIG = "user.overview.events.table.config";
    /**
     * Declared among the table config keys but registered in the eager list with false and RW, not
     * in the user list.
     */
    public static final String SYSTEM_TIME_CHANGED = "system.time.changed";

    /**
     * The only table config key whose string does not start with "user."; per-user default null.
     */
    public static final String JOB_TABLE_CONFIG = "job.table.config";
    /**
     * Per-user default null with RW.
     */
    public static final String TRANSPORTER_TABLE_CONFIG = "user.transporter.table.config";
    /**
     * Per-user default null with RW.
     */
    public static final String TRANSPORTER_POOL_TABLE_CONFIG = "user.transporter.pool.table.config";
    /**
     * Per-user default null with RW.
     */
    public static final String REPOSITORIES_TABLE_CONFIG = "user.repositories.table.config";
    /**
     * Per-user default null with RW.
     */
    public static final String REPOSITORIES_DETAIL_TABLE_CONFIG = "user.repositories.detail.table.config";
    /**
     * Key nests under "user.repositories."; per-user default null.
     */
    public static final String BACKUP_OBJECT_DETAIL_TABLE_CONFIG = "user.repositories.backup.object.detail.table.config";
    /**
     * Per-user default null with RW.
     */
    public static final String INVENTORIES_TABLE_CONFIG = "user.inventories.table.config";
    /**
     * Per-user default null with RW.
     */
    public static final String TAPE_DEVICE_TABLE_CONFIG = "user.tape.device.table.config";
    /**
     * Per-user default null with RW.
     */
    public static final String TAPE_CARTRIDGE_TABLE_CONFIG = "user.tape.cartridge.table.config";
    /**
     * Per-user default null with RW.
     */
    public static final String TAPE_BACKUP_TABLE_CONFIG = "user.tape.backup.table.config";

    /**
     * Per-user default null with RW.
     */
    public static final String TAPE_BACKUP_DETAIL_TABLE_CONFIG = "user.tape.backup.detail.table.config";
    /**
     * Per-user default null with RW.
     */
    public static final String INFRASTRUCTURE_TABLE_CONFIG = "user.infrastructure.table.config";

    /**
     * Key has the mixed-case segment "fileFolder", and stored values must match that exact text;
     * per-user default null.
     */
    public static final String FILE_FOLDER_TABLE_CONFIG = "user.fileFolder.table.config";

    /**
     * Default false with RW in both the eager and the expert list.
     */
    public static final String SYSTEM_VISUAL_NOTIFICATION_SERVICE_DISABLE = "system.visual.notification.service.disable";
    /**
     * Default false with RW in both lists.
     */
    public static final String SYSTEM_MONITORING_SERVICE_DISABLE = "system.monitoring.service.disable";

    /**
     * Per-user default null with RW.
     */
    public static final String MONITORING_ALERT_HISTORY_TABLE_CONFIG = "user.monitoring.alert.history.table.config";
    /**
     * Per-user default null with RW.
     */
    public static final String MONITORING_ALERT_TEMPLATE_TABLE_CONFIG = "user.monitoring.alert.template.table.config";
    /**
     * Per-user default null with RW.
     */
    public static final String MONITORING_REPORT_OVERVIEW_TABLE_CONFIG =
            "user.monitoring.report.overview.table.config";
    /**
     * Per-user default null with RW.
     */
    public static final String MONITORING_REPORT_VCENTER_SERVER_TABLE_CONFIG =
            "user.monitoring.report.vcenterserver.table.config";
    /**
     * Per-user default null with RW.
     */
    public static final String MONITORING_REPORT_HOST_ALLOCATION_TABLE_CONFIG =
            "user.monitoring.report.hostallocation.table.config";
    /**
     * Per-user default null with RW; its entry is the last in defaultUserSettings.
     */
    public static final String MONITORING_REPORT_PROTECTION_HOST_ALLOCATION_TABLE_CONFIG =
            "user.monitoring.report.protection.hostallocation.table.config";
    /**
     * Per-user default null with RW.
     */
    public static final String MONITORING_REPORT_DATASTORE_TABLE_CONFIG =
            "user.monitoring.report.datastore.table.config";

    /**
     * Default 10 with RW in both lists.
     */
    public static final String SYSTEM_JOB_TEMPORARY_SNAPSHOTS_MAX_LIMIT = "system.job.temporary.snapshots.max.limit";
    /**
     * Default is CommonConstants.SNAPSHOTS_EXIST_BEHAVIOR.CLEAN_UP, an enum value, in both lists.
     */
    public static final String SYSTEM_JOB_TEMPORARY_SNAPSHOTS_EXIST_BEHAVIOR =
            "system.job.temporary.snapshots.exist.behavior";
    /**
     * Default 150 with RW; its entry closes both the eager and the expert list.
     */
    public static final String SYSTEM_VMWARE_API_TASK_CLIENT_TIMEOUT = "system.vmware.api.task.client.timeout";
    /**
     * Eager createNoRemote with true; the expert entry gives true with RW.
     */
    public static final String SYSTEM_AUTH_USE_LOCKOUT = "system.auth.use.lockout";
    /**
     * Eager createNoRemote with 5; the expert entry gives 5 with RW.
     */
    public static final String SYSTEM_AUTH_MAX_LOGIN_ATTEMPT_COUNT = "system.auth.max.login.attempt.count";
    /**
     * Eager createNoRemote with 15; the expert entry gives 15 with RW.
     */
    public static final String SYSTEM_AUTH_LOCKOUT_TIMEOUT = "system.auth.lockout.timeout";
    /**
     * Eager createNoRemote with 5; the expert entry gives 5 with RW.
     */
    public static final String SYSTEM_AUTH_LOGIN_HISTORY_PERIOD = "system.auth.login.history.period";
    /**
     * Key starts with "system.auth." despite the USER_ name; its entry in defaultUserSettings uses
     * createNoRemote with null.
     */
    public static final String USER_AUTH_SEC_STRING_DATE = "system.auth.security.string.date";
    /**
     * Key starts with "system.auth."; also createNoRemote with null in defaultUserSettings, one of
     * two such entries there.
     */
    public static final String USER_AUTH_SEC_STRING_VALUE = "system.auth.security.string.value";
    /**
     * Eager default 10 with RW; no expert entry.
     */
    public static final String SYSTEM_AUTH_LOGOUT_DELAY = "system.auth.logout.delay";
    /**
     * Eager default true with RW; no expert entry.
     */
    public static final String SYSTEM_LIVE_CHAT_ENABLE = "system.live.chat.enable";

    /*
     * Default eager settings - created during application start.
     */
    public static List<SettingMetadata> defaultSettings = arl(
            // Discovery settings
            createWithRemote(SYSTEM_INVENTORY_DISCOVERY_FREQ, 3600, SettingMetadata.ACCESS.RW),
            createWithRemote(SYSTEM_BACKUP_DISCOVERY_FREQ, 3600, SettingMetadata.ACCESS.RW),
            createWithRemote(SYSTEM_TRANSPORTER_DISCOVERY_FREQ, 3600, SettingMetadata.ACCESS.RW),
            createNoRemote(SYSTEM_DELETED_USERS_GROUPS_REMOVE_FREQ, 24 * 60 * 60),
            createWithRemote(SYSTEM_TRANSPORTER_DISCOVERY_BEFORE_JOB_RUN, false, SettingMetadata.ACCESS.RW),
            // Localization settings
            createWithRemote(SYSTEM_CLOCK_FORMAT, CommonUtils.getDefaultClockFormat(), SettingMetadata.ACCESS.RW), // 12/24
            createWithRemote(SYSTEM_SHORT_DATE_FORMAT, CommonUtils.getDefaultShortDateFormat(), SettingMetadata.ACCESS.RW), // MDY/DMY
            createWithRemote(SYSTEM_LONG_DATE_FORMAT, CommonUtils.getDefaultLongDateFormat(), SettingMetadata.ACCESS.RW), // MDY/DMY
            createWithRemote(SYSTEM_FIRST_DAY_OF_WEEK, CommonUtils.getDefaultFirstDayOfWeek(), SettingMetadata.ACCESS.RW), // first day
                                                                                                       // of
                                                                                                       // the
                                                                                                       // week
            createWithRemote(SYSTEM_DECIMAL_SYMBOL, CommonUtils.getDefaultDecimalSymbol(), SettingMetadata.ACCESS.RW), // decimal symbol
            createWithRemote(SYSTEM_DEFAULT_TIMEZONE, "AUTOMATIC_DETECTION", SettingMetadata.ACCESS.RW),
            createNoRemote(SYSTEM_LOCALIZATION_DEFAULT_LOCALIZATION_MODULE_IDENTIFIER, null),
            // E-mail settings
            createWithRemote(SYSTEM_EMAIL_HOST, null, SettingMetadata.ACCESS.RW),
            createWithRemote(SYSTEM_EMAIL_USER, null, SettingMetadata.ACCESS.RW),
            createPasswordWithRemote(SYSTEM_EMAIL_PASS, null, SettingMetadata.ACCESS.RW),
            createWithRemote(SYSTEM_EMAIL_FROM, null, SettingMetadata.ACCESS.RW),
            createWithRemote(SYSTEM_EMAIL_TO, null, SettingMetadata.ACCESS.RW),
            createWithRemote(SYSTEM_EMAIL_PORT, 25, SettingMetadata.ACCESS.RW),
            createWithRemote(SYSTEM_EMAIL_SSL, SMTP_CONNECTION_ENCRYPTION.NONE, SettingMetadata.ACCESS.RW),
            createNoRemote(SYSTEM_EMAIL_SMTP_LOCAL_HOST_MODE, SMTP_LOCAL_HOST_MODE.DEFAULT),
            createNoRemote(SYSTEM_EMAIL_SMTP_LOCAL_HOST_NAME, null),
            createNoRemote(SYSTEM_EMAIL_SMTP_TLS_VERSION, SMTP_TLS_VERSION.DEFAULT),
            // Email reports settings
            createNoRemote(SYSTEM_EMAIL_ATTACH_PDF, false),
            createNoRemote(SYSTEM_EMAIL_ATTACH_CSV, false),
            createWithRemote(SYSTEM_EMAIL_SEND_JOB_REPORTS, null, SettingMetadata.ACCESS.R),
            createWithRemote(SYSTEM_EMAIL_JOB_REPORT_RECIPIENT_LIST, null, SettingMetadata.ACCESS.R),
            createNoRemote(SYSTEM_EMAIL_SEND_SCHEDULED_OVERVIEW_REPORTS, false),
            createNoRemote(SYSTEM_EMAIL_SCHEDULED_OVERVIEW_REPORT_RECIPIENT_LIST, null),
            createNoRemote(SYSTEM_EMAIL_SEND_SCHEDULED_PROTECTION_COVERAGE_REPORTS, false),
            createNoRemote(SYSTEM_EMAIL_SCHEDULED_PROTECTION_COVERAGE_REPORT_RECIPIENT_LIST, null),
            createNoRemote(SYSTEM_EMAIL_SEND_SCHEDULED_FAILED_ITEM_PROTECTION_REPORTS, false),
            createNoRemote(
                    SYSTEM_EMAIL_SEND_SCHEDULED_FAILED_ITEM_PROTECTION_REPORT_RECIPIENT_LIST, null),
            createNoRemote(SYSTEM_EMAIL_SEND_SCHEDULED_FAILED_ITEM_PROTECTION_REPORT_PRIOR_TIME, 5),
            createNoRemote(SYSTEM_EMAIL_SEND_SCHEDULED_FAILED_ITEM_PROTECTION_REPORT_TIME_TYPE, null),
            createNoRemote(SYSTEM_EMAIL_SCHEDULED_REPORT_SCHEDULE, null),
            createNoRemote(SYSTEM_EMAIL_SCHEDULED_REPORT_LAST_RUN, null),
            // Email notifications settings
            createNoRemote(SYSTEM_EMAIL_SEND_ERRORS, false),
            createNoRemote(SYSTEM_EMAIL_SEND_WARNINGS, false),
            createNoRemote(SYSTEM_EMAIL_RECIPIENT_LIST, null),
            createNoRemote(SYSTEM_EMAIL_LIMIT_NOTIFICATION, true),
            createNoRemote(SYSTEM_EMAIL_NOTIFICATION_FREQUENCY, "10"), // Check for
            // events
            // every 10
            // minutes
            createNoRemote(SYSTEM_EMAIL_NOTIFICATIONS_PER_HOUR, "3"), // 3 email
            // notifications
            // per hour
            // limit
            createNoRemote(SYSTEM_EMAIL_NOTIFICATIONS_IN_CURRENT_HOUR, 0),
            createNoRemote(SYSTEM_EMAIL_LAST_CREATION_DATETIME, null),
            createNoRemote(SYSTEM_EMAIL_LAST_MAX_EVENT_ID, 0),
            createNoRemote(SYSTEM_EMAIL_LAST_MAX_CRITICAL_EVENT_ID, 0),
            createNoRemote(SYSTEM_EMAIL_NOTIFICATIONS_SKIP_EVENT_LIST, null),
            // Database backup settings
            createNoRemote(SYSTEM_DATABASE_SCHEDULED_BACKUP_MAX_COUNT, 5),
            createNoRemote(SYSTEM_DATABASE_SCHEDULED_BACKUP_PATH, "userdata"),
            // Survey settings
            createWithRemote(SYSTEM_SURVEY_MESSAGE_DELAY, -1, SettingMetadata.ACCESS.R),
            createWithRemote(SYSTEM_SURVEY_MESSAGE_SEEN, false, SettingMetadata.ACCESS.RW),
            createWithRemote(SYSTEM_SURVEY_MESSAGE_INDEX, 0, SettingMetadata.ACCESS.R),
            // Licensing settings
            createWithRemote(SYSTEM_LICENSING_EULA_MUST_AGREE, false, SettingMetadata.ACCESS.R),
            createWithRemote(SYSTEM_LICENSING_EULA_AGREED, false, SettingMetadata.ACCESS.R),
            createNoRemote(SYSTEM_LICENSING_LIC13_REGENERATED, false),
            createNoRemote(SYSTEM_LICENSING_TRY_FULL_LICENSE_CONTENT, null),
            createNoRemote(SYSTEM_LICENSING_TRY_FULL_LICENSE_FLAG, false),
            createNoRemote(SYSTEM_LICENSING_TRY_ALL_FEATURES_CONTENT, false),
            createNoRemote(SYSTEM_LICENSING_TRY_All_FEATURES_VERSION, null),
            createWithRemote(SYSTEM_LICENSING_TRY_All_FEATURES_MESSAGE_SEEN, false,
                    SettingMetadata.ACCESS.RW),
            createWithRemote(SYSTEM_LICENSING_TRY_All_FEATURES_MESSAGE_DIALOG_DISPLAY, true,
                    SettingMetadata.ACCESS.RW),
            createWithRemote(SYSTEM_LICENSE_LAST_VIEWED_TIME, null, SettingMetadata.ACCESS.RW),
            // Instance UUID
            createNoRemote(SYSTEM_PRODUCT_INSTANCE_UUID, null),
            createNoRemote(SYSTEM_PRODUCT_USAGE_ANONYMIZED_ID, null),
            //Job run details history
            createWithRemote(SYSTEM_JOB_EXECUTIONS_STORE_DAYS, 30, SettingMetadata.ACCESS.RW),
            //Repo maintenance details history
            createWithRemote(SYSTEM_REPO_MAINTENANCE_EXECUTIONS_STORE_DAYS, 30, SettingMetadata.ACCESS.RW),
            //Self backup run details history
            createWithRemote(SYSTEM_SELF_BACKUP_EXECUTIONS_STORE_DAYS, 30, SettingMetadata.ACCESS.RW),
            // Http max upload size. Default value is 1GB
            createWithRemote(HTTP_MAX_UPLOAD_SIZE, 1024 * 1024 * 1024, SettingMetadata.ACCESS.RW),

            createWithRemote(SYSTEM_DEBUG_MODE_ENABLED, false, SettingMetadata.ACCESS.RW),
            createWithRemote(SYSTEM_DEBUG_MODE_ENABLED_RESET_IN, 0, SettingMetadata.ACCESS.RW),
            createWithRemote(SYSTEM_DEBUG_MODE_LOG_PASSWORDS, false, SettingMetadata.ACCESS.RW),
            createWithRemote(SYSTEM_DEBUG_MODE_LOG_API_REQUESTS, false, SettingMetadata.ACCESS.RW),
            createWithRemote(SYSTEM_DEBUG_MODE_LOG_SOCKET_REQUESTS, false, SettingMetadata.ACCESS.RW),
            // Minimum size of free space to run Job is 2 GB
            createWithRemote(SYSTEM_PRODUCT_MIN_FREE_SPACE_BYTE, 2048 * 1024 * 1024L, SettingMetadata.ACCESS.RW),
            // Minimum percent of free memory
            createWithRemote(SYSTEM_PRODUCT_FREE_MEMORY_THRESHOLD, 0.1f, SettingMetadata.ACCESS.RW),
            // Last viewed time for activities
            createWithRemote(SYSTEM_ACTIVITIES_LAST_VIEWED_TIME, null, SettingMetadata.ACCESS.RW),
            createWithRemote(SYSTEM_EMAIL_SETTINGS_SEEN, false, SettingMetadata.ACCESS.RW),
            createWithRemote(SYSTEM_SELF_BACKUP_SEEN, false, SettingMetadata.ACCESS.RW),
            createWithRemote(SYSTEM_BANDWIDTH_THROTTLING_SEEN, false, SettingMetadata.ACCESS.RW),
            createWithRemote(SYSTEM_BRANDING_SEEN, false, SettingMetadata.ACCESS.RW),
            createWithRemote(SYSTEM_PQL_CUSTOM_FILE_NAME, null, SettingMetadata.ACCESS.RW),
            createWithRemote(SYSTEM_PQL_CACHE_TTL_HOURS, 8, SettingMetadata.ACCESS.RW),

            createNoRemote(SYSTEM_METADATA_EC2_INSTANCE_ID, null),
            createWithRemote(SYSTEM_METADATA_DISABLE_EC2_INSTANCE_ID_UPDATE, false, SettingMetadata.ACCESS.RW),

            // Executor pool settings.
            createNoRemote(SYSTEM_TASK_POOL_THREAD_MIN, 30),
            createNoRemote(SYSTEM_TASK_POOL_THREAD_MAX, 200),
            createNoRemote(SYSTEM_TASK_POOL_QUEUE_LENGTH, 20),
            createWithRemote(SYSTEM_TASK_POOL_IDLE_SECONDS, 60, SettingMetadata.ACCESS.RW),

            createNoRemote(SYSTEM_JOB_POOL_THREAD_MIN, 30),
            createNoRemote(SYSTEM_JOB_POOL_THREAD_MAX, 200),
            createNoRemote(SYSTEM_JOB_POOL_QUEUE_LENGTH, 20),
            createWithRemote(SYSTEM_JOB_POOL_IDLE_SECONDS, 60, SettingMetadata.ACCESS.RW),

            // Job settings
            createWithRemote(SYSTEM_JOB_RUN_LOCK_SOURCE_VM, true, SettingMetadata.ACCESS.RW),
            createWithRemote(SYSTEM_JOB_AUTO_REMOVE_INACCESSIBLE_VM, false, SettingMetadata.ACCESS.RW),
            createWithRemote(SYSTEM_JOB_RUN_RETRY_COUNT, 3, SettingMetadata.ACCESS.RW),
            createWithRemote(SYSTEM_JOB_RUN_RETRY_INTERVAL, 15, SettingMetadata.ACCESS.RW),
            createWithRemote(SYSTEM_JOB_RUN_RETRY_CRITICAL_ERRORS, false, SettingMetadata.ACCESS.RW),
            createWithRemote(SYSTEM_JOB_CHECK_INSUFFICIENT_RAM_TARGET_HOST, true, SettingMetadata.ACCESS.RW),
            createWithRemote(SYSTEM_JOB_RESOLVE_HOST_HOSTNAME_ON_TRANSPORTER, false, SettingMetadata.ACCESS.RW),
            createWithRemote(SYSTEM_JOB_RESOLVE_TRANSPORTER_HOSTNAME_ON_TRANSPORTER, false,
                    SettingMetadata.ACCESS.RW),
            createWithRemote(SYSTEM_JOB_BANDWIDTH_THROTTLING_SOURCE, true, SettingMetadata.ACCESS.RW),
            createWithRemote(SYSTEM_JOB_BANDWIDTH_THROTTLING_TARGET, true, SettingMetadata.ACCESS.RW),
            createWithRemote(SYSTEM_JOB_BANDWIDTH_THROTTLING_NETWORK, true, SettingMetadata.ACCESS.RW),
            createWithRemote(SYSTEM_JOB_USE_APTARE_INTEGRATION, false, SettingMetadata.ACCESS.RW),
            createWithRemote(SYSTEM_JOB_SKIP_MANUAL_TRANSPORTER_DATA_PATH_VALIDATION, false,
                    SettingMetadata.ACCESS.RW),
            createWithRemote(SYSTEM_JOB_MAP_NEW_SOURCE_ITEM_SCOPE,
                    MAP_NEW_SOURCE_ITEM_SCOPE.DEFAULT_LOCATION, SettingMetadata.ACCESS.RW),
            createWithRemote(SYSTEM_JOB_ICT_SKIP_NEW_DISK,
                    false, SettingMetadata.ACCESS.RW),
            createWithRemote(SYSTEM_JOB_ICT_SKIP_NEW_SOURCE_ITEM,
                    false, SettingMetadata.ACCESS.RW),
            createWithRemote(SYSTEM_JOB_REPLICA_VM_SUFFIX, "-replica", SettingMetadata.ACCESS.RW),
            createWithRemote(SYSTEM_JOB_RECOVERED_VM_SUFFIX, "-recovered", SettingMetadata.ACCESS.RW),
            createWithRemote(SYSTEM_JOB_HIDE_MESSAGE_SWITCH_SCHEDULER, false, SettingMetadata.ACCESS.RW),
            createWithRemote(SYSTEM_JOB_FORCE_NORMAL_SNAPSHOT_ON_QUIESCED_FAILURE,
                    false, SettingMetadata.ACCESS.RW),
            createWithRemote(SYSTEM_JOB_BLOCK_SIZE, CommonConstants.DEFAULT_BLOCK_SIZE,
                    SettingMetadata.ACCESS.RW),
            createWithRemote(SYSTEM_JOB_DEFAULT_RETENTION_APPROACH, null, SettingMetadata.ACCESS.RW),
            createWithRemote(SYSTEM_JOB_RUN_SKIP_INFRASTRUCTURE_REFRESH, false, SettingMetadata.ACCESS.RW),
            createWithRemote(SYSTEM_AUTH_LOGOUT_DELAY, 10, SettingMetadata.ACCESS.RW),
            createNoRemote(SYSTEM_AUTH_USE_LOCKOUT, true),
            createNoRemote(SYSTEM_AUTH_MAX_LOGIN_ATTEMPT_COUNT, 5),
            createNoRemote(SYSTEM_AUTH_LOGIN_HISTORY_PERIOD, 5),
            createNoRemote(SYSTEM_AUTH_LOCKOUT_TIMEOUT, 15),
            createNoRemote(SYSTEM_AUTH_MAX_LOGIN_2FA_ATTEMPT_COUNT, 100),
            createNoRemote(SYSTEM_AUTH_LOCKOUT_2FA_TIMEOUT, 15),
            // Branding settings
            createNoRemote(BRANDING_BOOKMARK_ICON_PATH, "userdata/branding/favicon.png"),
            createNoRemote(BRANDING_LOGO_PATH, "userdata/branding/logo.png"),
            createNoRemote(BRANDING_BG_PATH, "userdata/branding/background.jpg"),
            createNoRemote(BRANDING_FOOTER_LOGO_PATH, "userdata/branding/footer-logo.png"),
            createNoRemote(BRANDING_TENANT_LOGO_PATH, "userdata/branding/tenant-logo.png"),
            createNoRemote(BRANDING_PRODUCT_TITLE, null),
            createNoRemote(BRANDING_COMPANY_TITLE, null),
            createNoRemote(BRANDING_WEBSITE_URL, null),
            createNoRemote(BRANDING_CONTACT_EMAIL, null),
            createNoRemote(BRANDING_SUPPORT_EMAIL, null),
            createNoRemote(BRANDING_CONTACT_PHONE, null),
            createNoRemote(BRANDING_HEADER_FOOTER_COLOR, "17,17,17"),
            createNoRemote(BRANDING_HEADER_FOOTER_OPACITY, "0.4"),
            createNoRemote(BRANDING_MAIN_BODY_COLOR, "103,103,103"),
            createNoRemote(BRANDING_MAIN_BODY_OPACITY, "0.95"),
            createNoRemote(BRANDING_NAVIGATION_BG_COLOR, "0,29,64"),
            createNoRemote(BRANDING_NAVIGATION_ACTIVE_ITEM_BG_COLOR, "57,51,102"),
            createNoRemote(BRANDING_NAVIGATION_ACTIVE_ITEM_COLOR, "255,255,255"),
            createNoRemote(BRANDING_NAVIGATION_ACTIVE_ACCENT_BG_COLOR, "0,114,250"),
            createNoRemote(BRANDING_NAVIGATION_ITEM_COLOR, "99,132,169"),

            createWithRemote(SYSTEM_PLUGIN_FLR_OPERATION_TIMEOUT_SECONDS, 15 * 60, SettingMetadata.ACCESS.RW),
            // Transporter settings
            createWithRemote(SYSTEM_TRANSPORTER_INFO_SCREEN_SEEN, false, SettingMetadata.ACCESS.RW),
            createNoRemote(SYSTEM_TRANSPORTER_DEFAULT_MAX_ONBOARD_LOAD, 6),
            createNoRemote(SYSTEM_TRANSPORTER_ONBOARD_AUTO_CREATE, false),
            createNoRemote(SYSTEM_TRANSPORTER_ONBOARD_MASTER_PASSWORD, null),
            createWithRemote(SYSTEM_TRANSPORTER_ACCEPT_ALL_TRANSPORTER_CERTIFICATE, false, SettingMetadata.ACCESS.RW),
            createWithRemote(SYSTEM_TRANSPORTER_ENFORCE_USAGE_OF_PRESHARED_KEY, false, SettingMetadata.ACCESS.RW),
            createWithRemote(SYSTEM_TRANSPORTER_TRUST_CERTIFICATE_EXPIRED, true, SettingMetadata.ACCESS.RW),
            createWithRemote(SYSTEM_TRANSPORTER_TRUST_CERTIFICATE_NOT_YET_VALID, true, SettingMetadata.ACCESS.RW),
            // Defines default number of hours to time out load if stays in created state. Default is 5 hours
            createWithRemote(SYSTEM_TRANSPORTER_LOAD_MAX_TIME_CREATED_STATE, 5, SettingMetadata.ACCESS.RW),
            createWithRemote(SYSTEM_TRANSPORTER_LOAD_PATH_COST_VARIATION_PERCENT, 10, SettingMetadata.ACCESS.RW),
            createWithRemote(SYSTEM_TRANSPORTER_ALLOW_OLD, false, SettingMetadata.ACCESS.RW),
            createWithRemote(SYSTEM_TRANSPORTER_ALLOW_NEW, false, SettingMetadata.ACCESS.RW),
            createWithRemote(SYSTEM_TRANSPORTER_AGENT_INJECTION_SKIP_VC_REDIST, false, SettingMetadata.ACCESS.RW),
            createNoRemote(SYSTEM_TRANSPORTER_MIN_CONNECT_TIMEOUT_SECONDS, 0),
            createNoRemote(SYSTEM_TRANSPORTER_MIN_WRITE_TIMEOUT_SECONDS, 0),
            createNoRemote(SYSTEM_TRANSPORTER_MIN_IDLE_TIMEOUT_SECONDS, 0),
            // Repository settings.
            createNoRemote(SYSTEM_REPOSITORY_AUTO_CREATE, false),
            createNoRemote(SYSTEM_REPOSITORY_AUTO_CREATED, false),
            createNoRemote(SYSTEM_REPOSITORY_DEFAULT_DATA_STORAGE_TYPE, INCREMENTAL_WITH_FULL_BACKUPS.toString()),
            createNoRemote(SYSTEM_REPOSITORY_DEFAULT_TYPE, LOCAL.toString()),
            createNoRemote(SYSTEM_REPOSITORY_DEFAULT_PATH, null),
            createNoRemote(SYSTEM_REPOSITORY_DEFAULT_COMPRESSION_LEVEL, Storage.COMPRESSION.FAST.toString()),
            createNoRemote(SYSTEM_REPOSITORY_DEFAULT_USE_DEDUPLICATION, Boolean.FALSE.toString()),
            createNoRemote(SYSTEM_REPOSITORY_DEFAULT_USE_ENCRYPTION, Boolean.FALSE.toString()),
            createNoRemote(SYSTEM_REPOSITORY_DEFAULT_USERNAME, null),
            createNoRemote(SYSTEM_REPOSITORY_DEFAULT_PASSWORD, null),
            createNoRemote(SYSTEM_REPOSITORY_DEFAULT_ADVANCED_MOUNT_OPTIONS, null),
            // Default EC2 minimum percent of free space
            createNoRemote(SYSTEM_REPOSITORY_EC2_MIN_FREE_SPACE_RESIZE_PERCENT, 10),
            // Default EC2 maximum percent of free space
            createNoRemote(SYSTEM_REPOSITORY_EC2_MAX_FREE_SPACE_RESIZE_PERCENT, 15),
            // Default minimum percent of free space
            createNoRemote(SYSTEM_REPOSITORY_MIN_FREE_SPACE_PERCENT, 5),
            // Default minimum free space left on storage.
            // 5 ( GB ) * 1024 ( MB ) * 1024 ( KB ) * 1024 ( Bytes )
            createNoRemote(SYSTEM_REPOSITORY_MIN_FREE_SPACE_BYTE, 5 * 1024 * 1024 * 1024L),
            createNoRemote(SYSTEM_REPOSITORY_MAINTENANCE_INTERRUPT_TIMEOUT_SECONDS, 5 * 60),
            createNoRemote(SYSTEM_REPOSITORY_REFRESH_BACKUP_SIZE_CALCULATION, true),
            createWithRemote(SYSTEM_REPOSITORY_REMOVE_BACKUPS_USED_BY_JOB, false, SettingMetadata.ACCESS.RW),
            createNoRemote(SYSTEM_REPOSITORY_REFRESH_TIMEOUT_SECONDS, 15 * 60), // Default value is 15 minutes
            createNoRemote(SYSTEM_REPOSITORY_SKIP_PERIODIC_REFRESH_ON_TRANSPORTER_BUSY_WITH_JOB, false),
            // Autosend support bundles settings
            createWithRemote(SYSTEM_AUTOSEND_BUNDLES, true, SettingMetadata.ACCESS.RW),
            createNoRemote(SYSTEM_AUTOSEND_BUNDLES_START, null),
            createWithRemote(SYSTEM_PRODUCT_INSTALL_NOTIFIED_FOR_BUILD, null, SettingMetadata.ACCESS.RW),
            createWithRemote(SYSTEM_PRODUCT_SKIP_UPDATE_SERVER_SSL_CERTIFICATE_VERIFICATION, false, SettingMetadata.ACCESS.RW),

            createWithRemote(SYSTEM_PRODUCT_REGISTER_STATUS, null, SettingMetadata.ACCESS.R),
            createWithRemote(SYSTEM_PRODUCT_USAGE_STATUS, null, SettingMetadata.ACCESS.RW),
            createWithRemote(SYSTEM_CANNOT_SEND_CRM_BY_SERVER, false, SettingMetadata.ACCESS.RW),
            createWithRemote(SYSTEM_CANNOT_SEND_PRODUCT_USAGE_BY_SERVER, false, SettingMetadata.ACCESS.RW),
            createNoRemote(SYSTEM_PRODUCT_REGISTER_LAST_CRM_SENT, null),
            createNoRemote(SYSTEM_PRODUCT_USAGE_LAST_SENT_TIME, null),
            createNoRemote(SYSTEM_PRODUCT_USAGE_BEFORE_LICENSE_EXPIRE_SENT, false),
            createWithRemote(SYSTEM_PRODUCT_REGISTER_DISABLE_PERIODIC_DATA_COLLECTION, false, SettingMetadata.ACCESS.RW),
            createWithRemote(SYSTEM_PRODUCT_USAGE_ENABLE_DATA_COLLECTION, true, SettingMetadata.ACCESS.RW),
            createWithRemote(SYSTEM_SEND_SUPPORT_BUNDLES_SCHEDULE, null, SettingMetadata.ACCESS.RW),
            createWithRemote(SYSTEM_SEND_SUPPORT_BUNDLES_CONTACT_EMAIL, null, SettingMetadata.ACCESS.RW),
            createWithRemote(SYSTEM_SEND_SUPPORT_BUNDLES_INCLUDE_ALL_TENANT_LOGS, false, SettingMetadata.ACCESS.RW),
            createWithRemote(SYSTEM_SEND_SUPPORT_BUNDLES_INCLUDE_MAIN_DATABASE, false, SettingMetadata.ACCESS.RW),
            createWithRemote(SYSTEM_SEND_SUPPORT_BUNDLES_INCLUDE_TENANT_DATABASES, false, SettingMetadata.ACCESS.RW),
            // Enables product qualified lead
            createWithRemote(SYSTEM_PRODUCT_QUALIFIED_LEAD_ENABLE, true, SettingMetadata.ACCESS.RW),
            createWithRemote(SYSTEM_BANDWIDTH_THROTTLING_FREQUENCY, 30, SettingMetadata.ACCESS.RW),

            createNoRemote(SYSTEM_AUTH_AD_INTEGRATION_ENABLED, false),
            createNoRemote(SYSTEM_AUTH_AD_INTEGRATION_DOMAIN_NAME, null),
            createNoRemote(SYSTEM_AUTH_AD_INTEGRATION_PREFERRED_DC, null),
            createNoRemote(SYSTEM_AUTH_AD_INTEGRATION_ADMIN_GROUPS, null),
            createNoRemote(SYSTEM_AUTH_AD_INTEGRATION_GUEST_GROUPS, null),
            createWithRemote(SYSTEM_AUTH_AD_INTEGRATION_FOLLOW_REFERRALS, "follow",
                    SettingMetadata.ACCESS.RW),
            createWithRemote(SYSTEM_AUTH_AD_INTEGRATION_CONNECT_TIMEOUT, 2000, SettingMetadata.ACCESS.RW),
            createWithRemote(SYSTEM_AUTH_AD_INTEGRATION_READ_TIMEOUT, 10000, SettingMetadata.ACCESS.RW),

            createWithRemote(SYSTEM_SELF_BACKUP_UPDATE_MESSAGE, null, SettingMetadata.ACCESS.RW),
            // Live chat settings
            createWithRemote(SYSTEM_LIVE_CHAT_ENABLE, true, SettingMetadata.ACCESS.RW),
            createWithRemote(SYSTEM_LOGGING_MAX_INDEX, 0, SettingMetadata.ACCESS.RW),
            // Automatic update settings
            createWithRemote(SYSTEM_AUTO_UPDATE_SCHEDULE_DATETIME, null, SettingMetadata.ACCESS.RW),
            createWithRemote(SYSTEM_AUTO_UPDATE_SCHEDULE_TIMEZONE, null, SettingMetadata.ACCESS.RW),
            createWithRemote(SYSTEM_AUTO_UPDATE_SCHEDULE_INITIATED_USER_EMAIL, null, SettingMetadata.ACCESS.RW),
            createWithRemote(SYSTEM_AUTO_UPDATE_STATE, null, SettingMetadata.ACCESS.RW),
            createWithRemote(SYSTEM_AUTO_UPDATE_EXPECT_TO_VERSION, null, SettingMetadata.ACCESS.RW),
            createWithRemote(SYSTEM_PRODUCT_UPDATE_LAST_CHECK, null, SettingMetadata.ACCESS.R),
            createWithRemote(SYSTEM_AUTO_UPDATE_CONTINUE_WHEN_SELF_BACKUP_FAILED, false,
                    SettingMetadata.ACCESS.RW),
            createWithRemote(SYSTEM_AUTO_UPDATE_SCHEDULED_NOTIFY_USERS, true, SettingMetadata.ACCESS.RW),
            createWithRemote(SYSTEM_USE_NEW_RETENTION_FOR_NEW_BACKUP_AND_BACKUP_COPY_JOBS, null, SettingMetadata.ACCESS.RW),
            createWithRemote(SYSTEM_UPDATE_FROM_VERSION_NOT_SUPPORT_SCHEDULE_RETENTION_APPROACH, false, SettingMetadata.ACCESS.RW),
            createNoRemote(SYSTEM_ACTIVE_DIRECTORY_DISCOVERY_FREQ, 3600),
            createWithRemote(SYSTEM_VMWARE_ESXI_SSH_PORT, 22, SettingMetadata.ACCESS.RW),
            createWithRemote(SYSTEM_VMWARE_SKIP_OUTDATED_TOOLS_CHECKING, false, SettingMetadata.ACCESS.RW),
            createWithRemote(SYSTEM_VMWARE_SKIP_TAG_DISCOVERY, false, SettingMetadata.ACCESS.RW),
            createWithRemote(SYSTEM_VMWARE_API_INCOMING_REQUESTS, false, SettingMetadata.ACCESS.RW),
            createWithRemote(SYSTEM_VMWARE_API_OUTGOING_REQUESTS, false, SettingMetadata.ACCESS.RW),
            createWithRemote(SYSTEM_VMWARE_DISCOVERY_VM_DETECT_IPADDRESS_BY_DNS_SKIP, true, SettingMetadata.ACCESS.RW),
            createWithRemote(SYSTEM_HYPERV_OPTIMIZE_QUERIES, true, SettingMetadata.ACCESS.RW),
            createWithRemote(SYSTEM_HYPERV_DISCOVERY_HOST_THREAD_COUNT, 3, SettingMetadata.ACCESS.RW),
            createWithRemote(SYSTEM_HYPERV_DISCOVERY_VM_THREAD_COUNT, 3, SettingMetadata.ACCESS.RW),
            createWithRemote(SYSTEM_NUTANIX_DISCOVERY_VM_THREAD_COUNT, 3, SettingMetadata.ACCESS.RW),
            createWithRemote(SYSTEM_AWS_DISCOVERY_REGION_THREAD_COUNT, 4, SettingMetadata.ACCESS.RW),
            createWithRemote(SYSTEM_AWS_DISCOVERY_OTHER_THREAD_COUNT, 4, SettingMetadata.ACCESS.RW),
            createWithRemote(SYSTEM_TAPE_DISCOVERY_FREQ, 3600, SettingMetadata.ACCESS.RW),
            createWithRemote(SYSTEM_TAPE_AUTO_ERASE_EXPIRED, true, SettingMetadata.ACCESS.RW),
            createWithRemote(SYSTEM_TAPE_JOB_WAIT_FOR_TIMEOUT, 24 * 60 * 60, SettingMetadata.ACCESS.RW),
            createWithRemote(SYSTEM_TAPE_JOB_EMAIL_WAIT_FOR_TIMEOUT, true, SettingMetadata.ACCESS.RW),
            createWithRemote(SYSTEM_JOB_RUN_PHYSICAL_LVM_SNAPSHOT_ALLOCATION_SIZE, 1024, SettingMetadata.ACCESS.RW),
            createWithRemote(SYSTEM_PHYSICAL_SKIP_OS_CHECKING, false, SettingMetadata.ACCESS.RW),
            createWithRemote(SYSTEM_WASABI_OVERRIDE_HOSTNAME, null, SettingMetadata.ACCESS.RW),
            createWithRemote(SYSTEM_INVENTORY_ALLOW_DUPLICATED, false, SettingMetadata.ACCESS.RW),
            createWithRemote(SYSTEM_INVENTORY_OPTIMIZE_DISCOVERY_TIME, false, SettingMetadata.ACCESS.RW),
            createWithRemote(SYSTEM_TRANSPORTER_MODERN_MIN_HEAP_SIZE, 512, SettingMetadata.ACCESS.RW),
            createWithRemote(SYSTEM_TRANSPORTER_MODERN_MAX_HEAP_SIZE, 3072, SettingMetadata.ACCESS.RW),
            createWithRemote(SYSTEM_TRANSPORTER_MODERN_THREAD_STACK_SIZE, 512, SettingMetadata.ACCESS.RW),
            createWithRemote(SYSTEM_TRANSPORTER_MODERN_JOB_HANDLER_MAX_THREAD_COUNT, 10, SettingMetadata.ACCESS.RW),
            createWithRemote(SYSTEM_TRANSPORTER_MODERN_SERVICE_HANDLER_MAX_THREAD_COUNT, 10, SettingMetadata.ACCESS.RW),
            createWithRemote(SYSTEM_TRANSPORTER_MODERN_THREAD_POOL_SIZE, 1000, SettingMetadata.ACCESS.RW),
            createWithRemote(SYSTEM_TRANSPORTER_MODERN_IDLE_TIMEOUT, CommonConstants.MODERN_TRANSPORTER_IDLE_TIMEOUT, SettingMetadata.ACCESS.RW),
            createWithRemote(SYSTEM_TRANSPORTER_MODERN_ARGUMENTS, "-XX:+HeapDumpOnOutOfMemoryError", SettingMetadata.ACCESS.RW),
            createWithRemote(SYSTEM_TRANSPORTER_JVM_RAM_REQUIREMENT, 4294967296L, SettingMetadata.ACCESS.RW),
            createWithRemote(SYSTEM_O365_SUPPRESS_THROTTLING_EVENT, false, SettingMetadata.ACCESS.RW),
            createWithRemote(SYSTEM_EVENT_SKIP_CREATING_EVENT_LIST, null, SettingMetadata.ACCESS.RW),
            createWithRemote(SYSTEM_EVENTS_STORE_DAYS, 30, SettingMetadata.ACCESS.RW),
            createWithRemote(SYSTEM_EVENTS_USE_WINDOWS_EVENT_INTEGRATION, false, SettingMetadata.ACCESS.RW),
            createNoRemote(SYSTEM_DATA_CONSISTENCY_CHECK_FINISHED, false),
            createWithRemote(SYSTEM_EXCHANGE_ENABLE_DIRECT_RECOVERY, false, SettingMetadata.ACCESS.RW),
            createWithRemote(SYSTEM_OLR_DSAMAIN_MOUNT_PORT, 5000, SettingMetadata.ACCESS.RW),
            createWithRemote(SYSTEM_MSP_CONSOLE_LISTENING_PORT, 6702, SettingMetadata.ACCESS.RW),
            createWithRemote(SYSTEM_STANDALONE_CONNECT_MSP_CONNECTED, false, SettingMetadata.ACCESS.RW),
            createWithRemote(SYSTEM_MONITORING_AUTO_REMOVE_INACCESSIBLE_ITEM, false, SettingMetadata.ACCESS.RW),
            createNoRemote(SYSTEM_PRODUCT_ALIVE, null),
            createNoRemote(SYSTEM_DATABASE_PERFORMANCE_CAPABILITY_CHECKED, null),
            // Defines whether system time changed or not
            createWithRemote(SYSTEM_TIME_CHANGED, false, SettingMetadata.ACCESS.RW),
            createWithRemote(SYSTEM_VOLATILE_OBJECT_PROCESSING_TYPE, VO_PROCESSING_TYPE.DEFAULT.name(),
                    SettingMetadata.ACCESS.RW
            ),
            createWithRemote(SYSTEM_VOLATILE_OBJECT_RETRY_COUNT, 7, SettingMetadata.ACCESS.RW),
            createWithRemote(SYSTEM_VOLATILE_OBJECT_RETRY_INTERVAL, 60, SettingMetadata.ACCESS.RW),
            createWithRemote(SYSTEM_VOLATILE_OBJECT_EXPONENTIAL_RETRY_INTERVAL_FACTOR, 2, SettingMetadata.ACCESS.RW),
            createWithRemote(SYSTEM_VISUAL_NOTIFICATION_SERVICE_DISABLE, false, SettingMetadata.ACCESS.RW),
            createWithRemote(SYSTEM_MONITORING_SERVICE_DISABLE, false, SettingMetadata.ACCESS.RW),
            createWithRemote(SYSTEM_JOB_TEMPORARY_SNAPSHOTS_MAX_LIMIT,
                    10, SettingMetadata.ACCESS.RW
            ),
            createWithRemote(SYSTEM_JOB_TEMPORARY_SNAPSHOTS_EXIST_BEHAVIOR,
                    CommonConstants.SNAPSHOTS_EXIST_BEHAVIOR.CLEAN_UP, SettingMetadata.ACCESS.RW
            ),
            createWithRemote(SYSTEM_VMWARE_API_TASK_CLIENT_TIMEOUT,
                    150, SettingMetadata.ACCESS.RW
            )
    );

    /**
     * Built once during static initialization by an anonymous HashMap subclass whose instance
     * initializer walks defaultSettings. Because this field reads the list while it initializes,
     * the list must stay declared above it; if the order were swapped, the loop would see a null
     * list and throw NullPointerException, failing class initialization. Adding or removing list
     * elements later does not change the map, though both hold the same SettingMetadata objects,
     * and a key with no eager entry, such as SYSTEM_MULTITENANCY_MODE_ENABLED, gets null from get.
     */
    public static Map<String, SettingMetadata> defaultSettingsMap = new HashMap<String, SettingMetadata>() {{
        // Walks the list in order, so if two entries report the same name, the later one replaces
        // the earlier.
        for (SettingMetadata sm : defaultSettings) {
            // Keys by getName() of each entry, so lookups match the name the SettingMetadata
            // reports.
            put(sm.getName(), sm);
        }
    }};

    /*
     * Default lazy expert settings - created when needed at first time.
     */
    public static List<SettingMetadata> defaultExpertSettings = arl(createWithRemote(SYSTEM_EMAIL_SMTP_LOCAL_HOST_MODE, SMTP_LOCAL_HOST_MODE.DEFAULT, SettingMetadata.ACCESS.RW),
            createWithRemote(SYSTEM_EMAIL_SMTP_LOCAL_HOST_NAME, null, SettingMetadata.ACCESS.RW),
            createWithRemote(SYSTEM_EMAIL_SMTP_TLS_VERSION, SMTP_TLS_VERSION.DEFAULT, SettingMetadata.ACCESS.RW),
            createWithRemote(SYSTEM_EMAIL_NOTIFICATIONS_SKIP_EVENT_LIST, null, SettingMetadata.ACCESS.RW),

            createWithRemote(HTTP_MAX_UPLOAD_SIZE, 1024 * 1024 * 1024, SettingMetadata.ACCESS.RW),
            // Http max upload size. Default value is 1GB

            createWithRemote(SYSTEM_PRODUCT_FREE_MEMORY_THRESHOLD, 0.10f, SettingMetadata.ACCESS.RW),
            // Minimum percent of free memory

            createWithRemote(SYSTEM_PQL_CUSTOM_FILE_NAME, null, SettingMetadata.ACCESS.RW),
            createWithRemote(SYSTEM_PQL_CACHE_TTL_HOURS, 8, SettingMetadata.ACCESS.RW),
            createWithRemote(SYSTEM_BANDWIDTH_THROTTLING_FREQUENCY, 30, SettingMetadata.ACCESS.RW),
            createWithRemote(SYSTEM_VMWARE_ESXI_SSH_PORT, 22, SettingMetadata.ACCESS.RW),
            createWithRemote(SYSTEM_HYPERV_OPTIMIZE_QUERIES, true, SettingMetadata.ACCESS.RW),
            createWithRemote(SYSTEM_HYPERV_DISCOVERY_HOST_THREAD_COUNT, 3, SettingMetadata.ACCESS.RW),
            createWithRemote(SYSTEM_HYPERV_DISCOVERY_VM_THREAD_COUNT, 3, SettingMetadata.ACCESS.RW),
            createWithRemote(SYSTEM_NUTANIX_DISCOVERY_VM_THREAD_COUNT, 3, SettingMetadata.ACCESS.RW),
            createWithRemote(SYSTEM_AWS_DISCOVERY_REGION_THREAD_COUNT, 4, SettingMetadata.ACCESS.RW),
            createWithRemote(SYSTEM_AWS_DISCOVERY_OTHER_THREAD_COUNT, 4, SettingMetadata.ACCESS.RW),
            createWithRemote(SYSTEM_VMWARE_SKIP_TAG_DISCOVERY, false, SettingMetadata.ACCESS.RW),
            createWithRemote(SYSTEM_INVENTORY_ALLOW_DUPLICATED, false, SettingMetadata.ACCESS.RW),
            createWithRemote(SYSTEM_INVENTORY_OPTIMIZE_DISCOVERY_TIME, false, SettingMetadata.ACCESS.RW),
            createWithRemote(SYSTEM_PHYSICAL_SKIP_OS_CHECKING, false, SettingMetadata.ACCESS.RW),
            createWithRemote(SYSTEM_WASABI_OVERRIDE_HOSTNAME, null, SettingMetadata.ACCESS.RW),
            createWithRemote(SYSTEM_VMWARE_API_INCOMING_REQUESTS, false, SettingMetadata.ACCESS.RW),
            createWithRemote(SYSTEM_VMWARE_API_OUTGOING_REQUESTS, false, SettingMetadata.ACCESS.RW),
            createWithRemote(SYSTEM_VMWARE_DISCOVERY_VM_DETECT_IPADDRESS_BY_DNS_SKIP, true, SettingMetadata.ACCESS.RW),
            createWithRemote(SYSTEM_AUTH_USE_LOCKOUT, true, SettingMetadata.ACCESS.RW),
            createWithRemote(SYSTEM_AUTH_MAX_LOGIN_ATTEMPT_COUNT, 5, SettingMetadata.ACCESS.RW),
            createWithRemote(SYSTEM_AUTH_LOGIN_HISTORY_PERIOD, 5, SettingMetadata.ACCESS.RW),
            createWithRemote(SYSTEM_AUTH_LOCKOUT_TIMEOUT, 15, SettingMetadata.ACCESS.RW),
            createWithRemote(SYSTEM_AUTH_AD_INTEGRATION_FOLLOW_REFERRALS, "follow", SettingMetadata.ACCESS.RW),
            createWithRemote(SYSTEM_AUTH_AD_INTEGRATION_CONNECT_TIMEOUT, 2000, SettingMetadata.ACCESS.RW),
            createWithRemote(SYSTEM_AUTH_AD_INTEGRATION_READ_TIMEOUT, 10000, SettingMetadata.ACCESS.RW),
            createWithRemote(SYSTEM_DELETED_USERS_GROUPS_REMOVE_FREQ, 24 * 60 * 60, SettingMetadata.ACCESS.RW),
            createWithRemote(SYSTEM_AUTH_MAX_LOGIN_2FA_ATTEMPT_COUNT, 100, SettingMetadata.ACCESS.RW),
            createWithRemote(SYSTEM_AUTH_LOCKOUT_2FA_TIMEOUT, 15, SettingMetadata.ACCESS.RW),
            createWithRemote(SYSTEM_JOB_POOL_QUEUE_LENGTH, 20, SettingMetadata.ACCESS.RW),
            createWithRemote(SYSTEM_JOB_POOL_THREAD_MIN, 30, SettingMetadata.ACCESS.RW),
            createWithRemote(SYSTEM_JOB_POOL_THREAD_MAX, 200, SettingMetadata.ACCESS.RW),
            createWithRemote(SYSTEM_JOB_RESOLVE_HOST_HOSTNAME_ON_TRANSPORTER, false, SettingMetadata.ACCESS.RW),
            createWithRemote(SYSTEM_JOB_RESOLVE_TRANSPORTER_HOSTNAME_ON_TRANSPORTER, false, SettingMetadata.ACCESS.RW),
            createWithRemote(SYSTEM_JOB_BANDWIDTH_THROTTLING_SOURCE, true, SettingMetadata.ACCESS.RW),
            createWithRemote(SYSTEM_JOB_BANDWIDTH_THROTTLING_TARGET, true, SettingMetadata.ACCESS.RW),
            createWithRemote(SYSTEM_JOB_BANDWIDTH_THROTTLING_NETWORK, true, SettingMetadata.ACCESS.RW),
            createWithRemote(SYSTEM_VMWARE_SKIP_OUTDATED_TOOLS_CHECKING, false, SettingMetadata.ACCESS.RW),
            createWithRemote(SYSTEM_EXCHANGE_ENABLE_DIRECT_RECOVERY, false, SettingMetadata.ACCESS.RW),
            createWithRemote(SYSTEM_JOB_SKIP_MANUAL_TRANSPORTER_DATA_PATH_VALIDATION, false, SettingMetadata.ACCESS.RW),
            createWithRemote(SYSTEM_JOB_MAP_NEW_SOURCE_ITEM_SCOPE,
                    MAP_NEW_SOURCE_ITEM_SCOPE.DEFAULT_LOCATION, SettingMetadata.ACCESS.RW),
            createWithRemote(SYSTEM_JOB_ICT_SKIP_NEW_DISK, false, SettingMetadata.ACCESS.RW),
            createWithRemote(SYSTEM_JOB_ICT_SKIP_NEW_SOURCE_ITEM, false, SettingMetadata.ACCESS.RW),
            createWithRemote(SYSTEM_JOB_REPLICA_VM_SUFFIX, "-replica", SettingMetadata.ACCESS.RW),
            createWithRemote(SYSTEM_JOB_RECOVERED_VM_SUFFIX, "-recovered", SettingMetadata.ACCESS.RW),
            createWithRemote(SYSTEM_JOB_FORCE_NORMAL_SNAPSHOT_ON_QUIESCED_FAILURE, false, SettingMetadata.ACCESS.RW),
            createWithRemote(SYSTEM_JOB_BANDWIDTH_THROTTLING_TARGET, true, SettingMetadata.ACCESS.RW),
            createWithRemote(SYSTEM_JOB_HIDE_MESSAGE_SWITCH_SCHEDULER, false, SettingMetadata.ACCESS.RW),
            createWithRemote(SYSTEM_JOB_BLOCK_SIZE, CommonConstants.DEFAULT_BLOCK_SIZE,
                    SettingMetadata.ACCESS.RW),
            createWithRemote(SYSTEM_JOB_DEFAULT_RETENTION_APPROACH, null, SettingMetadata.ACCESS.RW),
            createWithRemote(SYSTEM_JOB_RUN_SKIP_INFRASTRUCTURE_REFRESH, false, SettingMetadata.ACCESS.RW),
            createWithRemote(SYSTEM_OLR_DSAMAIN_MOUNT_PORT, 5000, SettingMetadata.ACCESS.RW),
            createWithRemote(SYSTEM_MSP_CONSOLE_LISTENING_PORT, 6702, SettingMetadata.ACCESS.RW),
            createWithRemote(SYSTEM_STANDALONE_CONNECT_MSP_CONNECTED, false, SettingMetadata.ACCESS.RW),
            createWithRemote(SYSTEM_METADATA_DISABLE_EC2_INSTANCE_ID_UPDATE, false, SettingMetadata.ACCESS.RW),
            createWithRemote(SYSTEM_TASK_POOL_THREAD_MIN, 30, SettingMetadata.ACCESS.RW),
            createWithRemote(SYSTEM_TASK_POOL_THREAD_MAX, 200, SettingMetadata.ACCESS.RW),
            createWithRemote(SYSTEM_TASK_POOL_QUEUE_LENGTH, 20, SettingMetadata.ACCESS.RW),
            // Default EC2 minimum percent of free space
            createWithRemote(SYSTEM_REPOSITORY_EC2_MIN_FREE_SPACE_RESIZE_PERCENT, 10, SettingMetadata.ACCESS.RW),
            // Default EC2 maximum percent of free space
            createWithRemote(SYSTEM_REPOSITORY_EC2_MAX_FREE_SPACE_RESIZE_PERCENT, 15, SettingMetadata.ACCESS.RW),
            // Default minimum percent of free space
            createWithRemote(SYSTEM_REPOSITORY_MIN_FREE_SPACE_PERCENT, 5, SettingMetadata.ACCESS.RW),
            // Default minimum free space left on storage.
            // 5 ( GB ) * 1024 ( MB ) * 1024 ( KB ) * 1024 ( Bytes )
            createWithRemote(SYSTEM_REPOSITORY_MIN_FREE_SPACE_BYTE, 5 * 1024 * 1024 * 1024L, SettingMetadata.ACCESS.RW),
            createWithRemote(SYSTEM_REPOSITORY_MAINTENANCE_INTERRUPT_TIMEOUT_SECONDS, 5 * 60, SettingMetadata.ACCESS.RW),
            createWithRemote(SYSTEM_REPOSITORY_REFRESH_BACKUP_SIZE_CALCULATION, true, SettingMetadata.ACCESS.RW),
            createWithRemote(SYSTEM_REPOSITORY_REMOVE_BACKUPS_USED_BY_JOB, false, SettingMetadata.ACCESS.RW),
            createWithRemote(SYSTEM_PRODUCT_MIN_FREE_SPACE_BYTE, 2048 * 1024 * 1024L, SettingMetadata.ACCESS.RW),
            createWithRemote(SYSTEM_REPOSITORY_REFRESH_TIMEOUT_SECONDS, 15 * 60, SettingMetadata.ACCESS.RW),
            createWithRemote(SYSTEM_REPOSITORY_SKIP_PERIODIC_REFRESH_ON_TRANSPORTER_BUSY_WITH_JOB, false, SettingMetadata.ACCESS.RW),
            createWithRemote(SYSTEM_PRODUCT_SKIP_UPDATE_SERVER_SSL_CERTIFICATE_VERIFICATION, false, SettingMetadata.ACCESS.RW),
            createWithRemote(SYSTEM_PRODUCT_REGISTER_DISABLE_PERIODIC_DATA_COLLECTION, false, SettingMetadata.ACCESS.RW),
            createWithRemote(SYSTEM_PRODUCT_USAGE_ENABLE_DATA_COLLECTION, true, SettingMetadata.ACCESS.RW),
            createWithRemote(SYSTEM_PRODUCT_USAGE_STATUS, null, SettingMetadata.ACCESS.RW),
            createWithRemote(SYSTEM_DATABASE_SCHEDULED_BACKUP_MAX_COUNT, 5, SettingMetadata.ACCESS.RW),
            createWithRemote(SYSTEM_DATABASE_SCHEDULED_BACKUP_PATH, "userdata", SettingMetadata.ACCESS.RW),
            createWithRemote(SYSTEM_LOGGING_MAX_INDEX, 0, SettingMetadata.ACCESS.RW),
            createWithRemote(SYSTEM_DEBUG_MODE_ENABLED, false, SettingMetadata.ACCESS.RW),
            createWithRemote(SYSTEM_DEBUG_MODE_ENABLED_RESET_IN, 0, SettingMetadata.ACCESS.RW),
            createWithRemote(SYSTEM_DEBUG_MODE_LOG_PASSWORDS, false, SettingMetadata.ACCESS.RW),
            createWithRemote(SYSTEM_DEBUG_MODE_LOG_API_REQUESTS, false, SettingMetadata.ACCESS.RW),
            createWithRemote(SYSTEM_DEBUG_MODE_LOG_SOCKET_REQUESTS, false, SettingMetadata.ACCESS.RW),
            createWithRemote(SYSTEM_TRANSPORTER_LOAD_MAX_TIME_CREATED_STATE, 5, SettingMetadata.ACCESS.RW),
            createWithRemote(SYSTEM_TRANSPORTER_LOAD_PATH_COST_VARIATION_PERCENT, 10, SettingMetadata.ACCESS.RW),
            createWithRemote(SYSTEM_TRANSPORTER_ALLOW_OLD, false, SettingMetadata.ACCESS.RW),
            createWithRemote(SYSTEM_TRANSPORTER_ALLOW_NEW, false, SettingMetadata.ACCESS.RW),
            createWithRemote(SYSTEM_TRANSPORTER_AGENT_INJECTION_SKIP_VC_REDIST, false, SettingMetadata.ACCESS.RW),
            createWithRemote(SYSTEM_TRANSPORTER_MIN_CONNECT_TIMEOUT_SECONDS, 0, SettingMetadata.ACCESS.RW),
            createWithRemote(SYSTEM_TRANSPORTER_MIN_WRITE_TIMEOUT_SECONDS, 0, SettingMetadata.ACCESS.RW),
            createWithRemote(SYSTEM_TRANSPORTER_MIN_IDLE_TIMEOUT_SECONDS, 0, SettingMetadata.ACCESS.RW),
            createWithRemote(SYSTEM_PLUGIN_FLR_OPERATION_TIMEOUT_SECONDS, 15 * 60, SettingMetadata.ACCESS.RW),
            createWithRemote(SYSTEM_TRANSPORTER_MODERN_MIN_HEAP_SIZE, 512, SettingMetadata.ACCESS.RW),
            createWithRemote(SYSTEM_TRANSPORTER_MODERN_MAX_HEAP_SIZE, 3072, SettingMetadata.ACCESS.RW),
            createWithRemote(SYSTEM_TRANSPORTER_MODERN_THREAD_STACK_SIZE, 512, SettingMetadata.ACCESS.RW),
            createWithRemote(SYSTEM_TRANSPORTER_MODERN_JOB_HANDLER_MAX_THREAD_COUNT, 10, SettingMetadata.ACCESS.RW),
            createWithRemote(SYSTEM_TRANSPORTER_MODERN_SERVICE_HANDLER_MAX_THREAD_COUNT, 10, SettingMetadata.ACCESS.RW),
            createWithRemote(SYSTEM_TRANSPORTER_MODERN_THREAD_POOL_SIZE, 1000, SettingMetadata.ACCESS.RW),
            createWithRemote(SYSTEM_TRANSPORTER_MODERN_IDLE_TIMEOUT, CommonConstants.MODERN_TRANSPORTER_IDLE_TIMEOUT, SettingMetadata.ACCESS.RW),
            createWithRemote(SYSTEM_TRANSPORTER_MODERN_ARGUMENTS, "-XX:+HeapDumpOnOutOfMemoryError", SettingMetadata.ACCESS.RW),
            createWithRemote(SYSTEM_TRANSPORTER_JVM_RAM_REQUIREMENT, 4294967296L, SettingMetadata.ACCESS.RW),
            createWithRemote(SYSTEM_O365_SUPPRESS_THROTTLING_EVENT, false, SettingMetadata.ACCESS.RW),
            createWithRemote(SYSTEM_EVENT_SKIP_CREATING_EVENT_LIST, null, SettingMetadata.ACCESS.RW),
            createWithRemote(SYSTEM_EVENTS_USE_WINDOWS_EVENT_INTEGRATION, false, SettingMetadata.ACCESS.RW),
            createWithRemote(SYSTEM_VOLATILE_OBJECT_PROCESSING_TYPE, VO_PROCESSING_TYPE.DEFAULT, SettingMetadata.ACCESS.RW),
            createWithRemote(SYSTEM_VOLATILE_OBJECT_RETRY_COUNT, 7, SettingMetadata.ACCESS.RW),
            createWithRemote(SYSTEM_VOLATILE_OBJECT_RETRY_INTERVAL, 60, SettingMetadata.ACCESS.RW),
            createWithRemote(SYSTEM_VOLATILE_OBJECT_EXPONENTIAL_RETRY_INTERVAL_FACTOR, 2, SettingMetadata.ACCESS.RW),
            createWithRemote(SYSTEM_VISUAL_NOTIFICATION_SERVICE_DISABLE, false, SettingMetadata.ACCESS.RW),
            createWithRemote(SYSTEM_MONITORING_SERVICE_DISABLE, false, SettingMetadata.ACCESS.RW),
            createWithRemote(SYSTEM_JOB_TEMPORARY_SNAPSHOTS_MAX_LIMIT,
                    10, SettingMetadata.ACCESS.RW
            ),
            createWithRemote(SYSTEM_JOB_TEMPORARY_SNAPSHOTS_EXIST_BEHAVIOR,
                    CommonConstants.SNAPSHOTS_EXIST_BEHAVIOR.CLEAN_UP, SettingMetadata.ACCESS.RW
            ),
            createWithRemote(SYSTEM_VMWARE_API_TASK_CLIENT_TIMEOUT,
                    150, SettingMetadata.ACCESS.RW
            )
    );

    /**
     * Indexes defaultExpertSettings the same way and depends on the same declaration order. That
     * list names SYSTEM_JOB_BANDWIDTH_THROTTLING_TARGET twice with equal values, so this map keeps
     * one entry for it and holds one fewer entry than the list. Keys shared with the eager list
     * map here to the expert entry, which for keys such as SYSTEM_AUTH_USE_LOCKOUT was made by
     * createWithRemote with RW rather than createNoRemote.
     */
    public static Map<String, SettingMetadata> defaultExpertSettingsMap = new HashMap<String, SettingMetadata>() {{
        // Runs in list order, so a repeated name keeps its last entry.
        for (SettingMetadata sm : defaultExpertSettings) {
            // Keys by getName(), matching the eager map's scheme.
            put(sm.getName(), sm);
        }
    }};

    /**
     * Per-user defaults: every entry is createWithRemote with RW and a false or null default,
     * except USER_AUTH_SEC_STRING_DATE and USER_AUTH_SEC_STRING_VALUE, which use createNoRemote
     * with null. Several keys here start with "system." despite USER_ constant names, and
     * SYSTEM_SEND_SUPPORT_BUNDLES_SCHEDULE also appears in the eager list.
     */
    public static List<SettingMetadata> defaultUserSettings = arl(
            createWithRemote(USER_UI_JOB_INFO_PORTLET_ALARMS_IS_COLLAPSED, false, SettingMetadata.ACCESS.RW),
            createWithRemote(USER_UI_SB_CONTACT_EMAIL, null, SettingMetadata.ACCESS.RW),
            createWithRemote(USER_UI_SB_INCLUDE_TENANT_LOGS, false, SettingMetadata.ACCESS.RW),
            createWithRemote(USER_UI_SB_INCLUDE_TENANT_DATABASES, false, SettingMetadata.ACCESS.RW),
            createWithRemote(USER_UI_SB_INCLUDE_MAIN_DATABASE, false, SettingMetadata.ACCESS.RW),
            createWithRemote(USER_UI_SB_INCLUDE_REPOSITORY_METADATA, false, SettingMetadata.ACCESS.RW),
            createWithRemote(USER_MT_INFO_SCREEN_SEEN, false, SettingMetadata.ACCESS.RW),
            createWithRemote(USER_MT_TENANT_WIZARD_INFO_INVENTORY_STEP_SEEN, false, SettingMetadata.ACCESS.RW),
            createWithRemote(USER_MT_TENANT_WIZARD_INFO_TRANSPORTER_STEP_SEEN, false, SettingMetadata.ACCESS.RW),
            createWithRemote(USER_MT_TENANT_WIZARD_INFO_REPOSITORY_STEP_SEEN, false, SettingMetadata.ACCESS.RW),
            createWithRemote(USER_MT_TENANT_WIZARD_INFO_USER_STEP_SEEN, false, SettingMetadata.ACCESS.RW),
            createNoRemote(USER_AUTH_SEC_STRING_DATE, null),
            createNoRemote(USER_AUTH_SEC_STRING_VALUE, null),
            createWithRemote(USER_TRANSPORTER_INFO_SCREEN_SEEN, false, SettingMetadata.ACCESS.RW),
            createWithRemote(USER_FREE_LICENSE_MESSAGE_SEEN, false, SettingMetadata.ACCESS.RW),
            createWithRemote(USER_SELF_BACKUP_UPDATE_MESSAGE_SEEN, false, SettingMetadata.ACCESS.RW),
            createWithRemote(USER_PRODUCT_UPDATE_SKIP_TO_BUILD, null, SettingMetadata.ACCESS.RW),
            createWithRemote(USER_PRODUCT_UPDATE_SEEN_UPDATE_BUILD, null, SettingMetadata.ACCESS.RW),
            createWithRemote(USER_USER_TABLE_CONFIG, null, SettingMetadata.ACCESS.RW),
            createWithRemote(USER_ROLE_TABLE_CONFIG, null, SettingMetadata.ACCESS.RW),
            createWithRemote(USER_AD_GROUP_TABLE_CONFIG, null, SettingMetadata.ACCESS.RW),
            createWithRemote(USER_AD_DOMAINS_TABLE_CONFIG, null, SettingMetadata.ACCESS.RW),
            createWithRemote(BANDWIDTH_THROTTLING_RULE_TABLE_CONFIG, null, SettingMetadata.ACCESS.RW),
            createWithRemote(EVENTS_TABLE_CONFIG, null, SettingMetadata.ACCESS.RW),
            createWithRemote(OVERVIEW_EVENTS_TABLE_CONFIG, null, SettingMetadata.ACCESS.RW),
            createWithRemote(JOB_TABLE_CONFIG, null, SettingMetadata.ACCESS.RW),
            createWithRemote(INFRASTRUCTURE_TABLE_CONFIG, null, SettingMetadata.ACCESS.RW),
            createWithRemote(FILE_FOLDER_TABLE_CONFIG, null, SettingMetadata.ACCESS.RW),
            createWithRemote(INVENTORIES_TABLE_CONFIG, null, SettingMetadata.ACCESS.RW),
            createWithRemote(TRANSPORTER_TABLE_CONFIG, null, SettingMetadata.ACCESS.RW),
            createWithRemote(TRANSPORTER_POOL_TABLE_CONFIG, null, SettingMetadata.ACCESS.RW),
            createWithRemote(REPOSITORIES_TABLE_CONFIG, null, SettingMetadata.ACCESS.RW),
            createWithRemote(TAPE_DEVICE_TABLE_CONFIG, null, SettingMetadata.ACCESS.RW),
            createWithRemote(TAPE_CARTRIDGE_TABLE_CONFIG, null, SettingMetadata.ACCESS.RW),
            createWithRemote(TAPE_BACKUP_TABLE_CONFIG, null, SettingMetadata.ACCESS.RW),
            createWithRemote(REPOSITORIES_DETAIL_TABLE_CONFIG, null, SettingMetadata.ACCESS.RW),
            createWithRemote(BACKUP_OBJECT_DETAIL_TABLE_CONFIG, null, SettingMetadata.ACCESS.RW),
            createWithRemote(TAPE_BACKUP_DETAIL_TABLE_CONFIG, null, SettingMetadata.ACCESS.RW),
            createWithRemote(SYSTEM_SEND_SUPPORT_BUNDLES_SCHEDULE, null, SettingMetadata.ACCESS.RW),
            createWithRemote(MONITORING_ALERT_HISTORY_TABLE_CONFIG, null, SettingMetadata.ACCESS.RW),
            createWithRemote(MONITORING_ALERT_TEMPLATE_TABLE_CONFIG, null, SettingMetadata.ACCESS.RW),
            createWithRemote(MONITORING_REPORT_OVERVIEW_TABLE_CONFIG, null, SettingMetadata.ACCESS.RW),
            createWithRemote(MONITORING_REPORT_VCENTER_SERVER_TABLE_CONFIG, null, SettingMetadata.ACCESS.RW),
            createWithRemote(MONITORING_REPORT_HOST_ALLOCATION_TABLE_CONFIG, null, SettingMetadata.ACCESS.RW),
            createWithRemote(MONITORING_REPORT_DATASTORE_TABLE_CONFIG, null, SettingMetadata.ACCESS.RW),
            createWithRemote(MONITORING_REPORT_PROTECTION_HOST_ALLOCATION_TABLE_CONFIG, null, SettingMetadata.ACCESS.RW)
    );

    /**
     * Same double-brace indexing as the other two maps; it reads defaultUserSettings during static
     * initialization, so that list must stay declared first or the loop meets null.
     */
    public static Map<String, SettingMetadata> defaultUserSettingsMap = new HashMap<String, SettingMetadata>() {
        {
            // Iterates in list order, so a later entry with a repeated name would replace an
            // earlier one.
            for (SettingMetadata sm : defaultUserSettings) {
                // Stores each entry under its getName(), the lookup key for per-user defaults.
                put(sm.getName(), sm);
            }
        }
    };
}
