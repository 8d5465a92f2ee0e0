/*
 * Scans the disks named in each request with the antivirus installed on the agent host. Each
 * request runs as a queued task, and all results are gathered under one shared deadline. run
 * queues doScan per request, then polls every five seconds until the deadline passes, every stop
 * listener reports stopped, or every response is in. doScan resolves the session context and
 * builds the scan command through the integration chosen by antivirus name. It runs that command
 * through the Windows or Linux agent service and classifies the result in handleResponse and
 * handleExitCode. A static LOCK guards the shared response list and keeps each pair of log calls
 * together.
 */
package com.company.product.services.scanserver.core.operations;

import com.company.product.api.plugin.features.transporter.call.ExecuteCommandResponse;
import com.company.product.constants.CommonConstants;
import com.company.product.services.agent.AgentService;
import com.company.product.services.agent.requests.AgentExecuteCommandRequest;
import com.company.product.services.authentication.runas.BasicAccountInfo;
import com.company.product.services.core.progress.StopListener;
import com.company.product.services.deploy.smb.model.HostInfo;
import com.company.product.services.i18n.Lang;
import com.company.product.services.integration.IntegrationLocatorService;
import com.company.product.services.rts.rts.core.model.AgentSessionContext;
import com.company.product.services.scanserver.core.ScanServerHelperService;
import com.company.product.services.scanserver.core.ScanServerServiceException;
import com.company.product.services.scanserver.core.call.AntivirusExitCodeInfo;
import com.company.product.services.scanserver.core.call.AntivirusInfo;
import com.company.product.services.scanserver.core.call.ScanDiskResponse;
import com.company.product.services.scanserver.core.call.ScanDisksRequest;
import com.company.product.services.scanserver.core.call.TestAntivirusAvailableResponse;
import com.company.product.services.scanserver.core.integration.AntivirusScanIntegration;
import com.company.product.services.util.ephemeral.EphemeralDataService;
import com.company.product.services.util.logging.Alerter;
import com.company.product.services.util.task.TaskExecutorService;
import com.company.product.utils.DatetimeUtils;
import com.company.product.utils.RenderingUtils;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.joda.time.DateTime;
import org.joda.time.Seconds;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Component;

@Component
public class DiskScanRecoveryOperation {

    @Qualifier("AlerterScanServer")
    private final Alerter                   alerterScanServer;

    @Qualifier("AlerterJobs")
    private final Alerter                   alerter;

    @Qualifier("WindowsAgentService")
    private final AgentService              windowsAgentService;

    @Qualifier("LinuxAgentService")
    private final AgentService              linuxAgentService;

    private final TaskExecutorService         taskExecutorService;

    private final EphemeralDataService        ephemeralDataService;

    private final ScanServerHelperService     scanServerHelperService;

    private final IntegrationLocatorService   integrationLocatorService;

    private static final String             ANTIVIRUS_INFECTED_TYPE    = "Infected";

    private static final String             ANTIVIRUS_ERROR_TYPE    = "Error";

    /**
     * Grace period of 1000*60*3 = 180,000 ms, three minutes, for tasks still running after the
     * main wait ends early.
     */
    private static final Integer            MAXIMUM_WAITING_TIME_FOR_RESPONSES_RETURNED = 1000*60*3;

    /**
     * Exit code that a Windows Defender result is forced to when its success-line count does not
     * match the disk count. It is also the code that makes handleExitCode classify from the log.
     */
    private static final Integer            INFECTED_EXIT_CODE      = 2;

    /**
     * At this exit code a Sophos Endpoint result is classified from the log, since the code alone
     * does not separate infected from clean.
     */
    private static final Integer            SUCCESS_EXIT_CODE       = 0;

    /**
     * Counted once per Windows Defender output line; one such line is expected per scanned disk.
     */
    private static final String             WINDOWS_DEFENDER_SUCCESS_SCAN_LOG_RETURN = "found no threats";

    /**
     * Static, so it is shared by every instance and thread. It guards additions to the response
     * list and keeps one task's log pair from interleaving with another's.
     */
    private static final Object             LOCK                    = new Object();

    public List<ScanDiskResponse> run(List<ScanDisksRequest> requests) throws ScanServerServiceException {
        List<ScanDiskResponse> responses = new ArrayList<>();
        // One deadline covers the whole batch and comes from the first request's scan timeout in
        // hours. So requests must be non-empty, and the timeouts of later requests are not used
        // here.
        long timeout = System.currentTimeMillis() + parseTimeoutToMilliseconds(requests.get(0).getScanTimeout());

        for (ScanDisksRequest request : requests) {
            try {
                // Each request runs asynchronously. The task sends its own failures to the jobs
                // alerter, so a failed task just leaves no response and run depends on its wait
                // loops.
                taskExecutorService.queue(
                        Lang.get("services.scanserver.scan.disks.task"),
                        BasicAccountInfo.create(),
                        context -> {
                            try {
                                ScanDiskResponse response = doScan(request);
                                // A response that finishes after the deadline is dropped, so
                                // handleTimeout alone decides what a timed-out request reports.
                                synchronized (LOCK) {
                                    if (System.currentTimeMillis() < timeout) {
                                        responses.add(response);
                                    }
                                }
                            } catch (Throwable t) {
                                alerter.error(t);
                            }
                        }
                );
            } catch (Throwable t) {
                // Only a failure to queue is rethrown; requests already queued keep running.
                throw new ScanServerServiceException(t);
            }
        }

        // The response count serves as the completion count; the loop also ends early if the
        // thread is interrupted.
        while (System.currentTimeMillis() < timeout && !allJobsStopped(requests) && responses.size() != requests.size()) {
            try {
                Thread.sleep(1000 * 5);
            } catch (InterruptedException e) {
                alerter.error(e);
                break;
            }
        }

        // Past the deadline, missing responses are filled in as timeouts. Otherwise, tasks still
        // running get the grace period below.
        if(System.currentTimeMillis() >= timeout){
            return handleTimeout(requests, responses);
        }

        waitingAllResponsesReturned(requests, responses);
        return responses;
    }

    /**
     * Adds a failed, timed-out response for each request that has none. Matching uses the job
     * object vid when the request has one, and the disks otherwise. Runs under LOCK so no task can
     * add to the list while it is checked, and returns the same list it was given.
     */
    private List<ScanDiskResponse> handleTimeout(List<ScanDisksRequest> requests, List<ScanDiskResponse> responses) {
        synchronized (LOCK) {
            requests.forEach(request -> {
                ScanDiskResponse response = request.getJobObjectVid() != null ? getScanDiskResponseByJobObjectVid(responses, request.getJobObjectVid())
                        : getScanDiskResponseByDisks(responses, request.getDisks());

                if (response == null) {
                    responses.add(
                            new ScanDiskResponse()
                                    .setBackupName(request.getBackupName())
                                    .setDisks(request.getDisks())
                                    .setTimeout(true)
                                    .setFailed(true)
                    );
                }
            });
        }
        return responses;
    }

    private ScanDiskResponse getScanDiskResponseByJobObjectVid(List<ScanDiskResponse> responses, String jobObjectVid) {
        return responses.stream()
                .filter(response -> response.getJobObjectVid() != null && response.getJobObjectVid().equals(jobObjectVid))
                .findFirst()
                .orElse(null);
    }

    /**
     * A response matches when its disk map contains every entry of the request's. For example,
     * request {C=x} matches response {C=x, D=y} but not {C=z}, and the first match wins.
     */
    private ScanDiskResponse getScanDiskResponseByDisks(List<ScanDiskResponse> responses, Map<String, String> disks) {
        return responses.stream()
                .filter(response -> response.getDisks().entrySet().containsAll(disks.entrySet()))
                .findFirst()
                .orElse(null);
    }

    /**
     * Polls every five seconds until each request has a response or 180,000 ms pass, and an
     * interrupt ends the wait early. Responses still missing afterwards stay missing.
     */
    private void waitingAllResponsesReturned(List<ScanDisksRequest> requests, List<ScanDiskResponse> responses) {
        long timeout = System.currentTimeMillis() + MAXIMUM_WAITING_TIME_FOR_RESPONSES_RETURNED;
        while(responses.size() != requests.size()) {
            try {
                if (System.currentTimeMillis() <= timeout) {
                    Thread.sleep(1000 * 5);
                } else {
                    break;
                }
            } catch (InterruptedException e) {
                alerter.error(e);
                break;
            }
        }
    }

    private boolean allJobsStopped(List<ScanDisksRequest> requests) {
        // True only when every request has been stopped; allMatch on an empty stream is true.
        return requests.stream().allMatch(request -> request.getStopListener().isStopped());
    }

    /**
     * Never throws to its caller. Any failure is logged and becomes an ERROR response that keeps
     * whatever antivirus name and scan log were reached.
     */
    private ScanDiskResponse doScan(ScanDisksRequest request) {
        final DateTime startDate = DatetimeUtils.getCurrentDatetime();
        final ScanDiskResponse response = new ScanDiskResponse()
                                                    .setBackupName(request.getBackupName())
                                                    .setJobObjectVid(request.getJobObjectVid())
                                                    .setDisks(request.getDisks());
        // The agent session key looks up the context stored under ITEM_RECOVERY_SERVICE, which
        // supplies the host and whether it runs Windows.
        AgentSessionContext context = (AgentSessionContext) ephemeralDataService.get("ITEM_RECOVERY_SERVICE", request.getAgentSession());
        HostInfo hostInfo = context.getHostInfo();
        ExecuteCommandResponse avScanResponse = null;
        boolean isWindows = context.isWindows();
        String scanLog = null;
        String avName = null;
        StringBuilder disksInformation = null;
        try {
            ByteArrayOutputStream scanStream = new ByteArrayOutputStream();
            TestAntivirusAvailableResponse testAntivirusAvailableResponse = scanServerHelperService.testAntivirusAvailable(request.getAgentSession());
            // An unavailable antivirus aborts the scan with the helper's reason, and the catch
            // block reports it.
            if (!testAntivirusAvailableResponse.isSuccess()) {
                throw new ScanServerServiceException(testAntivirusAvailableResponse.getReason());
            }

            //Get information about the installed antivirus on the agent side
            AntivirusInfo antivirusInfo = testAntivirusAvailableResponse.getAntivirusInfo();
            avName = antivirusInfo.getName();
            String commandLineParameters = antivirusInfo.getCommandLineParameters();
            String executableFilePath = antivirusInfo.getExecutableFilePath();

            //Build command to scan the disks
            AgentService agentService = isWindows ? windowsAgentService : linuxAgentService;

            // The integration is picked by the antivirus type derived from the name, and it
            // receives the disk map's keys as the disks to scan.
            StringBuilder command = integrationLocatorService.getIntegrations(AntivirusScanIntegration.class)
                    .get(CommonConstants.ANTIVIRUS_TYPE.getAntivirusTypeByAntivirusName(avName))
                    .buildScanCommand(hostInfo, executableFilePath, commandLineParameters, new ArrayList<>(request.getDisks().keySet()));

            alerter.l7info("services.scanserver.scan.disks.command.line", command.toString());

            //Scan disks
            avScanResponse = agentService.runCommand(buildAgentExecuteCommandRequest(
                    hostInfo,
                    command.toString(),
                    scanStream,
                    request.getStopListener(),
                    request.getScanTimeout()
            ));

            // The logged duration runs from the start of the method up to this point.
            final DateTime finishDate = DatetimeUtils.getCurrentDatetime();

            //Build information about the disks being scanned
            disksInformation = buildDiskInformationForLog(request.getDisks(), isWindows, hostInfo);

            // Decodes the captured output with the platform default charset.
            scanLog = scanStream.toString();

            // Sets failed, reason, type, log and antivirus name. It may also rewrite the exit code
            // before that code is logged below.
            handleResponse(response, avScanResponse, antivirusInfo, avName, scanLog);

            synchronized (LOCK) {
                alerterScanServer.l7info("\r\n");
                alerterScanServer.l7info(
                        "services.scanserver.scan.disks.finish",
                        avScanResponse.getExitCode(),
                        avName,
                        RenderingUtils.prettySeconds(Seconds.secondsBetween(startDate, finishDate).getSeconds()),
                        disksInformation.toString(),
                        scanLog
                );
            }
        } catch (Throwable t) {
            // Failures after the agent returned both an exit code and output go to the scan-server
            // log. Earlier failures go to the jobs log.
            Alerter tempAlerter = avScanResponse != null && avScanResponse.getExitCode() != null && scanLog != null
                    ? alerterScanServer : alerter;
            synchronized (LOCK) {
                tempAlerter.l7info("\r\n");
                tempAlerter.l7info(
                        "services.scanserver.scan.disks.failed",
                        avScanResponse != null ? avScanResponse.getExitCode() : null,
                        avName,
                        RenderingUtils.prettySeconds(Seconds.secondsBetween(startDate, DatetimeUtils.getCurrentDatetime()).getSeconds()),
                        disksInformation != null ? disksInformation.toString() : "",
                        scanLog
                );
            }
            // A stopped job reports the stop message instead of the exception's message.
            response.setType(ScanDiskResponse.SCAN_RESULT_TYPE.ERROR)
                    .setScanLog(scanLog)
                    .setAvName(avName)
                    .setFailed(true)
                    .setReason(request.getStopListener().isStopped() ? Lang.get("services.scanserver.job.was.stopped") : t.getMessage());
        }
        return response;
    }

    private AgentExecuteCommandRequest buildAgentExecuteCommandRequest(HostInfo hostInfo, String scriptPath, OutputStream outputStream, StopListener stopListener, Integer timeout) {
        return new AgentExecuteCommandRequest()
            .setHostInfo(hostInfo)
            .setScriptPath(scriptPath)
            .setOutputStream(outputStream)
            .setStopListener(stopListener)
            .setTimeout(timeout);
    }

    private void handleResponse(ScanDiskResponse response,
                                ExecuteCommandResponse avScanResponse,
                                AntivirusInfo antivirusInfo,
                                String avName,
                                String scanLog) {
        // Starts from the agent's OK flag. The two antivirus-specific checks below apply only when
        // that flag is OK and output exists.
        boolean isFailed = !avScanResponse.isOk();
        if (avScanResponse.isOk() && "Sophos Endpoint".equalsIgnoreCase(avName) && scanLog != null) {
            //Sophos Endpoint will return exit code 0 even if infected files are found
            isFailed = isMalwareDetected(scanLog, avName);
        }
        if (avScanResponse.isOk() && "Windows Defender".equalsIgnoreCase(avName) && scanLog != null) {
            // For disks C and D with only one line containing found no threats, 1 != 2, so the
            // scan counts as failed and its exit code becomes 2.
            isFailed = hasDiskScanFailedForWindowsDefender(new ArrayList<>(response.getDisks().keySet()), scanLog);
            if (isFailed && !avScanResponse.getExitCode().equals(INFECTED_EXIT_CODE)) {
                avScanResponse.setExitCode(INFECTED_EXIT_CODE);
            }
        }
        response.setFailed(isFailed);
        response.setScanLog(scanLog)
                .setAvName(avName);

        // Receives the possibly rewritten exit code, so a Windows Defender count mismatch is
        // classified as code 2.
        handleExitCode(response, antivirusInfo, avName, avScanResponse.getExitCode(), scanLog);
    }

    /**
     * Renders one localized line per group of disks sharing a mapped value, and on Linux each disk
     * gets the agent path prefix. Group order follows the HashMap that groupingBy returns.
     */
    private StringBuilder buildDiskInformationForLog(Map<String, String> disks, boolean isWindows, HostInfo hostInfo) {
        StringBuilder stringBuilder = new StringBuilder();
        Map<String, List<String>> map = reverseDisksMap(disks);
        for (Map.Entry<String, List<String>> entry : map.entrySet()) {
            List<String> diskToScan = entry.getValue();
            stringBuilder.append(
                    Lang.get("services.scanserver.scan.disks.disk.name.detail",
                            entry.getKey(),
                            String.join(", ", isWindows ? entry.getValue() : getScanPathForLinux(hostInfo, diskToScan))
                    )
            );
        }
        return stringBuilder;
    }

    private List<String> getScanPathForLinux(HostInfo hostInfo, List<String> disksToScan) {
        // Uses the agent path when the host has both a username and a password, and the
        // transporter path otherwise.
        final String prefix = hostInfo.getUsername() != null && hostInfo.getPassword() != null
                ? "/opt/vendorapp/agent"
                : "/opt/vendorapp/transporter";
        return disksToScan.stream()
                .map(disk -> prefix + "/" + disk)
                .collect(Collectors.toList());
    }

    /**
     * Inverts the map and collects duplicate values: {C=a, D=a, E=b} gives {a=[C, D], b=[E]}.
     */
    private Map<String, List<String>> reverseDisksMap(Map<String, String> disks) {
        return disks.entrySet().stream().collect(Collectors.groupingBy(
                Map.Entry::getValue,
                Collectors.mapping(Map.Entry::getKey, Collectors.toList())
        ));
    }

    /**
     * Applies the description and type of each exit-code entry whose value matches, and a later
     * match overwrites an earlier one. For Windows Defender code 2 and Sophos code 0, several
     * entries can share the value. In that case the log decides once whether the type is Infected
     * or Error, and only the entry of that type is used.
     */
    private void handleExitCode(ScanDiskResponse response,
                                AntivirusInfo antivirusInfo,
                                String avName,
                                int exitCode,
                                String scanLog) {
        String type = null;
        for (AntivirusExitCodeInfo exitCodeInfo : antivirusInfo.getExitCodes()) {

            String exitCodeType = exitCodeInfo.getType();
            String description = exitCodeInfo.getDescription();
            Integer value = exitCodeInfo.getValue();

            if (value == exitCode) {
                if (("Windows Defender".equalsIgnoreCase(avName) && exitCode == INFECTED_EXIT_CODE)
                               || ("Sophos Endpoint".equalsIgnoreCase(avName) && exitCode == SUCCESS_EXIT_CODE)) {
                    // 2 exit code = infected type for Windows Defender
                    // 0 exit code = success type for Sophos Endpoint
                    if (type == null) {
                        type = isMalwareDetected(scanLog, avName) ? ANTIVIRUS_INFECTED_TYPE : ANTIVIRUS_ERROR_TYPE;
                    }
                    if (!exitCodeType.equals(type)) {
                        continue;
                    }
                }
                response.setReason(description);
                // The entry's type text, upper-cased, must name a SCAN_RESULT_TYPE constant, or
                // valueOf throws.
                response.setType(ScanDiskResponse.SCAN_RESULT_TYPE.valueOf(exitCodeType.toUpperCase()));
            }
        }
        // When no entry matched, type or reason is still unset, so the result becomes ERROR with
        // an exit-code-not-found message.
        if (response.getType() == null || response.getReason() == null) {
            response.setType(ScanDiskResponse.SCAN_RESULT_TYPE.ERROR)
                    .setReason(Lang.get("services.scanserver.scan.disks.finish.exit.code.not.found", exitCode));
        }
    }

    private boolean hasDiskScanFailedForWindowsDefender(List<String> disks, String scanLog) {
        // Lines are split on CRLF only.
        String[] logs = scanLog.split("\r\n");
        int totalDiskScanSuccess = 0;
        for (String log : logs) {
            if (log.contains(WINDOWS_DEFENDER_SUCCESS_SCAN_LOG_RETURN)) {
                totalDiskScanSuccess++;
            }
        }
        return totalDiskScanSuccess != disks.size();
    }

    /**
     * True when the integration for this antivirus extracts at least one infected file from the
     * CRLF-split log.
     */
    private boolean isMalwareDetected(String scanLog, String avName) {
        return integrationLocatorService.getIntegrations(AntivirusScanIntegration.class)
                                            .get(CommonConstants.ANTIVIRUS_TYPE.getAntivirusTypeByAntivirusName(avName))
                                            .getInfectedFiles(scanLog.split("\r\n")).size() > 0;
    }

    private Long parseTimeoutToMilliseconds(Integer scanTimeout) {
        // Converts hours to milliseconds: 2 gives 2*60*60*1000 = 7,200,000.
        return (long) (scanTimeout * 60 * 60 * 1000);
    }

    /**
     * Spring injects the two alerters and the two agent services according to the qualifier on
     * each parameter, and the field qualifiers match them.
     */
    public DiskScanRecoveryOperation(@Qualifier("AlerterScanServer") Alerter alerterScanServer,
                                     @Qualifier("AlerterJobs") Alerter alerter,
                                     @Qualifier("WindowsAgentService") AgentService windowsAgentService,
                                     @Qualifier("LinuxAgentService") AgentService linuxAgentService,
                                     TaskExecutorService taskExecutorService,
                                     EphemeralDataService ephemeralDataService,
                                     ScanServerHelperService scanServerHelperService,
                                     IntegrationLocatorService integrationLocatorService){
        this.alerterScanServer = alerterScanServer;
        this.alerter = alerter;
        this.windowsAgentService = windowsAgentService;
        this.linuxAgentService = linuxAgentService;
        this.taskExecutorService = taskExecutorService;
        this.ephemeralDataService = ephemeralDataService;
        this.scanServerHelperService = scanServerHelperService;
        this.integrationLocatorService = integrationLocatorService;
    }
}
