/*
 * Quiesces a Windows guest for the length of a snapshot by running VSS batch scripts through an
 * installed agent, with file transfer over SMB. Before freeze, init must supply the agent HostInfo
 * from an AgentHolder in the run context, and setJobStopListener must supply the stop listener.
 * freeze copies the bundled scripts into a work folder on the guest and runs the pre-freeze and
 * script-creation steps. It then starts the freeze script on a background thread and returns once
 * the script's output says the snapshot may start. unFreeze runs the unfreeze script and, when
 * pre-freeze succeeded, the post-thaw script, with retries, and then calls cleanup, which freeze
 * also calls on failure to drop a stop.signal file and delete the work folder.
 */
package com.company.product.services.job.run.processing.service.vss;

import com.company.product.api.plugin.factory.services.vss.QuiescingService;
import com.company.product.api.plugin.factory.services.vss.QuiescingServiceException;
import com.company.product.api.plugin.features.job.model.listeners.JobStopListener;
import com.company.product.api.plugin.features.transporter.call.ExecuteCommandResponse;
import com.company.product.api.plugin.misc.Credential;
import com.company.product.services.agent.AgentService;
import com.company.product.services.agent.AgentServiceException;
import com.company.product.services.agent.requests.AgentExecuteCommandRequest;
import com.company.product.services.deploy.smb.call.request.CreateFileRequest;
import com.company.product.services.deploy.smb.call.request.CreateFolderRequest;
import com.company.product.services.deploy.smb.call.request.DeleteFolderRequest;
import com.company.product.services.deploy.smb.call.request.UploadFileRequest;
import com.company.product.services.deploy.smb.model.HostInfo;
import com.company.product.services.deploy.smb.services.SmbDeploymentService;
import com.company.product.services.deploy.smb.services.SmbDeploymentServiceImpl;
import com.company.product.services.i18n.Lang;
import com.company.product.services.job.run.jobRunner.JobObjectRunContext;
import com.company.product.services.job.run.processing.action.job.runSiteRecoveryActions.call.RunSiteRecoveryActionItemContext;
import com.company.product.services.util.logging.Alerter;
import com.company.product.utils.StreamUtils;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PipedInputStream;
import java.io.PipedOutputStream;
import java.text.MessageFormat;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

/**
 * Prototype scope gives every lookup its own instance, so hostInfo, jobStopListener and
 * preFreezeRun are not shared between runs.
 */
@Component("QuiescingService")
@Scope("prototype")
public class QuiescingServiceImpl implements QuiescingService {

    @Autowired
    @Qualifier("AlerterJobs")
    protected Alerter alerter;
    @Autowired
    @Qualifier("AlerterDump")
    private Alerter alerterDump;
    @Autowired
    @Qualifier("WindowsAgentService")
    private AgentService windowsAgentService;
    /**
     * All file work on the guest goes through this SMB service: creating the folder, uploads, the
     * stop-signal file and removing the folder.
     */
    private SmbDeploymentService deploymentService = new SmbDeploymentServiceImpl();

    /**
     * Set only by init. Every SMB path and agent command targets this host, so it must be non-null
     * before freeze, unFreeze or cleanup run.
     */
    private HostInfo hostInfo;
    private JobStopListener jobStopListener;

    /**
     * Set by preFreeze to whether the pre-freeze script returned OK. doUnFreeze runs post-thaw
     * only when it is true, so freeze and unFreeze must use the same instance.
     */
    private boolean preFreezeRun;
    private static final String STOP_SIGNAL = "stop.signal";
    /**
     * The {0} slot takes the agent host. Through the C$ administrative share this is the same
     * folder as VSS_BASE_FOLDER seen from inside the guest, so scripts uploaded over SMB are run
     * by their local path.
     */
    private static final String SMB_VSS_BASE_FOLDER_TEMPLATE = "smb://{0}/C$/examplesoft_vss/";

    private static final String VSS_BASE_FOLDER = "c:/examplesoft_vss/";

    private static final String CREATE_VSS_SCRIPT = VSS_BASE_FOLDER + "createscript.bat";
    private static final String PRE_FREEZE_PATH = VSS_BASE_FOLDER + "prefreeze.bat";
    private static final String POST_THAW_PATH = VSS_BASE_FOLDER + "postthaw.bat";
    private static final String FREEZE_PATH = VSS_BASE_FOLDER + "freeze.bat";
    private static final String UNFREEZE_PATH = VSS_BASE_FOLDER + "unfreeze.bat";

    private static final String VSS_RESOURCE_BASE_FOLDER = "scripting/vss/";
    /**
     * Classpath resources under VSS_RESOURCE_BASE_FOLDER, which freeze uploads in this order under
     * the same names into the guest work folder.
     */
    private final String[] VSS_SCRIPTS = new String[]{
            "freeze.bat",
            "freeze.ps1",
            "startsnapshot.bat",
            "unfreeze.bat",
            "wait.bat",
            "wait.ps1",
            "prefreeze.bat",
            "postthaw.bat",
            "createscript.ps1",
            "createscript.bat",
    };


    /**
     * Output markers: waitForSnapshot stops waiting at the first line that contains either one.
     */
    private static final String START_SNAPSHOT = "Start snapshot";
    private static final String EXIT = "exit";
    /**
     * Exit code that the pre-freeze and post-thaw checks accept as success alongside an OK
     * response.
     */
    private static final int SCRIPT_NOT_FOUND = 13;
    /**
     * unFreeze makes at most MAX_RETRY_COUNT + 1 attempts, with RETRY_DELAY milliseconds (60
     * seconds) between them.
     */
    private static final int MAX_RETRY_COUNT = 5;
    private static final int RETRY_DELAY = 60000;

    /**
     * Any failure, including the QuiescingServiceExceptions raised inside this block, is logged,
     * followed by cleanup, and rethrown wrapped in a new QuiescingServiceException.
     */
    @Override
    public void freeze(Credential credential) throws QuiescingServiceException {
        alerter.l7info("services.quiescing.freeze.started");

        String vssSmbBaseFolder = getSmbVssBaseFolder();

        try {

            deploymentService.createFolder(new CreateFolderRequest(hostInfo, vssSmbBaseFolder));

            for (String fileName : VSS_SCRIPTS) {

                if (isStopped())
                    break;

                String path = vssSmbBaseFolder + fileName;

                // Each resource stream is closed by try-with-resources once its upload returns.
                try (InputStream inputStream = StreamUtils.getResourceAsStream(VSS_RESOURCE_BASE_FOLDER + fileName)) {
                    deploymentService.uploadFile(new UploadFileRequest(hostInfo, path, inputStream, null));
                }
            }

            // A failed pre-freeze aborts unless its exit code is SCRIPT_NOT_FOUND (see preFreeze).
            if (!preFreeze())
                throw new QuiescingServiceException(Lang.get("services.quiescing.failure.prefreeze"));

            if (!createScript())
                throw new QuiescingServiceException(Lang.get("services.quiescing.failure.general"));

            // The freeze script runs on a background thread. This call blocks only until
            // waitForSnapshot reads a marker line, and it leaves the script running.
            InputStream stream = runCommandAsync(FREEZE_PATH);
            waitForSnapshot(stream);

        } catch (Throwable t) {
            alerter.error(t);
            cleanup();

            throw new QuiescingServiceException(t);
        }

    }

    /**
     * Creates stop.signal in the guest work folder, waits 2 seconds, then deletes the folder.
     * Failures are logged and retried after 15 seconds. The post-increment test passes for
     * retryCount 0, 1 and 2, so there are up to four attempts, and errors are never rethrown.
     */
    private void cleanup() {
        int retryCount = 0;
        boolean failed = true;
        do {
            try {
                String vssSmbBaseFolder = getSmbVssBaseFolder();
                String smbPath = vssSmbBaseFolder + STOP_SIGNAL;
                deploymentService.createEmptyFile(new CreateFileRequest(hostInfo, smbPath));

                Thread.sleep(2000L);
                deploymentService.deleteFolder(new DeleteFolderRequest(hostInfo, getSmbVssBaseFolder()));
                failed = false;
                alerter.l7info("services.quiescing.cleanup");
            } catch (Throwable t) {
                alerter.error(t);
                try {
                    Thread.sleep(15000L);
                } catch (InterruptedException e) {
                    alerter.error(e);
                }

            }
        } while (failed && retryCount++ < 3);
    }

    /**
     * Requires setJobStopListener to have been called first.
     */
    private boolean isStopped() {
        return jobStopListener.isStopped();
    }

    /**
     * Retries doUnFreeze until it succeeds or the retries run out. Attempts run with retryCount 0
     * to 5, so there are up to six attempts with five 60-second waits. Cleanup runs whether or not
     * unfreezing succeeded, and a final failure is only logged, not thrown.
     */
    public void unFreeze(Credential credential) {

        int retryCount = 0;
        alerter.l7info("services.quiescing.unfreeze.started");

        boolean success;
        do {
            if (retryCount > 0) {
                alerter.l7info("services.quiescing.unfreeze.retry", retryCount);
            }

            success = doUnFreeze();

            if (success || retryCount == MAX_RETRY_COUNT)
                break;

            try {
                Thread.sleep(RETRY_DELAY);
            } catch (InterruptedException e) {
                // An interrupted wait restores the thread's interrupt flag, and the loop goes on
                // to the next attempt.
                Thread.currentThread().interrupt();
            }

        } while (++retryCount <= MAX_RETRY_COUNT);

        if (!success) {
            alerter.l7info("services.quiescing.unfreeze.failed");
        }

        cleanup();
    }

    /**
     * Takes the agent HostInfo from the AgentHolder stored as action state; with no holder,
     * hostInfo keeps its previous value.
     */
    public void init(JobObjectRunContext context) {
        AgentHolder holder = context.getActionState(AgentHolder.class);
        if (holder != null) {
            hostInfo = holder.getHostInfo();
        }
    }

    /**
     * Same as the JobObjectRunContext overload, for site recovery action items.
     */
    public void init(RunSiteRecoveryActionItemContext context) {
        AgentHolder holder = context.getActionState(AgentHolder.class);
        if (holder != null) {
            hostInfo = holder.getHostInfo();
        }
    }

    /**
     * A non-OK response returns false, which freeze turns into a general failure, and any
     * exception is wrapped in QuiescingServiceException.
     */
    private boolean createScript() throws QuiescingServiceException {
        try {
            ExecuteCommandResponse response = runCommandSync(CREATE_VSS_SCRIPT);
            alerter.l7info("services.quiescing.createscript.executed");
            return response.isOk();
        } catch (Exception e) {
            throw new QuiescingServiceException(e);
        }
    }

    /**
     * Returns whether the unfreeze script returned OK, and the post-thaw result does not change
     * it. An exception from either script, or an interrupted pause, yields false and so another
     * attempt in unFreeze.
     */
    private boolean doUnFreeze() {
        try {
            ExecuteCommandResponse response = runCommandSync(UNFREEZE_PATH);
            //short pause before the next script is run on the agent
            Thread.sleep(2000L);
            if (preFreezeRun) {
                postThaw();
            }
            return response.isOk();
        } catch (Exception e) {
            alerter.error(e);
            return false;
        }
    }

    /**
     * preFreezeRun records only a true OK, but the method also reports success for exit code
     * SCRIPT_NOT_FOUND. So a non-OK response with exit code 13 lets the freeze go on while leaving
     * preFreezeRun false, and post-thaw is not run later.
     */
    private boolean preFreeze() throws QuiescingServiceException {
        try {
            ExecuteCommandResponse response = runCommandSync(PRE_FREEZE_PATH);
            alerter.l7info("services.quiescing.prefreeze.executed");
            this.preFreezeRun = response.isOk();
            return response.isOk() || response.getExitCode() == SCRIPT_NOT_FOUND;
        } catch (Exception e) {
            throw new QuiescingServiceException(e);
        }
    }

    /**
     * Accepts an OK response or exit code SCRIPT_NOT_FOUND, and doUnFreeze ignores the returned
     * value.
     */
    private boolean postThaw() throws QuiescingServiceException {
        try {
            ExecuteCommandResponse response = runCommandSync(POST_THAW_PATH);
            alerter.l7info("services.quiescing.postthaw.executed");
            return response.isOk() || response.getExitCode() == SCRIPT_NOT_FOUND;
        } catch (Exception e) {
            throw new QuiescingServiceException(e);
        }
    }

    /**
     * Runs a script on the guest through the Windows agent and waits for its response.
     */
    private ExecuteCommandResponse runCommandSync(String scriptPath) throws Exception {
        alerter.l7info("services.quiescing.execute", scriptPath);
        ExecuteCommandResponse response = windowsAgentService.runCommand(hostInfo, scriptPath);
        return response;
    }

    /**
     * The agent writes the script's output into the pipe from a new thread while the caller reads
     * the returned end. A piped stream needs separate reader and writer threads, so the command
     * cannot run on the calling thread. Agent errors in that thread are only logged.
     */
    private InputStream runCommandAsync(String scriptPath) throws Exception {
        alerter.l7info("services.quiescing.execute", scriptPath);
        PipedInputStream pipedInputStream = new PipedInputStream();
        PipedOutputStream pipedOutputStream = new PipedOutputStream(pipedInputStream);

        AgentExecuteCommandRequest request = new AgentExecuteCommandRequest().setHostInfo(hostInfo).
                setScriptPath(scriptPath).setOutputStream(pipedOutputStream).setStopListener(null).
                setTimeout(null);

        Runnable runnable = () -> {
            try {
                windowsAgentService.runCommand(request);
            } catch (AgentServiceException e) {
                alerter.error(e);
            }
        };

        Thread thread = new Thread(runnable);
        thread.start();

        return pipedInputStream;
    }


    /**
     * Reads output line by line and logs each non-empty line. It returns true at the first line
     * containing START_SNAPSHOT or EXIT; for example, a line reading "exiting" also matches EXIT.
     * End of stream before such a line throws, and the stream is closed in every case.
     */
    private boolean waitForSnapshot(InputStream stream) throws QuiescingServiceException {
        try {
            BufferedReader reader = new BufferedReader(new InputStreamReader(stream));

            String line;

            do {
                line = reader.readLine();

                // script output goes to the dump alerter only
                if (line != null && !line.isEmpty())
                    alerterDump.l7info("services.quiescing.freeze.output", line);

                if (line == null)
                    throw new QuiescingServiceException(Lang.get("services.quiescing.failure.general"));

            } while (!line.contains(START_SNAPSHOT) && !line.contains(EXIT));

            return true;
        } catch (IOException e) {
            throw new QuiescingServiceException(e);
        } finally {
            try {
                stream.close();
            } catch (IOException e) {
                /*no-op*/
            }
        }
    }

    private String getSmbVssBaseFolder() {
        return MessageFormat.format(SMB_VSS_BASE_FOLDER_TEMPLATE, hostInfo.getHost());
    }

    /**
     * Must be called before freeze, which checks the listener between uploads.
     */
    @Override
    public void setJobStopListener(JobStopListener jobStopListener) {
        this.jobStopListener = jobStopListener;
    }
}
