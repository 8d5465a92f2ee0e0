/*
 * Exposes scan-server management as a secured remote API: it lists, reads, saves and removes scan
 * servers and tests whether antivirus scanning can run on a given host. Each public method checks
 * its input, turns API DTOs into internal request objects, hands them to the scan-server service
 * and maps the results back to DTOs. Save and the single-host antivirus test both first run a
 * duplicate check over all stored scan servers. The generic resolver serves list queries, read
 * callbacks and reattaching discovery items. Any failure in a public method reaches the caller as
 * a ScanServerManagementException.
 */
package com.company.product.services.scanserver.facade;

import com.company.product.api.constants.ApiConstants;
import com.company.product.api.services.core.dto.OperationCheckResponseDto;
import com.company.product.api.services.credential.dto.CredentialDto;
import com.company.product.api.services.recovery.call.CreateAgentRequest;
import com.company.product.api.services.scanserver.ScanServerManagement;
import com.company.product.api.services.scanserver.ScanServerManagementException;
import com.company.product.api.services.scanserver.dto.MalwareDetectionDto;
import com.company.product.api.services.scanserver.dto.ScanServerDto;
import com.company.product.api.services.scanserver.dto.ScanServerShortDto;
import com.company.product.api.services.scanserver.dto.SourceObjectDto;
import com.company.product.api.services.scanserver.dto.TestAntivirusAvailableRequestDto;
import com.company.product.api.services.scanserver.dto.TestAntivirusAvailableResponseDto;
import com.company.product.constants.CommonConstants;
import com.company.product.direct.server.rpc.annotations.RemotingApiAction;
import com.company.product.direct.server.rpc.annotations.RemotingApiMethod;
import com.company.product.hypervisors.physical.discovery.core.model.PhysicalDiscoveryItem;
import com.company.product.hypervisors.physical.discovery.core.model.PhysicalMachine;
import com.company.product.hypervisors.physical.discovery.core.services.PhysicalDiscoveryItemService;
import com.company.product.hypervisors.physical.transporter.core.PhysicalTransporterHostService;
import com.company.product.hypervisors.physical.transporter.core.model.PhysicalDeploymentInfo;
import com.company.product.services.authentication.core.AuthenticationInfoService;
import com.company.product.services.core.dao.FilterUtils;
import com.company.product.services.core.dao.GenericResolver;
import com.company.product.services.core.dao.ListResult;
import com.company.product.services.core.facade.DtoHelperService;
import com.company.product.services.core.request.misc.OperationCheckResponse;
import com.company.product.services.credential.core.model.Credential;
import com.company.product.services.flr.FlrConstants;
import com.company.product.services.inventory.core.type.InventoryTypeService;
import com.company.product.services.scanserver.ScanServerServiceConstants;
import com.company.product.services.scanserver.core.ScanServerFilter;
import com.company.product.services.scanserver.core.ScanServerHelperService;
import com.company.product.services.scanserver.core.ScanServerService;
import com.company.product.services.scanserver.core.ScanServerServiceException;
import com.company.product.services.scanserver.core.call.SaveScanServerRequest;
import com.company.product.services.scanserver.core.call.TestAntivirusAvailableRequest;
import com.company.product.services.scanserver.core.call.TestAntivirusAvailableResponse;
import com.company.product.services.scanserver.core.model.ScanServer;
import com.company.product.services.transporter.transporterHost.model.TransporterHost;
import com.company.product.ui.api.filter.DataFilter;
import com.company.product.ui.api.filter.ListRequest;
import com.company.product.ui.api.filter.ListResponse;
import com.company.product.utils.ValidationUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.springframework.security.access.annotation.Secured;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
@RemotingApiAction(ScanServerManagement.class)
public class ScanServerFacade implements ScanServerManagement {

    /**
     * Generic data access used for filtered list queries, the read callback in canRemove and
     * reattaching discovery items before they are used.
     */
    private final GenericResolver gr;
    private final ScanServerService scanServerService;
    private final DtoHelperService dtoHelperService;
    private final PhysicalDiscoveryItemService physicalDiscoveryItemService;
    private final PhysicalTransporterHostService physicalTransporterHostService;
    private final ScanServerHelperService scanServerHelperService;

    /**
     * Returns every scan server matching the request's filter as short DTOs. The reported total is
     * the size of the returned list, so it equals the number of rows mapped here.
     */
    @RemotingApiMethod
    @Secured("PERMISSION_LIST_SCAN_SERVERS")
    @Override
    public ListResponse<ScanServerShortDto> list(ListRequest request) throws ScanServerManagementException {
        try {
            // A null request or missing filter falls back to all scan servers sorted by ID, as
            // decided in getScanServers.
            List<ScanServerShortDto> dtoList = toDto(getScanServers(request));
            return new ListResponse<>(dtoList, dtoList.size());
        } catch (Exception e) {
            throw new ScanServerManagementException();
        }
    }

    @RemotingApiMethod
    @Secured("PERMISSION_MANAGE_SCAN_SERVERS")
    @Override
    public ScanServerDto get(Long id) throws ScanServerManagementException {
        // Loads one scan server and maps it to a full DTO, including its credential fields.
        try {
            ScanServer scanServer = scanServerService.getScanServer(id);
            return toDto(scanServer);
        } catch (Exception e) {
            throw new ScanServerManagementException(e);
        }
    }

    @RemotingApiMethod
    @Secured("PERMISSION_MANAGE_SCAN_SERVERS")
    @Override
    public Long save(ScanServerDto scanServerDto) throws ScanServerManagementException {
        try {
            Long id = scanServerDto.getId();
            String host = scanServerDto.getHost();
            String name = scanServerDto.getName();
            ApiConstants.PLATFORM platform = scanServerDto.getPlatform();
            Integer loadFactor = scanServerDto.getLoadFactor();

            // Name and host must be non-empty; platform and load factor must be non-null; the
            // credential is passed through unchecked.
            ValidationUtils.assertNotNull(scanServerDto, "common.error.empty.value", new Object[]{"scanServerDto"});
            ValidationUtils.assertNullOrValidId(id, "common.error.empty.value", new Object[]{"scanServerDto.id"});
            ValidationUtils.assertNotEmpty(name, "common.error.empty.value", new Object[]{"scanServerDto.name"});
            ValidationUtils.assertNotNull(platform, "common.error.empty.value", new Object[]{"scanServerDto.platform"});
            ValidationUtils.assertNotEmpty(host, "common.error.empty.value", new Object[]{"scanServerDto.host"});
            ValidationUtils.assertNotNull(loadFactor, "common.error.empty.value", new Object[]{"scanServerDto.loadFactor"});

            // The returned text is a description from the service's reason constants and becomes
            // the exception message seen by the caller.
            String serverDuplicatedMessage = checkScanServerDuplicated(id, host, name);
            if (serverDuplicatedMessage != null) {
                throw new ScanServerManagementException(serverDuplicatedMessage);
            }

            SaveScanServerRequest request = new SaveScanServerRequest()
                    .setId(id)
                    .setName(name)
                    .setPlatform(DtoHelperService.convertTo(CommonConstants.PLATFORM.class, platform))
                    .setHost(host)
                    .setCredential(scanServerDto.getCredential())
                    .setLoadFactor(loadFactor);
            return scanServerService.save(request);
        } catch (Exception e) {
            throw new ScanServerManagementException(e);
        }
    }

    @RemotingApiMethod
    @Secured("PERMISSION_REMOVE_SCAN_SERVERS")
    @Override
    public OperationCheckResponseDto canRemove(Long id) throws ScanServerManagementException {
        try {
            ValidationUtils.assertValidId(id, "common.error.valid.id", new Object[]{"id"});
            ScanServer scanServer = scanServerService.getScanServer(id);
            // A one-element array lets the lambda pass its result out, because a local captured by
            // a lambda must be effectively final.
            OperationCheckResponseDto[] responseDto = new OperationCheckResponseDto[1];

            // The removal check and the DTO creation run inside the resolver's read callback, so
            // both use the same read context.
            gr.read(() -> {
                OperationCheckResponse response = scanServerService.canRemove(scanServer);
                responseDto[0] = dtoHelperService.create(response.getBlockingItems(), response.getOwningJob());
            });

            return responseDto[0];
        } catch (Exception e) {
            throw new ScanServerManagementException(e);
        }
    }

    @RemotingApiMethod
    @Secured("PERMISSION_REMOVE_SCAN_SERVERS")
    @Override
    public void remove(Long id) throws ScanServerManagementException {
        try {
            ValidationUtils.assertValidId(id, "common.error.valid.id", new Object[]{"id"});
            ScanServer scanServer = scanServerService.getScanServer(id);
            scanServerService.remove(scanServer);
        } catch (Throwable t) {
            throw new ScanServerManagementException(t);
        }
    }

    @Override
    @RemotingApiMethod
    @Secured("PERMISSION_MANAGE_SCAN_SERVERS")
    public TestAntivirusAvailableResponseDto testAntivirusAvailable(TestAntivirusAvailableRequestDto requestDto)
            throws ScanServerManagementException {
        Long scanServerId = requestDto.getScanServerId();
        CreateAgentRequest createAgentRequest = requestDto.getCreateAgentRequest();

        try {
            // The port may be null; when set it must lie between 1 and 65535, so 22 passes and 0
            // or 70000 are rejected.
            ValidationUtils.assertNullOrInRange(createAgentRequest.getPort(), 1, 65535, "common.error.valid.number.range", new Object[]{"SSH Port"});

            // The IP address being tested is compared with stored hosts, and the scan server name
            // with stored names, with the given scan server id excluded.
            String serverDuplicatedMessage = checkScanServerDuplicated(scanServerId, createAgentRequest.getIpAddress(), requestDto.getScanServerName());
            if (serverDuplicatedMessage != null) {
                throw new ScanServerManagementException(serverDuplicatedMessage);
            }

            // A non-null result means the IP already belongs to a physical transporter, whose
            // discovery data can supply defaults.
            TransporterHost th = physicalTransporterHostService.getPhysicalTransporterByHost(createAgentRequest.getIpAddress());

            if (th == null) {
                // With no known transporter there is no stored credential to fall back on, so the
                // caller must supply a username.
                ValidationUtils.assertNotEmpty(createAgentRequest.getCredential().getUsername(), "common.error.empty.value", new Object[]{"username"});
            } else {
                // Input counts as given if either a stored credential id or a username is present;
                // only when both are missing are discovery credentials used.
                boolean hasInputCredential = (createAgentRequest.getCredential().getId() != null
                        || !StringUtils.isEmpty(createAgentRequest.getCredential().getUsername()));

                PhysicalDeploymentInfo deploymentInfo = th.getPhysicalDeploymentInfo();
                PhysicalMachine pm = deploymentInfo.getPhysicalMachine();
                // The discovery item is reattached before its credentials and SSH port are read
                // through the resolver.
                PhysicalDiscoveryItem di = gr.reattach(pm.getDiscoveryItem());

                if (!hasInputCredential) {
                    Credential credentials = physicalDiscoveryItemService.getCredentials(di);
                    // The stored credential is copied field by field into a CredentialDto, with
                    // PASSWORD passed as the fallback type to the enum conversion.
                    CredentialDto credentialDto = new CredentialDto()
                            .setType(DtoHelperService.convertTo(ApiConstants.CREDENTIAL_TYPE.class, credentials.getType(),
                                    ApiConstants.CREDENTIAL_TYPE.PASSWORD))
                            .setUsername(credentials.getUsername())
                            .setPassword(credentials.getPassword())
                            .setPrivateKey(credentials.getPrivateKey())
                            .setKeyPassword(credentials.getKeyPassword())
                            .setPrivateKeyFileName(credentials.getPrivateKeyFileName());
                    createAgentRequest.setCredential(credentialDto);
                }

                // Only Linux transporters get a default port, and only when the caller gave none;
                // for example, a null port with a discovery SSH port of 2222 becomes 2222.
                if (th.isLinuxTransporter() && createAgentRequest.getPort() == null) {
                    createAgentRequest.setPort(di.getSshPort());
                }
            }

            // Maps the API request to the internal agent-creation request: the transporter vid is
            // null when no transporter was found, the current user session is attached, and
            // cleanup on failure is always requested.
            com.company.product.services.rts.rts.core.call.CreateAgentRequest createRequest = new com.company.product.services.rts.rts.core.call.CreateAgentRequest()
                    .setTransporterVid(th == null ? null : InventoryTypeService.toVid(th))
                    .setCredential(createAgentRequest.getCredential())
                    .setVid(createAgentRequest.getVid())
                    .setIpAddress(createAgentRequest.getIpAddress())
                    .setPort(createAgentRequest.getPort())
                    .setUserSessionId(AuthenticationInfoService.getUserSessionId())
                    .setSourceWindows(createAgentRequest.getSourceWindows())
                    .setCreateSnapshot(createAgentRequest.getCreateSnapshot())
                    .setAppType(convertAppType(createAgentRequest.getAppType()))
                    .setRunCleanupOnFailures(true);

            // The same scan server id is sent along with a flag asking for the platform to be
            // corrected.
            TestAntivirusAvailableRequest request = new TestAntivirusAvailableRequest()
                    .setScanServerId(scanServerId)
                    .setCreateAgentRequest(createRequest)
                    .setNeedCorrectPlatform(true);

            TestAntivirusAvailableResponse response = scanServerService.testAntivirusAvailable(request);

            // The caller's request UUID is echoed on the response.
            return toDto(response).setRequestUuid(requestDto.getRequestUuid());
        } catch (Throwable t) {
            throw new ScanServerManagementException(t);
        }
    }

    @RemotingApiMethod
    @Secured("PERMISSION_MANAGE_SCAN_SERVERS")
    @Transactional(readOnly = true)
    @Override
    public List<TestAntivirusAvailableResponseDto> testMalwareDetectionSettings(MalwareDetectionDto dto) throws ScanServerManagementException {
        List<TestAntivirusAvailableResponse> responses = new ArrayList<>();
        List<TestAntivirusAvailableRequest> requests = new ArrayList<>();
        String connectedIpAddress = dto.getConnectedIpAddress();
        String connectedAgentSession = dto.getConnectedAgentSession();
        Long scanServerId = dto.getScanServerId();
        try {
            for (SourceObjectDto sourceObjectDto : dto.getSourceObjectDtos()) {
                String sourceVid = sourceObjectDto.getSourceVid();
                String savepointVid = sourceObjectDto.getSavepointVid();
                // The final false argument is passed to the service's request builder for each
                // source and savepoint pair.
                TestAntivirusAvailableRequest request = scanServerService.createTestAntivirusAvailableRequest(
                        sourceVid,
                        savepointVid,
                        scanServerId,
                        connectedIpAddress,
                        false);

                com.company.product.services.rts.rts.core.call.CreateAgentRequest createAgentRequest = request.getCreateAgentRequest();

                // If any source yields no agent request, the already connected agent session is
                // tested instead and a one-element list is returned at once, so requests gathered
                // so far and later sources are not tested.
                if (createAgentRequest == null) {
                    responses.add(scanServerHelperService.testAntivirusAvailable(connectedAgentSession));
                    return responses
                            .stream()
                            .map(this::toDto)
                            .collect(Collectors.toList());
                } else if (!isExistingHost(requests, createAgentRequest.getIpAddress())) {
                    requests.add(request);
                }
            }

            // Reached only when every source produced an agent request; an empty source list sends
            // an empty request list to the service.
            responses = scanServerService.testMalwareDetectionSettings(requests);
            return responses.stream().map(this::toDto).collect(Collectors.toList());
        } catch (Throwable t) {
            throw new ScanServerManagementException(t);
        }
    }

    /**
     * Returns null when neither the name nor the host clashes with another stored scan server,
     * otherwise the reason text. The given id is skipped, so a server being edited may keep its
     * own name and host.
     */
    private String checkScanServerDuplicated(Long scanServerId, String scanServerHost, String scanServerName)
        throws ScanServerManagementException {
        String message = null;
        try {
            // Passing null loads all scan servers sorted by ID, since no filter is given.
            List<ScanServer> scanServers = getScanServers(null);
            if (scanServers.isEmpty()) {
                return null;
            }
            // Name and host are compared by exact, case-sensitive equals; a null scanServerId
            // means every stored server is compared.
            boolean isDisplayNameExisting = scanServers.stream()
                    .anyMatch(scanServer -> (scanServerId == null || !scanServer.getId().equals(scanServerId))
                               && scanServer.getName().equals(scanServerName));
            if (isDisplayNameExisting) {
                message = ScanServerServiceConstants.REASON.DISPLAY_NAME_EXITS.getDescription();
            }
            boolean isHostExisting = scanServers.stream()
                    .anyMatch(scanServer ->
                            (scanServerId == null || !scanServer.getId().equals(scanServerId)) &&
                                    scanServer.getHost().equals(scanServerHost));

            // The host check runs after the name check, so when both clash the host message is the
            // one returned.
            if (isHostExisting) {
                message = ScanServerServiceConstants.REASON.HOST_EXITS.getDescription();
            }
        } catch (Throwable t) {
            throw new ScanServerManagementException(t);
        }
        return message;
    }


    /**
     * Runs a filtered list query for scan servers. A null request or null filter becomes a filter
     * sorted by ScanServerFilter.ID, and the filter is converted to criteria before the query.
     */
    private List<ScanServer> getScanServers(ListRequest request)
            throws ScanServerServiceException {
        try {
            DataFilter filter = request != null && request.getFilter() != null ? request.getFilter() : DataFilter.createSortedBy(ScanServerFilter.ID);
            ListResult list = gr.getList(ScanServer.class, FilterUtils.convertCriteria(ScanServerFilter.class, filter));
            // The resolver returns an untyped list, which is cast to scan servers here.
            return (List<ScanServer>) list.getList();
        } catch (Exception e) {
            throw new ScanServerServiceException(e);
        }
    }

    /**
     * A null application type maps to NONE; any other value is converted to the matching FLR
     * application type.
     */
    private FlrConstants.APP_TYPE convertAppType(ApiConstants.RECOVERY_APP_TYPE appType) {
        return Objects.nonNull(appType) ? DtoHelperService.convertTo(FlrConstants.APP_TYPE.class, appType) : FlrConstants.APP_TYPE.NONE;
    }

    /**
     * True when a collected request already targets the same IP address, compared with equals.
     */
    private boolean isExistingHost(List<TestAntivirusAvailableRequest> requests, String host) {
        return requests.stream().anyMatch(request ->
                request.getCreateAgentRequest().getIpAddress().equals(host)
        );
    }

    /**
     * Copies the success flag, reason and agent session UUID from a service response into the API
     * DTO.
     */
    private TestAntivirusAvailableResponseDto toDto(TestAntivirusAvailableResponse testAntivirusAvailable) {
        return new TestAntivirusAvailableResponseDto()
                .setSuccess(testAntivirusAvailable.isSuccess())
                .setReason(testAntivirusAvailable.getReason())
                .setAgentSessionUuid(testAntivirusAvailable.getAgentSessionUuid());
    }

    /**
     * Maps scan servers to short DTOs with id, name, host and platform only; a null or empty input
     * returns an immutable empty list.
     */
    private List<ScanServerShortDto> toDto(List<ScanServer> list) {
        if (list != null && !list.isEmpty()) {
            List<ScanServerShortDto> dtoList = new ArrayList<>(list.size());

            for (ScanServer scanServer : list) {
                ScanServerShortDto dto = new ScanServerShortDto()
                        .setId(scanServer.getId())
                        .setName(scanServer.getName())
                        .setHost(scanServer.getHost())
                        .setPlatform(DtoHelperService.convertTo(ApiConstants.PLATFORM.class, scanServer.getPlatform()));
                dtoList.add(dto);
            }
            return dtoList;
        }
        return Collections.emptyList();
    }

    /**
     * Builds the full DTO, assembling the nested credential from the credential id, type, username
     * and password held directly on the scan server.
     */
    private ScanServerDto toDto(ScanServer scanServer) {
        CredentialDto credentialDto = new CredentialDto();
        credentialDto.setId(scanServer.getCredentialId())
                .setType(DtoHelperService.convertTo(ApiConstants.CREDENTIAL_TYPE.class, scanServer.getType()))
                .setUsername(scanServer.getUsername())
                .setPassword(scanServer.getPassword());
        return new ScanServerDto()
                .setId(scanServer.getId())
                .setName(scanServer.getName())
                .setPlatform(DtoHelperService.convertTo(ApiConstants.PLATFORM.class, scanServer.getPlatform()))
                .setHost(scanServer.getHost())
                .setCredential(credentialDto)
                .setLoadFactor(scanServer.getLoadFactor());
    }

    /**
     * All collaborators are supplied through this constructor and kept in final fields.
     */
    public ScanServerFacade(GenericResolver gr, ScanServerService scanServerService,
                            DtoHelperService dtoHelperService,
                            PhysicalDiscoveryItemService physicalDiscoveryItemService,
                            PhysicalTransporterHostService physicalTransporterHostService,
                            ScanServerHelperService scanServerHelperService) {
        this.gr = gr;
        this.scanServerService = scanServerService;
        this.dtoHelperService = dtoHelperService;
        this.physicalDiscoveryItemService = physicalDiscoveryItemService;
        this.physicalTransporterHostService = physicalTransporterHostService;
        this.scanServerHelperService = scanServerHelperService;
    }
}
