/*
 * Runs the file-search and environment-check jobs on a Windows host, and is active only under the
 * "production" profile. Each job follows the same steps. It checks that no script is already
 * running, then builds the entry batch script and a JSON request that holds the job's parameters
 * and the host credentials. It uploads the script bundle to the job's SMB folder, runs it through
 * the Windows agent service and parses its JSON response. A finally block removes the uploaded
 * scripts whether the job succeeds or fails.
 */
package com.company.product.services.rts.rts.core;

import com.company.product.api.plugin.features.virtualmount.model.VirtualMountDisk;
import com.company.product.api.plugin.features.virtualmount.model.VirtualMountFile;
import com.company.product.api.services.recovery.data.CommonException;
import com.company.product.api.services.recovery.data.ExceptionCode;
import com.company.product.api.services.recovery.data.ScriptResponse;
import com.company.product.services.agent.AgentService;
import com.company.product.services.deploy.smb.model.HostInfo;
import com.company.product.services.flr.FlrConstants;
import com.company.product.services.rts.rts.core.model.AgentSessionContext;
import com.company.product.services.rts.util.ExecuteScriptResponse;
import com.company.product.services.rts.util.RecoveryScript;
import com.company.product.services.rts.util.RtsUtils;
import com.company.product.services.util.logging.Alerter;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.context.annotation.Profile;
import org.springframework.stereotype.Service;

@Service
@Profile("production")
public class UtilityServiceImpl implements UtilityService {

    @Autowired
    @Qualifier("AlerterFlr")
    private Alerter alerter;

    @Autowired
    @Qualifier("WindowsAgentService")
    protected AgentService windowsAgentService;

    @Override
    public List<VirtualMountFile> searchFiles(AgentSessionContext context, Collection<String> paths,
                                                    Collection<String> extensions,
                                                    Collection<String> ignoring,
                                                    Integer limit,
                                                    String searchCondition) {
        // This runs before the try block, so if it throws, the cleanup in finally is not reached
        // for this call.
        RtsUtils.checkRunningScript(context, alerter);
        try {
            RecoveryScript script = RecoveryScript.createWithFileParamsJson(RESOURCE_FOLDER + SEARCHER_BAT,
                    SEARCHER_SCRIPT_FOLDER, context);

            // The request is tied to the entry script's request file name, and it goes up to the
            // host together with the script bundle in the upload call.
            SearchScriptRequest request = new SearchScriptRequest(script.getRequestFileName());
            request.setExtensions(new ArrayList<>(extensions));
            request.setIgnoring(new ArrayList<>(ignoring));
            request.setPaths(new ArrayList<>(paths));
            // A null limit is passed through unchanged; the three-argument searchFiles overloads
            // supply 1000.
            request.setLimit(limit);
            request.setSearchCondition(searchCondition);
            HostInfo hostInfo = context.getHostInfo();
            request.setUsername(hostInfo.getUsername());
            request.setPassword(hostInfo.getPassword());

            // The PowerShell searcher and the shared helper modules travel with the entry batch
            // script, and the entry script is added last.
            List<RecoveryScript> scripts = new ArrayList<>();
            scripts.add(RecoveryScript.create(RESOURCE_FOLDER + SEARCHER_PS1));

            scripts.add(RecoveryScript.create("scripting/olr/exchange/psrunner.bat"));
            scripts.add(RecoveryScript.create("scripting/olr/exchange/invoke-command-line-job-executor.psm1"));
            scripts.add(RecoveryScript.create("scripting/olr/exchange/command-line-executor.psm1"));
            scripts.add(RecoveryScript.create("scripting/olr/exchange/exchange-service.psm1"));
            scripts.add(script);
            RtsUtils.uploadScriptsWindows(context, scripts, SEARCHER_SMB_FOLDER, request);
            // The entry script object built above is both uploaded and executed, so the request
            // file name it carries is the one the upload wrote.
            ExecuteScriptResponse scriptResponse = RtsUtils.executeScript(windowsAgentService, context.getHostInfo(), script, SEARCHER_SMB_FOLDER, alerter);
            // The response data is returned as the caller's file list; the mount-path mapping, if
            // any, is applied afterwards by the interface's default searchFiles.
            ScriptResponse<VirtualMountFile> response = scriptResponse.parseResponse(VirtualMountFile.class);
            return response.getData();
        } finally {
            // Runs after a successful return as well as after an exception, so the searcher folder
            // does not stay on the host between calls.
            RtsUtils.removeScriptsWindows(context, SEARCHER_SMB_FOLDER, alerter);
        }

    }

    @Override
    public void checkEnvironment(AgentSessionContext context, VirtualMountDisk[] disks,
                                 FlrConstants.APP_TYPE applicationType) {
        RtsUtils.checkRunningScript(context, alerter);
        try {
            RecoveryScript script = RecoveryScript.createWithFileParamsJson(RESOURCE_FOLDER + ENVIRONMENT_CHECKER_BAT,
                    ENVIRONMENT_CHECKER_SCRIPT_FOLDER, context);

            // Unlike the search request, this request is built from the whole script object
            // instead of only its request file name.
            CheckScriptRequest request = new CheckScriptRequest(script);
            // The volumes to check are the mount paths taken from the given disks, and the
            // application type tells the checker what to look for.
            List<String> volumes = RtsUtils.getMountPaths(disks);
            request.setVolumes(volumes);
            request.setType(applicationType);
            HostInfo hostInfo = context.getHostInfo();
            request.setUsername(hostInfo.getUsername());
            request.setPassword(hostInfo.getPassword());

            List<RecoveryScript> scripts = new ArrayList<>();
            scripts.add(RecoveryScript.create( RESOURCE_FOLDER + ENVIRONMENT_CHECKER_PS1));

            scripts.add(RecoveryScript.create("scripting/olr/exchange/psrunner.bat"));
            scripts.add(RecoveryScript.create("scripting/olr/exchange/invoke-command-line-job-executor.psm1"));
            scripts.add(RecoveryScript.create("scripting/olr/exchange/command-line-executor.psm1"));
            scripts.add(RecoveryScript.create("scripting/olr/exchange/exchange-service.psm1"));
            scripts.add(script);
            RtsUtils.uploadScriptsWindows(context, scripts, ENVIRONMENT_CHECKER_SMB_FOLDER, request);
            ExecuteScriptResponse executeScriptResponse = RtsUtils.executeScript(windowsAgentService, context.getHostInfo(), script, ENVIRONMENT_CHECKER_SMB_FOLDER, alerter);
            ScriptResponse<?> result = executeScriptResponse.parseResponse(Object.class);

            // Any non-zero code in the script's response becomes a CommonException carrying the
            // script's message; zero returns normally with no data.
            if (result.getCode() != 0) {
                throw new CommonException(ExceptionCode.DEFAULT_POWER_SHELL, result.getMessage());
            }
        } finally {
            // This also runs when the non-zero-code exception above is thrown, so the checker
            // folder is removed before that exception reaches the caller.
            RtsUtils.removeScriptsWindows(context, ENVIRONMENT_CHECKER_SMB_FOLDER, alerter);
        }
    }
}
