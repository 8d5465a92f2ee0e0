/*
 * Tracks product registration and sends CRM bundles. Progress is kept in one setting,
 * system.product.register.status, which moves from account registered, to first bundle sent, to
 * second bundle sent; the is...Completed checks read it. A bundle is either built and encrypted
 * for the browser to transfer, or built and sent by the server from a queued task. CRM_LOCK and
 * the static SENDING_NOW flag keep register, the readiness checks and the queueing step apart, and
 * allow only one server-side send to be queued at a time. Once the second bundle is recorded, a
 * 30-day periodic task sends further LAST bundles unless data collection is disabled.
 */
package com.company.product.services.registration.core;

import com.company.product.api.support.crmBundle.CrmBundleConstants;
import com.company.product.services.authentication.core.AuthenticationService;
import com.company.product.services.authentication.runas.BasicAccountInfo;
import com.company.product.services.authentication.runas.instrumentation.RunAsMasterTenant;
import com.company.product.services.authentication.user.UserService;
import com.company.product.services.authentication.user.model.User;
import com.company.product.services.home.server.CallHomeDialogService;
import com.company.product.services.home.server.call.EncryptDataChunkResponse;
import com.company.product.services.i18n.Lang;
import com.company.product.services.multitenancy.core.MultitenancyInfoService;
import com.company.product.services.registration.core.call.CreateCrmBundleRequest;
import com.company.product.services.registration.core.call.CreateEncodedCrmBundleResponse;
import com.company.product.services.registration.core.call.SendCrmBundleRequest;
import com.company.product.services.registration.core.operations.CheckFakeEmailOperation;
import com.company.product.services.registration.core.operations.CreateCrmBundleOperation;
import com.company.product.services.registration.core.operations.SendCrmBundleOperation;
import com.company.product.services.settings.core.SettingServiceException;
import com.company.product.services.settings.core.SettingsService;
import com.company.product.services.util.configuration.ConfigurationInfoService;
import com.company.product.services.util.configuration.call.ProductConfigurationResponse;
import com.company.product.services.util.logging.Alerter;
import com.company.product.services.util.schedule.ScheduleConstants;
import com.company.product.services.util.schedule.model.Schedule;
import com.company.product.services.util.task.TaskExecutorService;
import com.company.product.services.util.task.model.TaskClosure;
import com.company.product.services.util.version.VersionService;
import com.company.product.utils.Utils;

import java.io.File;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicBoolean;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.StringUtils;
import org.joda.time.DateTime;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.core.io.Resource;
import org.springframework.stereotype.Service;

@Service
public class RegistrationService {
    @Autowired
    private AuthenticationService authenticationService;
    @Autowired
    private ConfigurationInfoService configurationInfoService;
    @Autowired
    private TaskExecutorService taskExecutorService;
    @Autowired @Qualifier("SettingsService")
    private SettingsService settingsService;
    @Autowired @Qualifier("AlerterMain")
    private Alerter alerter;
    @Autowired
    private SendCrmBundleOperation sendCrmBundleOperation;
    @Autowired
    private CreateCrmBundleOperation createCrmBundleOperation;
    @Autowired
    private CallHomeDialogService callHomeDialogService;
    @Autowired
    private CheckFakeEmailOperation checkFakeEmailOperation;
    @Value("classpath:registration/public-domains.txt")
    private Resource publicDomains;
    @Autowired
    private UserService userService;

    /**
     * The lock is static, so it is shared by every instance in the JVM.
     */
    private static final Object CRM_LOCK = new Object();
    /**
     * The flag is true from the moment a send is queued until the queued task's finally block
     * clears it. It is checked and set under CRM_LOCK but cleared outside it.
     */
    private static final AtomicBoolean SENDING_NOW = new AtomicBoolean(false);
    private static final int EVERY_24_HOURS = 24; //hours
    private static final int EVERY_30_DAYS = 30; //days
    /**
     * A fixed id lets getTaskSchedule find an existing 30-day schedule, so a second one isn't
     * queued.
     */
    private static final String SCHEDULED_TASK_SEND_CRM_EVERY_30_DAYS_UUID = "DD754559458E48AE8F7FD90D22731476";

    /**
     * The status is stored as the constant's name. Any non-null value counts as "registered", so
     * every constant implies the account step.
     */
    private enum REGISTER_PRODUCT_STATUS {
        REGISTER_ACCOUNT_COMPLETED, //after account registration
        SEND_FIRST_CRM_COMPLETED, //after first CRM
        SEND_SECOND_CRM_COMPLETED //after second CRM
    };

    /**
     * The check and the write share CRM_LOCK, so two concurrent calls can't both configure
     * credentials. The already-registered exception is caught below and wrapped again as the cause
     * of a new RegistrationServiceException.
     */
    @RunAsMasterTenant
    public void register(String fullname, String login, String email, String password) throws RegistrationServiceException {
        try {
            synchronized (CRM_LOCK) {
                if (isRegisterAccountCompleted()) {
                    final String reason = Lang.get("services.registration.crm.bundle.already.registered");
                    throw new RegistrationServiceException(reason);
                }
                authenticationService.configureDefaultCredentials(fullname, login, email, password);
                // The status is written only after the credentials are configured; if configuring
                // throws, the status stays unset and register can be retried.
                settingsService.setValue("system.product.register.status", REGISTER_PRODUCT_STATUS.REGISTER_ACCOUNT_COMPLETED.toString());
            }
        } catch (Exception e) {
            throw new RegistrationServiceException(e);
        }
    }

    /**
     * Builds the bundle for BROWSER transfer, reads the file into memory, encrypts it through the
     * call-home service and returns the encrypted bytes with their key. isLast selects the LAST or
     * INITIAL order type.
     */
    public CreateEncodedCrmBundleResponse createEncodedCrmBundle(User user, boolean isLast) throws RegistrationServiceException {
        File cbFile = null;
        try {
            CreateCrmBundleRequest request = new CreateCrmBundleRequest()
                    .setUser(user)
                    .setTransferType(CrmBundleConstants.TRANSFER_TYPE.BROWSER)
                    .setOrderType(isLast ? CrmBundleConstants.ORDER_TYPE.LAST : CrmBundleConstants.ORDER_TYPE.INITIAL);
            cbFile = createCrmBundleOperation.run(request);
            byte[] cbFileContents = FileUtils.readFileToByteArray(cbFile);
            EncryptDataChunkResponse encryptResponse = callHomeDialogService.encryptDataChunk(cbFileContents);
            return new CreateEncodedCrmBundleResponse()
                    .setBundleFileContents(encryptResponse.getEncryptedData())
                    .setKey(encryptResponse.getEncryptionKey());
        } catch (Exception e) {
            // deleteQuietly also accepts a null cbFile, which is the case when building the bundle
            // itself failed.
            FileUtils.deleteQuietly(cbFile);
            throw new RegistrationServiceException(e);
        }
    }

    /**
     * Returns quietly if a send is already queued or running. Otherwise it queues a system task
     * that builds a SERVER-transfer bundle, sends it, records the status and tries to set up the
     * 30-day schedule.
     */
    public void createAndSendCrmBundle(User user, boolean isLast) throws RegistrationServiceException {
        try {
            synchronized (CRM_LOCK) {
                if (SENDING_NOW.get()) {
                    return;
                }
                // The flag is set before queueing and under the lock, so a caller waiting on
                // CRM_LOCK sees it and returns.
                SENDING_NOW.set(true);
                String nameSendCrm = Lang.get("services.registration.task.send.crm.bundle.now");
                taskExecutorService.queue(nameSendCrm, BasicAccountInfo.createSystem(), (factory) -> {
                    File cbFile = null;
                    try {
                        CreateCrmBundleRequest request = new CreateCrmBundleRequest()
                                .setUser(user)
                                .setTransferType(CrmBundleConstants.TRANSFER_TYPE.SERVER)
                                .setOrderType(isLast ? CrmBundleConstants.ORDER_TYPE.LAST : CrmBundleConstants.ORDER_TYPE.INITIAL);
                        cbFile = createCrmBundleOperation.run(request);
                        sendCrmBundleOperation.run(new SendCrmBundleRequest(cbFile));
                        // The status advances only after a successful send. The schedule call that
                        // follows does nothing until the second bundle is recorded, so after a
                        // first (isLast false) send it returns at once.
                        markSendCrmBundleCompleted(isLast);
                        scheduleSendCrmBundleEvery30days();
                    } catch (Exception e) {
                        // Connection failures are logged as a localized message with a short
                        // description; other failures are logged as full errors.
                        if (Utils.isConnectionException(e)) {
                            alerter.l7error("services.registration.cannot.send", Utils.getDescription(e));
                        } else {
                            alerter.error(e);
                        }
                    } finally {
                        // The flag is cleared and the bundle file deleted whether the send
                        // succeeded or failed.
                        SENDING_NOW.set(false);
                        FileUtils.deleteQuietly(cbFile);
                    }
                });
            }
        } catch (Exception e) {
            // If queueing itself throws, the task never runs and its finally block never clears
            // the flag, so it is cleared here to keep later sends possible.
            SENDING_NOW.set(false);
            throw new RegistrationServiceException(e);
        }
    }

    /**
     * A settings read error is reported and treated as not registered.
     */
    public boolean isRegisterAccountCompleted() {
        try {
            return settingsService.getValue("system.product.register.status") != null;
        } catch (SettingServiceException e) {
            alerter.error(e);
            return false;
        }
    }

    /**
     * The first bundle counts as sent when the status is either the first-sent or the second-sent
     * value.
     */
    private boolean isSendFirstCrmBundleCompleted() {
        try {
            String value = settingsService.getValue("system.product.register.status");
            return (REGISTER_PRODUCT_STATUS.SEND_FIRST_CRM_COMPLETED.toString().equals(value) ||
                    REGISTER_PRODUCT_STATUS.SEND_SECOND_CRM_COMPLETED.toString().equals(value));
        } catch (SettingServiceException e) {
            alerter.error(e);
            return false;
        }
    }

    private boolean isSendSecondCrmBundleCompleted() {
        try {
            return REGISTER_PRODUCT_STATUS.SEND_SECOND_CRM_COMPLETED.toString().equals(settingsService.getValue("system.product.register.status"));
        } catch (SettingServiceException e) {
            alerter.error(e);
            return false;
        }
    }

    /**
     * When the setting is absent, the default is false, so collection stays enabled.
     */
    private boolean isDisableDataCollection() {
        return settingsService.getBooleanValue("system.product.register.disable.periodic.data.collection", false);
    }

    /**
     * The && terms bind tighter than ||. With status REGISTER_ACCOUNT_COMPLETED the first branch
     * gives true whatever isLast is. With SEND_FIRST_CRM_COMPLETED it gives true only if isLast is
     * true, all products are configured and multitenancy is off. A null user throws, and that ends
     * up wrapped as RegistrationServiceException.
     */
    public boolean isReadyToSendCrmBundle(User user, boolean isLast) throws RegistrationServiceException {
        try {
            synchronized (CRM_LOCK) {
                if (isSendSecondCrmBundleCompleted()) {
                    return false;
                }
                if (SENDING_NOW.get()) {
                    return false;
                }
                final String email = user.getEmail();
                final String deploymentUuid = configurationInfoService.getProductInstallationUuid();
                // Without a user email or an installation id the bundle is never ready.
                if (StringUtils.isEmpty(email) || StringUtils.isEmpty(deploymentUuid)) {
                    return false;
                }
                ProductConfigurationResponse productConfiguration = configurationInfoService.getProductConfiguration();
                return isRegisterAccountCompleted() && !isSendFirstCrmBundleCompleted() ||
                        isLast && isSendFirstCrmBundleCompleted() && productConfiguration.areAllConfigured() && !MultitenancyInfoService.isMultitenancyModeEnabled();
            }
        } catch (Exception e) {
            throw new RegistrationServiceException(e);
        }
    }

    /**
     * Overwrites the status with the second-sent or first-sent value; settings failures pass to
     * the caller.
     */
    public void markSendCrmBundleCompleted(boolean isLast) throws Exception {
        settingsService.setValue("system.product.register.status",
                isLast ? REGISTER_PRODUCT_STATUS.SEND_SECOND_CRM_COMPLETED.toString() : REGISTER_PRODUCT_STATUS.SEND_FIRST_CRM_COMPLETED.toString());
    }

    /**
     * The guards apply in this order: second bundle recorded, collection not disabled, no schedule
     * yet with the fixed id. Any one of them failing returns without scheduling.
     */
    public void scheduleSendCrmBundleEvery30days() {
        try {
            if (!isSendSecondCrmBundleCompleted()) {
                return;
            }
            if (isDisableDataCollection()) {
                return;
            }
            Schedule existingSchedule = taskExecutorService.getTaskSchedule(SCHEDULED_TASK_SEND_CRM_EVERY_30_DAYS_UUID);
            if (existingSchedule != null) {
                return;
            }
            final String nameSendCrm = Lang.get("services.registration.task.send.crm.bundle.every.30d");

            // The last-sent time, when stored, is parsed as a DateTime and anchors the 30-day
            // period; if it is missing, a null reference time goes to the schedule.
            final String value = settingsService.getValue("system.product.register.last.crm.sent");
            final DateTime referenceTime = value != null ? DateTime.parse(value) : null;
            Schedule scheduleSendCrm = Schedule.createPeriodical(SCHEDULED_TASK_SEND_CRM_EVERY_30_DAYS_UUID, nameSendCrm, ScheduleConstants.EveryType.DAY, EVERY_30_DAYS, referenceTime);

            // The task checks the disable setting again on each run, since it can change after the
            // schedule was created.
            taskExecutorService.queueUnique(nameSendCrm, BasicAccountInfo.createSystem(), scheduleSendCrm, (TaskClosure) (factory) -> {
                try {
                    if (isDisableDataCollection()) {
                        return;
                    }
                    // If no master tenant user with an email is found, the system user is used and
                    // a warning is logged.
                    User targetUser = authenticationService.getOldestMasterTenantUserWithEmail();
                    if (targetUser == null) {
                        alerter.l7warn("services.registration.using.system.user");
                        targetUser = authenticationService.getSystemUser();
                    }
                    alerter.l7info("services.registration.using.detected.user", targetUser);
                    // If a send is already under way, this run's send is skipped quietly.
                    createAndSendCrmBundle(targetUser, true);
                } catch (Exception e) {
                    alerter.error(e);
                }
            });
        } catch (Throwable t) {
            alerter.error(t);
        }
    }

    /**
     * Each call creates its own schedule with a new random id. runOnce turns the 24-hour periodic
     * schedule into a single run.
     */
    public void scheduleSendCrmBundleIn24h(User user) {
        final String nameSendCrm = Lang.get("services.registration.task.send.crm.bundle.in.24h");
        Schedule scheduleSendCrm = Schedule.createPeriodical(UUID.randomUUID(), nameSendCrm, ScheduleConstants.EveryType.HOUR, EVERY_24_HOURS, null);
        scheduleSendCrm = scheduleSendCrm.runOnce();
        taskExecutorService.queueUnique(nameSendCrm, BasicAccountInfo.createSystem(), scheduleSendCrm, (TaskClosure) (factory) -> {
            try {
                // Readiness is checked again when the task runs, not when it is scheduled.
                if (isReadyToSendCrmBundle(user, true)) {
                    createAndSendCrmBundle(user, true);
                }
            } catch (RegistrationServiceException e) {
                alerter.error(e);
            }
        });
    }

    /**
     * Outside production mode every email passes.
     */
    public boolean checkFakeEmail(String email) {
        if (VersionService.isProductionMode()) {
            return checkFakeEmailOperation.run(email);
        } else {
            return true;
        }
    }

    public boolean checkUserEmailNonPublic(String email) throws RegistrationServiceException {
        try {
            try (InputStream is = publicDomains.getInputStream()) {
                List<String> domainList = Arrays.asList(IOUtils.toString(is, StandardCharsets.UTF_8.name()).replaceAll("\"", "").split("\r\n"));
                String emailDomain = email.substring(email.indexOf("@") + 1).toLowerCase();
                return !domainList.contains(emailDomain);
            }
        } catch (Exception e) {
            throw new RegistrationServiceException(e);
        }
    }


}
