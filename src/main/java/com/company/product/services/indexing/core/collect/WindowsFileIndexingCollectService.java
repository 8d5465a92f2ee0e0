/*
 * Collects the disk volumes of a Windows virtual machine for file indexing and cleans up
 * afterwards, driving the guest through the ScriptExecution carried by each request. prepare calls
 * prepareCollectActionWindows, which uploads the listing batch and PowerShell scripts from the
 * classpath into an indexing folder under the guest temp path, runs them, and parses the
 * downloaded log into one volume per disk. On success, getSystemFolders then attaches the folders
 * to skip to every volume. cleanup runs doCleanupWindows, which works in the same folder: it kills
 * a process whose id is read from the cleanup log, runs the cleanup scripts and deletes the
 * folder.
 */
package com.company.product.services.indexing.core.collect;

import com.company.product.services.core.model.Identifiable;
import com.company.product.services.core.progress.StopListener;
import com.company.product.services.deploy.smb.services.SmbDeploymentServiceException;
import com.company.product.services.deploy.ssh.exception.AuthenticationMethodFailed;
import com.company.product.services.deploy.ssh.exception.InvalidCredentialsException;
import com.company.product.services.hypervisor.interfaces.VirtualMachine;
import com.company.product.services.i18n.Lang;
import com.company.product.services.indexing.core.call.CleanupRequest;
import com.company.product.services.indexing.core.call.PrepareRequest;
import com.company.product.services.indexing.core.call.PrepareResponse;
import com.company.product.services.indexing.core.dto.FileIndexingDiskVolumeInfoDto;
import com.company.product.services.job.run.processing.action.jobObject.scriptExecution.ServiceConfigurationException;
import com.company.product.services.job.run.processing.service.scriptExecution.ScriptExecution;
import com.company.product.services.util.logging.Alerter;
import com.company.product.services.util.logging.Options;
import com.company.product.utils.StreamUtils;

import java.io.InputStream;
import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.logging.log4j.util.Strings;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Service;

@Service
public class WindowsFileIndexingCollectService {

    /**
     * Receives all info lines and errors; the qualifier selects the bean named AlerterMain.
     */
    @Autowired
    @Qualifier("AlerterMain")
    private Alerter alerter;

    private static final String RESOURCE_BASE_FOLDER = "scripting/indexing/";

    /**
     * The process id read from the cleanup log is appended, giving for example taskkill /f /pid
     * 1234, which force-stops that process in the guest.
     */
    private static final String TASK_KILL = "taskkill /f /pid ";

    /**
     * Appended to the trimmed guest temp path, so a temp path of C:\Temp becomes
     * C:\Temp\vendor_indexing\ and file names follow the trailing backslash directly.
     */
    private static final String INDEXING_FOLDER = "\\vendor_indexing\\";
    private static final String LIST_DISK_PS1 = "listlabeldisk.ps1";
    private static final String LIST_DISK_BAT = "listlabeldisk.bat";
    private static final String LIST_DISK_LOG = "listlabeldisk.log";

    /**
     * Classpath locations under RESOURCE_BASE_FOLDER, read through StreamUtils and written into
     * the guest folder under the bare file names.
     */
    private static final String LIST_DISK_PS1_RESOURCE = RESOURCE_BASE_FOLDER + LIST_DISK_PS1;
    private static final String LIST_DISK_BAT_RESOURCE = RESOURCE_BASE_FOLDER + LIST_DISK_BAT;

    private static final String CLEANUP_PS1 = "cleanup.ps1";
    private static final String CLEANUP_BAT = "cleanup.bat";
    private static final String CLEANUP_LOG = "cleanup.log";

    private static final String CLEANUP_PS1_RESOURCE = RESOURCE_BASE_FOLDER + CLEANUP_PS1;
    private static final String CLEANUP_BAT_RESOURCE = RESOURCE_BASE_FOLDER + CLEANUP_BAT;

    /**
     * Always part of the skip list, even when the guest environment cannot be read; they carry no
     * drive letter, matching the stripped environment values.
     */
    private static final List<String> DEFAULT_WINDOWS_SYSTEM_FOLDERS = Arrays.asList(
            "Program Files", "Program Files (x86)", "Windows", "System Volume Information"
    );

    /**
     * Read in the guest; each value is expected to start with a drive prefix such as C:\ that
     * removeDiskLetterFromThePaths strips.
     */
    private static final String[] WINDOWS_ENVIRONMENT_VARIABLE_NAMES = {
            "ProgramFiles", "ProgramFiles(x86)", "ProgramW6432",
            "windir", "TEMP", "TMP"
    };

    // groups: interface type, drive letter, SCSI id, device id
    private static final String PATTERN_GET_DISK_INFO = "InterfaceType=(.*);.*DriveLetter=(.?);.*=(\\d+?:\\d+?:\\d+?:\\d+);.*DeviceId=(.*)\\\\}";
    /**
     * Compared with the interface type from the log; only disks of exactly this type are checked
     * against the skipped SCSI ids.
     */
    private static final String DISK_TYPE_SCSI = "SCSI";

    //common
    private static final String ACTION_NAME = Lang.get("services.file.indexing.collect.title");

    /**
     * Returns a failed response instead of throwing for any Exception: the listed remote,
     * configuration, deployment and credential exceptions go to ScriptExecution.processException
     * with ACTION_NAME, anything else is only logged. Upload failures in
     * prepareCollectActionWindows are wrapped in a plain Exception and so take the second path.
     */
    public PrepareResponse prepare(PrepareRequest request) throws Exception {

        VirtualMachine vm = request.getVm();

        try {
            alerter.l7info(Options.prefixedBy(vm), "services.file.indexing.prepare.run");

            PrepareResponse result = prepareCollectActionWindows(request);

            // System folders are read from the guest only when the listing succeeded, and the one
            // list built here is passed to every volume.
            if (!result.isFailed()) {
                List<String> skippedFolders = getSystemFolders(request);
                for (FileIndexingDiskVolumeInfoDto disk : result.getDiskVolumeInfo()) {
                    disk.setSkippedFolders(skippedFolders);
                }
            }

            return result;
        } catch (RemoteException | ServiceConfigurationException | SmbDeploymentServiceException | AuthenticationMethodFailed |
                InvalidCredentialsException ex) {
            request.getScriptExecution().processException(vm, ex, ACTION_NAME);
            return PrepareResponse.failed(ex);
        } catch (Exception ex) {
            alerter.error(ex);
            return PrepareResponse.failed(ex);
        }
    }

    /**
     * Logs the start and delegates; doCleanupWindows logs any Exception itself instead of passing
     * it up.
     */
    public void cleanup(CleanupRequest request) {
        alerter.l7info(Options.prefixedBy(request.getVm()), "services.file.indexing.run.cleanup.vm");
        doCleanupWindows(request);
    }

    private List<String> getSystemFolders(PrepareRequest request) {
        ScriptExecution scriptExecution = request.getScriptExecution();
        // Stays empty if reading the variables throws, so the result then holds only the default
        // folders.
        String[] variables = new String[0];

        try {
            variables = scriptExecution.readEnvironmentVariableInGuest(request.getVm(), request.getCredential(), WINDOWS_ENVIRONMENT_VARIABLE_NAMES, null);
        } catch (Exception ex) {
            alerter.error(ex);
        }

        return removeDiskLetterFromThePaths(variables);
    }

    /**
     * Keeps the defaults first and appends each value from index 3 on, skipping duplicates. For
     * example C:\Windows becomes Windows and is not added again, while C:\Program Files\App
     * becomes Program Files\App and is added. Values shorter than three characters are dropped;
     * one of exactly three, such as C:\, yields an empty name.
     */
    private List<String> removeDiskLetterFromThePaths(String[] variables) {
        final int systemFolderNameIndex = 3;
        List<String> result = new ArrayList<>(DEFAULT_WINDOWS_SYSTEM_FOLDERS);
        Arrays.stream(variables)
                .filter(variable -> variable.length() >= systemFolderNameIndex)
                .forEach(variable -> {
                    String systemFolderName = variable.substring(systemFolderNameIndex);
                    if (!result.contains(systemFolderName)) result.add(systemFolderName);
                });

        return result;
    }

    private void doCleanupWindows(CleanupRequest request) {
        VirtualMachine vm = request.getVm();
        Identifiable credential = request.getCredential();
        StopListener stopListener = request.getStopListener();

        try {
            ScriptExecution scriptExecution = request.getScriptExecution();

            // Builds the same indexing folder path as prepareCollectActionWindows, so the folder
            // deleted at the end is the one prepare created.
            String baseFolder = scriptExecution.getTempPathInGuest(vm, credential, stopListener);
            String targetWinBaseFolder = baseFolder.trim().concat(INDEXING_FOLDER);

            String processId = null;
            try {
                // The contents of cleanup.log are used as a process id; if the download throws,
                // processId stays null and no process is killed.
                processId = scriptExecution.downloadFile(vm, credential, targetWinBaseFolder + CLEANUP_LOG);
            } catch (Throwable e){
            }

            if (!Strings.isEmpty(processId)) {
                String programPath = TASK_KILL + processId;
                // The taskkill exit code is only logged; a non-zero result does not stop the
                // cleanup.
                Integer exitCode = scriptExecution.startProgramInGuest(vm, credential, programPath, "", stopListener);
                alerter.l7info(Options.prefixedBy(vm), "services.file.indexing.kill.process.action", exitCode, processId);
            }

            // An upload failure is rethrown with a localized message and ends the cleanup in the
            // outer catch, so the script is not run and the folder is not deleted.
            try (InputStream stream = StreamUtils.getResourceAsStream(CLEANUP_BAT_RESOURCE)) {
                scriptExecution.uploadFile(vm, credential, stream, targetWinBaseFolder + CLEANUP_BAT);
            } catch (Exception e) {
                throw new Exception(Lang.get("services.file.indexing.cleanup.error.upload.cleanup.bat"), e);
            }

            try (InputStream stream = StreamUtils.getResourceAsStream(CLEANUP_PS1_RESOURCE)) {
                scriptExecution.uploadFile(vm, credential, stream, targetWinBaseFolder + CLEANUP_PS1);
            } catch (Exception e) {
                throw new Exception(Lang.get("services.file.indexing.cleanup.error.upload.cleanup.ps1"), e);
            }

            // Runs only after both scripts are in place; its exit code is logged but not checked
            // before the folder is deleted.
            Integer exitCode = scriptExecution.startProgramInGuest(vm, credential, targetWinBaseFolder + CLEANUP_BAT, "", stopListener);
            alerter.l7info(Options.prefixedBy(vm), "services.file.indexing.cleanup.action", exitCode);

            // Deleting the indexing folder last removes the uploaded scripts and logs together.
            scriptExecution.deleteFolder(vm, credential, targetWinBaseFolder);
        } catch (Exception e) {
            alerter.error(e);
        }
    }

    /**
     * If any of the steps in this method fail, then the indexing process is considered failed and terminates
     *
     * @param request includes VM, credential, stopListener
     * @return the collected disk volumes, or a failed response
     */
    private PrepareResponse prepareCollectActionWindows(PrepareRequest request) throws Exception {
        String targetWinBaseFolder = "";
        VirtualMachine vm = request.getVm();
        Identifiable credential = request.getCredential();
        StopListener stopListener = request.getStopListener();

        //Here is the plan
        //1. creates a temporary folder in the guest
        //2. uploads 2 files: listlabeldisk.ps1 (PowerShell script that lists the disks and saves them to a log file) and listlabeldisk.bat which is executed
        //3. downloads the log file from the vm and parses it

        ScriptExecution scriptExecution = request.getScriptExecution();

        targetWinBaseFolder = scriptExecution.getTempPathInGuest(vm, credential, stopListener);

        // An empty temp path gives a failed response rather than an exception, so prepare returns
        // it without calling processException.
        if (Strings.isEmpty(targetWinBaseFolder)) {
            String reason = Lang.get("services.file.indexing.error.get.temp.folder", vm.getName());
            alerter.error(reason);
            return PrepareResponse.failed(reason);
        }

        targetWinBaseFolder = targetWinBaseFolder.trim().concat(INDEXING_FOLDER);
        scriptExecution.createFolder(vm, credential, targetWinBaseFolder);

        try (InputStream stream = StreamUtils.getResourceAsStream(LIST_DISK_BAT_RESOURCE)) {
            scriptExecution.uploadFile(vm, credential, stream, targetWinBaseFolder + LIST_DISK_BAT);
        } catch (Exception e) {
            throw new Exception(Lang.get("services.file.indexing.error.upload.list.disk.bat"), e);
        }

        try (InputStream stream = StreamUtils.getResourceAsStream(LIST_DISK_PS1_RESOURCE)) {
            scriptExecution.uploadFile(vm, credential, stream, targetWinBaseFolder + LIST_DISK_PS1);
        } catch (Exception e) {
            throw new Exception(Lang.get("services.file.indexing.error.upload.list.disk.ps1"), e);
        }

        // The exit code is only logged later; success is judged by whether the log has content.
        Integer exitCode = scriptExecution.startProgramInGuest(vm, credential, targetWinBaseFolder + LIST_DISK_BAT, "", stopListener);


        String listDiskInfo = null;
        try {
            // A download that throws leaves listDiskInfo null and takes the same failed path as an
            // empty log.
            listDiskInfo = scriptExecution.downloadFile(vm, credential, targetWinBaseFolder + LIST_DISK_LOG);
        } catch (Throwable e){
        }

        if (Strings.isEmpty(listDiskInfo)) {
            String reason = Lang.get("services.file.indexing.error.get.drives", vm.getName());
            alerter.error(reason);
            return PrepareResponse.failed(reason);
        }

        alerter.l7info("services.file.indexing.list.label.disk.action", exitCode, listDiskInfo);

        //one line per disk; skipped SCSI disks are left out
        List<String> skippedScsiIdList = request.getSkippedScsiIdList();
        // Splitting on CRLF or LF accepts either line ending; trimming first drops whitespace
        // around the whole log.
        String[] disksInfo = listDiskInfo.trim().split("\r\n|\n");
        List<FileIndexingDiskVolumeInfoDto> volumeInfoPack = new ArrayList<>();
        for (String diskInfo:disksInfo) {
            if(!Strings.isEmpty(diskInfo)){
                Pattern patternGetDiskInfo = Pattern.compile(PATTERN_GET_DISK_INFO);
                Matcher matcher = patternGetDiskInfo.matcher(diskInfo);
                // Lines the pattern does not match are skipped. For a line such as
                // InterfaceType=SCSI;DriveLetter=D;Address=0:0:1:0;DeviceId=abc\} the groups are
                // SCSI, D, 0:0:1:0 and abc; since group 2 is .? a line with no letter gives an
                // empty one.
                if (matcher.find()) {
                    String interfaceType = matcher.group(1);
                    String driveLabel = matcher.group(2);
                    String scsiId = matcher.group(3);
                    String deviceId = matcher.group(4);
                    // Non-SCSI disks are always kept without consulting the skip list; a SCSI disk
                    // is kept only when its id is absent from it. With a skip list holding
                    // 0:0:1:0, the SCSI disk in the example above is left out.
                    if(!interfaceType.equals(DISK_TYPE_SCSI) || !skippedScsiIdList.contains(scsiId)) {
                        // Each volume gets a fresh random UUID, so ids differ between prepare
                        // calls for the same disk; the letter is stored as a label such as D:\,
                        // the drive letter field stays null and the device id becomes the drive
                        // UUID.
                        FileIndexingDiskVolumeInfoDto infoDto = new FileIndexingDiskVolumeInfoDto()
                                .setUuid(UUID.randomUUID().toString())
                                .setDriveLabel(driveLabel + ":\\")
                                .setDriveLetter(null)
                                .setDriveUuid(deviceId);

                        volumeInfoPack.add(infoDto);
                    }
                }
            }
        }

        // An empty list is still a success when no line matched or every disk was skipped.
        return PrepareResponse.success(volumeInfoPack);
    }


}
