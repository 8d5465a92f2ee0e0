/*
 * Keeps a process-wide set of debug logging flags and one query option in step with the stored
 * settings, and pushes them into the client and connection libraries. On master-tenant startup,
 * tenantEnable loads every flag from SettingsService, applies them through applyDebugMode and
 * applyHypervSettings, arms the optional debug-mode reset task, and only then registers
 * onSettingChanged as an event listener. After that, each SettingChangedEvent for a known key
 * updates the matching static field and re-applies the whole flag set. The static volatile fields
 * are shared by all instances and read from other threads through isDebugMode and isLogPasswords.
 */
package com.company.product.services.settings.core;

import com.company.product.direct.server.controller.AbstractExtDirectRouterController;
import com.company.product.lib.nimble.security.AuthenticationInterceptor;
import com.company.product.libs.vcloud.service.connection.VcloudConnection;
import com.company.product.services.authentication.runas.BasicAccountInfo;
import com.company.product.services.event.annotations.EventListener;
import com.company.product.services.event.core.EventService;
import com.company.product.services.i18n.Lang;
import com.company.product.services.multitenancy.core.MultitenancyInfoService;
import com.company.product.services.multitenancy.core.MultitenancyService;
import com.company.product.services.multitenancy.core.lifecycle.TenantLifecycleAware;
import com.company.product.services.multitenancy.core.lifecycle.TenantLifecycleRequest;
import com.company.product.services.settings.core.events.SettingChangedEvent;
import com.company.product.services.util.logging.Alerter;
import com.company.product.services.util.logging.core.LoggerWrapper;
import com.company.product.services.util.logging.core.LoggingServiceImpl;
import com.company.product.services.util.schedule.ScheduleConstants;
import com.company.product.services.util.schedule.model.Schedule;
import com.company.product.services.util.task.TaskExecutorService;
import com.company.product.services.util.task.model.TaskClosure;
import com.hp.hpsd.wsapi.accessor.APIAccessor;
import com.vmware.vim.idle.VimLoginService;
import com.vmware.vim25.ws.WSClient;

import intel.management.wsman.core.system.WsmanConnection;

import nutanix.v2.ApiClient2;
import nutanix.v3.ApiClient3;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Component;

@Component
public class GlobalSettingsService implements TenantLifecycleAware {

    @Autowired
    @Qualifier("SettingsService")
    private SettingsService settingsService;

    @Autowired
    private EventService eventService;

    @Autowired
    private TaskExecutorService taskExecutorService;

    @Autowired
    @Qualifier("AlerterMain")
    private Alerter alerter;

    /**
     * These flags are written by the startup and event paths and read by the static getters on
     * other threads; volatile makes each write visible to those readers without locking. They stay
     * false until applyInitialValues runs.
     */
    private static volatile boolean debugMode = false;
    private static volatile boolean logPasswordsInDebugMode = false;
    private static volatile boolean logApiRequestsInDebugMode = false;
    private static volatile boolean logSocketRequestsInDebugMode = false;
    private static volatile boolean logIncomingMessageInDebugMode = false;
    private static volatile boolean logOutgoingMessageInDebugMode = false;

    /**
     * Fixed identifier under which the reset task is queued, which lets setupDebugModeReset find
     * and remove the previously queued task before it queues a new one.
     */
    private static final String SETTING_VALUE_RESET_TASK_UUID = "2C9B70928793073A018793073AB50000";

    @Override
    public void tenantEnable(TenantLifecycleRequest request) throws Exception {
        // Runs only at process start and only for the master tenant, because the flags are static
        // and shared. Applying the initial values before registering the listener means later
        // change events are compared against the loaded state.
        if (request.isStartup() && request.isMasterTenant()) {
            applyInitialValues();
            eventService.addListenersForInstance(this);
        }
    }

    private void applyInitialValues() {

        // debug mode
        boolean newDebugMode = settingsService.getBooleanValue("system.debug.mode.enabled", false);
        boolean newLogPasswordsInDebugMode = settingsService.getBooleanValue("system.debug.mode.log.passwords", false);
        boolean newLogApiRequestsInDebugMode = settingsService.getBooleanValue("system.debug.mode.log.api.requests", false);
        boolean newLogSocketRequestsInDebugMode = settingsService.getBooleanValue("system.debug.mode.log.socket.requests", false);
        boolean newIncomingMessageInDebugMode = settingsService.getBooleanValue("system.debug.mode.log.vmware.api.incoming.requests", false);
        boolean newOutgoingMessageInDebugMode = settingsService.getBooleanValue("system.debug.mode.log.vmware.api.outgoing.requests", false);

        // All six fields are written before applyDebugMode, so the change checks in
        // onSettingChanged and the static getters start from the stored values; a missing setting
        // reads as false.
        debugMode = newDebugMode;
        logPasswordsInDebugMode = newLogPasswordsInDebugMode;
        logApiRequestsInDebugMode = newLogApiRequestsInDebugMode;
        logSocketRequestsInDebugMode = newLogSocketRequestsInDebugMode;
        logIncomingMessageInDebugMode = newIncomingMessageInDebugMode;
        logOutgoingMessageInDebugMode = newOutgoingMessageInDebugMode;

        applyDebugMode(newDebugMode, logPasswordsInDebugMode, logApiRequestsInDebugMode, logSocketRequestsInDebugMode, logIncomingMessageInDebugMode, logOutgoingMessageInDebugMode);

        // hyperv
        boolean optimizeQueries = settingsService.getBooleanValue("system.hyperv.optimize.queries", false);

        applyHypervSettings(optimizeQueries);

        // A value of 0 or less only cancels any pending reset; a positive value such as 4 queues
        // the reset task with a 4-hour schedule.
        int hours = settingsService.getIntegerValue("system.debug.mode.enabled.reset.in", 0);
        setupDebugModeReset(hours);

    }

    @EventListener
    @SuppressWarnings("unused")
    private void onSettingChanged(SettingChangedEvent event) {

        // Settings events from other tenants are ignored, so they cannot change the process-wide
        // flags.
        if (!MultitenancyInfoService.isMasterTenant()) {
            return;
        }

        if (event.getName().equals("system.debug.mode.enabled")) {

            // Boolean.valueOf yields true only for the text true in any letter case; null or any
            // other text, such as yes or 1, turns the flag off.
            boolean newDebugMode = Boolean.TRUE.equals(Boolean.valueOf(event.getNewValue()));

            // An unchanged value skips the re-apply, so saving the same setting again does not
            // reconfigure every library.
            if (newDebugMode != debugMode) {
                debugMode = newDebugMode;
                // All six current flags are passed, so toggling only the master switch keeps the
                // sub-flags as they were; for example, enabling debug mode while log.passwords is
                // already true turns password logging on at once.
                applyDebugMode(debugMode, logPasswordsInDebugMode, logApiRequestsInDebugMode, logSocketRequestsInDebugMode, logIncomingMessageInDebugMode, logOutgoingMessageInDebugMode);
            }

        } else if (event.getName().equals("system.debug.mode.log.passwords")) {

            boolean newLogPasswordsInDebugMode = Boolean.TRUE.equals(Boolean.valueOf(event.getNewValue()));

            if (newLogPasswordsInDebugMode != logPasswordsInDebugMode) {
                logPasswordsInDebugMode = newLogPasswordsInDebugMode;
                applyDebugMode(debugMode, logPasswordsInDebugMode, logApiRequestsInDebugMode, logSocketRequestsInDebugMode, logIncomingMessageInDebugMode, logOutgoingMessageInDebugMode);
            }

        } else if (event.getName().equals("system.debug.mode.log.api.requests")) {

            boolean newLogApiRequestsInDebugMode = Boolean.TRUE.equals(Boolean.valueOf(event.getNewValue()));

            if (newLogApiRequestsInDebugMode != logApiRequestsInDebugMode) {
                logApiRequestsInDebugMode = newLogApiRequestsInDebugMode;
                applyDebugMode(debugMode, logPasswordsInDebugMode, logApiRequestsInDebugMode, logSocketRequestsInDebugMode, logIncomingMessageInDebugMode, logOutgoingMessageInDebugMode);
            }

        } else if (event.getName().equals("system.debug.mode.log.socket.requests")) {

            boolean newLogSocketRequestsInDebugMode = Boolean.TRUE.equals(Boolean.valueOf(event.getNewValue()));

            if (newLogSocketRequestsInDebugMode != logSocketRequestsInDebugMode) {
                logSocketRequestsInDebugMode = newLogSocketRequestsInDebugMode;
                applyDebugMode(debugMode, logPasswordsInDebugMode, logApiRequestsInDebugMode, logSocketRequestsInDebugMode, logIncomingMessageInDebugMode, logOutgoingMessageInDebugMode);
            }

        } else if (event.getName().equalsIgnoreCase("system.hyperv.optimize.queries")) {
            boolean newValue = Boolean.TRUE.equals(Boolean.valueOf(event.getNewValue()));
            applyHypervSettings(newValue);

        } else if (event.getName().equals("system.debug.mode.log.vmware.api.incoming.requests")) {

            boolean newIncomingMessageInDebugMode = Boolean.TRUE.equals(Boolean.valueOf(event.getNewValue()));

            if (newIncomingMessageInDebugMode != logIncomingMessageInDebugMode) {
                logIncomingMessageInDebugMode = newIncomingMessageInDebugMode;
                applyDebugMode(debugMode, logPasswordsInDebugMode, logApiRequestsInDebugMode, logSocketRequestsInDebugMode, logIncomingMessageInDebugMode, logOutgoingMessageInDebugMode);
            }

        } else if (event.getName().equals("system.debug.mode.log.vmware.api.outgoing.requests")) {

            boolean newOutgoingMessageInDebugMode = Boolean.TRUE.equals(Boolean.valueOf(event.getNewValue()));

            if (newOutgoingMessageInDebugMode != logOutgoingMessageInDebugMode) {
                logOutgoingMessageInDebugMode = newOutgoingMessageInDebugMode;
                applyDebugMode(debugMode, logPasswordsInDebugMode, logApiRequestsInDebugMode, logSocketRequestsInDebugMode, logIncomingMessageInDebugMode, logOutgoingMessageInDebugMode);
            }

        } else if (event.getName().equals("system.debug.mode.enabled.reset.in")) {

            // The new hour count replaces any pending reset. Text that is not an integer makes
            // parseInt throw NumberFormatException out of the handler, which leaves any existing
            // reset task in place.
            setupDebugModeReset(Integer.parseInt(event.getNewValue()));

        }

    }

    private void setupDebugModeReset(int hours) {

        // Removing the task first makes each call replace the earlier schedule, so lowering the
        // hours or setting them to 0 drops the old task.
        taskExecutorService.removeTask(SETTING_VALUE_RESET_TASK_UUID);

        if (hours > 0) {

            String settingName = "system.debug.mode.enabled";
            String name = Lang.get("services.setting.setting.reset.task");

            alerter.l7info("services.setting.setting.reset.setup", settingName, hours);

            // one-shot task that restores the debug mode default after the given hours
            taskExecutorService.queueUnique(
                    name,
                    BasicAccountInfo.createMasterSystem(),
                    Schedule.createPeriodical(
                            SETTING_VALUE_RESET_TASK_UUID,
                            name,
                            ScheduleConstants.EveryType.HOUR,
                            hours,
                            null)
                            .beSilent()
                            .runOnce(), (TaskClosure) factory -> {
                try {
                    // Runs on the task executor when the schedule fires, and restores the declared
                    // default rather than a plain false.
                    Boolean defaultValue = settingsService.getDefaultBooleanValue(settingName);
                    alerter.l7info("services.setting.setting.reset.info", settingName, defaultValue);
                    settingsService.setValue(settingName, String.valueOf(defaultValue));
                    // Putting the hour count back to 0 stops applyInitialValues from queuing the
                    // reset again on the next startup.
                    settingsService.setValueSilent("system.debug.mode.enabled.reset.in", String.valueOf(0));
                } catch (SettingServiceException e) {
                    // Failures are reported through the alerter and not rethrown, so a failed
                    // reset leaves debug mode as it was.
                    alerter.error(e);
                }
            });

        }

    }

    private void applyDebugMode(boolean debugMode, boolean logPasswordsInDebugMode,
                                boolean logApiRequestsInDebugMode, boolean logSocketRequestsInDebugMode,
                                boolean logIncomingMessageInDebugMode, boolean logOutgoingMessageInDebugMode) {

        // Stays null while debug mode is off, so the clients receive the false flag together with
        // no dump logger.
        LoggerWrapper loggerWrapper = null;

        if (debugMode) {
            // All debug output from the libraries goes to the logger named Dump, which is wrapped
            // anew on each apply.
            org.slf4j.Logger loggerDump = LoggingServiceImpl.getLoggerByName("Dump");
            loggerWrapper = new LoggerWrapper(loggerDump, "Dump", null);
        }

        // hyperv and vmware
        WsmanConnection.setDebugMode(debugMode, loggerWrapper);
        WSClient.setDebugMode(debugMode, logPasswordsInDebugMode, logIncomingMessageInDebugMode, logOutgoingMessageInDebugMode, loggerWrapper);

        // others
        org.slf4j.Logger loggerMain = LoggingServiceImpl.getLoggerByName("Main");
        // This login logger is set on every apply, whatever the debug flag, and always points at
        // the Main logger.
        VimLoginService.setLogger(new LoggerWrapper(loggerMain, "Main", null));

        ApiClient2.setDebugMode(debugMode, loggerWrapper);
        ApiClient3.setDebugMode(debugMode, loggerWrapper);

        // two special modes
        AbstractExtDirectRouterController.setDebugMode(debugMode, logApiRequestsInDebugMode);
        MultitenancyService.setDebugMode(debugMode, logSocketRequestsInDebugMode);

        VcloudConnection.setDebugMode(debugMode, loggerWrapper);
        APIAccessor.setDebugMode(debugMode, loggerWrapper);
        AuthenticationInterceptor.setDebugMode(debugMode, loggerWrapper);

        alerter.l7info("services.setting.global.debug", debugMode, logPasswordsInDebugMode, logApiRequestsInDebugMode, logSocketRequestsInDebugMode);

    }

    private void applyHypervSettings(boolean optimizeQueries) {
        // Forwards the option unchanged; it is applied at startup and again on every matching
        // event.
        WsmanConnection.setUseAssociatorQueries(optimizeQueries);
    }

    public static boolean isDebugMode() {
        return debugMode;
    }

    /**
     * Password logging needs both flags: with debug mode off and log.passwords on, this returns
     * false.
     */
    public static boolean isLogPasswords() {
        return debugMode && logPasswordsInDebugMode;
    }

}
