/*
 * Converts paths of a mounted savepoint between the names the user sees, the uuids the session
 * uses and the paths on the machine, and drives recovery scripts on that machine. Path conversion
 * splits a path into parts, then asks the session's name resolver for the disk and partition uuids
 * and, for machine paths, for the partition's mount path. A script run follows a fixed order:
 * checkRunningScript marks the session busy, uploadScriptsWindows copies the scripts and the
 * request into an SMB folder, executeScript runs one through the agent and reads back its files,
 * and removeScriptsWindows deletes the folder and clears the mark. All SMB work goes through one
 * shared deployment service.
 */
package com.company.product.services.rts.util;

import com.company.product.api.constants.ApiConstants;
import com.company.product.api.plugin.features.itemrestore.call.util.FilesystemObjectNameResolver;
import com.company.product.api.plugin.features.transporter.call.ExecuteCommandResponse;
import com.company.product.api.plugin.features.transporter.model.TransporterHostInfo;
import com.company.product.api.plugin.features.virtualmount.call.VirtualMountOpenResult;
import com.company.product.api.plugin.features.virtualmount.model.VirtualMountDisk;
import com.company.product.api.plugin.features.virtualmount.model.VirtualMountPartition;
import com.company.product.api.plugin.misc.Credential;
import com.company.product.api.services.credential.dto.CredentialDto;
import com.company.product.api.services.recovery.data.CommonException;
import com.company.product.api.services.recovery.data.ExceptionCode;
import com.company.product.api.services.recovery.dto.OperationStatusDto;
import com.company.product.services.agent.AgentService;
import com.company.product.services.core.dao.GenericResolver;
import com.company.product.services.core.facade.DtoHelperService;
import com.company.product.services.deploy.smb.call.request.CreateFileRequest;
import com.company.product.services.deploy.smb.call.request.CreateFolderRequest;
import com.company.product.services.deploy.smb.call.request.DeleteFolderRequest;
import com.company.product.services.deploy.smb.call.request.DownloadFileRequest;
import com.company.product.services.deploy.smb.call.request.UploadFileRequest;
import com.company.product.services.deploy.smb.model.HostInfo;
import com.company.product.services.deploy.smb.services.SmbDeploymentService;
import com.company.product.services.deploy.smb.services.SmbDeploymentServiceException;
import com.company.product.services.deploy.smb.services.SmbDeploymentServiceImpl;
import com.company.product.services.flr.core.model.ItemRecoveryOperation;
import com.company.product.services.flr.core.model.OperationStatus;
import com.company.product.services.i18n.Lang;
import com.company.product.services.rts.rts.core.FilesystemObjectNameResolverImpl;
import com.company.product.services.rts.rts.core.RtsItemRecoveryService;
import com.company.product.services.rts.rts.core.RtsItemRecoveryServiceException;
import com.company.product.services.rts.rts.core.model.AgentSessionContext;
import com.company.product.services.rts.rts.core.model.VirtualMountSessionContext;
import com.company.product.services.util.logging.Alerter;
import com.company.product.utils.StreamUtils;
import com.company.product.utils.Utils;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Helpers of the recoveries that run through an agent: paths of a mounted savepoint, the script
 * files uploaded over SMB and run on the machine, and the sessions' operations.
 *
 * A session path names a disk and a partition by uuid and goes on inside the partition, e.g.
 * "/diskUuid/partitionUuid/Windows/NTDS". The user sees the same path with the disk and partition
 * names the session gave them, e.g. "/Disk 1/Partition 2/Windows/NTDS"; on the machine it is the
 * path below the partition's mount path, e.g. "E:\Windows\NTDS".
 */
public final class RtsUtils {

    /**
     * What a session path names, by the number of its parts.
     */
    public enum ITEM_TYPE {
        DISK,
        PARTITION,
        FILE
    }

    /**
     * One instance, created when the class loads and shared by every caller and thread; every SMB
     * upload, download, delete and empty-file creation in this class goes through it.
     */
    private static final SmbDeploymentService DEPLOYMENT_SERVICE = new SmbDeploymentServiceImpl();

    /**
     * Name of the empty file that createStopFile puts into the scripts' SMB folder.
     */
    private static final String STOP_FILE_NAME = "stop.signal";
    /**
     * Poll step and limit of checkRunningScript, in milliseconds; 30 minutes is 1,800,000 ms, or
     * 360 steps of 5 s.
     */
    private static final long SCRIPT_WAIT_STEP_MS = 5000L;
    private static final long SCRIPT_WAIT_TIMEOUT_MS = 30L * 60L * 1000L;

    private RtsUtils() {
    }

    /**
     * Backslashes count as slashes and empty parts are dropped, so "\Disk 1\\Part\" and "/Disk
     * 1/Part/" both give [Disk 1, Part], and a leading, trailing or doubled separator never yields
     * an empty part.
     */
    private static String[] split(String path) {
        return Arrays.stream(path.replace('\\', '/').split("/")).filter(part -> !part.isEmpty()).toArray(String[]::new);
    }

    /**
     * Only non-empty parts are counted: "/" and "/d1" give DISK, "/d1/p1" gives PARTITION, and
     * "/d1/p1/Windows" or anything deeper gives FILE.
     */
    public static ITEM_TYPE getItemType(String path) {
        int parts = split(path).length;
        return parts <= 1 ? ITEM_TYPE.DISK : parts == 2 ? ITEM_TYPE.PARTITION : ITEM_TYPE.FILE;
    }

    /**
     * Converts a path the user sees. With toMountPath false it becomes the session path; a disk or
     * partition name the resolver does not know is kept as it is, so session paths pass unchanged.
     * With toMountPath true it becomes the path on the machine, or null when the partition is not
     * mounted there.
     */
    public static String convertPath(String path, FilesystemObjectNameResolver resolver, boolean toMountPath) {
        if (path == null) {
            return null;
        }
        String[] parts = split(path);
        // Without a resolver, or with no parts at all as for "/", nothing can be resolved, so the
        // session path comes back as given and there is no machine path.
        if (resolver == null || parts.length == 0) {
            return toMountPath ? null : path;
        }
        String diskUuid = resolver.diskFromName(parts[0]);
        diskUuid = diskUuid == null ? parts[0] : diskUuid;
        // A disk by itself has no single mount path, so machine-path mode gives null here;
        // convertDisk lists the mount paths of a disk's partitions instead.
        if (parts.length == 1) {
            return toMountPath ? null : "/" + diskUuid;
        }
        // The partition name is looked up under the disk's name from parts[0], not under its uuid;
        // when the plain lookup finds nothing, the implementation's LVM lookup is tried before the
        // name is kept as it is.
        String partitionUuid = resolver.partitionFromName(parts[0], parts[1]);
        if (partitionUuid == null && resolver instanceof FilesystemObjectNameResolverImpl) {
            partitionUuid = ((FilesystemObjectNameResolverImpl) resolver).lvmPartitionFromName(parts[0], parts[1]);
        }
        partitionUuid = partitionUuid == null ? parts[1] : partitionUuid;
        // Everything after the disk and the partition, e.g. [Windows, NTDS]; it is empty for a
        // partition path, which then maps to the bare uuid pair or the bare mount path.
        List<String> rest = Arrays.asList(parts).subList(2, parts.length);
        if (!toMountPath) {
            // A leading slash is always added, so "Disk 1/Partition 2/Windows" without one still
            // becomes "/diskUuid/partitionUuid/Windows".
            StringBuilder result = new StringBuilder("/").append(diskUuid).append('/').append(partitionUuid);
            rest.forEach(part -> result.append('/').append(part));
            return result.toString();
        }
        // Only the resolver implementation knows mount paths; any other resolver gives null, which
        // reads as not mounted.
        String mountPath = resolver instanceof FilesystemObjectNameResolverImpl
                ? ((FilesystemObjectNameResolverImpl) resolver).getMountPathByDeviceUuid(diskUuid, partitionUuid) : null;
        return mountPath == null ? null : joinMountPath(mountPath, rest);
    }

    /**
     * The path on the machine of the agent session; fails when the partition is not mounted there.
     */
    public static String convertPath(AgentSessionContext context, String path) {
        String result = convertPath(path, getResolver(context), true);
        // Null covers a session without a resolver, a disk-only or empty path and an unmounted
        // partition alike; all of them fail as not mounted, with the given path in the message.
        if (result == null) {
            throw new CommonException(ExceptionCode.BAD_REQUEST, Lang.get("services.rts.error.path.not.mounted", path));
        }
        return result;
    }

    /**
     * A partition path has no rest, so this yields the partition's mount path itself.
     */
    public static String convertPartition(AgentSessionContext context, String path) {
        return convertPath(context, path);
    }

    /**
     * The mount paths of all the mounted partitions of the disk.
     */
    public static List<String> convertDisk(AgentSessionContext context, String path) {
        FilesystemObjectNameResolver resolver = getResolver(context);
        String[] parts = split(path);
        // The parallel uuid lists exist only on the resolver implementation; without it, or for an
        // empty path, the disk counts as not mounted.
        if (!(resolver instanceof FilesystemObjectNameResolverImpl) || parts.length == 0) {
            throw new CommonException(ExceptionCode.BAD_REQUEST, Lang.get("services.rts.error.path.not.mounted", path));
        }
        FilesystemObjectNameResolverImpl impl = (FilesystemObjectNameResolverImpl) resolver;
        String diskUuid = impl.diskFromName(parts[0]) == null ? parts[0] : impl.diskFromName(parts[0]);
        // The loop reads both lists by the same index, taking partitionUuids.get(i) as a partition
        // of diskUuids.get(i); entries with a null partition uuid are skipped.
        List<String> diskUuids = impl.getDiskNameUuids();
        List<String> partitionUuids = impl.getPartitionNameUuids();
        List<String> result = new ArrayList<>();
        for (int i = 0; i < diskUuids.size(); i++) {
            if (diskUuid.equals(diskUuids.get(i)) && partitionUuids.get(i) != null) {
                String mountPath = impl.getMountPathByDeviceUuid(diskUuid, partitionUuids.get(i));
                // Partitions with a null or empty mount path are left out, so the list may be
                // empty but is never null.
                if (mountPath != null && !mountPath.isEmpty()) {
                    result.add(mountPath);
                }
            }
        }
        return result;
    }

    /**
     * Null when the agent session has no virtual mount session; the conversions then treat every
     * path as not mounted.
     */
    private static FilesystemObjectNameResolver getResolver(AgentSessionContext context) {
        VirtualMountSessionContext virtualMountSessionContext = context.getVirtualMountSessionContext();
        return virtualMountSessionContext == null ? null : virtualMountSessionContext.getResolver();
    }

    private static String joinMountPath(String mountPath, List<String> rest) {
        // The separator follows the mount path: any backslash or a drive-letter start such as "E:"
        // means Windows. E.g. "E:" with [Windows, NTDS] gives "E:\Windows\NTDS", and "/mnt/p1"
        // with [etc] gives "/mnt/p1/etc".
        boolean windows = mountPath.contains("\\") || mountPath.matches("^[A-Za-z]:.*");
        String separator = windows ? "\\" : "/";
        StringBuilder result = new StringBuilder(mountPath);
        for (String part : rest) {
            // A separator is added only where one is missing, so "E:\" does not get it doubled; an
            // empty mount path gets no leading separator.
            if (result.length() > 0 && !result.toString().endsWith(separator)) {
                result.append(separator);
            }
            result.append(part);
        }
        return result.toString();
    }

    /**
     * The result of the mount of the session's disks, or null before they are mounted.
     */
    public static VirtualMountOpenResult findOpenOperationResult(VirtualMountSessionContext context) {
        // The first succeeded operation holding an open result wins, in the order of the
        // operations map's values; failed operations and operations with other results are passed
        // over.
        for (ItemRecoveryOperation operation : context.getOperations().values()) {
            if (operation.isSucceeded() && operation.getResult() instanceof VirtualMountOpenResult) {
                return (VirtualMountOpenResult) operation.getResult();
            }
        }
        return null;
    }

    /**
     * Null disk or partition arrays and partitions without a mount path are skipped, so the list
     * holds only mounted partitions and is empty, not null, when there are none.
     */
    public static List<String> getMountPaths(VirtualMountDisk[] disks) {
        List<String> result = new ArrayList<>();
        if (disks != null) {
            for (VirtualMountDisk disk : disks) {
                if (disk.getPartitions() != null) {
                    for (VirtualMountPartition partition : disk.getPartitions()) {
                        if (partition.getMountPath() != null && !partition.getMountPath().isEmpty()) {
                            result.add(partition.getMountPath());
                        }
                    }
                }
            }
        }
        return result;
    }

    public static List<String> getMountPaths(VirtualMountSessionContext context) {
        // A missing session, or one whose disks are not yet mounted, gives the immutable empty
        // list; otherwise the caller gets a new ArrayList.
        VirtualMountOpenResult result = context == null ? null : findOpenOperationResult(context);
        return result == null ? Collections.emptyList() : getMountPaths(result.getDisks());
    }

    public static List<String> getMountedPartitions(AgentSessionContext context) {
        return getMountPaths(context.getVirtualMountSessionContext());
    }

    /**
     * The mounted partitions' mount paths, each with the volume path it had on its source.
     */
    public static Map<String, String> getMountMapping(VirtualMountSessionContext context) {
        // LinkedHashMap keeps the disks' and partitions' order; a later partition with the same
        // mount path replaces the volume path of an earlier one.
        Map<String, String> result = new LinkedHashMap<>();
        VirtualMountOpenResult openResult = context == null ? null : findOpenOperationResult(context);
        if (openResult != null && openResult.getDisks() != null) {
            for (VirtualMountDisk disk : openResult.getDisks()) {
                if (disk.getPartitions() != null) {
                    for (VirtualMountPartition partition : disk.getPartitions()) {
                        // A partition is left out if either its mount path or its volume path is
                        // missing.
                        if (partition.getMountPath() != null && partition.getVolumePath() != null) {
                            result.put(partition.getMountPath(), partition.getVolumePath());
                        }
                    }
                }
            }
        }
        return result;
    }

    public static OperationStatusDto getOperationState(RtsItemRecoveryService service, String sessionUuid, String operationId)
            throws RtsItemRecoveryServiceException {
        OperationStatus status = service.getOperationState(sessionUuid, operationId);
        // When the service returns no status, the caller gets null instead of a DTO.
        if (status == null) {
            return null;
        }
        // The state is mapped to the API enum through DtoHelperService.convertTo; id, reason,
        // hint, progress and found are copied as they are.
        return new OperationStatusDto()
                .setId(status.getOperationId())
                .setState(DtoHelperService.convertTo(ApiConstants.RECOVERY_OPERATION_STATE.class, status.getState()))
                .setReason(status.getReason())
                .setReasonHint(status.getReasonHint())
                .setProgress(status.getProgress())
                .setFound(status.getFound());
    }

    /**
     * The credential of the request; a stored credential is read by its id.
     */
    public static Credential getCredential(GenericResolver gr, CredentialDto credentialDto) {
        // With an id, the stored credential's username and password are used and any given in the
        // DTO are ignored; without one, the DTO's own pair is used.
        if (credentialDto.getId() != null) {
            com.company.product.services.credential.core.model.Credential stored =
                    gr.get(com.company.product.services.credential.core.model.Credential.class, credentialDto.getId());
            return new Credential(null, stored.getUsername(), stored.getPassword());
        }
        return new Credential(null, credentialDto.getUsername(), credentialDto.getPassword());
    }

    /**
     * A domain account "DOMAIN\\user" is passed as "DOMAIN/user", as the scripts read it.
     */
    public static String convertUsername(String username) {
        // A null name stays null, and a name without backslashes passes unchanged.
        return username == null ? null : username.replace('\\', '/');
    }

    public static TransporterHostInfo createTransporterHostInfo(HostInfo hostInfo) {
        // The host goes into the first two positions, and the key and fingerprint are taken from
        // the host info; the other fields are left null or false.
        return new TransporterHostInfo(hostInfo.getHost(), hostInfo.getHost(), hostInfo.getPort(), null, null, null,
                hostInfo.getUsername(), hostInfo.getPassword(), null, hostInfo.getKey(), hostInfo.getFingerprint(), null, false);
    }

    /**
     * Waits while another script runs on the machine of the session, then marks one running.
     * Whoever gets here must clear the mark when the script has run.
     */
    public static void checkRunningScript(AgentSessionContext context, Alerter alerter) {
        long waited = 0;
        while (true) {
            // Test and set happen under the session lock, so two callers cannot both see the mark
            // clear and both claim it; the sleep is outside the lock, so others can test
            // meanwhile.
            synchronized (context.getLOCK()) {
                if (!context.isRunningScript()) {
                    context.setRunningScript(true);
                    return;
                }
            }
            // Checked only after a failed claim: with 5 s steps the call fails after 360 sleeps
            // without setting the mark, so it is then not the caller's to clear.
            if (waited >= SCRIPT_WAIT_TIMEOUT_MS) {
                throw new CommonException(ExceptionCode.DEFAULT, Lang.get("services.rts.error.script.running"));
            }
            alerter.l7info("services.rts.script.waiting", context.getUuid());
            Utils.sleepPeacefully(SCRIPT_WAIT_STEP_MS);
            waited += SCRIPT_WAIT_STEP_MS;
        }
    }

    /**
     * Uploads the scripts, and the JSON request when there is one, into the SMB folder, whose
     * pattern takes the host as {0}.
     */
    public static void uploadScriptsWindows(AgentSessionContext context, List<RecoveryScript> scripts, String smbFolder,
                                            ScriptRequest request) {
        HostInfo hostInfo = context.getHostInfo();
        // The pattern is filled with the host by MessageFormat, which treats single quotes as
        // quoting, so a literal quote in the pattern must be doubled; names are appended directly,
        // so the pattern must end with a separator.
        String smbPath = MessageFormat.format(smbFolder, hostInfo.getHost());
        try {
            // The folder is created before any upload; each script is read as a resource, with
            // backslashes in its file path turned into slashes for the lookup.
            DEPLOYMENT_SERVICE.createFolder(new CreateFolderRequest(hostInfo, smbPath));
            for (RecoveryScript script : scripts) {
                // try-with-resources closes each script stream even when its upload fails.
                try (InputStream stream = StreamUtils.getResourceAsStream(script.getFile().getPath().replace('\\', '/'))) {
                    DEPLOYMENT_SERVICE.uploadFile(new UploadFileRequest(hostInfo, smbPath + script.getName(), stream, null));
                }
            }
            if (request != null) {
                // The request is written as UTF-8 JSON under its own file name, next to the
                // scripts.
                byte[] json = request.toJson().getBytes(StandardCharsets.UTF_8);
                DEPLOYMENT_SERVICE.uploadFile(new UploadFileRequest(hostInfo, smbPath + request.getFileName(),
                        new ByteArrayInputStream(json), null));
            }
        } catch (CommonException e) {
            throw e;
        } catch (Throwable t) {
            throw new CommonException(ExceptionCode.DEFAULT, t);
        }
    }

    /**
     * Runs the script through the agent and reads back its protocol and JSON answer.
     */
    public static ExecuteScriptResponse executeScript(AgentService agentService, HostInfo hostInfo, RecoveryScript script,
                                                      String smbFolder, Alerter alerter) {
        String smbPath = MessageFormat.format(smbFolder, hostInfo.getHost());
        alerter.l7info("services.rts.script.execute", script.toString());
        ExecuteCommandResponse commandResponse;
        try {
            // Only the run itself is fatal: a failure here is wrapped before any file is read.
            commandResponse = agentService.runCommand(hostInfo, script.getCommandLine(), script.getParametersForScript());
        } catch (Throwable t) {
            throw new CommonException(ExceptionCode.DEFAULT, t);
        }
        // Both files are read after the command returns; either is null when its download fails or
        // returns nothing, and the command result is kept anyway.
        String protocol = downloadQuietly(hostInfo, smbPath + script.getProtocolFileName(), alerter);
        String response = downloadQuietly(hostInfo, smbPath + script.getResponseFileName(), alerter);
        return new ExecuteScriptResponse(protocol, response, commandResponse);
    }

    private static String downloadQuietly(HostInfo hostInfo, String path, Alerter alerter) {
        try {
            String[] texts = DEPLOYMENT_SERVICE.downloadFile(new DownloadFileRequest(hostInfo, new String[]{path}));
            // One path is asked for, so only the first text counts.
            return texts == null || texts.length == 0 ? null : texts[0];
        } catch (Throwable t) {
            // Logged, not thrown, so a missing protocol or answer file does not lose the command
            // result.
            alerter.error(t);
            return null;
        }
    }

    /**
     * Deletes the SMB folder of the scripts and clears the session's running mark.
     */
    public static void removeScriptsWindows(AgentSessionContext context, String smbFolder, Alerter alerter) {
        try {
            HostInfo hostInfo = context.getHostInfo();
            DEPLOYMENT_SERVICE.deleteFolder(new DeleteFolderRequest(hostInfo, MessageFormat.format(smbFolder, hostInfo.getHost())));
        } catch (Throwable t) {
            alerter.error(t);
        } finally {
            // Cleared in finally, so a failed delete still frees the session; this ends the mark
            // that checkRunningScript set.
            context.setRunningScript(false);
        }
    }

    /**
     * A running script that finds the stop signal in its folder ends early.
     */
    public static void createStopFile(HostInfo hostInfo, String smbFolder) throws SmbDeploymentServiceException {
        // The stop file goes into the folder from the same pattern; unlike the other SMB calls
        // here, a failure reaches the caller as SmbDeploymentServiceException.
        DEPLOYMENT_SERVICE.createEmptyFile(new CreateFileRequest(hostInfo, MessageFormat.format(smbFolder, hostInfo.getHost()) + STOP_FILE_NAME));
    }
}
