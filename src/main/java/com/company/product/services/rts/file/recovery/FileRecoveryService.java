/*
 * Runs file recovery and directory listing on a remote host. It builds a script request named
 * request.json, chooses Windows or Linux scripts to upload with it, and hands the bundle to the
 * inherited upload-and-execute methods. recover never throws and reports failure through a
 * RecoveryResponse, while listFilesystem throws FileRecoveryServiceException. Script results go
 * through checkScriptResponse, which turns a non-success code into that exception. On both
 * platforms, a session credential without a username adds an extra move-all scripting-files
 * resource to the upload.
 */
package com.company.product.services.rts.file.recovery;

import com.company.product.api.services.recovery.call.FileRecoveryRequest;
import com.company.product.services.core.exceptions.FeatureNotSupportedException;
import com.company.product.services.i18n.Lang;
import com.company.product.services.rts.file.upload.FileRecoveryUploadList;
import com.company.product.services.rts.rts.core.call.ListItemsResult;
import com.company.product.services.rts.rts.core.call.RecoveryResponse;
import com.company.product.services.rts.rts.core.model.AgentSessionContext;
import com.company.product.services.rts.rts.core.recovery.AbstractRecoveryService;
import com.company.product.services.rts.rts.core.recovery.ExecuteRequest;
import com.company.product.services.rts.rts.core.recovery.ScriptResponse;
import com.company.product.services.rts.rts.core.recovery.ScriptResponseData;
import com.company.product.services.rts.util.RtsUtils;
import com.company.product.services.transporter.transporterHost.model.TransporterHost;
import com.company.product.utils.Utils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

/**
 * Prototype scope makes Spring create a new instance for each injection or lookup, not one shared
 * singleton.
 */
@Component
@Scope("prototype")
public class FileRecoveryService extends AbstractRecoveryService {

    /**
     * Windows target directory, set only on the .bat launcher resource.
     */
    private static final String WINDOWS_AGENT_PATH = "c:\\vendor_rts\\";
    private static final String LINUX_AGENT_PATH = "/opt/vendor/agent/scripts/";
    /**
     * Used instead of the agent directory when the Linux session goes through a non-VMAGENT
     * transporter with a username.
     */
    private static final String LINUX_TRANSPORTER_PATH = "/opt/vendor/transporter/scripts/";

    /**
     * The base check runs first; after that, a successful result returns at once and any other
     * result always ends in an exception chosen by its code.
     */
    @Override
    protected void checkScriptResponse(AgentSessionContext context, ScriptResponse scriptResponse) throws FileRecoveryServiceException {
        super.checkScriptResponse(context, scriptResponse);
        ScriptResponseData<Object> responseData = scriptResponse.getResult(Object.class);
        if (responseData.isSuccess()) {
            return;
        }
        switch (responseData.getCode()) {
        // Codes 3 and 12 get their own messages; any other code falls to the general message,
        // which embeds the script's own message.
        case 3:
            throw new FileRecoveryServiceException(Lang.get("services.rts.file.location"));
        case 12:
            StringBuilder sb = new StringBuilder();
            int n = 0;
            for (String errMessage : responseData.getWarnings()) {
                getAlerter().error(errMessage);
                // The ternary mixes a char and a String, so append receives an Object whose
                // toString gives "\n" or "". For warnings ["a","b"]: n is 0, so "a" goes in with
                // no prefix; n is now 1, so "b" gets a newline and the result is "a\nb". Each
                // warning is also sent to the alerter.
                sb.append(n++ > 0 ? '\n' : "").append(errMessage);
            }
            throw new FileRecoveryServiceException(sb.toString());
        default:
            throw new FileRecoveryServiceException(Lang.get("services.rts.file.general.error.argument", responseData.getMessage()));
        }
    }

    /**
     * Every exception is caught here, so callers always get a RecoveryResponse: the no-arg one on
     * success, or one built with true plus the exception's description.
     */
    public RecoveryResponse recover(AgentSessionContext context, FileRecoveryRequest recoveryRequest) {
        getAlerter().l7info("services.rts.file.recovery.request", recoveryRequest);
        RecoveryResponse recoveryResponse = null;
        try {
            // The request is built before the type switch, so an unsupported type can still reach
            // generateRecoveryRequest first.
            ExecuteRequest executeRequest = new ExecuteRequest().addScriptRequest(generateRecoveryRequest(context, recoveryRequest))
                    .setContext(context);
            switch (recoveryRequest.getRecoveryType()) {
            case ORIGINAL:
            case CUSTOM:
                ScriptResponse response = recoverToLocation(executeRequest);
                checkScriptResponse(context, response);
                break;
            default:
                // Caught by the Throwable branch below, so it produces RecoveryResponse(true,
                // null), not a description.
                throw new FeatureNotSupportedException("not supported recovery type " + recoveryRequest.getRecoveryType());
            }
        } catch (FileRecoveryServiceException e) {
            getAlerter().error(e);
            recoveryResponse = new RecoveryResponse(true, Utils.getDescription(e));
        } catch (Throwable t) {
            getAlerter().error(t);
            recoveryResponse = new RecoveryResponse(true, null);
        }
        return recoveryResponse == null ? new RecoveryResponse() : recoveryResponse;
    }

    private RecoveryScriptRequest generateRecoveryRequest(AgentSessionContext context, FileRecoveryRequest request) {
        RecoveryScriptRequest scriptRequest = new RecoveryScriptRequest();
        // Enum names are sent as plain strings. Every request gets debug on and the log file
        // script.log.
        scriptRequest.setRecoveryType(request.getRecoveryType().name())
                .setOverwriteBehaviour(request.getOverwriteBehaviour().name())
                .setFiles(getFiles(context, request))
                .setDebug(true)
                .setLogFile("script.log");
        // No default branch: any other recovery type gets only the common fields set above.
        switch (request.getRecoveryType()) {
        case ORIGINAL:
            scriptRequest.setMapping(getDisks(context))
                    .setMounted(getPartitions(context));
            break;
        case CUSTOM:
            scriptRequest.setLocation(request.getLocation().name())
                    .setPath(context.isWindows() ? request.getPath() : request.getPath().replace('\\', '/'));
            // Credentials are attached only for a CIFS location.
            if (request.getLocation() == FileRecoveryRequest.LOCATION.CIFS) {
                scriptRequest.setCredentials(getCredential(request.getCredentialDto()));
            }
            break;
        }
        // Kept as a separate statement because RecoveryScriptRequest does not override
        // setScriptName, so the call is not part of the typed chain above.
        scriptRequest.setScriptName("request.json");
        return scriptRequest;
    }

    private ScriptResponse recoverToLocation(ExecuteRequest request) throws FileRecoveryServiceException {
        return request.getContext().isWindows() ? recoverToWindows(request) : recoverToLinux(request);
    }

    /**
     * The response is checked here and checked again in recover. Any Throwable, including a failed
     * check, is logged and rewrapped as FileRecoveryServiceException.
     */
    private ScriptResponse recoverToWindows(ExecuteRequest request) throws FileRecoveryServiceException {
        try {
            request.addUploadResource(FileRecoveryUploadList.RTSUTILS_PSM1.getUploadResource())
                .addUploadResource(FileRecoveryUploadList.LOGSERVICE_PSM1.getUploadResource())
                .addUploadResource(FileRecoveryUploadList.FILE_RECOVERY_SERVICE_PS1.getUploadResource())
                .addUploadResource(FileRecoveryUploadList.FILE_RECOVERY_SERVICE_BAT.getUploadResource()
                .setSystemPath(WINDOWS_AGENT_PATH));
            if (request.getContext().getCredential().getUsername() == null) {
                request.addUploadResource(FileRecoveryUploadList.MOVE_ALL_RTS_SCRIPTING_FILES_BAT.getUploadResource());
            }
            ScriptResponse response = uploadAndExecuteScriptsWindows(request);
            checkScriptResponse(request.getContext(), response);
            return response;
        } catch (Throwable t) {
            getAlerter().error(t);
            throw new FileRecoveryServiceException(t);
        }
    }

    private ScriptResponse recoverToLinux(ExecuteRequest request) throws FileRecoveryServiceException {
        try {
            request.addUploadResource(FileRecoveryUploadList.JSON_SH.getUploadResource())
                    .addUploadResource(FileRecoveryUploadList.MOUNT_SH.getUploadResource());
            // The transporter branch needs all three conditions: a transporter VID, a username and
            // a host type other than VMAGENT. If any one fails, the agent branch with plain "-s"
            // is used.
            if (request.getContext().getTransporterVid() != null && request.getContext().getCredential().getUsername() != null
                    && !request.getContext().getTransporterHost().getType().equals(TransporterHost.TYPE.VMAGENT)) {
                request.addUploadResource(FileRecoveryUploadList.FILE_RECOVERY_SERVICE_SH.getUploadResource().addParameter("-s --physical")
                        .setSystemPath(LINUX_TRANSPORTER_PATH));
            } else {
                request.addUploadResource(FileRecoveryUploadList.FILE_RECOVERY_SERVICE_SH.getUploadResource().addParameter("-s")
                        .setSystemPath(LINUX_AGENT_PATH));
            }
            if (request.getContext().getCredential().getUsername() == null) {
                request.addUploadResource(FileRecoveryUploadList.MOVE_ALL_RTS_SCRIPTING_FILES_SH.getUploadResource());
            }
            ScriptResponse response = uploadAndExecuteScriptsLinux(request);
            checkScriptResponse(request.getContext(), response);
            return response;
        } catch (Throwable t) {
            getAlerter().error(t);
            throw new FileRecoveryServiceException(t);
        }
    }

    /**
     * Output order follows request.getPaths(). A DISK entry can expand to several entries. An item
     * type other than FILE, PARTITION or DISK adds nothing.
     */
    private List<String> getFiles(AgentSessionContext context, FileRecoveryRequest request) {
        List<String> result = new ArrayList<>();
        for (String filePath: request.getPaths()) {
            switch (RtsUtils.getItemType(filePath)) {
            case FILE: 
                result.add(RtsUtils.convertPath(context, filePath));
                break;
            case PARTITION:
                result.add(RtsUtils.convertPartition(context, filePath));
                break;
            case DISK:
                for (String partition: RtsUtils.convertDisk(context, filePath)) {
                    result.add(partition);
                }
                break;
            }
        }
        return result;
    }

    /**
     * Unlike recover, failures propagate as FileRecoveryServiceException, including a response
     * that passes the code check but still reports isFailed.
     */
    public ListItemsResult listFilesystem(AgentSessionContext context, String path) throws FileRecoveryServiceException {
        ExecuteRequest executeRequest = new ExecuteRequest()
                .setContext(context)
                .addScriptRequest(generateListRequest(path));
        ScriptResponse response = context.isWindows() ? listFilesystemWindows(executeRequest) : listFilesystemLinux(executeRequest);
        checkScriptResponse(context, response);
        if (response.isFailed()) {
            throw new FileRecoveryServiceException();
        }
        List logs = response.getResult(String.class).getData();
        // A null or empty data list becomes an empty list, so ListItemsResult never receives null.
        return new ListItemsResult(logs == null || logs.isEmpty() ? Collections.emptyList(): logs);
    }

    private ListScriptRequest generateListRequest(String path) {
        return new ListScriptRequest()
                .setDebug(true)
                .setPath(path.endsWith("\\") ? path.substring(0, path.length() - 1) : path)
                .setLogFile("script.log")
                .setScriptName("request.json");
    }

    private ScriptResponse listFilesystemWindows(ExecuteRequest request) throws FileRecoveryServiceException {
        AgentSessionContext context = request.getContext();
        // The finally block clears the running-script flag whether the upload succeeds or throws.
        checkRunningScript(context);
        ScriptResponse response;
        try {
            request.addUploadResource(FileRecoveryUploadList.RTSUTILS_PSM1.getUploadResource())
                .addUploadResource(FileRecoveryUploadList.LOGSERVICE_PSM1.getUploadResource())
                .addUploadResource(FileRecoveryUploadList.LIST_FILESYSTEM_PS1.getUploadResource())
                .addUploadResource(FileRecoveryUploadList.LIST_FILESYSTEM_BAT.getUploadResource()
                .setSystemPath(WINDOWS_AGENT_PATH));
            if (request.getContext().getCredential().getUsername() == null) {
                request.addUploadResource(FileRecoveryUploadList.MOVE_ALL_RTS_SCRIPTING_FILES_BAT.getUploadResource());
            }
            // Unlike recoverToWindows, the response is not checked here; listFilesystem checks it
            // after this returns.
            response = uploadAndExecuteScriptsWindows(request);
        } catch (Throwable t) {
            getAlerter().error(t);
            throw new FileRecoveryServiceException(t);
        } finally {
            context.setRunningScript(false);
        }
        return response;
    }


    private ScriptResponse listFilesystemLinux(ExecuteRequest request) throws FileRecoveryServiceException {
        AgentSessionContext context = request.getContext();
        try {
            request.addUploadResource(FileRecoveryUploadList.JSON_SH.getUploadResource())
                .addUploadResource(FileRecoveryUploadList.LIST_FILESYSTEM_SH.getUploadResource()
                    .addParameter(context.getTransporterVid() != null && context.getCredential().getUsername() != null
                                && !context.getTransporterHost().getType().equals(TransporterHost.TYPE.VMAGENT) ? "-s --physical" : "-s")
                    .setSystemPath(context.getTransporterVid() != null && context.getCredential().getUsername() != null
                                && !context.getTransporterHost().getType().equals(TransporterHost.TYPE.VMAGENT) ? LINUX_TRANSPORTER_PATH : LINUX_AGENT_PATH));
            if (request.getContext().getCredential().getUsername() == null) {
                request.addUploadResource(FileRecoveryUploadList.MOVE_ALL_RTS_SCRIPTING_FILES_SH.getUploadResource());
            }
            ScriptResponse response = uploadAndExecuteScriptsLinux(request);
            return response;
        } catch (Throwable t) {
            getAlerter().error(t);
            throw new FileRecoveryServiceException(t);
        }
    }

}
