/*
 * Manages scan servers and runs antivirus checks and disk scans through agents. save, canRemove
 * and remove keep the ScanServer records. createTestAntivirusAvailableRequest turns a stored
 * server into an agent request, and testAntivirusAvailable passes it to openAgentSession.
 * openAgentSession installs the agent, stores an AgentSessionContext under a fresh uuid and
 * schedules the agent's cleanup for when that entry is removed. ScanServerHelperService then
 * queries the antivirus over that session. scanDisks is a separate path used before mounting: it
 * runs one ScanDisksRequest through DiskScanRecoveryOperation and turns an infected or failed
 * result into an event and an exception.
 */
package com.company.product.services.scanserver.core;

import com.company.product.api.services.credential.dto.CredentialDto;
import com.company.product.api.services.recovery.call.MountDisksRequestDto;
import com.company.product.api.services.scanserver.dto.MalwareDetectionDto;
import com.company.product.constants.CommonConstants;
import com.company.product.services.agent.AgentService;
import com.company.product.services.agent.requests.AgentInstallRequest;
import com.company.product.services.core.annotations.N;
import com.company.product.services.core.dao.GenericResolver;
import com.company.product.services.core.model.Identifiable;
import com.company.product.services.core.progress.DummyStopListener;
import com.company.product.services.core.request.misc.OperationCheckResponse;
import com.company.product.services.credential.core.model.Credential;
import com.company.product.services.deploy.smb.model.HostInfo;
import com.company.product.services.event.EventConstants;
import com.company.product.services.flr.core.model.ItemRecoveryOperation;
import com.company.product.services.i18n.Lang;
import com.company.product.services.job.management.core.model.Job;
import com.company.product.services.job.management.core.model.JobOptions;
import com.company.product.services.rts.rts.core.call.CreateAgentRequest;
import com.company.product.services.rts.rts.core.model.AgentSessionContext;
import com.company.product.services.scanserver.ScanServerServiceConstants;
import com.company.product.services.scanserver.core.call.SaveScanServerRequest;
import com.company.product.services.scanserver.core.call.ScanDiskResponse;
import com.company.product.services.scanserver.core.call.ScanDisksRequest;
import com.company.product.services.scanserver.core.call.TestAntivirusAvailableRequest;
import com.company.product.services.scanserver.core.call.TestAntivirusAvailableResponse;
import com.company.product.services.scanserver.core.events.DiskAntivirusScanFailedErrorEvent;
import com.company.product.services.scanserver.core.events.DiskAntivirusScanFailedInfectedEvent;
import com.company.product.services.scanserver.core.model.ScanServer;
import com.company.product.services.scanserver.core.operations.DiskScanRecoveryOperation;
import com.company.product.services.util.ephemeral.EphemeralCallback;
import com.company.product.services.util.ephemeral.EphemeralDataService;
import com.company.product.services.util.logging.Alerter;
import com.company.product.utils.DatetimeUtils;
import com.company.product.utils.Utils;
import com.company.product.utils.ValidationUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Service;

/**
 * Scan servers: hosts with an antivirus that scan the disks of a backup before they are handed to
 * the user. A scan server is reached through an agent installed on it for the time of the check or
 * scan; its session is kept like the sessions of item recovery.
 */
@Service
public class ScanServerService {

    /**
     * Every agent session opened here is stored under this source key, and its context, and so its
     * agent, is kept for SESSION_TTL_MINUTES before the removal callback in openAgentSession
     * cleans up the agent.
     */
    private static final String SESSION_SOURCE = "ITEM_RECOVERY_SERVICE";
    private static final int SESSION_TTL_MINUTES = 60;

    /**
     * Loads, saves and removes the scan servers, jobs and stored credentials read in this class.
     */
    @Autowired
    private GenericResolver gr;

    /**
     * Receives the created, modified and removed notices, the scan alarms and the errors that
     * testAntivirusAvailable and the cleanup callback swallow.
     */
    @Autowired
    @Qualifier("AlerterScanServer")
    private Alerter alerter;

    /**
     * Chosen in openAgentSession only when the agent request says the source is Windows; otherwise
     * the Linux service is used.
     */
    @Autowired
    @Qualifier("WindowsAgentService")
    private AgentService windowsAgentService;

    @Autowired
    @Qualifier("LinuxAgentService")
    private AgentService linuxAgentService;

    @Autowired
    private EphemeralDataService ephemeralDataService;

    @Autowired
    private ScanServerHelperService scanServerHelperService;

    /**
     * Runs the single scan request that scanDisks builds; scanDisks then checks every response it
     * returns.
     */
    @Autowired
    private DiskScanRecoveryOperation diskScanRecoveryOperation;

    /**
     * Any failure reaches the caller as ScanServerServiceException, including a missing row, which
     * assertNotNull rejects.
     */
    public ScanServer getScanServer(Long id) throws ScanServerServiceException {
        try {
            ScanServer scanServer = gr.get(ScanServer.class, id);
            ValidationUtils.assertNotNull(scanServer, "common.no.item");
            return scanServer;
        } catch (Throwable t) {
            throw new ScanServerServiceException(t);
        }
    }

    /**
     * Only servers saved with a stored credential carry its id; save sets the id to null for an
     * inline login, so those servers never match.
     */
    public List<ScanServer> getScanServersByCredentialId(Long credentialId) {
        return gr.getMultipleByAttribute(ScanServer.class, null, ScanServer.COLUMN_CREDENTIAL_ID, credentialId);
    }

    /**
     * Creates or updates a scan server. A stored credential is referenced by its id; otherwise the
     * login given with the request is kept on the scan server itself.
     */
    public Long save(SaveScanServerRequest request) throws ScanServerServiceException {
        // A request without an id creates a server with its added time set once. With an id the
        // existing row must exist, and only name, platform, host, load factor and updated time are
        // overwritten.
        try {
            boolean isNew = request.getId() == null;
            ScanServer scanServer = isNew ? new ScanServer().setAdded(DatetimeUtils.getCurrentDatetime()) : getScanServer(request.getId());
            scanServer.setName(request.getName())
                    .setPlatform(request.getPlatform())
                    .setHost(request.getHost())
                    .setLoadFactor(request.getLoadFactor())
                    .setUpdated(DatetimeUtils.getCurrentDatetime());

            // When the request has no credential, the credential fields keep their previous
            // values, so an update without one leaves the old login in place.
            CredentialDto credential = request.getCredential();
            if (credential != null && credential.getId() != null) {
                // The referenced credential must exist. Its type is copied and the inline username
                // and password are cleared, so only the reference remains.
                Credential stored = gr.get(Credential.class, credential.getId());
                ValidationUtils.assertNotNull(stored, "common.no.item");
                scanServer.setCredentialId(stored.getId()).setType(stored.getType()).setUsername(null).setPassword(null);
            } else if (credential != null) {
                // The type is mapped by enum name, so a DTO type whose name has no CREDENTIAL_TYPE
                // constant makes valueOf throw and the save fails; a missing type means PASSWORD.
                scanServer.setCredentialId(null)
                        .setType(credential.getType() == null ? CommonConstants.CREDENTIAL_TYPE.PASSWORD
                                : CommonConstants.CREDENTIAL_TYPE.valueOf(credential.getType().name()))
                        .setUsername(credential.getUsername());
                // A null password, or one equal to the literal $FAKE_PASSWORD$, leaves the kept
                // password as it was, so an edit that sends that literal back does not overwrite
                // it.
                if (credential.getPassword() != null && !"$FAKE_PASSWORD$".equals(credential.getPassword())) {
                    scanServer.setPassword(credential.getPassword());
                }
            }
            // Guarantees a type even when no credential was given; for example, a new server saved
            // without a credential gets PASSWORD.
            if (scanServer.getType() == null) {
                scanServer.setType(CommonConstants.CREDENTIAL_TYPE.PASSWORD);
            }
            scanServer = gr.save(scanServer);
            // The alert is raised only after the save succeeded, and it uses the saved name and
            // host.
            alerter.l7info(isNew ? "services.scanserver.created" : "services.scanserver.modified", scanServer.getName(), scanServer.getHost());
            return scanServer.getId();
        } catch (Throwable t) {
            throw new ScanServerServiceException(t);
        }
    }

    /**
     * A scan server is blocked by the jobs that scan their backups on it.
     */
    public OperationCheckResponse canRemove(ScanServer scanServer) throws ScanServerServiceException {
        try {
            List<Identifiable> blockingItems = new ArrayList<>();
            // Every job is loaded and its scan server id is compared with this server's id; jobs
            // without options never block.
            for (Job job : gr.getAll(Job.class)) {
                JobOptions options = job.getJobOptions();
                if (options != null && scanServer.getId().equals(options.getScanServerId())) {
                    blockingItems.add(job);
                }
            }
            // The response lists the blocking jobs and allows removal only when that list is
            // empty.
            return new OperationCheckResponse(blockingItems, null, blockingItems.isEmpty());
        } catch (Throwable t) {
            throw new ScanServerServiceException(t);
        }
    }

    public void remove(ScanServer scanServer) throws ScanServerServiceException {
        try {
            // The passed instance goes through gr.reattach before removal; the alert then uses the
            // name and host of the passed object.
            gr.remove(gr.reattach(scanServer));
            alerter.l7info("services.scanserver.removed", scanServer.getName(), scanServer.getHost());
        } catch (Throwable t) {
            throw new ScanServerServiceException(t);
        }
    }

    /**
     * With the default scan server (or none), the recovery target itself scans, through the agent
     * session already connected to it, and the request carries no agent to create.
     */
    public TestAntivirusAvailableRequest createTestAntivirusAvailableRequest(String sourceVid, String savepointVid, @N Long scanServerId,
                                                                             @N String connectedIpAddress, boolean needCorrectPlatform)
            throws ScanServerServiceException {
        TestAntivirusAvailableRequest request = new TestAntivirusAvailableRequest().setScanServerId(scanServerId).setNeedCorrectPlatform(needCorrectPlatform);
        // A null or default scan server id yields a request with only the id and platform flag and
        // no CreateAgentRequest.
        if (scanServerId == null || ScanServerServiceConstants.SCAN_SERVER_DEFAULT.equals(scanServerId)) {
            return request;
        }
        // This call is outside a try, so a missing server surfaces as the
        // ScanServerServiceException from getScanServer.
        ScanServer scanServer = getScanServer(scanServerId);
        // Both the credential id and the inline login are copied; openAgentSession lets the stored
        // credential's login win when the id is set.
        CredentialDto credential = new CredentialDto()
                .setId(scanServer.getCredentialId())
                .setUsername(scanServer.getUsername())
                .setPassword(scanServer.getPassword());
        // The platform decides which agent service installs the agent, and cleanup on failures is
        // always requested. Port and the prerequisite check are not set here.
        CreateAgentRequest createAgentRequest = new CreateAgentRequest()
                .setVid(sourceVid)
                .setIpAddress(scanServer.getHost())
                .setCredential(credential)
                .setSourceWindows(CommonConstants.PLATFORM.WINDOWS.equals(scanServer.getPlatform()))
                .setRunCleanupOnFailures(true);
        return request.setCreateAgentRequest(createAgentRequest);
    }

    /**
     * Connects an agent to the scan server and asks it which antivirus runs there. Failures come
     * back as an unsuccessful response with the reason.
     */
    public TestAntivirusAvailableResponse testAntivirusAvailable(TestAntivirusAvailableRequest request) throws ScanServerServiceException {
        try {
            // The session uuid returned by openAgentSession is the handle through which the helper
            // service reaches the installed agent.
            String sessionUuid = openAgentSession(request.getCreateAgentRequest());
            return scanServerHelperService.testAntivirusAvailable(sessionUuid);
        } catch (ScanServerServiceException e) {
            return new TestAntivirusAvailableResponse().setSuccess(false).setReason(e.getMessage());
        } catch (Throwable t) {
            alerter.error(t);
            return new TestAntivirusAvailableResponse().setSuccess(false).setReason(Utils.getDescription(t));
        }
    }

    public List<TestAntivirusAvailableResponse> testMalwareDetectionSettings(List<TestAntivirusAvailableRequest> requests) throws ScanServerServiceException {
        // Responses are returned one per request, in request order. Because testAntivirusAvailable
        // turns failures into unsuccessful responses, one failing server does not stop the others.
        List<TestAntivirusAvailableResponse> responses = new ArrayList<>(requests.size());
        for (TestAntivirusAvailableRequest request : requests) {
            responses.add(testAntivirusAvailable(request));
        }
        return responses;
    }

    /**
     * Installs the agent on the host the request names and keeps its session; returns the
     * session's uuid. The agent is removed when the session expires.
     */
    private String openAgentSession(CreateAgentRequest request) throws Exception {
        // Only an explicit TRUE picks the Windows agent; null or false means Linux.
        boolean isWindows = Boolean.TRUE.equals(request.getSourceWindows());
        AgentService agentService = isWindows ? windowsAgentService : linuxAgentService;
        CredentialDto credentialDto = request.getCredential();
        String username = credentialDto == null ? null : credentialDto.getUsername();
        String password = credentialDto == null ? null : credentialDto.getPassword();
        // A stored credential id overrides the inline username and password carried in the DTO.
        if (credentialDto != null && credentialDto.getId() != null) {
            Credential stored = gr.get(Credential.class, credentialDto.getId());
            username = stored.getUsername();
            password = stored.getPassword();
        }
        // The username is checked before install, so a request without a login never reaches the
        // host.
        if (StringUtils.isEmpty(username)) {
            throw new ScanServerServiceException(Lang.get("services.scanserver.error.credentials.required"));
        }
        // The credential is built for the single host address of the request.
        com.company.product.api.plugin.misc.Credential credential = new com.company.product.api.plugin.misc.Credential(
                Collections.singletonList(request.getIpAddress()), username, password);
        // The install runs before the session is stored, so if it throws, nothing is stored and no
        // cleanup is scheduled.
        HostInfo hostInfo = agentService.install(new AgentInstallRequest()
                .setCredential(credential)
                .setPort(request.getPort())
                .setCheckPrerequisites(request.isCheckPrerequisites())
                .setRunCleanupOnFailures(request.isRunCleanupOnFailures()));

        // The random uuid is both the storage key and the returned session handle.
        String sessionUuid = UUID.randomUUID().toString();
        // The context keeps the request's credential DTO, not the resolved username and password;
        // both Windows flags take the same value.
        AgentSessionContext context = new AgentSessionContext(sessionUuid)
                .setVid(request.getVid())
                .setIpAddress(request.getIpAddress())
                .setPort(request.getPort())
                .setCredential(credentialDto)
                .setHostInfo(hostInfo)
                .setWindows(isWindows)
                .setSourceWindows(isWindows);
        // The callback captures this call's agentService and hostInfo, so removal of the entry
        // cleans up exactly the agent installed here; cleanup errors are only logged.
        ephemeralDataService.store(SESSION_SOURCE, sessionUuid, context, SESSION_TTL_MINUTES, new EphemeralCallback() {
            @Override
            public void onAfterRemove(Object object) {
                try {
                    agentService.cleanup(hostInfo);
                } catch (Throwable t) {
                    alerter.error(t);
                }
            }
        });
        return sessionUuid;
    }

    /**
     * Scans the disks selected for mounting through the connected agent session (the recovery
     * target's when none is given) before they are mounted. An infected or failed scan raises its event and throws, so the
     * disks are not mounted.
     */
    public void scanDisks(MountDisksRequestDto request, ItemRecoveryOperation operation) throws ScanServerServiceException {
        // The request must carry malware settings, because they are dereferenced without a null
        // check.
        MalwareDetectionDto settings = request.getMalwareDetectionDto();
        // Each selected disk maps to itself, and LinkedHashMap keeps selection order and collapses
        // duplicates; for example, [a, b, a] gives {a=a, b=b}.
        Map<String, String> disks = new LinkedHashMap<>();
        for (String disk : request.getSelectedDisks()) {
            disks.put(disk, disk);
        }
        // The connected session from the settings wins when it is non-empty; otherwise the
        // request's own agent session is used.
        String agentSession = StringUtils.isEmpty(settings.getConnectedAgentSession()) ? request.getAgentSession() : settings.getConnectedAgentSession();
        // The scan type defaults to QUICK and is otherwise mapped by name, so an unknown name
        // throws IllegalArgumentException before any scan. The disk mount session serves as the
        // backup name.
        ScanDisksRequest scanRequest = new ScanDisksRequest()
                .setAgentSession(agentSession)
                .setScanType(settings.getScanType() == null ? JobOptions.SCAN_TYPE.QUICK : JobOptions.SCAN_TYPE.valueOf(settings.getScanType()))
                .setScanTimeout(settings.getScanTimeout())
                .setDisks(disks)
                .setBackupName(request.getDiskMountSession())
                .setStopListener(DummyStopListener.INSTANCE);
        List<ScanDiskResponse> responses = diskScanRecoveryOperation.run(Collections.singletonList(scanRequest));
        // Infected is checked before failed, and the first bad response throws, so later responses
        // are not reported; for example, [clean, infected, failed] raises only the infected event.
        for (ScanDiskResponse response : responses) {
            String diskNames = String.join(", ", response.getDisks().values());
            if (response.getType() == ScanDiskResponse.SCAN_RESULT_TYPE.INFECTED) {
                alerter.alarmWarning(EventConstants.SOURCE.FLR, new DiskAntivirusScanFailedInfectedEvent(response.getBackupName(), response.getReason(), diskNames));
                throw new ScanServerServiceException(Lang.get("services.scanserver.scan.disks.infected", response.getAvName()));
            }
            if (response.isFailed()) {
                alerter.alarmWarning(EventConstants.SOURCE.FLR, new DiskAntivirusScanFailedErrorEvent(response.getBackupName(), response.getReason(), diskNames));
                throw new ScanServerServiceException(Lang.get("services.scanserver.scan.disks.failed.reason", response.getReason()));
            }
        }
    }
}
