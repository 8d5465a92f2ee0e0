/*
 * Base for services that run recovery scripts through a Windows or Linux agent. uploadAndExecute
 * picks the last resource marked executable and derives its folder. It uploads every resource and
 * every script request, as UTF-8 JSON, into that folder. It then runs the executable and downloads
 * response.json from the same folder. The folder is kept in a volatile field, so sendStopSignal,
 * called from another thread, can drop an empty stop.signal file beside the running script.
 * Subclasses reach the alerter, credentials, mount mappings and running-script checks through
 * protected helpers.
 */
package com.company.product.services.rts.rts.core.recovery;

import com.company.product.api.plugin.features.transporter.call.ExecuteCommandResponse;
import com.company.product.api.plugin.misc.Credential;
import com.company.product.api.services.credential.dto.CredentialDto;
import com.company.product.services.agent.AgentService;
import com.company.product.services.core.dao.GenericResolver;
import com.company.product.services.deploy.smb.model.HostInfo;
import com.company.product.services.i18n.Lang;
import com.company.product.services.rts.file.recovery.FileRecoveryServiceException;
import com.company.product.services.rts.rts.core.model.AgentSessionContext;
import com.company.product.services.rts.rts.core.upload.UploadResource;
import com.company.product.services.rts.util.RtsUtils;
import com.company.product.services.util.logging.Alerter;
import com.company.product.utils.StreamUtils;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;

/**
 * Runs recovery scripts on the machine of an agent session: the script files and the JSON requests
 * are uploaded into the folder of the file to run, the script runs through the agent and its JSON
 * answer is read back from "response.json" in that folder. An instance keeps the folder of its last
 * run, where a stop signal is put.
 */
public abstract class AbstractRecoveryService {

    /**
     * Both names are appended to the script folder, which keeps the separator that came before the
     * executable name.
     */
    private static final String RESPONSE_FILE_NAME = "response.json";
    private static final String STOP_FILE_NAME = "stop.signal";

    @Autowired
    @Qualifier("AlerterFlr")
    private Alerter alerter;

    @Autowired
    @Qualifier("WindowsAgentService")
    private AgentService windowsAgentService;

    @Autowired
    @Qualifier("LinuxAgentService")
    private AgentService linuxAgentService;

    @Autowired
    protected GenericResolver gr;

    /**
     * Set by each run just before its command starts and read by sendStopSignal. It is null until
     * the first run, and all runs of the instance share it.
     */
    private volatile String scriptFolder;

    protected Alerter getAlerter() {
        return alerter;
    }

    /**
     * The credential of the request; a stored credential is read by its id.
     */
    protected Credential getCredential(CredentialDto credentialDto) {
        return RtsUtils.getCredential(gr, credentialDto);
    }

    /**
     * Pairs of mounted and original volume of the mounted partitions, as "mount path=volume path".
     */
    protected List<String> getDisks(AgentSessionContext context) {
        List<String> mapping = new ArrayList<>();
        // Each mount mapping entry becomes key=value, in the map's iteration order.
        for (Map.Entry<String, String> entry : RtsUtils.getMountMapping(context.getVirtualMountSessionContext()).entrySet()) {
            mapping.add(entry.getKey() + "=" + entry.getValue());
        }
        return mapping;
    }

    protected List<String> getPartitions(AgentSessionContext context) {
        return RtsUtils.getMountedPartitions(context);
    }

    protected void checkRunningScript(AgentSessionContext context) {
        RtsUtils.checkRunningScript(context, alerter);
    }

    /**
     * A script whose command failed or whose answer cannot be read fails here.
     */
    protected void checkScriptResponse(AgentSessionContext context, ScriptResponse scriptResponse) throws FileRecoveryServiceException {
        ExecuteCommandResponse commandResponse = scriptResponse.getCommandResponse();
        // Throws only when a command response exists, it reports failure and the parsed result
        // code is -1; a failed command with any other code passes.
        if (commandResponse != null && commandResponse.isFailed() && scriptResponse.getResult(Object.class).getCode() == -1) {
            throw new FileRecoveryServiceException(Lang.get("services.rts.script.failed", commandResponse.getExitCode()));
        }
    }

    protected ScriptResponse uploadAndExecuteScriptsWindows(ExecuteRequest request) throws FileRecoveryServiceException {
        return uploadAndExecute(windowsAgentService, request);
    }

    protected ScriptResponse uploadAndExecuteScriptsLinux(ExecuteRequest request) throws FileRecoveryServiceException {
        return uploadAndExecute(linuxAgentService, request);
    }

    /**
     * Puts the stop signal beside the script of the last run, which then ends early.
     */
    public void sendStopSignal(AgentSessionContext context) throws FileRecoveryServiceException {
        // Read once into a local, so the null check and the upload use the same folder even if a
        // run changes the field meanwhile.
        String folder = scriptFolder;
        if (folder == null) {
            return;
        }
        AgentService agentService = context.isWindows() ? windowsAgentService : linuxAgentService;
        try {
            // Uploads a zero-byte file; the file being there is the signal.
            agentService.uploadStream(context.getHostInfo(), folder + STOP_FILE_NAME, new ByteArrayInputStream(new byte[0]), null);
        } catch (Throwable t) {
            throw new FileRecoveryServiceException(t);
        }
    }

    private ScriptResponse uploadAndExecute(AgentService agentService, ExecuteRequest request)
            throws FileRecoveryServiceException {
        HostInfo hostInfo = request.getContext().getHostInfo();
        // A reduce that always keeps the second element returns the last executable resource; with
        // none, the run fails before any upload.
        UploadResource executable = request.getUploadResources().stream().filter(UploadResource::isExecute)
                .reduce((first, second) -> second)
                .orElseThrow(() -> new FileRecoveryServiceException(Lang.get("services.rts.script.no.executable")));
        String executablePath = executable.getSystemPath();
        // Strips the name from the end of the system path, e.g. "/tmp/rts/run.sh" minus "run.sh"
        // gives "/tmp/rts/"; this assumes the path ends with the name.
        String folder = executablePath.substring(0, executablePath.length() - executable.getName().length());
        try {
            // Every resource, the executable included, goes into that folder under its own name,
            // and each stream is closed after its upload.
            for (UploadResource resource : request.getUploadResources()) {
                try (InputStream stream = StreamUtils.getResourceAsStream(resource.getResourcePath())) {
                    agentService.uploadStream(hostInfo, folder + resource.getName(), stream, null);
                }
            }
            for (ScriptRequest scriptRequest : request.getScriptRequests()) {
                // Each request is written as UTF-8 JSON under its script name, beside the
                // executable.
                byte[] json = scriptRequest.toJson().getBytes(StandardCharsets.UTF_8);
                agentService.uploadStream(hostInfo, folder + scriptRequest.getScriptName(), new ByteArrayInputStream(json), null);
            }
            // Recorded after all uploads and before the command, so a stop signal sent during the
            // run lands beside the running script.
            scriptFolder = folder;
            alerter.l7info("services.rts.script.execute", executable.toString());
            ExecuteCommandResponse commandResponse = agentService.runCommand(hostInfo, executablePath, executable.getParametersAsArray());
            String response = null;
            // A missing or unreadable response is only logged, and the ScriptResponse then carries
            // a null answer.
            try {
                response = agentService.downloadText(hostInfo, folder + RESPONSE_FILE_NAME);
            } catch (Throwable t) {
                alerter.error(t);
            }
            return new ScriptResponse(commandResponse, response);
        } catch (Throwable t) {
            throw new FileRecoveryServiceException(t);
        }
    }
}
