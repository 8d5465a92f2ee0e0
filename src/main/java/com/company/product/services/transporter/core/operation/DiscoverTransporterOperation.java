/*
 * Runs discovery of transporter hosts: plain discovery, deploy-then-discover, an agent check
 * followed by discovery with key injection, and a sweep over outdated candidates. It also offers
 * ping probes that return a transporter's identity, a derived key or a mapped connection error.
 * Each discovery path builds a progress listener, takes an exclusive lock on the host and marks it
 * UPDATING. It then calls the host's integration and the discovery service, raises an alarm or
 * alert from the outcome, and sets the host's state. On failure it reports the error, cleans up a
 * prepared discovery and marks a locked host INACCESSIBLE before rethrowing. The lock is released
 * in a finally block.
 */
package com.company.product.services.transporter.core.operation;

import com.company.product.api.plugin.features.transporter.TransporterConstants;
import com.company.product.api.plugin.features.transporter.call.ProbeTransporterRequest;
import com.company.product.api.plugin.features.transporter.call.ProbeTransporterResponse;
import com.company.product.api.plugin.features.transporter.model.TransporterHostInfo;
import com.company.product.dto.ImmutablePair;
import com.company.product.dto.Pair;
import com.company.product.hypervisors.aws.job.run.action.jobObject.events.EventErrorPvma1;
import com.company.product.services.autoupdate.core.event.EventError240;
import com.company.product.services.autoupdate.core.event.EventError373;
import com.company.product.services.core.event.EventError64;
import com.company.product.services.core.exceptions.FeatureNotSupportedException;
import com.company.product.services.core.facade.DtoHelperService;
import com.company.product.services.core.model.Identifiable;
import com.company.product.services.core.progress.ProgressListener;
import com.company.product.services.core.request.AbstractRequest;
import com.company.product.services.core.state.Alert;
import com.company.product.services.core.state.Stateful;
import com.company.product.services.deploy.core.DeployUtils;
import com.company.product.services.deploy.core.PackageDeploymentServiceException;
import com.company.product.services.deploy.ssh.exception.InvalidCredentialsException;
import com.company.product.services.event.EventConstants;
import com.company.product.services.event.core.EventService;
import com.company.product.services.event.core.EventServiceException;
import com.company.product.services.event.core.interfaces.BasicEvent;
import com.company.product.services.event.core.model.AbstractEvent;
import com.company.product.services.event.core.model.Event;
import com.company.product.services.i18n.Lang;
import com.company.product.services.inventory.core.MultiTenantUtils;
import com.company.product.services.multitenancy.core.MultitenancyInfoService;
import com.company.product.services.multitenancy.discovery.TenantTransporterDiscoverService;
import com.company.product.services.settings.VersionComparator;
import com.company.product.services.transporter.core.InsufficientPermissionsException;
import com.company.product.services.transporter.core.TransporterServiceException;
import com.company.product.services.transporter.core.TransporterVersionService;
import com.company.product.services.transporter.core.TransporterVmNoIpAddressException;
import com.company.product.services.transporter.core.TransporterVmPoweredOffException;
import com.company.product.services.transporter.core.call.DiscoverTransporterRequest;
import com.company.product.services.transporter.core.call.PingTransporterRequest;
import com.company.product.services.transporter.core.call.PingTransporterResponse;
import com.company.product.services.transporter.core.call.PingTransporterWithKeyRequest;
import com.company.product.services.transporter.core.event.EventError119;
import com.company.product.services.transporter.core.event.EventError152;
import com.company.product.services.transporter.core.event.EventError175;
import com.company.product.services.transporter.core.event.EventError338;
import com.company.product.services.transporter.core.event.EventError60;
import com.company.product.services.transporter.core.event.EventError62;
import com.company.product.services.transporter.core.event.EventError65;
import com.company.product.services.transporter.core.event.EventError66;
import com.company.product.services.transporter.core.event.EventError67;
import com.company.product.services.transporter.core.event.EventError68;
import com.company.product.services.transporter.core.event.EventError74;
import com.company.product.services.transporter.core.event.EventError88;
import com.company.product.services.transporter.core.event.EventNovpn5;
import com.company.product.services.transporter.core.event.EventNovpn51;
import com.company.product.services.transporter.core.event.EventNovpn52;
import com.company.product.services.transporter.core.event.NoVpn3;
import com.company.product.services.transporter.core.event.TransporterAddedEvent;
import com.company.product.services.transporter.core.event.TransporterDeployedEvent;
import com.company.product.services.transporter.core.event.TransporterUpdateStartedEvent;
import com.company.product.services.transporter.core.event.TransporterUpdatedEvent;
import com.company.product.services.transporter.core.integration.TransporterServiceIntegration;
import com.company.product.services.transporter.core.integration.TransporterServiceIntegrationException;
import com.company.product.services.transporter.core.integration.call.CleanupFailedDiscoveryRequest;
import com.company.product.services.transporter.core.integration.call.DeployTransporterResponse;
import com.company.product.services.transporter.core.integration.call.DetectOrInjectKeyResponse;
import com.company.product.services.transporter.core.integration.call.PrepareForDiscoveryRequest;
import com.company.product.services.transporter.core.integration.call.PrepareForDiscoveryResponse;
import com.company.product.services.transporter.core.integration.call.UpgradeTransporterRequest;
import com.company.product.services.transporter.core.integration.call.UpgradeTransporterResponse;
import com.company.product.services.transporter.discovery.TransporterDiscoveryService;
import com.company.product.services.transporter.discovery.TransporterDiscoveryServiceException;
import com.company.product.services.transporter.discovery.call.DiscoverPhysicalTransporterRequest;
import com.company.product.services.transporter.discovery.call.DiscoverPhysicalTransporterResponse;
import com.company.product.services.transporter.transporterHost.TransporterHostServiceException;
import com.company.product.services.transporter.transporterHost.model.StateInfo;
import com.company.product.services.transporter.transporterHost.model.TransporterHost;
import com.company.product.services.util.lock.LockServiceException;
import com.company.product.services.util.lock.LockingConstants;
import com.company.product.services.util.lock.model.LockOwner;
import com.company.product.services.util.lock.model.LockResult;
import com.company.product.services.util.logging.Options;
import com.company.product.services.util.version.VersionService;
import com.company.product.utils.DatetimeUtils;
import com.company.product.utils.StringUtils;
import com.company.product.utils.Utils;
import com.company.product.utils.ValidationUtils;
import com.company.product.utils.encryption.EncryptionException;
import com.company.product.utils.encryption.EncryptionUtils;

import java.util.Collection;
import java.util.List;
import java.util.Objects;

import org.joda.time.DateTime;
import org.joda.time.Seconds;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * The fields and helpers used here but not declared in this class (gr, alerter, lockService,
 * transporterHostService, transporterService, integrationLocatorService, lockExclusively,
 * getIntegration, toLockOwner) come from AbstractTransporterOperation.
 */
@Component
public class DiscoverTransporterOperation extends AbstractTransporterOperation {

    /**
     * Used only by setProgress, to push progress onto the start event that
     * createProgressListenerForDiscovery raised.
     */
    @Autowired
    private EventService eventService;

    /**
     * Carries out every network-facing step here: probes, keyed connection checks, duplicate
     * checks and the instance discovery that yields a DISCOVER_RESULT.
     */
    @Autowired
    private TransporterDiscoveryService transporterDiscoveryService;

    /**
     * Called only at the end of a successful or failed-but-completed discovery, and only when
     * multitenancy is enabled and this is the master tenant.
     */
    @Autowired
    private TenantTransporterDiscoverService tenantTransporterDiscoverService;

    /**
     * Read only for the minimum and maximum version numbers placed into the outdated and too-new
     * log messages.
     */
    @Autowired
    private TransporterVersionService transporterVersionService;

    /**
     * Both owners are built once when the class is initialised, from localized labels. Deployment
     * and discovery use different owners, and checkVMAgentExistingOnHost reuses the discovery
     * owner.
     */
    private static final LockOwner LOCK_OWNER_DEPLOY = toLockOwner(Lang.get("services.transporter.lock.deployment"));
    private static final LockOwner LOCK_OWNER_DISCOVER = toLockOwner(Lang.get("services.transporter.lock.discovery"));
    /**
     * Threshold compared with a GENERIC host's runtime version in handleDiscoveryResponse to
     * decide whether an outdated host can update itself.
     */
    private final String MIN_VERSION = "10.8";

    /**
     * Discovers an existing transporter.
     */
    public void discover(DiscoverTransporterRequest request) throws TransporterServiceException {

        // Creating the listener first means a non-silent request emits its start event before the
        // discovery takes the lock. The listener goes to doDiscovery unspanned, so the 5 and 100
        // it reports map directly onto the host.
        ProgressListener pl = createProgressListenerForDiscovery(request.getTransporterHost(), request.isSilent());

        doDiscovery(request, pl);
    }

    /**
     * Discover the transporter and inject key to transporter if transporter does not exist VM Agent on it.
     */
    public void injectKeyAndDiscover(DiscoverTransporterRequest request) throws TransporterServiceException {

        ProgressListener pl = createProgressListenerForDiscovery(request.getTransporterHost(), request.isSilent());

        // The agent check gets 5 to 30 percent of the bar and discovery the rest. The Boolean has
        // three values: null when the lock could not be taken, true when an agent was found (alarm
        // raised, host made INACCESSIBLE), and false otherwise. Only false continues, with key
        // injection forced on; the null test also keeps the unboxing from failing.
        Boolean result = checkVMAgentExistingOnHost(request.getTransporterHost(), pl.withSpan(5, 30));
        if (result != null && !result) {
            doDiscovery(request, pl.withSpan(30, 100), true);
        }
    }

    /**
     * Deploys the transporter and then discovers it.
     */
    public void deployAndDiscover(DiscoverTransporterRequest request) throws TransporterServiceException {

        // The listener covers both phases; doDeployAndDiscover splits it 0 to 90 for deployment
        // and 90 to 100 for discovery.
        ProgressListener pl = createProgressListenerForDiscovery(request.getTransporterHost(), request.isSilent());

        doDeployAndDiscover(request, pl);
    }

    /**
     * Discover outdated transporters.
     */
    public void discoverOutdatedTransporters() throws TransporterServiceException {
        doDiscoverOutdatedTransporters();
    }

    /**
     * Ping a transporter.
     *
     * @param hostInfo the transporter host to probe
     * @param masterPassword the password the pre-shared key is generated from, may be empty
     * @return the result of ping.
     */
    public PingTransporterResponse ping(final TransporterHostInfo hostInfo, final String masterPassword) throws TransporterServiceException {

        // Probe failures and key-derivation failures are written into the response as OTHER
        // instead of being thrown, so callers inspect getError rather than catch.
        PingTransporterResponse result = new PingTransporterResponse();
        try {
            String key = null;
            ProbeTransporterResponse response = transporterDiscoveryService.probeTransporter(hostInfo);

            // A certificate that is not yet valid still counts as reachable here. The identity
            // fields are filled as on success, and the error is also set, so the caller receives
            // both.
            if (response.getTransporterError() == null ||
                    response.getTransporterError() == TransporterConstants.TRANSPORTER_CONNECTION_ERROR.CERTIFICATE_NOT_YET_VALID) {

                if (response.getTransporterError() == TransporterConstants.TRANSPORTER_CONNECTION_ERROR.CERTIFICATE_NOT_YET_VALID) {
                    result.setError(PingTransporterResponse.TRANSPORTER_CONNECTION_ERROR.CERTIFICATE_NOT_YET_VALID);
                }

                // A key is derived only when a password is given: generatePresharedKey combines
                // the probed uuid with the password, and the bytes are hex-encoded. With an empty
                // password the key stays null while the empty password is still copied into the
                // response.
                if (!StringUtils.isEmpty(masterPassword)) {
                    byte[] keyInBytes = EncryptionUtils.generatePresharedKey(response.getUuid(), masterPassword);
                    key = DeployUtils.encodeHex(keyInBytes);
                }

                result
                        .setUuid(response.getUuid())
                        .setFingerprint(response.getFingerprint())
                        .setMasterPassword(masterPassword)
                        .setKey(key)
                        .setHost(hostInfo.getHost())
                        .setCertificate(response.getCertificate())
                        .setVersion(response.getVersion());

            } else {
                // Any other probe error is converted by DtoHelperService onto the ping enum, and
                // only the host is added, leaving uuid, fingerprint and key unset.
                PingTransporterResponse.TRANSPORTER_CONNECTION_ERROR error = DtoHelperService.convertTo(PingTransporterResponse.TRANSPORTER_CONNECTION_ERROR.class, response.getTransporterError());
                result.setError(error).setHost(hostInfo.getHost());
            }

        } catch (TransporterDiscoveryServiceException | EncryptionException t) {
            result.setError(PingTransporterResponse.TRANSPORTER_CONNECTION_ERROR.OTHER);
        }

        return result;
    }

    /**
     * Variant for hosts that may already be stored. It fills gaps from the stored entity, rejects
     * versions outside the supported range and, when asked, checks that the certificate
     * fingerprint has not changed.
     */
    public PingTransporterResponse ping(final PingTransporterRequest request) throws TransporterServiceException {

        PingTransporterResponse result = new PingTransporterResponse();
        try {
            TransporterHost th = request.getTransporterHost();
            TransporterHost proxyTransporterHost = request.getProxyTransporterHost();
            // A host without a valid id is treated as new, so no stored copy is read and every
            // comparison against originalTh below is short-circuited by isNew.
            boolean isNew = !ValidationUtils.isValidId(th.getId());
            TransporterHost originalTh = null;
            if (!isNew) {
                originalTh = gr.get(TransporterHost.class, th.getId());

                // A request that omits the host address reuses the stored one, so the probe and
                // the returned host point at the saved address.
                if (th.getHost() == null) {
                    th.setHost(originalTh.getHost());
                }
            }

            // The password comes from the request's runtime info and may be empty or the
            // "$FAKE_PASSWORD$" placeholder.
            String password = th.getRuntimeInfo().getPassword();
            String key = null;
            if (!isNew) {
                // For a stored host, the placeholder is replaced by the stored password before the
                // key is derived. For a new host the placeholder survives, which later blocks key
                // derivation and nulls the returned master password.
                if ("$FAKE_PASSWORD$".equals(password)) {
                    password = originalTh.getRuntimeInfo().getPassword();
                }
            }
            // The request timeout is used for both the read and the write timeout of the probe.
            ProbeTransporterRequest.ProbeTransporterRequestBuilder builder = ProbeTransporterRequest.builder().retries(request.getRetries())
                    .timeoutInMilliseconds(request.getTimeoutInMilliseconds()).writeTimeoutInMilliseconds(request.getTimeoutInMilliseconds());
            ProbeTransporterResponse response = transporterDiscoveryService.probeTransporter(th, proxyTransporterHost, builder);

            if (response.getTransporterError() == null) {
                // The probed version is written into th's runtime info first, because isOutdated
                // and isTooNew read it from there.
                th.getRuntimeInfo().setVersion(response.getVersion());
                boolean isOutdated = th.isOutdated();
                boolean isTooNew = th.isTooNew();
                if (isOutdated) {
                    response = new ProbeTransporterResponse(TransporterConstants.TRANSPORTER_CONNECTION_ERROR.OUT_OF_DATE);
                }
                // Checked after the outdated test, so if both flags were true the NEWER_VERSION
                // response would be the one kept.
                if (isTooNew) {
                    response = new ProbeTransporterResponse(TransporterConstants.TRANSPORTER_CONNECTION_ERROR.NEWER_VERSION);
                }
                // isAvailable is asked of the response as it now stands, which is the error-only
                // replacement when the version was out of range.
                if (response.isAvailable()) {
                    // The certificate is accepted for a new host, when state checking is off, when
                    // any certificate is allowed, when no fingerprint was stored, or when the
                    // fingerprints match. For example, with a stored fingerprint "AB", a probe
                    // returning "CD", checkState on and allowAnyCertificate off, the result
                    // becomes CERTIFICATE_CHANGED.
                    if (isNew || !request.isCheckState() || request.isAllowAnyCertificate() || StringUtils.isEmpty(originalTh.getRuntimeInfo().getFingerprint()) ||
                            response.getFingerprint().equals(originalTh.getRuntimeInfo().getFingerprint())) {
                        // Key choice: a real password yields a derived key. Otherwise a stored
                        // host whose stored password is empty reuses its stored key. In every
                        // other case the key is null, which includes a new host sent with the
                        // placeholder.
                        if (!StringUtils.isEmpty(password) && !"$FAKE_PASSWORD$".equals(password)) {
                            byte[] keyInBytes = EncryptionUtils.generatePresharedKey(response.getUuid(), password);
                            key = DeployUtils.encodeHex(keyInBytes);
                        } else if (!isNew && StringUtils.isEmpty(originalTh.getRuntimeInfo().getPassword())) {
                            key = originalTh.getRuntimeInfo().getKey();
                        }

                        // Success returns here, so the error mapping below runs only for probe
                        // errors, out-of-range versions, unavailable responses or a changed
                        // certificate.
                        return result.setUuid(response.getUuid())
                                .setFingerprint(response.getFingerprint())
                                .setMasterPassword(!"$FAKE_PASSWORD$".equals(password) ? password : null)
                                .setKey(key)
                                .setHost(th.getHost())
                                .setCertificate(response.getCertificate())
                                .setVersion(response.getVersion());
                    } else {
                        response = new ProbeTransporterResponse(TransporterConstants.TRANSPORTER_CONNECTION_ERROR.CERTIFICATE_CHANGED);
                    }
                }
            }

            // The certificate is passed along even on error, so a caller can show what the
            // transporter presented, for example after CERTIFICATE_CHANGED.
            PingTransporterResponse.TRANSPORTER_CONNECTION_ERROR error = DtoHelperService.convertTo(PingTransporterResponse.TRANSPORTER_CONNECTION_ERROR.class, response.getTransporterError());
            result.setError(error).setHost(th.getHost())
                    .setCertificate(response.getCertificate());
        } catch (TransporterDiscoveryServiceException | EncryptionException t) {
            result.setError(PingTransporterResponse.TRANSPORTER_CONNECTION_ERROR.OTHER);
        }

        return result;
    }

    /**
     * Translates the keyed-connection result one to one into the response enum. Any result without
     * a case here becomes OTHER.
     */
    public PingWithKeyResponse pingWithKey(final PingTransporterWithKeyRequest request) {

        TransporterHost proxyTransporterHost = request.getProxyTransporterHost();
        TransporterDiscoveryService.DISCOVER_RESULT handleResult = transporterDiscoveryService.handleConnectionWithKey(request.getTransporterHost(), proxyTransporterHost);

        PingWithKeyResponse.RESULT result;
        switch (handleResult) {
            case OK:
                result = PingWithKeyResponse.RESULT.OK;
                break;
            case CONNECTION_NOT_SECURE:
                result = PingWithKeyResponse.RESULT.CONNECTION_NOT_SECURE;
                break;
            case CONNECTION_REFUSED:
                result = PingWithKeyResponse.RESULT.CONNECTION_REFUSED;
                break;
            case HOST_UNREACHABLE:
                result = PingWithKeyResponse.RESULT.HOST_UNREACHABLE;
                break;
            case CERTIFICATE_EXPIRED:
                result = PingWithKeyResponse.RESULT.CERTIFICATE_EXPIRED;
                break;
            case CERTIFICATE_NOT_YET_VALID:
                result = PingWithKeyResponse.RESULT.CERTIFICATE_NOT_YET_VALID;
                break;
            case CERTIFICATE_FORGED:
                result = PingWithKeyResponse.RESULT.CERTIFICATE_FORGED;
                break;
            case CERTIFICATE_CHAIN_FORGED:
                result = PingWithKeyResponse.RESULT.CERTIFICATE_CHAIN_FORGED;
                break;
            case CA_CERTIFICATE_ABSENT:
                result = PingWithKeyResponse.RESULT.CA_CERTIFICATE_ABSENT;
                break;

            default:
                result = PingWithKeyResponse.RESULT.OTHER;
                break;
        }

        return new PingWithKeyResponse(result);
    }

    /**
     * Same translation for a bare host description; results without a case here fall to OTHER.
     */
    public PingWithKeyResponse pingWithKey(final TransporterHostInfo thi) {
        TransporterDiscoveryService.DISCOVER_RESULT handleResult = transporterDiscoveryService.handleConnectionWithKey(thi);

        PingWithKeyResponse.RESULT result;
        switch (handleResult) {
            case OK:
                result = PingWithKeyResponse.RESULT.OK;
                break;
            case CONNECTION_NOT_SECURE:
                result = PingWithKeyResponse.RESULT.CONNECTION_NOT_SECURE;
                break;
            case CONNECTION_REFUSED:
                result = PingWithKeyResponse.RESULT.CONNECTION_REFUSED;
                break;
            case HOST_UNREACHABLE:
                result = PingWithKeyResponse.RESULT.HOST_UNREACHABLE;
                break;
            case CERTIFICATE_EXPIRED:
                result = PingWithKeyResponse.RESULT.CERTIFICATE_EXPIRED;
                break;
            case CERTIFICATE_NOT_YET_VALID:
                result = PingWithKeyResponse.RESULT.CERTIFICATE_NOT_YET_VALID;
                break;
            case CERTIFICATE_FORGED:
                result = PingWithKeyResponse.RESULT.CERTIFICATE_FORGED;
                break;
            case CERTIFICATE_CHAIN_FORGED:
                result = PingWithKeyResponse.RESULT.CERTIFICATE_CHAIN_FORGED;
                break;

            default:
                result = PingWithKeyResponse.RESULT.OTHER;
                break;
        }

        return new PingWithKeyResponse(result);
    }

    /**
     * The deploy lock stays held through the nested doDiscovery call, which takes its own
     * discovery lock on the same host.
     */
    private void doDeployAndDiscover(DiscoverTransporterRequest request, ProgressListener pl) throws TransporterServiceException {

        LockResult lock = null;
        TransporterHost th = gr.reattach((request.getTransporterHost()));
        boolean silent = request.isSilent();
        try {
            // The lock is taken before any state change. If taking it fails, lock stays null and
            // the catch block leaves the host's state alone.
            lock = lockExclusively(th, LOCK_OWNER_DEPLOY, LockingConstants.LOCK_REASON.DEPLOY_TRANSPORTER);

            th = gr.reattach(th);
            transporterHostService.setStatus(th, StateInfo.STATUS.UPDATING);

            TransporterServiceIntegration integration = getIntegration(th);

            // Timing starts after the lock is held, so the seconds reported in
            // TransporterDeployedEvent exclude any wait for the lock.
            DateTime startTime = DatetimeUtils.getCurrentDatetime();

            DeployTransporterResponse deployResponse = integration.deploy(th, pl.withSpan(0, 90), request.getProxyTransporterHost());

            // createPostDeployEvent throws FeatureNotSupportedException for results other than
            // DEPLOYED or ALREADY_EXIST. That lands in the catch below, where getAlarmDescription
            // uses its message directly.
            createPostDeployEvent(th, silent, startTime, deployResponse);

            // A key is present only when the deployment produced one; otherwise the host keeps its
            // current key.
            if (deployResponse.getKey() != null) {
                transporterHostService.updateKey(th, deployResponse.getKeyAsString());
            }

            // Set before doDiscovery, which reads the change status to decide whether the host is
            // new and which alert title to use.
            transporterHostService.setChangeStatus(th, StateInfo.CHANGE_STATUS.CREATE_PENDING);

            // Discovery runs on the same request and fills the remaining 90 to 100 of the progress
            // bar.
            doDiscovery(request, pl.withSpan(90, 100));

        } catch (Throwable t) {
            // A lock failure with skip-on-lock-fail set ends quietly. The lock == null test tells
            // a failure to acquire apart from a LockServiceException thrown later.
            if (lock == null && t instanceof LockServiceException && request.isSkipOnLockFail()) {
                return;
            }
            try {
                // The short description goes into the alarm and the long one into the host alert,
                // depending on the request's preferred error target.
                Pair<String, String> alarmDescription = getAlarmDescription(t);
                if (request.getPreferredErrorTarget().isAlarm()) {
                    alerter.alarmError(EventConstants.SOURCE.TRANSPORTER, new EventError119(th, alarmDescription.getOne()).setTransient(silent));
                } else {
                    transporterHostService.attachAlert(th, new Alert(0L, Lang.get("services.transporter.update.alert.title4"), alarmDescription.getTwo()));
                }

            } catch (TransporterHostServiceException e) {
                alerter.error(e);
            }

            if (lock != null) { // in case we already obtained lock then it means the transporter is not reachable, so flag it as so
                try {
                    transporterHostService.setState(th, Stateful.STATE.INACCESSIBLE);
                } catch (TransporterHostServiceException e) {
                    alerter.error(e);
                }
            }

            // The original throwable is wrapped after reporting. The finally block releases the
            // lock on both this path and the quiet return above.
            throw new TransporterServiceException(t);
        } finally {
            lockService.unlock(lock);
        }
    }


    /**
     * Plain discovery, without forcing key injection; the request can still turn injection on.
     */
    private void doDiscovery(DiscoverTransporterRequest request, ProgressListener pl) throws TransporterServiceException {
        doDiscovery(request, pl, false);
    }

    private void doDiscovery(DiscoverTransporterRequest request, ProgressListener pl, boolean injectKey) throws TransporterServiceException {

        LockResult lock = null;
        TransporterHost th = gr.reattach((request.getTransporterHost()));
        TransporterHost proxyTransporter = null;
        // Checked before locking: a host blocked by an undismissed certificate-change alarm is
        // skipped with no state change and no error.
        if (willStopCallToTransporter(th, request.isAcceptAllCertificateForTransporter())) {
            return;
        }

        // The change status is captured before any updates, so the catch block chooses alert
        // titles from the host's state at entry.
        StateInfo.CHANGE_STATUS changeStatus = th.getStateInfo().getChangeStatus();
        boolean hasChanges = changeStatus.hasChanges();
        boolean changeIsPending = changeStatus.changeIsPending();
        boolean isNew = changeStatus.createIsPending();
        boolean silent = request.isSilent();
        TransporterServiceIntegration integration = null;
        PrepareForDiscoveryResponse prepareResponse = null;

        try {
            integration = getIntegration(th);

            // The integration can refuse to start discovery for this request; that ends the call
            // with only an info log, and no lock is taken.
            if (!integration.canStartDiscovery(request)) {
                alerter.l7info(Options.prefixedBy(th), "services.transporter.refresh.skip", th.getName());
                return;
            }

            alerter.l7info("services.transporter.discovery.start.dump", request.getInitiator(), silent, changeStatus, request.isSkipOnLockFail(), String.valueOf(th));

            // Once this succeeds, any later failure marks the host INACCESSIBLE in the catch
            // block.
            lock = lockExclusively(th, LOCK_OWNER_DISCOVER, LockingConstants.LOCK_REASON.DISCOVER_TRANSPORTER);

            th = gr.reattach(th);
            transporterHostService.setStatus(th, StateInfo.STATUS.UPDATING);

            transporterService.refreshTransporterInfo(th);

            DateTime startTime = DatetimeUtils.getCurrentDatetime();

            // Progress 5 is reported before prepareForDiscovery, which receives the same listener
            // and reports its own progress.
            pl.report(5);

            PrepareForDiscoveryRequest prepareRequest = new PrepareForDiscoveryRequest().setTransporterHost(th).setProgressListener(pl).setNew(isNew).setChangeIsPending(changeIsPending);

            // The response is kept outside the try body so the catch block can pass it to
            // cleanupFailedDiscovery; while it is null, no cleanup is attempted.
            prepareResponse = integration.prepareForDiscovery(prepareRequest);

            th = gr.reattach(th);

            // The request can force injection whenever no key is stored, even when the caller
            // passed injectKey false.
            if (request.isInjectKeyIfNotExist() && th.getRuntimeInfo().getKey() == null) {
                injectKey = true;
            }

            if (VersionService.isProductionMode()) {
                // Injection happens only in production mode and only when
                // checkDuplicateTransporter does not report a duplicate. A key is stored only when
                // the result is INJECTED.
                if (injectKey && !transporterDiscoveryService.checkDuplicateTransporter(th, null)) {
                    DetectOrInjectKeyResponse injectKeyResponse = integration.injectKey(th);
                    if (injectKeyResponse != null && injectKeyResponse.getResult().equals(DetectOrInjectKeyResponse.RESULT.INJECTED)) {
                        transporterHostService.updateKey(request.getTransporterHost(), injectKeyResponse.getKey());
                    }
                    th = gr.reattach(th);
                }
            }
            DiscoverPhysicalTransporterRequest discoverRequest = new DiscoverPhysicalTransporterRequest(th, pl, request.isUseKeyForTransporter(), request.isAcceptAllCertificateForTransporter());

            // An explicit proxy in the request wins over the one recorded in the host's deployment
            // info. It is kept in proxyTransporter so the upgrade and the catch block see the same
            // choice.
            if (Objects.isNull(request.getProxyTransporterHost())) {
                proxyTransporter = th.getProxyTransporterFromDeploymentInfo(gr);
            } else {
                proxyTransporter = request.getProxyTransporterHost();
            }

            discoverRequest.setProxyTransporterHost(proxyTransporter);

            DiscoverPhysicalTransporterResponse response = transporterDiscoveryService.discoverInstance(discoverRequest);

            th = gr.reattach(th);
            request.setTransporterHost(th);

            // Both flags are computed only for an OK result; any other result leaves them false
            // and is handled by handleDiscoveryResponse. isOutdatedV2 also takes the request's
            // force-upgrade flag.
            boolean isOutdated = response.getResult() == TransporterDiscoveryService.DISCOVER_RESULT.OK && TransporterVersionService.isOutdatedV2(th, request.isForceUpgrade());
            boolean isTooNew = response.getResult() == TransporterDiscoveryService.DISCOVER_RESULT.OK && th.isTooNew();

            if (isOutdated) {
                alerter.l7info(Options.prefixedBy(th), "services.transporter.update.outdated", th.getRuntimeInfo().getVersion(), transporterVersionService.getTransporterMinimumVersion());

                // An automatic upgrade needs production mode, a pending upgrade mode, the
                // integration's consent and a host that is not assigned to a tenant.
                if (VersionService.isProductionMode() && request.getUpgradeMode().upgradeIsPending()) {
                    if (integration.canStartUpgrade(request) && !MultiTenantUtils.isAssignedTransporter(th)) {

                        UpgradeTransporterRequest upgradeRequest = new UpgradeTransporterRequest().
                                setTransporterHost(th).
                                setProgressListener(pl).
                                setUpgradeMode(request.getUpgradeMode())
                                .setProxyTransporterHost(proxyTransporter);
                        UpgradeTransporterResponse upgradeResponse = integration.upgrade(upgradeRequest);

                        // On SUCCEEDED, a new key is stored only if it differs from the current
                        // one, and the host is rediscovered through the same proxy. isOutdated is
                        // then recomputed with th.isOutdated, while isTooNew keeps its earlier
                        // value. A failed upgrade leaves isOutdated true, so the outdated alarm
                        // follows.
                        if (upgradeResponse.getResult().equals(UpgradeTransporterResponse.RESULT.SUCCEEDED)) {
                            String key = upgradeResponse.getKeyAsString();
                            if (key != null && !key.equals(th.getRuntimeInfo().getKey())) {
                                transporterHostService.updateKey(th, key);
                            }

                            DiscoverPhysicalTransporterRequest discoverPhysicalTransporterRequest = new DiscoverPhysicalTransporterRequest(th, pl, request.isUseKeyForTransporter(), request.isAcceptAllCertificateForTransporter());
                            discoverPhysicalTransporterRequest.setProxyTransporterHost(upgradeRequest.getProxyTransporterHost());

                            response = transporterDiscoveryService.discoverInstance(discoverPhysicalTransporterRequest);
                            th = gr.reattach(th);
                            isOutdated = response.getResult() == TransporterDiscoveryService.DISCOVER_RESULT.OK && th.isOutdated();
                        }
                    }
                }
            }

            if (isTooNew) {
                alerter.l7info(Options.prefixedBy(th), "services.transporter.update.too.new", th.getRuntimeInfo().getVersion(), transporterVersionService.getTransporterMaximumVersion());
            }
            // Progress reaches 100 before the alarm and state handling below.
            pl.report(100);

            // Raises the alarm or alert for the outcome before the state is written. It receives
            // the flags after any upgrade.
            handleDiscoveryResponse(th, request, response, isOutdated, isTooNew);

            // Success means the instance answered OK and its version is within range; a reachable
            // but outdated host still counts as a failure.
            boolean successfulUpdate = !isOutdated && !isTooNew && response.getResult() == TransporterDiscoveryService.DISCOVER_RESULT.OK;

            if (successfulUpdate) {
                integration.handleSucceededDiscovery(th);

                // A host typed PHYSICAL whose version does not identify a physical transporter
                // gets a warning and is retyped UNIVERSAL.
                if (TransporterHost.TYPE.PHYSICAL.equals(th.getType()) && !DeployUtils.isPhysicalTransporter(th.getRuntimeInfo().getVersion())) {
                    alerter.alarmWarning(EventConstants.SOURCE.TRANSPORTER, new EventError338(th));
                    transporterHostService.changeType(th, TransporterHost.TYPE.UNIVERSAL);
                }
            }

            // Outdated or too-new hosts that did respond are still set INACCESSIBLE here, because
            // successfulUpdate is false for them.
            th = transporterHostService.setState(th, successfulUpdate ? Stateful.STATE.OK : Stateful.STATE.INACCESSIBLE, EventError67.class, EventError74.class, EventError338.class);
            // Written separately from the state, so a successful upgrade clears the flag and a
            // failed one keeps it.
            transporterHostService.setIsOutOfDate(th, isOutdated);

            if (successfulUpdate) {
                DateTime endTime = DatetimeUtils.getCurrentDatetime();

                // Joda's Seconds counts whole seconds, so a 12.8 second discovery is reported as
                // 12. The start time was taken after the lock and the refresh.
                int secondsSpent = Seconds.secondsBetween(startTime, endTime).getSeconds();
                alerter.eventInfo(EventConstants.SOURCE.TRANSPORTER, new TransporterUpdatedEvent(th, secondsSpent).setTransient(silent));

            }

            if (MultitenancyInfoService.isMultitenancyModeEnabled() && MultitenancyInfoService.isMasterTenant()) {
                tenantTransporterDiscoverService.doUpdateLocalTransporters(th, true);
            }

        } catch (Throwable t) {
            // Same quiet exit as in doDeployAndDiscover when the lock could not be taken and the
            // request allows skipping.
            if (lock == null && t instanceof LockServiceException && request.isSkipOnLockFail()) {
                return;
            }
            try {
                Pair<String, String> alarmDescription = getAlarmDescription(t);
                if (request.getPreferredErrorTarget().isAlarm()) {
                    // A package deployment failure gets its own alarm carrying the exit code.
                    // Otherwise, when a proxy was used, a fixed reason text replaces the exception
                    // description.
                    Throwable rootCause = Utils.getRootCause(t);
                    if (rootCause instanceof PackageDeploymentServiceException) {
                        alerter.alarmError(EventConstants.SOURCE.TRANSPORTER, new EventError373(th, ((PackageDeploymentServiceException) rootCause).getExitCode()));
                    } else {
                        boolean hasProxyTransporter = Objects.nonNull(proxyTransporter);
                        if (hasProxyTransporter) {
                            alerter.alarmError(EventConstants.SOURCE.TRANSPORTER, new EventError119(th, Lang.get("notification.error119.text.reason")).setTransient(silent));
                        } else {
                            alerter.alarmError(EventConstants.SOURCE.TRANSPORTER, new EventError119(th, alarmDescription.getOne()).setTransient(silent));
                        }
                    }
                } else {
                    // Title choice: a pending create gives title1, other pending changes give
                    // title2, and no changes give title3.
                    transporterHostService.attachAlert(th, new Alert(0L,
                            Lang.get(isNew ? "services.transporter.update.alert.title1" : hasChanges ? "services.transporter.update.alert.title2" : "services.transporter.update.alert.title3"),
                            alarmDescription.getTwo()));
                }
            } catch (TransporterHostServiceException e) {
                alerter.error(e);
            }

            // Cleanup runs only if prepareForDiscovery returned. Its own failure is only logged,
            // so the original throwable is still the one rethrown.
            if (integration != null && prepareResponse != null) {
                try {
                    CleanupFailedDiscoveryRequest cleanupRequest = new CleanupFailedDiscoveryRequest()
                            .setTransporterHost(th)
                            .setResponse(prepareResponse);
                    integration.cleanupFailedDiscovery(cleanupRequest);
                } catch (TransporterServiceIntegrationException e) {
                    alerter.error(e);
                }
            }

            if (lock != null) { // in case we already obtained lock then it means the transporter is not reachable, so flag it as so
                try {
                    transporterHostService.setState(th, Stateful.STATE.INACCESSIBLE);
                } catch (TransporterHostServiceException e) {
                    alerter.error(e);
                }
            }
            throw new TransporterServiceException(t);
        } finally {
            lockService.unlock(lock);
        }
    }

    /**
     * Each integration supplies candidates, and only hosts with no pending changes, valid runtime
     * info and an outdated version are rediscovered. Each rediscovery is synchronous, silent,
     * system-initiated, required to upgrade and skipped if the host is locked. A failure for one
     * host is logged and the loop goes on; only a failure outside that inner block aborts the
     * sweep with an exception.
     */
    private void doDiscoverOutdatedTransporters() throws TransporterServiceException {
        try {
            Collection<TransporterServiceIntegration> integrations = integrationLocatorService.getIntegrations(TransporterServiceIntegration.class).getIntegrations();

            for (TransporterServiceIntegration integration : integrations) {
                List<TransporterHost> transporterHosts = integration.getOutdatedTransportersCandidates();

                for (TransporterHost transporterHost : transporterHosts) {
                    if (!transporterHost.getStateInfo().getChangeStatus().hasChanges() && transporterHostService.isValidRuntimeInfo(transporterHost.getRuntimeInfo()) && transporterHost.isOutdated()) {
                        DiscoverTransporterRequest discoveryRequest = new DiscoverTransporterRequest().setTransporterHost(transporterHost).setUpgradeMode(DiscoverTransporterRequest.UPGRADE_MODE.MUST_UPGRADE_OUTDATED);
                        discoveryRequest.setAsync(false).setSilent(true).setSkipOnLockFail(true).setInitiator(AbstractRequest.INITIATOR.SYSTEM);

                        try {
                            ProgressListener pl = createProgressListenerForDiscovery(discoveryRequest.getTransporterHost(), discoveryRequest.isSilent());

                            doDiscovery(discoveryRequest, pl);
                        } catch (Throwable t) {
                            alerter.error(t);
                        }
                    }
                }
            }
        } catch (Throwable t) {
            throw new TransporterServiceException(t);
        }
    }


    /**
     * Turns the deploy result into an info event: DEPLOYED reports the seconds spent,
     * ALREADY_EXIST reports the host as added, and any other result throws.
     */
    private void createPostDeployEvent(TransporterHost transporterHost, boolean silent, DateTime startTime, DeployTransporterResponse deployResponse) {
        DateTime endTime = DatetimeUtils.getCurrentDatetime();
        int secondsSpent = Seconds.secondsBetween(startTime, endTime).getSeconds();

        BasicEvent event;
        switch (deployResponse.getResult()) {
            case DEPLOYED:
                event = new TransporterDeployedEvent(transporterHost, secondsSpent).setTransient(silent);
                break;
            case ALREADY_EXIST:
                event = new TransporterAddedEvent(transporterHost).setTransient(silent);
                break;
            default:
                throw new FeatureNotSupportedException(("unsupported result: " + deployResponse.getResult()));
        }

        alerter.eventInfo(EventConstants.SOURCE.TRANSPORTER, event);
    }

    private void handleDiscoveryResponse(TransporterHost transporterHost, DiscoverTransporterRequest request, DiscoverPhysicalTransporterResponse response, boolean isOutdated, boolean isTooNew) {
        // alert and info message
        boolean hasChanges = transporterHost.getStateInfo().getChangeStatus().hasChanges();
        // Read from the host after discovery, so these can differ from the values doDiscovery
        // captured at entry.
        boolean isNew = transporterHost.getStateInfo().getChangeStatus().createIsPending();
        boolean silent = request.isSilent();
        AbstractEvent alarm = null;
        boolean isAlarmError = true;
        // Custom alert text is set only for the outdated case and CERTIFICATE_ABSENT. Otherwise
        // the alert reuses the alarm's description.
        String alert = null;

        // Version problems are handled only when the instance answered OK; every other result goes
        // to the switch below.
        if (response.getResult() == TransporterDiscoveryService.DISCOVER_RESULT.OK && isOutdated) {
            alarm = new EventError66(transporterHost);
            alert = Lang.get("services.transporter.update.alert.text6", transporterHost.getHost());
            if (TransporterHost.TYPE.GENERIC.equals(transporterHost.getType())) {
                // For GENERIC hosts, a version at or above MIN_VERSION with command support on a
                // non-FreeBSD host keeps EventError66. In that case a blank stored password
                // switches the alarm to EventError373. Any GENERIC host failing those conditions
                // gets EventError240.
                boolean isSupportUpdate = VersionComparator.compare(transporterHost.getRuntimeInfo().getVersion(), MIN_VERSION, 2) >= 0;
                if (isSupportUpdate && (transporterHost.getRuntimeInfo().isExecuteCommandSupport()) && (!transporterHost.getRuntimeInfo().isFreeBsd())) {
                    if (org.apache.commons.lang3.StringUtils.isBlank(transporterHost.getRuntimeInfo().getPassword())) {
                        alarm = new EventError373(transporterHost);
                    }
                } else {
                    alarm = new EventError240(transporterHost);
                }
            }
        } else if (response.getResult() == TransporterDiscoveryService.DISCOVER_RESULT.OK && isTooNew) {
            alarm = new EventError175(transporterHost);
        } else {
            switch (response.getResult()) {
                case CONNECTION_NOT_SECURE:
                    alarm = new NoVpn3(transporterHost, Lang.get("services.transporter.reason.pre.shared.key.missing"));
                    break;
                case CONNECTION_REFUSED:
                    // A refused connection on a PHYSICAL host gets EventError62; other types get
                    // EventError119 with a fixed reason.
                    if (transporterHost.getType().equals(TransporterHost.TYPE.PHYSICAL)) {
                        alarm = new EventError62(transporterHost);
                    } else {
                        alarm = new EventError119(transporterHost, Lang.get("notification.error119.text.reason"));
                    }
                    break;
                case HOST_UNREACHABLE:
                    alarm = new EventError68(transporterHost);
                    break;
                case CERTIFICATE_EXPIRED:
                    // The certificate's notAfter and notBefore dates are wrapped in Joda DateTime
                    // for the expired and not-yet-valid alarms.
                    alarm = new EventError88(transporterHost, new DateTime(response.getCertificate().getNotAfter()));
                    break;
                case CERTIFICATE_NOT_YET_VALID:
                    alarm = new EventError152(transporterHost, new DateTime(response.getCertificate().getNotBefore()));
                    break;
                case CA_CERTIFICATE_ABSENT:
                    alarm = new NoVpn3(transporterHost, Lang.get("services.transporter.reason.ca.certificate.absent"));
                    // VMAGENT hosts replace the generic alarm with EventErrorPvma1, keeping the
                    // same reason text.
                    if (transporterHost.getType() == TransporterHost.TYPE.VMAGENT) {
                        alarm = new EventErrorPvma1(transporterHost, Lang.get("services.transporter.reason.ca.certificate.absent"));
                    }
                    break;
                case NO_RESPONSE:
                    // No response from a host acting as a proxy gives EventError60; any other host
                    // gives EventError62.
                    if (transporterHost.getIsProxyTransporter()) {
                        alarm = new EventError60(transporterHost);
                    } else {
                        alarm = new EventError62(transporterHost);
                    }
                    break;
                case DUPLICATE_TRANSPORTER:
                    // Names the transporter that already exists so the alarm can point at it.
                    alarm = new EventError64(transporterHost, Lang.get("common.type.node"), response.getExistingTransporter());
                    break;
                case CERTIFICATE_ABSENT:
                    alarm = new EventError65(transporterHost);
                    alert = Lang.get("services.transporter.update.alert.text7", transporterHost.getHost());
                    break;
                case CERTIFICATE_CHANGED:
                    alarm = new EventError67(transporterHost);
                    break;
                case DIRECT_CONNECT_UNSUPPORTED:
                    alarm = new EventNovpn5(transporterHost);
                    break;
                case DIRECT_CONNECT_UNSUPPORTED_FORADD:
                    alarm = new EventNovpn51(transporterHost);
                    break;
                case DIRECT_CONNECT_UNSUPPORTED_FOREDIT:
                    alarm = new EventNovpn52(transporterHost);
                    break;
                case OTHER:
                    alarm = new EventError119(transporterHost, Lang.get("services.transporter.reason.other"));
                    break;
                // Results without a case, including OK with neither flag set, leave alarm null, so
                // nothing is raised or attached.
                default:
                    break;
            }
        }
        try {
            // Alarms are raised even for silent requests but are then marked transient. Alerts are
            // attached only for requests that are not silent.
            if (request.getPreferredErrorTarget().isAlarm()) {
                if (alarm != null) {
                    if (isAlarmError) {
                        alerter.alarmError(EventConstants.SOURCE.TRANSPORTER, alarm.setTransient(silent));
                    } else {
                        alerter.alarmWarning(EventConstants.SOURCE.TRANSPORTER, alarm.setTransient(silent));
                    }
                }
            } else if (!silent) {
                if (alarm != null) {
                    transporterHostService.attachAlert(transporterHost, new Alert(0L,
                            Lang.get(isNew ? "services.transporter.update.alert.title1" : hasChanges ? "services.transporter.update.alert.title2" : "services.transporter.update.alert.title3"),
                            alert != null ? alert : alarm.getDescription()));
                }
            }

        } catch (TransporterHostServiceException e) {
            alerter.error(e);
        }
    }

    /**
     * @return a pair of {short description (ie. for notification), long description (ie. for alert)}
     */
    private Pair<String, String> getAlarmDescription(Throwable t) {
        String shortDescription;
        String longDescription;

        // The root cause is classified in this order, with the first match winning. The fallback
        // describes the outer throwable t rather than the root cause.
        Throwable rootCause = Utils.getRootCause(t);

        if (rootCause instanceof InvalidCredentialsException) {
            shortDescription = Lang.get("services.transporter.update.alert.text2.reason1");
            longDescription = Lang.get("services.transporter.update.alert.text2", shortDescription);
        } else if (rootCause instanceof InsufficientPermissionsException) {
            shortDescription = Lang.get("services.transporter.update.alert.text3.reason1");
            longDescription = Lang.get("services.transporter.update.alert.text3", shortDescription);
        } else if (rootCause instanceof TransporterVmPoweredOffException) {
            shortDescription = Lang.get("services.transporter.update.alert.text4");
            longDescription = shortDescription;
        } else if (rootCause instanceof TransporterVmNoIpAddressException) {
            shortDescription = Lang.get("services.transporter.update.alert.text5");
            longDescription = shortDescription;
        } else if (rootCause instanceof FeatureNotSupportedException) {
            // The exception message is used as is, for example the "unsupported result: ..." text
            // from createPostDeployEvent.
            shortDescription = rootCause.getMessage();
            longDescription = shortDescription;
        } else {
            shortDescription = Utils.getDescription(t);
            longDescription = Lang.get("services.transporter.update.alert.text1", shortDescription);
        }

        return new ImmutablePair<>(shortDescription, longDescription);
    }

    /**
     * Creates a pl that sets progress on both the {@link TransporterHost} entity and its {@link Event} representation.
     */
    private ProgressListener createProgressListenerForDiscovery(final TransporterHost transporterHost, final boolean isSilent) {

        // No start event is raised for silent requests, so progress then updates only the host
        // entity.
        final Event event = isSilent ? null : alerter.eventInfo(EventConstants.SOURCE.TRANSPORTER, new TransporterUpdateStartedEvent(transporterHost));

        // Failures while reporting progress are logged inside the callback and not rethrown, so
        // they cannot abort the discovery that reports them.
        return ProgressListener.create(progress -> {

            try {
                setProgress(transporterHost, event, progress);
            } catch (Exception e) {
                alerter.error(e);
            }
        });
    }

    /**
     * The event, when present, is updated before the host. If the event update throws, the host
     * progress is skipped for that report.
     */
    private void setProgress(TransporterHost transporterHost, Event event, int progress) throws EventServiceException, TransporterHostServiceException {
        if (event != null) {
            eventService.updateProgressAndDescription(event, progress, null);
        }

        transporterHostService.setProgress(transporterHost, progress);
    }

    private Boolean checkVMAgentExistingOnHost(TransporterHost th, ProgressListener pl) throws TransporterServiceException {
        LockResult lock = null;
        try {
            // The status is set to UPDATING before the lock is requested, so it is changed even
            // when the lock cannot be taken.
            transporterHostService.setStatus(th, StateInfo.STATUS.UPDATING);
            pl.report(5);
            lock = lockExclusively(th, LOCK_OWNER_DISCOVER, LockingConstants.LOCK_REASON.DISCOVER_TRANSPORTER);
            // When an agent is already present, a non-transient alarm is raised and the host is
            // set INACCESSIBLE. The method returns true with progress left at 5, and the finally
            // block still unlocks.
            if (transporterService.checkVmAgentExistingOnHost(th.getHost())) {
                AbstractEvent alarm = new EventError119(th, Lang.get("notification.error.vmagent.existed.text"));
                alerter.alarmError(EventConstants.SOURCE.TRANSPORTER, alarm.setTransient(false));
                transporterHostService.setState(th, Stateful.STATE.INACCESSIBLE);
                return true;
            }
            pl.report(100);
        } catch (Throwable t) {
            // Unlike the discovery paths, a lock failure here returns null whatever the request's
            // skip flag says; injectKeyAndDiscover then skips discovery.
            if (lock == null && t instanceof LockServiceException) {
                return null;
            }
            throw new TransporterServiceException(t);
        } finally {
            lockService.unlock(lock);
        }
        return false;
    }

    /**
     * Returns true while an undismissed certificate-change alarm exists for a transporter that is not OK.
     */
    private boolean willStopCallToTransporter(TransporterHost th, boolean acceptAllCertificateForTransporter) throws TransporterServiceException {
        try {
            // Only the most recent certificate-change event for the host is considered.
            Event certificateChangeTransporterEvent = alerter.getLastEventFor(th, EventError67.class);

            // A host in OK state clears the stale certificate-change alarm and is always allowed
            // through.
            if (th.getState() == Stateful.STATE.OK) {
                alerter.dismissAlarm(certificateChangeTransporterEvent);
                return false;
            }

            // Calls go ahead when every certificate is accepted, when there is no such event, or
            // when it was dismissed. Otherwise the skip is logged and discovery stops.
            if (acceptAllCertificateForTransporter || certificateChangeTransporterEvent == null || certificateChangeTransporterEvent.getDismissed()) {
                return false;
            }

            alerter.l7info("services.transporter.stop.polling", th.getName());
            return true;
        } catch (Throwable t) {
            throw new TransporterServiceException(t);
        }
    }

}
