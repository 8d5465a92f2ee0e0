/*
 * Carries out guest-side script steps on a Windows machine through its agent and SMB
 * administrative shares. init must run first: it takes the HostInfo from the AgentHolder in the
 * run context and stores it. Every later call uses that HostInfo, either through the Windows agent
 * service for commands and environment variables or through an SMB deployment service for file and
 * folder work. Guest paths are rewritten to smb URLs by two helpers, and failures are handed to
 * ErrorProcessor.
 */
package com.company.product.services.job.run.processing.action.jobObject.scriptExecution;

import com.company.product.api.plugin.features.transporter.call.ExecuteCommandResponse;
import com.company.product.constants.CommonConstants;
import com.company.product.services.agent.AgentService;
import com.company.product.services.core.annotations.N;
import com.company.product.services.core.model.Identifiable;
import com.company.product.services.core.progress.StopListener;
import com.company.product.services.deploy.smb.call.request.CreateFileRequest;
import com.company.product.services.deploy.smb.call.request.CreateFolderRequest;
import com.company.product.services.deploy.smb.call.request.DeleteFolderRequest;
import com.company.product.services.deploy.smb.call.request.DownloadFileRequest;
import com.company.product.services.deploy.smb.call.request.UploadFileRequest;
import com.company.product.services.deploy.smb.model.HostInfo;
import com.company.product.services.deploy.smb.services.SmbDeploymentService;
import com.company.product.services.deploy.smb.services.SmbDeploymentServiceImpl;
import com.company.product.services.job.run.jobRunner.JobObjectRunContext;
import com.company.product.services.job.run.processing.service.scriptExecution.ScriptExecution;
import com.company.product.services.job.run.processing.service.vss.AgentHolder;
import com.company.product.services.util.logging.Alerter;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.MessageFormat;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

@Component("AgentScriptExecution")
@Scope("prototype")
public class ScriptExecutionImpl implements ScriptExecution {

    @Autowired
    @Qualifier("AlerterJobs")
    protected Alerter alerter;
    @Autowired
    @Qualifier("WindowsAgentService")
    private AgentService windowsAgentService;
    @Autowired
    private ErrorProcessor errorProcessor;
    /**
     * Created directly rather than injected, so each instance of this prototype bean has its own
     * SMB service.
     */
    private final SmbDeploymentService deploymentService = new SmbDeploymentServiceImpl();
    /**
     * Null until init succeeds; the command and transfer methods read it without a check.
     */
    private HostInfo hostInfo;
    /**
     * {0} is the host and {1} the trimmed folder path; convertPath uses this for drive C.
     */
    private static final String SMB_PATH_TEMPLATE = "smb://{0}/C$/{1}/";
    private static final String SMB_FILE_PATH_TEMPLATE = "smb://{0}/C${1}";
    private static final String DEFAULT_DRIVE_LETTER = "C";
    private static final String TEMP_VARIABLE = "TEMP";

    @Override
    public void init(Identifiable vm, JobObjectRunContext jobObjectRunContext) throws Exception {
        // A missing holder, or a holder without host info, fails with
        // ServiceConfigurationException; if the holder knows the VM power state, it is attached,
        // and ErrorProcessor then raises EventError106 instead of an agent-failure EventError105.
        AgentHolder holder = jobObjectRunContext.getActionState(AgentHolder.class);
        if (holder == null) {
            throw new ServiceConfigurationException();
        }

        if (holder.getHostInfo() == null) {
            if (holder.getPowerState() != null) {
                throw new ServiceConfigurationException(holder.getPowerState());
            }
            throw new ServiceConfigurationException();
        }

        hostInfo = holder.getHostInfo();
    }

    @Override
    public Integer startProgramInGuest(Identifiable vm, Identifiable credential, String programPath, String arguments,
                                       @N StopListener stopListener) throws Exception {
        // Runs programPath through the Windows agent on the stored host and returns the exit code
        // from the agent's response.
        ExecuteCommandResponse response = windowsAgentService.runCommand(hostInfo, programPath);
        return response.getExitCode();
    }

    @Override
    public void uploadFile(Identifiable vm, Identifiable credential, String content, String pathInGuest) throws Exception {
        String smbPath = convertFilePath(pathInGuest);

        // Text content is encoded as UTF-8 and sent from an in-memory stream.
        deploymentService.uploadFile(new UploadFileRequest(hostInfo, smbPath,
                new ByteArrayInputStream(content.getBytes(CommonConstants.UTF8_CHARSET)), null));
    }

    @Override
    public void uploadFile(Identifiable vm, Identifiable credential, InputStream stream, String pathInGuest) throws Exception {
        String smbPath = convertFilePath(pathInGuest);
        deploymentService.uploadFile(new UploadFileRequest(hostInfo, smbPath, stream, null));
    }

    @Override
    public String downloadFile(Identifiable vm, Identifiable credential, String pathInGuest) throws Exception {
        String smbPath = convertFilePath(pathInGuest);

        // One path goes in as a one-element array, and the first element of the result is
        // returned.
        return deploymentService.downloadFile(new DownloadFileRequest(hostInfo, new String[]{smbPath}))[0];
    }

    @Override
    public int downloadFileToStream(Identifiable vm, Identifiable credential, String pathInGuest, OutputStream outputStream) throws Exception {
        String smbPath = convertFilePath(pathInGuest);
        return deploymentService.downloadFileToOutputStream(new DownloadFileRequest(hostInfo, new String[]{smbPath}), outputStream);
    }

    @Override
    public void deleteFolder(Identifiable vm, Identifiable credential, String pathInGuest) throws Exception {
        // Folder operations use convertPath, which trims slashes and uses the path's own drive
        // letter, unlike the file transfers above.
        String smbPath = convertPath(pathInGuest);
        deploymentService.deleteFolder(new DeleteFolderRequest(hostInfo, smbPath));
    }

    @Override
    public void processException(Identifiable vm, Exception e, String actionName) throws Exception {
        errorProcessor.processException(e, vm, actionName);
    }

    @Override
    public void createFolder(Identifiable vm, Identifiable credential, String pathInGuest) throws Exception {
        String smbPath = convertPath(pathInGuest);
        deploymentService.createFolder(new CreateFolderRequest(hostInfo, smbPath));
    }

    @Override
    public void createEmptyFile(Identifiable vm, Identifiable credential, String pathInGuest) throws Exception {
        // Uses the folder-style convertPath, not convertFilePath.
        String smbPath = convertPath(pathInGuest);
        deploymentService.createEmptyFile(new CreateFileRequest(hostInfo, smbPath));
    }

    @Override
    public String[] readEnvironmentVariableInGuest(Identifiable vm, Identifiable credential, String[] names,
                                                  @N StopListener stopListener) throws Exception {
        return windowsAgentService.getEnvironmentalVariables(hostInfo, names);
    }

    @Override
    public String getTempPathInGuest(Identifiable vm, Identifiable credential, @N StopListener stopListener) throws Exception {
        // Asks the agent only for TEMP and returns its value, or null when the agent returns no
        // array.
        String[] names = {TEMP_VARIABLE};
        String[] variables = windowsAgentService.getEnvironmentalVariables(hostInfo, names);
        return variables != null ? variables[0] : null;
    }

    // Maps a local Windows path to the matching administrative drive share on the host
    private String convertPath(String localPath) {
        String convertedPath = localPath.substring(2).replace("\\", "/");
        // Removes one trailing slash only, so the template's closing slash is not doubled.
        if (convertedPath.lastIndexOf("/") == convertedPath.length() - 1) {
            convertedPath = convertedPath.substring(0, convertedPath.length() - 1);
        }

        // Removes one leading slash, since the template already puts a slash after the share name.
        if (convertedPath.indexOf("/") == 0) {
            convertedPath = convertedPath.substring(1);
        }

        String smbPath;
        String driveLetter = localPath.substring(0, 1);
        // The comparison is case-sensitive: a lower-case c takes the general branch, which builds
        // the same pattern with c$.
        if (driveLetter.equals(DEFAULT_DRIVE_LETTER)) {
            smbPath = SMB_PATH_TEMPLATE;
        } else {
            smbPath = "smb://{0}/" + driveLetter + "$/{1}/";
        }
        return MessageFormat.format(smbPath, hostInfo.getHost(), convertedPath);
    }
    /**
     * Unlike convertPath, no slashes are trimmed and the drive letter is not read: every file path
     * is mapped onto the C$ share.
     */
    private String convertFilePath(String localPath) {
        String convertedPath = localPath.substring(2).replace("\\", "/");
        return MessageFormat.format(SMB_FILE_PATH_TEMPLATE, hostInfo.getHost(), convertedPath);
    }
}
