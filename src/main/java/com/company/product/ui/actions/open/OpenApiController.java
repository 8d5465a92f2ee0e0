package com.company.product.ui.actions.open;

import com.company.product.bootstrap.Bootstrap;
import com.company.product.bootstrap.exceptions.NotEnoughStartupFreeSpaceException;
import com.company.product.services.core.annotations.N;
import com.company.product.services.externaldatabase.core.ExternalDatabaseWatchdog;
import com.company.product.services.i18n.Lang;
import com.company.product.services.job.jobExecution.JobExecutionService;
import com.company.product.services.msp.msp.core.MspConnectionService;
import com.company.product.services.msp.msp.core.call.MSPConnectionRequest;
import com.company.product.services.msp.standalone.socket.StandaloneSocketConnectionService;
import com.company.product.services.multitenancy.core.MultitenancyInfoService;
import com.company.product.services.multitenancy.core.MultitenancyService;
import com.company.product.services.productusage.ProductUsageService;
import com.company.product.services.util.logging.Alerter;
import com.company.product.services.util.version.VersionService;
import com.company.product.updater.ProductUpdateState;
import com.company.product.utils.RenderingUtils;
import com.company.product.utils.spring.EnumBinder;

import javax.servlet.http.HttpServletRequest;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Controller;
import org.springframework.ui.Model;
import org.springframework.web.bind.WebDataBinder;
import org.springframework.web.bind.annotation.InitBinder;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestParam;

@Controller
public class OpenApiController {

    @Autowired
    private JobExecutionService jobExecutionService;
    @Autowired
    private ProductUsageService productUsageService;
    @Autowired
    private MspConnectionService mspConnectionService;
    @Autowired
    private StandaloneSocketConnectionService standaloneSocketConnectionService;

    /**
     * Both alerter fields receive the same AlerterMain bean: alerterMSPConnection logs update
     * notices and alerter logs failures when bundles are sent.
     */
    @Autowired
    @Qualifier("AlerterMain")
    protected Alerter alerter;
    @Autowired
    @Qualifier("AlerterMain")
    protected Alerter alerterMSPConnection;

    public static final String REQUEST_TYPE = "requestType";

    public enum OpenApiRequestType {
        ARE_RUNNING_JOBS,
        GET_SYSTEM_STATE,
        NOTIFY_UNINSTALL,
        NOTIFY_UPDATE
    }

    /**
     * Registers EnumBinder for OpenApiRequestType so that the text requestType parameter is
     * converted to the enum before route runs.
     */
    @InitBinder
    public void initBinder(WebDataBinder binder) {
        binder.registerCustomEditor(
                OpenApiRequestType.class,
                new EnumBinder<>(OpenApiRequestType.class, false));
    }

    @PostMapping("/openApi")
    public String route(
            @RequestParam(value = REQUEST_TYPE, required = true) OpenApiRequestType requestType,
            Model model,
            HttpServletRequest request) {

        // The remote host is passed along because it decides whether the local-only requests get
        // an answer at all.
        String response = handleOpenApiRequest(requestType, this, request.getRemoteHost());

        // A null reply, for example when a remote caller asks NOTIFY_UPDATE, adds no "response"
        // attribute and returns a null view name.
        if (response != null) {
            model.addAttribute("response", response);
            return "stub";
        } else {
            return null;
        }
    }

    /**
     * openApiController may be null. In that case the three local-only requests answer "false"
     * without touching any instance, and GET_SYSTEM_STATE needs no instance. The result is null
     * whenever the host check fails.
     */
    public static String handleOpenApiRequest(OpenApiRequestType requestType, @N OpenApiController openApiController, String remoteHost) {
        Object response = null;

        switch (requestType) {
            case ARE_RUNNING_JOBS:
                // only answered for local callers
                if ("127.0.0.1".equalsIgnoreCase(remoteHost) || "localhost".equalsIgnoreCase(remoteHost)) {
                    // Example: a local call with two running jobs yields "true", while the same
                    // call with a null controller yields "false".
                    response = String.valueOf(openApiController != null && openApiController.areRunningJobs());
                }
                break;
            case GET_SYSTEM_STATE:
                response = getSystemState();
                break;
            case NOTIFY_UNINSTALL:
                // The uninstall work runs inside this call, so the caller receives its reply only
                // after the shutdown and the bundle upload have finished.
                if ("127.0.0.1".equalsIgnoreCase(remoteHost) || "localhost".equalsIgnoreCase(remoteHost)) {
                    response = String.valueOf(openApiController != null && openApiController.areUninstallActionsComplete());
                }
                break;
            case NOTIFY_UPDATE:
                if ("127.0.0.1".equalsIgnoreCase(remoteHost) || "localhost".equalsIgnoreCase(remoteHost)) {
                    response = String.valueOf(openApiController != null && openApiController.areUpdateActionComplete());
                }
                break;
        }

        return response == null ? null : String.valueOf(response);
    }

    private boolean areRunningJobs() {
        // Any positive count gives true, and zero running jobs gives false.
        final int count = jobExecutionService.getRunningCount();
        return count > 0;
    }

    private static String getSystemState() {
        String help = "";
        String reason = "";

        // The startup failure recorded by multitenancy takes priority. The Bootstrap failure is
        // consulted only when none was recorded there.
        Exception startupException = MultitenancyService.retrieveStartupException();

        if (startupException == null) {
            startupException = Bootstrap.retrieveStartupException();
        }

        SystemState.STATE state;

        // An enabled master tenant with a valid database counts as RUNNING even when a startup
        // exception was recorded.
        if (MultitenancyInfoService.isMasterTenantEnabled() && ExternalDatabaseWatchdog.isDatabaseConnectionValid()) {
            state = SystemState.STATE.RUNNING;
        } else if (startupException == null && ExternalDatabaseWatchdog.isDatabaseConnectionValid()) {
            if (ProductUpdateState.isUpdateInProgress()) {
                state = SystemState.STATE.UPDATING;
                // Example: with 3 of 4 planned updates performed, percent is 0.75, and
                // percentToStr renders it into the help text.
                float percent = (float) ProductUpdateState.getPerformedUpdateCount() / (float) ProductUpdateState.getPlannedUpdateCount();
                help = Lang.get("services.openapi.updating.page.progress", RenderingUtils.percentToStr(percent));
            } else {
                state = SystemState.STATE.STARTING;
            }
        } else {
            state = SystemState.STATE.FAILED;
            // An invalid connection short-circuits the check before startupException is read, and
            // that exception may be null in this case. A valid connection only reaches this branch
            // with a non-null exception. An exception whose message equals the localized database
            // text is also reported as a database failure.
            if (!ExternalDatabaseWatchdog.isDatabaseConnectionValid() || Lang.get("services.openapi.failed.database.connection").equals(startupException.getMessage())) {
                help = Lang.get("services.openapi.failed.database.connection");
            } else if (startupException instanceof NotEnoughStartupFreeSpaceException) {
                NotEnoughStartupFreeSpaceException exception = (NotEnoughStartupFreeSpaceException) startupException;
                help = Lang.get("services.openapi.failed.startup.not.enough.free.space",
                        VersionService.getProductVersion().getProductName(),
                        RenderingUtils.prettyBytes(exception.getRequiredFreeSpace()));
            } else {
                help = Lang.get("services.openapi.failed.startup",
                        VersionService.getProductVersion().getProductName(),
                        VersionService.getProductVersion().getSupportUrl());
            }
        }

        // percent is always 100 and reason is always empty, so update progress reaches the caller
        // only through the help text.
        SystemState systemState = new SystemState()
                .setState(state)
                .setHelp(help)
                .setReason(reason)
                .setPercent(100);
        // This uses the i18n RenderingUtils for serialization, not the imported utils
        // RenderingUtils that formats percentages and byte sizes.
        return com.company.product.services.i18n.RenderingUtils.serialize(systemState);
    }

    private boolean areUninstallActionsComplete() {
        boolean isSuccessfullyCompleted = false;

        isSuccessfullyCompleted = shutdownMspProxy();
        // &= does not short-circuit, so usage bundles are sent even when the MSP shutdown fails.
        // The reply is true only if both steps succeed.
        isSuccessfullyCompleted &= sendProductUsageBundles();

        return isSuccessfullyCompleted;
    }

    private boolean areUpdateActionComplete() {
        boolean isSuccessfullyCompleted = false;

        // Outside multitenancy mode nothing is shut down and the reply is false.
        if (MultitenancyInfoService.isMultitenancyModeEnabled()) {
            alerterMSPConnection.l7info("services.msp.update.director");
            isSuccessfullyCompleted = mspConnectionService.shutdown(MSPConnectionRequest.MSPInstallmentType.UPDATE);
        }

        return isSuccessfullyCompleted;
    }

    private boolean sendProductUsageBundles() {

        boolean result = true;
        // Any exception is logged and turned into false, so the uninstall reply is still produced.
        try {
            productUsageService.sendProductUsageBundlesForEnabledTenants(true);
        } catch (Exception e) {
            result = false;
            alerter.error(e);
        }
        return result;
    }

    private boolean shutdownMspProxy() {
        return mspConnectionService.shutdown(MSPConnectionRequest.MSPInstallmentType.UNINSTALL);
    }

}
