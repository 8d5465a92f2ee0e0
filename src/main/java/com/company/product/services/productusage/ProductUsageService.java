package com.company.product.services.productusage;

import com.company.product.api.licensing.LicensingConstants;
import com.company.product.api.support.productUsageBundle.ProductUsageBundleConstants;
import com.company.product.services.authentication.core.AuthenticationService;
import com.company.product.services.authentication.runas.BasicAccountInfo;
import com.company.product.services.authentication.runas.closures.RunAsClosureNoReturn;
import com.company.product.services.authentication.user.model.User;
import com.company.product.services.home.server.CallHomeDialogService;
import com.company.product.services.home.server.call.EncryptDataChunkResponse;
import com.company.product.services.i18n.Lang;
import com.company.product.services.licensing.core.LicensingService;
import com.company.product.services.licensing.utils.LicensingUtils;
import com.company.product.services.multitenancy.core.MultitenancyInfoService;
import com.company.product.services.multitenancy.tenant.model.Tenant;
import com.company.product.services.multitenancy.util.TenantInfo;
import com.company.product.services.multitenancy.util.TenantLocal;
import com.company.product.services.productusage.call.CreateEncodedProductUsageBundleResponse;
import com.company.product.services.productusage.call.CreateProductUsageBundleRequest;
import com.company.product.services.productusage.call.SendProductUsageBundleRequest;
import com.company.product.services.productusage.operation.CreateProductUsageBundleOperation;
import com.company.product.services.productusage.operation.SendProductUsageBundleOperation;
import com.company.product.services.settings.core.SettingsService;
import com.company.product.services.util.logging.Alerter;
import com.company.product.services.util.schedule.ScheduleConstants;
import com.company.product.services.util.schedule.model.Schedule;
import com.company.product.services.util.task.TaskExecutorService;
import com.company.product.services.util.task.model.TaskClosure;
import com.company.product.utils.DatetimeUtils;
import com.company.product.utils.Utils;

import java.io.File;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.commons.io.FileUtils;
import org.joda.time.DateTime;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Service;

/**
 *  Each tenant has a bundle.
 *  This service starts a scheduled task every 30 days for each tenant and send the product usage bundle to a foreign server.
 *
 *  There are several cases:
 *  1. sendProductUsageBundle(): the bundle is sent now (on uninstall), or by a queued task
 *  2. sendProductUsageBundlesForEnabledTenants(): send the bundle for all enabled tenants, plus the master tenant
 *  3. start a scheduled task every 30 days
 *  4. resume the scheduled product usage for each enabled tenant and for master
 *
 */
@Service
public class ProductUsageService
{
    @Autowired
    private AuthenticationService authenticationService;

    @Autowired
    private TaskExecutorService taskExecutorService;

    @Autowired
    @Qualifier("SettingsService")
    private SettingsService settingsService;

    @Autowired
    private CreateProductUsageBundleOperation createProductUsageBundleOperation;

    @Autowired
    private SendProductUsageBundleOperation sendProductUsageBundleOperation;

    @Autowired
    private CallHomeDialogService callHomeDialogService;

    @Autowired
    private LicensingService licensingService;

    @Autowired
    private MultitenancyInfoService multitenancyInfoService;

    @Autowired
    @Qualifier("AlerterMain")
    private Alerter alerter;

    /**
     * Stored as a string in "system.product.product.usage.status" and compared through toString().
     */
    private enum PRODUCT_USAGE_STATUS {
        SEND_PRODUCT_USAGE_REQUIRED, //this means that the status has already been changed, but the operation never finished
        SEND_PRODUCT_USAGE_COMPLETED //bundle sent with success
    }

    /**
     * The 30-day schedule and the retry schedule share this id. Each one removes the task by this
     * id before queueing, so one replaces the other.
     */
    private static final String SCHEDULED_TASK_SENDING_PRODUCT_USAGE_BUNDLE_UUID = "JK12166121R25DN4K7RY02H52481952";

    /**
     * Records success for a bundle that went out another way. Clearing the flag makes
     * createEncodedProductUsageBundle return null from then on. The rest matches a server send:
     * status completed, time saved, schedule restarted, retries reset.
     */
    public void markSendProductUsageBundleCompleted() throws Exception
    {
        //the bundle no longer needs to be sent through the browser
        settingsService.setValue("system.cannot.send.product.usage.by.server", Boolean.FALSE.toString());

        //finish anyway the flow
        handleAfterSendingBundle();
    }

    /**
     * Written before the bundle is created. If the send never reaches handleAfterSendingBundle,
     * the status stays REQUIRED and shouldSendBundleNow returns true on the next resume.
     */
    private void handleBeforeSendingBundle() throws Exception
    {
        //marked as required until the sending completes
        settingsService.setValue("system.product.product.usage.status", PRODUCT_USAGE_STATUS.SEND_PRODUCT_USAGE_REQUIRED.toString());
    }

    /**
     * @return returns true for the following cases:
     *      (1) a bundle was sent more than 30 days ago
     *      (2) a bundle could not be sent and this was the status saved in the database
     * @throws Exception
     */
    private boolean shouldSendBundleNow() throws Exception
    {
        // A null status falls through to the time check.
        String status = settingsService.getValue("system.product.product.usage.status");

        //the last operation to send did not complete
        if (PRODUCT_USAGE_STATUS.SEND_PRODUCT_USAGE_REQUIRED.toString().equals(status)) {
            return true;
        }

        String lastSentTime = settingsService.getValue("system.product.usage.last.sent.time");

        //when the alg runs for the first time, the setting is null
        if (lastSentTime != null) {
            DateTime lastSent = DateTime.parse(lastSentTime);
            // A bundle sent on day 0 becomes due only once day 30 has fully passed.
            if (lastSent.plusDays(EVERY_30_DAYS).isBeforeNow()) {
                return true;
            }
        }
        return false;
    }

    private boolean atLeastOneBundleWasSent() throws Exception
    {
        String lastSentTime = settingsService.getValue("system.product.usage.last.sent.time");
        return lastSentTime != null; //the age of the last sent time does not matter here
    }

    /**
     * This is called when:
     *      - a bundle is successfully sent
     *      - a bundle is marked as completed
     *
     * @throws Exception
     */
    private void handleAfterSendingBundle() throws Exception
    {
        //mark as completed and schedule the next bundle
        settingsService.setValue("system.product.product.usage.status", PRODUCT_USAGE_STATUS.SEND_PRODUCT_USAGE_COMPLETED.toString());

        DateTime now = DatetimeUtils.getCurrentDatetime();
        // Must be written before scheduling, because scheduleSendProductUsageBundleEvery30days
        // parses this value as its reference time.
        settingsService.setValue("system.product.usage.last.sent.time", now.toString());

        scheduleSendProductUsageBundleEvery30days();

        // Back to 1, so the next failure starts again with 4-hour retries.
        retryCounter.get().set(1);//reset on sending with success
    }

    /**
     * Per-tenant count of failed sends, starting at 1.
     */
    private final TenantLocal<AtomicInteger> retryCounter = new TenantLocal<AtomicInteger>() {
        @Override
        protected AtomicInteger initialValue() {
            return new AtomicInteger(1);
        }
    };


    /**
     * Per-tenant busy flag shared by the server and browser paths. A request arriving while it is
     * set is dropped, not queued.
     */
    private final TenantLocal<AtomicBoolean> SENDING_NOW = new TenantLocal<AtomicBoolean>() {
        @Override
        protected AtomicBoolean initialValue() {
            return new AtomicBoolean(Boolean.FALSE);
        }
    };

    private static final int EVERY_30_DAYS = 30;

    /**
     * Creates and sends the bundle of the current tenant.
     *
     * @throws ProductUsageServiceException
     */
    public void createAndSendProductUsageBundle(boolean isUninstall) throws ProductUsageServiceException
    {
        // Set before the data-collection check. The outer finally clears it on every exit,
        // including the early return.
        if (!SENDING_NOW.get().compareAndSet(false, true))
        {
            //if there are many request for the same Tenant to send the bundle, only the first is served
            return;
        }

        try
        {
            if (isDisableDataCollection())
            {
                return;
            }

            File bundleFile = null;

            try
            {
                //mark before sending
                handleBeforeSendingBundle();

                // handleBeforeSendingBundle runs first, so a failure while creating or sending
                // leaves the status REQUIRED.
                bundleFile = createProductUsageBundle(isUninstall, ProductUsageBundleConstants.TRANSFER_TYPE.SERVER);

                //send the file
                sendProductUsageBundleOperation.run(new SendProductUsageBundleRequest(bundleFile));

                //mark as completed
                handleAfterSendingBundle();
            } catch (Exception e)
            {
                // Connection failures get a localized message, and other errors are logged in
                // full. Both cases queue a retry that replaces the 30-day task.
                if (Utils.isConnectionException(e))
                {
                    alerter.l7error("services.productusage.cannot.send", new Object[]{Utils.getDescription(e)});
                } else
                {
                    alerter.error(e);
                }

                //handles retry here
                handleRetryWhenFail();
            } finally
            {
                // The temporary bundle is deleted on success and on failure. deleteQuietly accepts
                // the null left when creation failed.
                FileUtils.deleteQuietly(bundleFile);
            }
        } catch(Exception e) {
            // Send failures are already handled above. This wraps whatever escapes that handling.
            throw new ProductUsageServiceException(e);
        } finally {
            SENDING_NOW.get().set(false);
        }
    }


    /**
     * Sends the product usage bundle of the current tenant.
     *
     * @param isUninstall true when the product is uninstalled and needs to send the bundle immediately. Else it starts a task.
     */
    public void sendProductUsageBundle(boolean isUninstall)
    {
        if (isDisableDataCollection())
        {
            return;
        }

        // On uninstall the send runs on the calling thread and errors are only logged. Otherwise
        // it is queued as a system task and this returns at once.
        if (isUninstall)
        {
            try
            {
                createAndSendProductUsageBundle(true);
            } catch (Exception e)
            {
                alerter.error(e);
            }
        } else
        {
            //add a task to start immediately
            String name = Lang.get("services.productusage.task.send.usage.bundle");
            taskExecutorService.queue(name,
                    BasicAccountInfo.createSystem(), factory -> {
                        try
                        {
                            createAndSendProductUsageBundle(false);
                        } catch (Exception itException)
                        {
                            alerter.error(itException);
                        }
                    });
        }
    }

    /**
     * Sends the bundle for every enabled tenant and the master tenant.
     */
    public void sendProductUsageBundlesForEnabledTenants(boolean isUninstall)
    {
        if (isDisableDataCollection())
        {
            return;
        }

        // The map includes the master tenant.
        Map<String, TenantInfo> tenants = multitenancyInfoService.getEnabledTenantsWithMaster();
        for (String tid: tenants.keySet())
        {
            //TODO: this should be a function as a parameter, instead of using the final variables
            try
            {
                // Runs as system inside each tenant so settings and per-tenant state belong to it.
                // One tenant's failure is logged and the loop goes on.
                new RunAsClosureNoReturn()
                {
                    @Override
                    public void execute()
                    {
                        sendProductUsageBundle(isUninstall);
                    }
                }.runAsSystem(tid);
            } catch (Throwable t)
            {
                alerter.error(t);
            }
        }
    }

    public void resumeSendProductUsageBundle()
    {
        try
        {
            // If nothing was ever sent and nothing is pending, nothing is scheduled until some
            // other call sends the first bundle.
            if (shouldSendBundleNow()) //the last sending failed or the bundle is due
            {
                sendProductUsageBundle(false);
            } else
            {
                //a bundle was sent before: restart the 30 days schedule
                if (atLeastOneBundleWasSent()) {
                    scheduleSendProductUsageBundleEvery30days();
                }
            }
        } catch (Exception e) {
            alerter.error(e);
        }
    }

    public void resumeSendProductUsageBundleForEnabledTenants()
    {
        if (isDisableDataCollection())
        {
            return;
        }

        Map<String, TenantInfo> tenants = multitenancyInfoService.getEnabledTenantsWithMaster();
        for (String tid: tenants.keySet())
        {
            //TODO: this should be a function as a parameter, instead of using the final variables
            try
            {
                new RunAsClosureNoReturn()
                {
                    @Override
                    public void execute()
                    {
                        resumeSendProductUsageBundle();
                    }
                }.runAsSystem(tid);
            } catch (Throwable t)
            {
                alerter.error(t);
            }
        }
    }



    /**
     * The switch is always read as master system, so one master setting covers all tenants. A
     * missing setting counts as disabled, and so do limited mode or a license type that is neither
     * beta nor paid.
     */
    private boolean isDisableDataCollection()
    {
        // The array lets the anonymous class write the result. The initial true stays if the
        // closure never assigns it.
        final boolean[] enableDataCollection = {true};
        new RunAsClosureNoReturn()
        {
            @Override
            public void execute()
            {
                enableDataCollection[0] = settingsService.getBooleanValue("system.product.product.usage.enable.data.collection", false);
            }
        }.runAsMasterSystemNoException();

        //TODO: when the version of the product is beta, we should force the send (independent from the setting from DB)

        return !enableDataCollection[0] || licensingService.getLicenseInfo().isLimitedMode() || !isDataCollectionAllowedForLicenseType(licensingService.getLicenseInfo().getType()); //we cannot send the product usage in limited mode
    }

    /*
     * Create an encrypted product usage bundle and return it to be sent by the browser.
     *
     * Returns null when the server sends the bundle itself, data collection is disabled
     *      or a bundle is being sent right now.
     */
    public CreateEncodedProductUsageBundleResponse createEncodedProductUsageBundle() throws Exception
    {
        // False by default, which means the server sends the bundle and this returns null.
        boolean cannotSendByServer = settingsService.getBooleanValue("system.cannot.send.product.usage.by.server", false);
        if (!cannotSendByServer)
        {
            return null; //the product usage bundle will be rather sent by the server
        }

        if (isDisableDataCollection())
        {
            return null; //skip sending
        }

        if (SENDING_NOW.get().get())
        {
            //if there are many request for the same Tenant to send the bundle, only the first is served
            return null;
        }

        // Same flag as the server path, so the two paths never build a bundle for one tenant at
        // the same time. Exceptions here reach the caller, and no retry is queued.
        SENDING_NOW.get().set(true);

        File bundleFile = null;

        try
        {
            bundleFile = createProductUsageBundle(false, ProductUsageBundleConstants.TRANSFER_TYPE.BROWSER);

            byte[] fileContents = FileUtils.readFileToByteArray(bundleFile);

            EncryptDataChunkResponse response = callHomeDialogService.encryptDataChunk(fileContents);

            return new CreateEncodedProductUsageBundleResponse()
                    .setBundleFileContents(response.getEncryptedData())
                    .setKey(response.getEncryptionKey());
        } finally
        {
            FileUtils.deleteQuietly(bundleFile);
            SENDING_NOW.get().set(false);
        }
    }

    /**
     * Some objects MUST be fetched from the Tenant, instead of the Master tenant.
     * This method MUST be executed within the tenant context.
     */
    private File createProductUsageBundle(boolean isUninstall, final ProductUsageBundleConstants.TRANSFER_TYPE transferType) throws Exception
    {
        // Uses the oldest master-tenant user with an email even when running in another tenant,
        // falling back to the system user.
        User user = authenticationService.getOldestMasterTenantUserWithEmail();
        if (user == null) {
            alerter.l7warn("services.productusage.using.system.user");
            user = authenticationService.getSystemUser();
        }
        alerter.l7info("services.productusage.using.detected.user", user, MultitenancyInfoService.getTenantIdentifier(), Thread.currentThread().getId());

        //the current tenant
        Tenant tenant = multitenancyInfoService.getCurrentLocalTenant();

        CreateProductUsageBundleRequest request = new CreateProductUsageBundleRequest()
                .setUser(user).setTransferType(transferType).setUninstall(isUninstall)
                .setTenant(tenant);

        File bundleFile = createProductUsageBundleOperation.run(request);

        return bundleFile;
    }


    /**
     * Send product usage bundle every 30 days - using a scheduled task.
     */
    public void scheduleSendProductUsageBundleEvery30days()
    {
        //update the scheduled task - or create a new one if this is needed to initialize the scheduled task
        try
        {
            if (isDisableDataCollection())
            {
                return; //skip sending
            }

            //remove the existing task before creating the new one
            taskExecutorService.removeTask(SCHEDULED_TASK_SENDING_PRODUCT_USAGE_BUNDLE_UUID);

            String nameSend30days = Lang.get("services.productusage.task.send.usage.bundle.every.30d");

            String lastSentTime = settingsService.getValue("system.product.usage.last.sent.time");

            // Anchoring on the last sent time puts the next run 30 days after the send, not after
            // this call. A time that is not yet in the past moves back 1 second, e.g. 10:00:00
            // becomes 09:59:59.
            DateTime referenceTime = DateTime.parse(lastSentTime);
            if (! referenceTime.isBeforeNow())
            {
                referenceTime = referenceTime.minusSeconds(1);
            }

            Schedule scheduleSendUsage = Schedule.createPeriodical(SCHEDULED_TASK_SENDING_PRODUCT_USAGE_BUNDLE_UUID, nameSend30days, ScheduleConstants.EveryType.DAY, EVERY_30_DAYS, referenceTime);

            taskExecutorService.queueUnique(nameSend30days,
                    BasicAccountInfo.createSystem(), scheduleSendUsage, (TaskClosure) factory -> {
                        try {
                            createAndSendProductUsageBundle(false);
                        } catch (Exception e) {
                            alerter.error(e);
                        }
                    });
        } catch (Throwable t)
        {
            alerter.error(t);
        }

    }

    /**
     * First 6 retries: 4 hours
     *
     * Every day after
     */
    public void handleRetryWhenFail()
    {
        try
        {
            if (isDisableDataCollection())
            {
                return; //skip sending
            }

            //remove the existing task before creating the new one
            taskExecutorService.removeTask(SCHEDULED_TASK_SENDING_PRODUCT_USAGE_BUNDLE_UUID);

            String nameSendRetry = Lang.get("services.productusage.task.retry.send.usage.bundle");

            DateTime now = DatetimeUtils.getCurrentDatetime();
            // Kept strictly in the past, like the 30-day reference.
            DateTime referenceTime = now.minusSeconds(1); //in the past

            Schedule scheduleSendRetry;
            // getAndIncrement compares the old value. Counts 1 to 6 give 4-hour retries, about one
            // day in total, and from count 7 on retries are daily. Each failed attempt calls this
            // again and replaces the task.
            if (retryCounter.get().getAndIncrement() <= 6) {
                //every 4 hours
                scheduleSendRetry = Schedule.createPeriodical(SCHEDULED_TASK_SENDING_PRODUCT_USAGE_BUNDLE_UUID, nameSendRetry, ScheduleConstants.EveryType.HOUR, 4, referenceTime);
            } else {
                //every 1 day
                scheduleSendRetry = Schedule.createPeriodical(SCHEDULED_TASK_SENDING_PRODUCT_USAGE_BUNDLE_UUID, nameSendRetry, ScheduleConstants.EveryType.DAY, 1, referenceTime);
            }

            taskExecutorService.queueUnique(nameSendRetry, BasicAccountInfo.createSystem(), scheduleSendRetry, (TaskClosure) factory -> {
                try
                {
                    createAndSendProductUsageBundle(false);
                } catch (Exception e) {
                    alerter.error(e);
                }
            });
        } catch (Throwable t)
        {
            alerter.error(t);
        }
    }

    public void removeTenantData(String tid) {
        // Clears both per-tenant entries for a disabled tenant.
        retryCounter.remove(tid);
        SENDING_NOW.remove(tid);
    }


    /**
     * Only beta or paid licenses allow collection. The new-license handler uses the same rule.
     */
    public boolean isDataCollectionAllowedForLicenseType(final LicensingConstants.TYPE type) {
        return LicensingConstants.TYPE.BETA.equals(type) || LicensingUtils.isPaidLicense(type);
    }
}
