/*
 * Runs Active Directory work on a Windows agent machine. Each public method builds a script
 * request with a method name such as "search", "list", "mount" or a recovery type, and passes it
 * through execute. execute uploads the PowerShell modules, the recovery script and a batch
 * executable, runs them, and returns the response only when the script reports success. Browsing
 * methods reduce a directory path to its last segment, the object name, before sending it. recover
 * is the only method that never throws: it turns every failure into a failed response.
 */
package com.company.product.services.rts.msad.core;

import com.company.product.services.flr.FlrConstants;
import com.company.product.services.i18n.Lang;
import com.company.product.services.rts.msad.core.call.MsAdItemRecoveryRequest;
import com.company.product.services.rts.msad.core.call.MsAdItemRecoveryResponse;
import com.company.product.services.rts.msad.core.call.MsAdItemSearchRequest;
import com.company.product.services.rts.msad.core.call.MsAdRecoveryScriptRequest;
import com.company.product.services.rts.msad.core.call.MsAdScriptRequest;
import com.company.product.services.rts.msad.core.call.MsAdSearchScriptRequest;
import com.company.product.services.rts.msad.core.dto.MsadRecoveryUploadList;
import com.company.product.services.rts.msad.core.model.MsAdUserInfo;
import com.company.product.services.rts.rts.core.model.AgentSessionContext;
import com.company.product.services.rts.rts.core.recovery.AbstractRecoveryService;
import com.company.product.services.rts.rts.core.recovery.ExecuteRequest;
import com.company.product.services.rts.rts.core.recovery.ScriptRequest;
import com.company.product.services.rts.rts.core.recovery.ScriptResponse;
import com.company.product.services.rts.rts.core.recovery.ScriptResponseData;
import com.company.product.services.rts.rts.core.upload.UploadResource;
import com.company.product.ui.api.filter.DataFilterCriterion;
import com.company.product.utils.Utils;

import java.util.List;

import org.springframework.stereotype.Service;

/**
 * Active Directory recovery through the agent of an agent session: the directory database of the
 * mounted disks is mounted on the machine, browsed, searched and its objects recovered by the
 * directory recovery script. A path inside the directory ends with the distinguished name of its
 * object.
 */
@Service
public class MsAdRecoveryService extends AbstractRecoveryService {

    /**
     * Folder on the agent machine into which the executable is uploaded; it is set as the
     * executable's system path before every run.
     */
    private static final String WINDOWS_AGENT_PATH = "c:\\vendor_rts\\";
    /**
     * Script name set on every script request, whatever the method.
     */
    private static final String REQUEST_FILE_NAME = "request.json";
    private static final String LOG_FILE_NAME = "script.log";

    /**
     * Sends "search" with the object name of the path and a flattened filter. Each criterion of
     * every filter group is added as it is, unless it carries nested criteria; then only those
     * nested criteria are added, one level deep. Expects the request to carry a filter.
     */
    public ScriptResponse search(AgentSessionContext context, MsAdItemSearchRequest request) throws MsAdRecoveryServiceException {
        MsAdSearchScriptRequest scriptRequest = new MsAdSearchScriptRequest().setMethod("search").setPath(getObjectName(request.getPath()));
        for (List<DataFilterCriterion> criteria : request.getFilter().getCriteria().values()) {
            for (DataFilterCriterion criterion : criteria) {
                if (criterion.getCriteria() == null) {
                    scriptRequest.addFilter(criterion);
                } else {
                    criterion.getCriteria().forEach(scriptRequest::addFilter);
                }
            }
        }
        return execute(context, scriptRequest, MsadRecoveryUploadList.MSAD_RECOVERY_SERVICE_BAT.getUploadResource());
    }

    /**
     * Sends "properties" for the object named by the last path segment, through the same
     * executable as browsing.
     */
    public ScriptResponse getObjectProperties(AgentSessionContext context, String path) throws MsAdRecoveryServiceException {
        return execute(context, new MsAdScriptRequest().setMethod("properties").setPath(getObjectName(path)),
                MsadRecoveryUploadList.MSAD_RECOVERY_SERVICE_BAT.getUploadResource());
    }

    /**
     * The objects below the path; with CONTAINERS_ONLY only the containers.
     */
    public ScriptResponse list(AgentSessionContext context, String path, FlrConstants.LIST_FILTER listFilter) throws MsAdRecoveryServiceException {
        // Any filter other than CONTAINERS_ONLY, null included, lists every object.
        String method = listFilter == FlrConstants.LIST_FILTER.CONTAINERS_ONLY ? "listContainers" : "list";
        return execute(context, new MsAdScriptRequest().setMethod(method).setPath(getObjectName(path)),
                MsadRecoveryUploadList.MSAD_RECOVERY_SERVICE_BAT.getUploadResource());
    }

    /**
     * Mounts the directory database at the path on the machine and answers with its domain.
     */
    public ScriptResponse mountAD(AgentSessionContext context, String databasePath) throws MsAdRecoveryServiceException {
        // Unlike the browsing methods, the database path goes to the script whole, not reduced to
        // its last segment, so callers pass a path already valid on the machine.
        return execute(context, new MsAdScriptRequest().setMethod("mount").setPath(databasePath),
                MsadRecoveryUploadList.MSAD_RECOVERY_SERVICE_BAT.getUploadResource());
    }

    public void unmountAD(AgentSessionContext context) throws MsAdRecoveryServiceException {
        // Skipped without error when the host is unknown or not Windows, whereas execute would
        // reject a non-Windows host with an exception.
        if (context.getHostInfo() != null && context.isWindows()) {
            execute(context, new MsAdScriptRequest().setMethod("unmount"), MsadRecoveryUploadList.MSAD_RECOVERY_SERVICE_BAT.getUploadResource());
        }
    }

    /**
     * Recovers the objects; the answer lists the users the recovery gave a new password.
     */
    public MsAdItemRecoveryResponse recover(AgentSessionContext context, MsAdItemRecoveryRequest request) {
        // Never throws. Any failure, from building the request to reading the result, goes to the
        // alerter and comes back as a failed response carrying its description.
        try {
            // Enum options are sent by name; an option left null stays null in the script request.
            MsAdRecoveryScriptRequest scriptRequest = new MsAdRecoveryScriptRequest()
                    .setMethod(request.getRecoveryType().name())
                    .setItems(request.getItems())
                    .setOverwriteBehaviour(request.getOverwriteBehaviour() == null ? null : request.getOverwriteBehaviour().name())
                    .setUserPassword(request.getUserPassword() == null ? null : request.getUserPassword().name())
                    .setLocation(request.getLocation() == null ? null : request.getLocation().name());
            scriptRequest.setTargetPath(request.getPath());
            // Credentials are attached only for a CIFS location that came with a credential DTO;
            // other locations never send them.
            if (request.getLocation() == MsAdItemRecoveryRequest.LOCATION.CIFS && request.getCredentialDto() != null) {
                scriptRequest.setCredentials(getCredential(request.getCredentialDto()));
            }
            // DIT recoveries run their own batch file; every other recovery uses the same
            // executable as browsing.
            UploadResource executable = request.isDitRecovery()
                    ? MsadRecoveryUploadList.MSAD_DIT_RECOVERY_BAT.getUploadResource()
                    : MsadRecoveryUploadList.MSAD_RECOVERY_SERVICE_BAT.getUploadResource();
            ScriptResponse response = execute(context, scriptRequest, executable);
            // The response execute already checked is read again, now typed as the users the
            // recovery reported.
            ScriptResponseData<MsAdUserInfo> data = response.getResult(MsAdUserInfo.class);
            MsAdItemRecoveryResponse recoveryResponse = new MsAdItemRecoveryResponse();
            recoveryResponse.setRecoveryResult(data.getData());
            return recoveryResponse;
        } catch (Throwable t) {
            getAlerter().error(t);
            return new MsAdItemRecoveryResponse(true, Utils.getDescription(t));
        }
    }

    /**
     * Runs one script method on the agent and returns its response only if the script reported
     * success. The platform check comes first, so a non-Windows host fails before the
     * running-script check. Every step after that check sits inside the try, so the finally always
     * clears the context's running-script flag, whether the run succeeded or failed.
     */
    private ScriptResponse execute(AgentSessionContext context, ScriptRequest scriptRequest, UploadResource executable)
            throws MsAdRecoveryServiceException {
        if (!context.isWindows()) {
            throw new MsAdRecoveryServiceException(Lang.get("services.rts.msad.supported.only.on.windows"));
        }
        checkRunningScript(context);
        try {
            ExecuteRequest request = new ExecuteRequest().setContext(context)
                    .addUploadResource(MsadRecoveryUploadList.RTSUTILS_PSM1.getUploadResource())
                    .addUploadResource(MsadRecoveryUploadList.LOGSERVICE_PSM1.getUploadResource())
                    .addUploadResource(MsadRecoveryUploadList.MSAD_RECOVERY_SERVICE_PS1.getUploadResource())
                    .addUploadResource(executable.setSystemPath(WINDOWS_AGENT_PATH))
                    .addScriptRequest(scriptRequest.setDebug(true).setLogFile(LOG_FILE_NAME).setScriptName(REQUEST_FILE_NAME));
            ScriptResponse response = uploadAndExecuteScriptsWindows(request);
            checkScriptResponse(context, response);
            // Read untyped here only to check success; callers read the same response again with
            // their own item type.
            ScriptResponseData<Object> data = response.getResult(Object.class);
            // A script that ran but reported failure becomes an exception carrying the script's
            // message.
            if (!data.isSuccess()) {
                throw new MsAdRecoveryServiceException(Lang.get("services.rts.msad.script.error", data.getMessage()));
            }
            return response;
        } catch (MsAdRecoveryServiceException e) {
            // Rethrown unchanged so a script error is not wrapped twice; any other failure is
            // wrapped once.
            throw e;
        } catch (Throwable t) {
            throw new MsAdRecoveryServiceException(t);
        } finally {
            context.setRunningScript(false);
        }
    }

    /**
     * The last segment of a path inside the directory, which names its object.
     */
    private static String getObjectName(String path) {
        if (path == null) {
            return null;
        }
        // Example: "dc/OU=Sales/ CN=Ann " gives "CN=Ann". "a/b/" gives "b", because split drops
        // trailing empty segments. "/" splits into no segments at all, so the path itself is
        // returned.
        String[] segments = path.split("/");
        return segments.length == 0 ? path : segments[segments.length - 1].trim();
    }
}
