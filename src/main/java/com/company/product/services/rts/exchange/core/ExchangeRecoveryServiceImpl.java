/*
 * Runs Exchange item recovery on a Windows host by uploading a batch and PowerShell pair plus the
 * shared DLLs and helpers, then executing the batch through the Windows agent. recover first
 * validates the platform and recovery type and checks for an already running script, then builds a
 * request whose fields depend on the recovery type, uploads, executes, and checks the response
 * with the inherited processResponse. The upload share is cleaned in a finally block once the try
 * is entered. Three script groups, one each for original, custom and export recovery, are built
 * when the object is constructed and looked up by recovery type.
 */
package com.company.product.services.rts.exchange.core;

import com.company.product.api.plugin.misc.Credential;
import com.company.product.api.services.recovery.call.CommonRecoveryRequest;
import com.company.product.api.services.recovery.call.ExchangeRecoveryRequest;
import com.company.product.api.services.recovery.data.CommonException;
import com.company.product.api.services.recovery.data.ExceptionCode;
import com.company.product.api.services.recovery.data.ScriptGroup;
import com.company.product.services.core.exceptions.FeatureNotSupportedException;
import com.company.product.services.deploy.smb.model.HostInfo;
import com.company.product.services.flr.core.model.ItemRecoveryOperation;
import com.company.product.services.rts.rts.core.RtsItemRecoveryServiceException;
import com.company.product.services.rts.rts.core.call.RecoveryResponse;
import com.company.product.services.rts.rts.core.model.AgentSessionContext;
import com.company.product.services.rts.util.ExecuteScriptResponse;
import com.company.product.services.rts.util.RecoveryScript;
import com.company.product.services.rts.util.RtsUtils;
import com.company.product.services.rts.util.ScriptRequest;
import com.company.product.utils.CollectionUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import org.apache.commons.codec.binary.Base64;
import org.springframework.stereotype.Service;
import org.springframework.util.Assert;

@Service
public class ExchangeRecoveryServiceImpl extends AbstractExchangeService implements ExchangeRecoveryService {

    private static final String RECOVER_ORIGINAL_BAT = "recoveroriginal.bat";
    private static final String RECOVER_ORIGINAL_PS1 = "recoveroriginal.ps1";
    private static final String RECOVER_CUSTOM_BAT = "recovercustom.bat";
    private static final String RECOVER_CUSTOM_PS1 = "recovercustom.ps1";
    private static final String EXPORT_BAT = "export.bat";
    private static final String EXPORT_PS1 = "export.ps1";

    /**
     * Hides the inherited constant of the same name and value.
     */
    private static final String RESOURCE_FOLDER = "scripting/olr/exchange/";

    /**
     * Built during field initialization, before the constructor body runs its size check.
     */
    private final Map<CommonRecoveryRequest.RecoveryType, ScriptGroup> scriptGroups = createScriptGroups();

    public ExchangeRecoveryServiceImpl() {
        // count of recovery types
        Assert.isTrue(scriptGroups.size() == 3, "The script group type has been overwritten.");
    }

    @Override
    public RecoveryResponse recover(AgentSessionContext context, ExchangeRecoveryRequest inRequest, ItemRecoveryOperation operation){
        // These checks run before the try block, so a failure here throws to the caller and skips
        // the share cleanup in finally.
        if(!context.isWindows()) {
            throw new FeatureNotSupportedException("Exchange Recovery is supported only on Windows.");
        }
        alerter.l7info("services.rts.exchange.recovery.request", inRequest);

        final CommonRecoveryRequest.RecoveryType recoveryType = inRequest.getRecoveryType();
        final ScriptGroup scriptGroup = scriptGroups.get(recoveryType);

        if (Objects.isNull(scriptGroup)) {
            throw new FeatureNotSupportedException("Not supported recovery type " + recoveryType);
        }

        // Done before anything is uploaded, so scripts from a recovery already in progress are not
        // overwritten.
        RtsUtils.checkRunningScript(context, alerter);

        try {
            // The batch file is tied to the host's local script folder and the context, so the
            // script request built next refers to it.
            RecoveryScript batScript = RecoveryScript.createWithFileParamsJson(
                    scriptGroup.getX64BatFileName(), SCRIPT_FOLDER, context);

            ExchangeRecoveryScriptRequest request = createRequest(batScript, context, inRequest);
            request.setSid(context.getUuid());

            HostInfo hostInfo = context.getHostInfo();
            request.setUsername(hostInfo.getUsername());
            request.setPassword(hostInfo.getPassword());

            // Copies the shared list so adding this group's PowerShell and batch files does not
            // change commonScripts for later calls; upload order is DLLs, helpers, PowerShell,
            // then batch.
            List<RecoveryScript> scripts = new ArrayList<>(commonScripts);
            scripts.add(RecoveryScript.create(scriptGroup.getPs1FileName()));
            scripts.add(batScript);

            RtsUtils.uploadScriptsWindows(context, scripts, SMB_FOLDER, request);

            ExecuteScriptResponse scriptResponse = RtsUtils.executeScript(windowsAgentService, context.getHostInfo(), batScript, SMB_FOLDER, alerter);
            // A non-zero script code throws CommonException here, which the next catch turns into
            // a failed response.
            processResponse(scriptResponse);

            return RecoveryResponse.success();
        } catch (CommonException ex) {
            alerter.error(ex);
            return RecoveryResponse.failed(ex);
        } catch (Throwable th) {
            alerter.error(th);
            return new RecoveryResponse(true, "Internal failure");
        } finally {
            // Runs after success and after either catch, so the share is cleaned whatever happened
            // inside the try.
            RtsUtils.removeScriptsWindows(context, SMB_FOLDER, alerter);
        }
    }

    /**
     * Fills the script request with the overwrite behaviour and mount paths, adds fields by
     * recovery type, and converts every requested path for the host.
     */
    private ExchangeRecoveryScriptRequest createRequest(RecoveryScript script, AgentSessionContext context, ExchangeRecoveryRequest inRequest) {
        ExchangeRecoveryScriptRequest request = new ExchangeRecoveryScriptRequest(script);
        request.setBehaviour(inRequest.getOverwriteBehaviour().toString());
        request.setVolumes(RtsUtils.getMountPaths(context.getVirtualMountSessionContext()));

        switch (inRequest.getRecoveryType()) {
            // Original recovery needs only the common fields set above and below the switch.
            case ORIGINAL:
                break;
            case CUSTOM:
                request.setDatabase(inRequest.getTargetDatabase());
                request.setMailbox(inRequest.getTargetMailbox());
                request.setPath(inRequest.getLocalPath());
                break;
            case EXPORT:
                request.setLocation(inRequest.getExportLocation().toString());
                request.setPath(inRequest.getExportPath());
                // Only a CIFS export target needs credentials; they are resolved from the stored
                // credential and the password is Base64 encoded using the platform default
                // charset, e.g. "abc" becomes "YWJj".
                if (inRequest.getExportLocation() == CommonRecoveryRequest.ExportLocation.CIFS) {
                    Credential credential = RtsUtils.getCredential(gr, inRequest.getCredentialDto());
                    ScriptRequest.User user = new ScriptRequest.User();
                    user.setUsername(credential.getUsername());

                    String password = credential.getPassword();
                    final byte[] bytesEncoded = Base64.encodeBase64(password.getBytes());
                    user.setPassword(new String(bytesEncoded));
                    request.setCredentials(user);
                }
                break;
            // Reached only for a recovery type without a case here; recover already rejects types
            // without a script group.
            default:
                throw new CommonException(ExceptionCode.BAD_REQUEST,
                        String.format("Unknown recovery type '%s'", inRequest.getRecoveryType().toString()));
        }

        List<String> files = new ArrayList<>();
        // Each path goes through RtsUtils.convertPath with the session context before being sent
        // to the script.
        for (String filePath : inRequest.getPaths()) {
            files.add(RtsUtils.convertPath(context, filePath));
        }
        request.setFiles(files);
        CommonRecoveryRequest.ExportType exportType = inRequest.getExportType();
        // Export type is optional, so a missing value is sent as null rather than its string form.
        request.setExportType(Objects.nonNull(exportType) ? exportType.toString() : null);

        return request;
    }

    @Override
    public void sendStopSignal(AgentSessionContext context) throws RtsItemRecoveryServiceException {
        alerter.l7info("services.rts.exchange.script.stop");
        try {
            RtsUtils.createStopFile(context.getHostInfo(), SMB_FOLDER);
        } catch (Throwable th) {
            throw new RtsItemRecoveryServiceException(th);
        }
    }

    /**
     * Each group pairs a batch file with the PowerShell script it runs, both under the resource
     * folder.
     */
    private Map<CommonRecoveryRequest.RecoveryType, ScriptGroup> createScriptGroups() {
        return CollectionUtils.map(
                CommonRecoveryRequest.RecoveryType.ORIGINAL, getOriginalScriptGroup(),
                CommonRecoveryRequest.RecoveryType.CUSTOM, getCustomScriptGroup(),
                CommonRecoveryRequest.RecoveryType.EXPORT, getExportScriptGroup()
        );
    }

    private ScriptGroup getOriginalScriptGroup() {
        ScriptGroup scriptGroup = new ScriptGroup();
        scriptGroup.setX64BatFileName(RESOURCE_FOLDER + RECOVER_ORIGINAL_BAT);
        scriptGroup.setPs1FileName(RESOURCE_FOLDER + RECOVER_ORIGINAL_PS1);
        return scriptGroup;
    }

    private ScriptGroup getCustomScriptGroup() {
        ScriptGroup scriptGroup = new ScriptGroup();
        scriptGroup.setX64BatFileName(RESOURCE_FOLDER + RECOVER_CUSTOM_BAT);
        scriptGroup.setPs1FileName(RESOURCE_FOLDER + RECOVER_CUSTOM_PS1);
        return scriptGroup;
    }

    private ScriptGroup getExportScriptGroup() {
        ScriptGroup scriptGroup = new ScriptGroup();
        scriptGroup.setX64BatFileName(RESOURCE_FOLDER + EXPORT_BAT);
        scriptGroup.setPs1FileName(RESOURCE_FOLDER + EXPORT_PS1);
        return scriptGroup;
    }
}
