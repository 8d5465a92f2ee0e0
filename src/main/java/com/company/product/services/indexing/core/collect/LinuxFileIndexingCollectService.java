/*
 * Prepares and cleans up file indexing on a Linux virtual machine over SSH. Prepare connects with
 * the request's credential and makes sure the login owns a working folder under /tmp. It uploads
 * and runs a disk listing script, downloads indexing.log as that script's output, and turns it
 * into one volume description per mounted partition, grouped by disk. When SCSI ids to skip are
 * given, a second hypervisor-specific script maps device paths to SCSI ids so that whole disks can
 * be left out. Cleanup reconnects, kills the process named in the folder's pid file, deletes
 * FileSystemUuid* entries at every mounted /dev root and removes the folder.
 */
package com.company.product.services.indexing.core.collect;

import ch.ethz.ssh2.Connection;

import com.company.product.constants.CommonConstants;
import com.company.product.services.core.exceptions.FeatureNotSupportedException;
import com.company.product.services.core.model.Identifiable;
import com.company.product.services.credential.core.model.Credential;
import com.company.product.services.deploy.core.dto.EntranceCredentials;
import com.company.product.services.deploy.core.dto.LinuxPkiCredentials;
import com.company.product.services.deploy.core.dto.UsernamePasswordCredentials;
import com.company.product.services.deploy.ssh.RemoteConsoleCommunicationService;
import com.company.product.services.deploy.ssh.SshCommunicationServiceImpl;
import com.company.product.services.deploy.ssh.call.ConnectRequest;
import com.company.product.services.deploy.ssh.call.DownloadRequest;
import com.company.product.services.deploy.ssh.call.ExecuteRequest;
import com.company.product.services.deploy.ssh.call.ExecuteResponse;
import com.company.product.services.deploy.ssh.call.UploadStreamRequest;
import com.company.product.services.deploy.ssh.dto.SshConnectionInfo;
import com.company.product.services.hypervisor.interfaces.VirtualMachine;
import com.company.product.services.i18n.Lang;
import com.company.product.services.indexing.core.call.CleanupRequest;
import com.company.product.services.indexing.core.call.PrepareRequest;
import com.company.product.services.indexing.core.call.PrepareResponse;
import com.company.product.services.indexing.core.dto.DriveInfoDto;
import com.company.product.services.indexing.core.dto.FileIndexingDiskVolumeInfoDto;
import com.company.product.services.util.logging.Alerter;
import com.company.product.services.util.logging.Options;
import com.company.product.utils.StreamUtils;
import com.company.product.utils.StringUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.logging.log4j.util.Strings;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Service;

@Service
public class LinuxFileIndexingCollectService {

    @Autowired
    @Qualifier("AlerterMain")
    private Alerter alerter;

    @Autowired
    @Qualifier("AlerterDump")
    private Alerter alerterDump;

    /**
     * Set as the read timeout on both the prepare and the cleanup session. The product is 600000.
     */
    private static final int DEFAULT_READ_TIMEOUT = 10 * 60 * 1000;

    private static final String GRANT_700_PERMISSION = "chmod 700 ";
    private static final String GRANT_755_PERMISSION = "chmod 755 ";
    private static final String TRANSPORTER_SCRIPT_CREATE_FOLDER = "mkdir -p ";

    /**
     * Prints the mount target of each df entry whose source starts with /dev, one per line.
     * Cleanup uses these as the roots to clear.
     */
    private static final String INDEXING_COMMAND = "df -h --output=source,target | grep ^'/dev' | awk '{print $2}'";
    private static final String RM_COMMAND = "rm -rf ";
    private static final String KILL_COMMAND = "kill -9 ";
    private static final String CAT_COMMAND = "cat ";
    private static final String DISK_PREFIX = "/dev/";
    private static final String ROOT_MOUNT_POINT = "/";
    /**
     * Group 1 takes the word after block/. Group 2 takes the last run of four digit groups, joined
     * by optional colons, that follows a slash. For example, block/sdb/x/0:0:1:0 gives sdb and
     * 0:0:1:0.
     */
    private static final String PATTER_GET_SCSI_DISK = "block/(\\w+).+/(\\d+:?\\d+:?\\d+:?\\d+)";
    private static final String TYPE_DISK = "disk";
    /**
     * These are column positions in the whitespace-split rows of the label log. Column 0 is the
     * device name and column 1 its type, and a row with fewer than DISK_LENGTH columns names the
     * root device.
     */
    private static final int DRIVE_LETTER_INDEX = 0;
    private static final int TYPE_INDEX = 1;
    private static final int ROOT_MOUNT_POINT_INDEX = 0;
    private static final int DISK_LENGTH = 2;

    private static final String SCSI_ID_SEPARATOR = ":";
    private static final int SCSI_PORT_INDEX = 0;
    private static final int SCSI_BUS_INDEX = 1;
    private static final int SCSI_TARGET_ID_INDEX = 2;
    private static final int SCSI_LOGICAL_UNIT_INDEX = 3;
    /**
     * A first SCSI number at or above this value is lowered by it. Bus info scsi@32:0.1.0 becomes
     * 32:0:1:0 and then 0:0:1:0.
     */
    private static final int UBUNTU_SCSI_PORT_DEFAULT = 32;

    /**
     * A description line sets the current device type. Bus info and logical name lines are read
     * only while that type is SCSI Disk.
     */
    private static final String DISK_DESCRIPTION = "description:";
    private static final String DISK_BUS_INFO = "bus info: scsi@";
    private static final String DISK_LOGICAL_NAME = "logical name:";
    private static final String DISK_TYPE_SCSI = "SCSI Disk";
    /**
     * Lines holding either header are skipped when the label log is parsed.
     */
    private static final String ROOT_MOUNT_POINT_HEADER = "Root mount point";
    private static final String LIST_DISK_HEADER = "List disk";
    /**
     * Removed from the root device name so that it can be matched against the bare names in later
     * rows.
     */
    private static final String LVM_SUFFIX = "mapper/";

    private static final String RESOURCE_BASE_FOLDER = "scripting/indexing/";
    /**
     * Both scripts, their log and the pid file live here, and cleanup removes the folder as its
     * last step.
     */
    private static final String TARGET_LINUX_BASE_FOLDER = "/tmp/indexing/";
    /**
     * Lets the command after it run only when the working folder belongs to the login, so that a folder another
     * account made in /tmp is not used.
     */
    private static final String OWN_FOLDER_CHECK = "test -O " + TARGET_LINUX_BASE_FOLDER + " && ";

    /**
     * Name of the remote log read after each script run, also used as the suffix of the local temp
     * copy.
     */
    private static final String INDEXING_LOG = "indexing.log";
    private static final String LIST_DISK_SH = "listlabeldisk.sh";
    private static final String LIST_LOCATION_DISK_SH = "listlocationdisk.sh";
    private static final String LIST_DISK_SH_RESOURCE = RESOURCE_BASE_FOLDER + LIST_DISK_SH;

    /**
     * Given to every volume of a successful Linux prepare as folders to skip.
     */
    private static final List<String> DEFAULT_LINUX_SYSTEM_FOLDERS = Arrays
            .asList("boot", "dev", "cdrom", "media", "proc", "run", "selinux", "tmp", "sys");

    /**
     * Any exception is logged and returned as a failed response that carries the cause's message
     * when there is one, so callers get no exception from this method.
     */
    public PrepareResponse prepare(PrepareRequest request) throws Exception{

        VirtualMachine vm = request.getVm();
        Identifiable credential = request.getCredential();
        CommonConstants.HvType hvType = request.getHvType();
        List<String> skippedScsiIdList = request.getSkippedScsiIdList();

        try {
            alerter.l7info(Options.prefixedBy(vm), "services.file.indexing.prepare.run");
            PrepareResponse result = prepareCollectActionLinux(vm, credential, hvType, skippedScsiIdList);

            // Add default skipped folders
            if (!result.isFailed()) {
                // Only successful results carry a volume list, since failed ones have it null,
                // which is why the failure check comes first.
                for (FileIndexingDiskVolumeInfoDto disk : result.getDiskVolumeInfo()) {
                    disk.setSkippedFolders(DEFAULT_LINUX_SYSTEM_FOLDERS);
                }
            }

            return result;
        }
        catch(Exception ex){
            alerter.error(ex);
            return PrepareResponse.failed(ex);
        }
    }

    public void cleanup(CleanupRequest request) {
        alerter.l7info(Options.prefixedBy(request.getVm()), "services.file.indexing.run.cleanup.vm");
        doCleanupLinux(request);
    }

    /**
     * Cleanup is best effort. The first exception is logged and ends the remaining steps, and the
     * finally block closes the connection whenever one was opened.
     */
    private void doCleanupLinux(CleanupRequest request) {
        Connection connection = null;
        try {
            SshConnectionInfo connectionInfo = getSshConnectionInfo(request.getVm(), (Credential) request.getCredential())
                    .setReadTimeout(DEFAULT_READ_TIMEOUT);
            ConnectRequest connectRequest = new ConnectRequest(connectionInfo);

            RemoteConsoleCommunicationService ssh = new SshCommunicationServiceImpl(alerterDump.getLogger(),
                    alerterDump.getLogger());
            connection = ssh.connectToSsh(connectRequest);

            ExecuteRequest.Builder execBuilder = new ExecuteRequest.Builder().setConnection(connection);
            ssh.configureBuilder(connectionInfo, execBuilder);

            // The pid file is read only when the folder belongs to the login. Otherwise test -O
            // fails, the response is not a success and no kill is sent.
            ExecuteResponse executeResponse = ssh.execCmd(execBuilder.reset()
                    .setUseCommandWrap(false)
                    .build(OWN_FOLDER_CHECK + CAT_COMMAND + TARGET_LINUX_BASE_FOLDER + "pid.file"));
            // The trimmed output goes straight into kill -9, so it must hold only the process id.
            String processId = executeResponse.getResult().trim();

            if (executeResponse.isSuccess()) {
                ssh.execCmd(execBuilder.reset()
                        .setUseCommandWrap(false)
                        .build(KILL_COMMAND + processId));
            }

            // Get existing disk
            String command = INDEXING_COMMAND;
            executeResponse = ssh.execCmd(execBuilder.reset().setUseCommandWrap(false).build(command));
            String[] drives = executeResponse.getResult().trim().split("\n");

            for (String drive : drives) {
                // Each @@ in a target becomes a space before the path is used.
                drive = drive.trim().replaceAll("@@", " ");
                // Only the bare root / takes the first form, so the command removes
                // /FileSystemUuid* rather than //FileSystemUuid*. A target of /data gives rm -rf
                // /data/FileSystemUuid*.
                if (drive.startsWith(ROOT_MOUNT_POINT) && drive.length() == 1)
                    command = RM_COMMAND + drive + "FileSystemUuid" + "*";
                else
                    command = RM_COMMAND + drive + ROOT_MOUNT_POINT + "FileSystemUuid" + "*";
                ssh.execCmd(execBuilder.reset().setUseCommandWrap(false).build(command));
            }

            // The folder is removed last, after the pid file inside it has been read.
            ssh.execCmd(execBuilder.reset().setUseCommandWrap(false).build(RM_COMMAND + TARGET_LINUX_BASE_FOLDER));
        } catch (Exception e) {
            alerter.error(e);
            return;
        } finally {
            if (connection != null)
                try {
                    connection.close();
                } catch (Throwable t) {
                    alerter.error(t);
                }
        }
    }

    /**
     * Steps: create the working folder for the login alone, upload and run the disk script,
     * optionally map disks to SCSI ids, then build one volume per mounted partition. Every failure
     * returns a failed response instead of throwing.
     */
    private PrepareResponse prepareCollectActionLinux(Identifiable vm, Identifiable credential,
            CommonConstants.HvType hvType, List<String> skippedScsiIdList) {
        Connection connection = null;
        try {
            // The login method and address come from getSshConnectionInfo. A credential that is
            // not a Credential fails the cast and ends in the catch below.
            SshConnectionInfo connectionInfo = getSshConnectionInfo((VirtualMachine) vm, (Credential) credential)
                    .setReadTimeout(DEFAULT_READ_TIMEOUT);
            ConnectRequest connectRequest = new ConnectRequest(connectionInfo);

            RemoteConsoleCommunicationService ssh = new SshCommunicationServiceImpl(alerterDump.getLogger(),
                    alerterDump.getLogger());
            connection = ssh.connectToSsh(connectRequest);

            ExecuteRequest.Builder execBuilder = new ExecuteRequest.Builder().setConnection(connection);
            ssh.configureBuilder(connectionInfo, execBuilder);

            // The folder must exist and be writable before the uploads and script runs below.
            // Otherwise the scripts cannot be placed there. Only the login may write there, so
            // that no other account can swap the scripts before they run.
            ssh.execCmd(execBuilder.reset().setUseCommandWrap(false)
                    .build(TRANSPORTER_SCRIPT_CREATE_FOLDER + TARGET_LINUX_BASE_FOLDER));
            // mkdir -p also succeeds when another account made the folder. This guarded chmod is
            // what detects such a folder and stops before any upload.
            if (ssh.execCmd(execBuilder.reset().setUseCommandWrap(false)
                    .build(OWN_FOLDER_CHECK + GRANT_700_PERMISSION + TARGET_LINUX_BASE_FOLDER)).isFailure()) {
                return PrepareResponse.failed(Lang.get("services.file.indexing.error.foreign.folder", TARGET_LINUX_BASE_FOLDER));
            }

            UploadStreamRequest uploadRequest = new UploadStreamRequest()
                    .setStream(StreamUtils.getResourceAsStream(LIST_DISK_SH_RESOURCE))
                    .setUploadPath(TARGET_LINUX_BASE_FOLDER).setConnection(connection).setFileName(LIST_DISK_SH);
            ssh.uploadStream(uploadRequest);

            ssh.execCmd(execBuilder.reset().setUseCommandWrap(false)
                    .build(GRANT_755_PERMISSION + TARGET_LINUX_BASE_FOLDER + LIST_DISK_SH));

            // Run script get log table disk
            ExecuteResponse executeResponse = ssh.execCmd(execBuilder.reset().setUseCommandWrap(true)
                    .build("bash " + TARGET_LINUX_BASE_FOLDER + LIST_DISK_SH));
            // The label data comes from the downloaded indexing.log, not from the command output.
            // getLinuxLog gives null when that download fails.
            String diskLabelLog = getLinuxLog(connection, ssh);

            alerter.l7info("services.file.indexing.collect.action", executeResponse.getExitCode(),
                    diskLabelLog == null ? 0 : diskLabelLog.length(), diskLabelLog);
            // A null or empty log counts as failure even when the exit code shows success.
            if (executeResponse.isFailure() || Strings.isEmpty(diskLabelLog)) {
                String reason = Lang.get("services.file.indexing.execute.list.drives.failed.log",
                        executeResponse.getExitCode(), executeResponse.getResult());
                alerter.info(reason);
                return PrepareResponse.failed(
                        Lang.get("services.file.indexing.execute.list.drives.failed", executeResponse.getResult()));
            }

            // Keys are bare device names such as sda, and DISK_PREFIX is added when volumes are
            // built.
            Map<String, List<DriveInfoDto>> disksLabel = getDiskLabel(diskLabelLog);

            Map<String, String> scsiDisks = null;

            // The second script runs only when there are SCSI ids to skip. Otherwise scsiDisks
            // stays null and no disk is filtered out.
            if (!skippedScsiIdList.isEmpty()) {
                // Upload shell script get scsi id of disks
                UploadStreamRequest uploadDiskLocationRequest = new UploadStreamRequest()
                        .setStream(StreamUtils.getResourceAsStream(
                                RESOURCE_BASE_FOLDER + hvType.toString().toLowerCase() + "/" + LIST_LOCATION_DISK_SH))
                        .setUploadPath(TARGET_LINUX_BASE_FOLDER).setConnection(connection)
                        .setFileName(LIST_LOCATION_DISK_SH);
                // The resource subfolder is the lower-cased hypervisor type, so VMWARE reads
                // scripting/indexing/vmware/listlocationdisk.sh.
                ssh.uploadStream(uploadDiskLocationRequest);

                ssh.execCmd(execBuilder.reset().setUseCommandWrap(false)
                        .build(GRANT_755_PERMISSION + TARGET_LINUX_BASE_FOLDER + LIST_LOCATION_DISK_SH));

                ExecuteResponse executeDiskLocationResponse = ssh.execCmd(execBuilder.reset().setUseCommandWrap(true)
                        .setUseBash(true).build(TARGET_LINUX_BASE_FOLDER + LIST_LOCATION_DISK_SH));
                // The same indexing.log path is downloaded again, now for this script. The label
                // log was already parsed into disksLabel above.
                String diskLocationLog = getLinuxLog(connection, ssh);

                alerter.l7info("services.file.indexing.collect.action", executeDiskLocationResponse.getExitCode(),
                        diskLocationLog == null ? 0 : diskLocationLog.length(), diskLocationLog);
                if (executeDiskLocationResponse.isFailure() || Strings.isEmpty(diskLocationLog)) {
                    String reason = Lang.get("services.file.indexing.execute.list.location.disks.failed.log",
                            executeDiskLocationResponse.getExitCode(), executeDiskLocationResponse.getResult());
                    alerter.info(reason);
                    return PrepareResponse.failed(
                            Lang.get("services.file.indexing.execute.list.drives.failed", executeResponse.getResult()));
                }

                // Keys here are full paths such as /dev/sdb, which is why driveLetter below adds
                // DISK_PREFIX before the lookup.
                scsiDisks = getScsiDisks(hvType, diskLocationLog);
            }

            List<FileIndexingDiskVolumeInfoDto> volumeInfoPack = new ArrayList<>();
            for (Map.Entry<String, List<DriveInfoDto>> entry : disksLabel.entrySet()) {
                String driveLetter = DISK_PREFIX + entry.getKey();

                List<DriveInfoDto> driveInfoDtos = entry.getValue();

                // A disk is skipped as a whole when its SCSI id is in the skip list, and a disk
                // with no known id is always kept.
                if (scsiDisks != null && scsiDisks.containsKey(driveLetter)) {
                    String scsiId = scsiDisks.get(driveLetter);
                    if (skippedScsiIdList.contains(scsiId)) {
                        continue;
                    }
                }

                // Each mounted partition of a kept disk becomes one volume. It gets a fresh random
                // id, its mount point as label, the /dev path of its disk as letter, and the
                // partition's uuid column.
                for (DriveInfoDto driveInfoDto : driveInfoDtos) {
                    FileIndexingDiskVolumeInfoDto infoDto = new FileIndexingDiskVolumeInfoDto()
                            .setUuid(UUID.randomUUID().toString())
                            .setDriveLabel(driveInfoDto.getMountPoint())
                            .setDriveLetter(driveLetter)
                            .setDriveUuid(driveInfoDto.getDriveUuid());

                    volumeInfoPack.add(infoDto);
                }
            }

            return PrepareResponse.success(volumeInfoPack);
        } catch (Exception ex) {
            alerter.error(ex);
            return PrepareResponse.failed(ex);
        } finally {
            // Closing in finally releases the session after early returns and failures as well,
            // and errors from close are only logged.
            if (connection != null) {
                try {
                    connection.close();
                } catch (Throwable t) {
                    alerter.error(t);
                }
            }
        }
    }

    /**
     * Hypervisor types other than VMWARE and HYPERV throw FeatureNotSupportedException, which the
     * caller's catch turns into a failed response.
     */
    private Map<String, String> getScsiDisks(CommonConstants.HvType hvType, String log) {
        Map<String, String> scsiDisks;
        switch (hvType) {
            case VMWARE:
                scsiDisks = getScsiDisksForVmware(log);
                break;
            case HYPERV:
                scsiDisks = getScsiDisksForHyperV(log);
                break;
            default:
                throw new FeatureNotSupportedException("Hypervisor type not supported: " + hvType);
        }

        return scsiDisks;
    }

    /**
     * Walks the log line by line, keeping the latest description and SCSI id. Each logical name
     * line under a SCSI Disk description maps that name to the most recent id. For example, bus
     * info: scsi@2:0.0.0 followed by logical name: /dev/sda gives /dev/sda mapped to 2:0:0:0.
     */
    private Map<String, String> getScsiDisksForVmware(String log) {
        Map<String, String> result = new HashMap<>();
        String[] logsArr = log.split("\r\n|\n");
        String diskType = null;
        String scsiId = null;
        for (String line : logsArr) {
            if (!StringUtils.isEmpty(line)) {
                if (line.contains(DISK_DESCRIPTION)) {
                    String description[] = line.split(DISK_DESCRIPTION);
                    diskType = description[description.length - 1].trim();
                } else if (isScsiDiskType(diskType)) {
                    if (line.contains(DISK_BUS_INFO)) {
                        String[] busInfo = line.split(DISK_BUS_INFO);
                        // Dots become colons so that all four parts split on one separator.
                        // Integer.parseInt throws on a non-numeric first part, which ends prepare
                        // with a failed response.
                        scsiId = busInfo[busInfo.length - 1].replace(".", ":");
                        String[] scsiIdArr = scsiId.split(SCSI_ID_SEPARATOR);
                        int scsiPort = Integer.parseInt(scsiIdArr[SCSI_PORT_INDEX]);
                        // When the port is lowered, the id is rebuilt from all four parts, so a
                        // shorter id throws ArrayIndexOutOfBoundsException here.
                        if (scsiPort >= UBUNTU_SCSI_PORT_DEFAULT) {
                            scsiId = scsiPort - UBUNTU_SCSI_PORT_DEFAULT + SCSI_ID_SEPARATOR
                                    + scsiIdArr[SCSI_BUS_INDEX] + SCSI_ID_SEPARATOR + scsiIdArr[SCSI_TARGET_ID_INDEX]
                                    + SCSI_ID_SEPARATOR + scsiIdArr[SCSI_LOGICAL_UNIT_INDEX];
                        }
                    } else if (line.contains(DISK_LOGICAL_NAME)) {
                        String[] logicalName = line.split(DISK_LOGICAL_NAME);
                        String driveLetter = logicalName[logicalName.length - 1];
                        if (scsiId != null && driveLetter != null) {
                            // Keys keep the full logical name, such as /dev/sdb, which matches the
                            // prefixed names used in prepare.
                            result.put(driveLetter.trim(), scsiId.trim());
                        }
                    }
                }
            }
        }
        return result;
    }

    private boolean isScsiDiskType(String diskType) {
        return diskType != null && diskType.equals(DISK_TYPE_SCSI);
    }

    /**
     * Each non-empty line is searched with PATTER_GET_SCSI_DISK, and lines without a match are
     * ignored. A match maps /dev/ plus the block device name to the colon-joined id. A later line
     * for the same device replaces the earlier entry.
     */
    private Map<String, String> getScsiDisksForHyperV(String log) {
        Map<String, String> result = new HashMap<>();
        String[] lineArr = log.split("\r\n|\n");
        for (String line : lineArr) {
            if (!StringUtils.isEmpty(line)) {
                Pattern patternGetDiskInfo = Pattern.compile(PATTER_GET_SCSI_DISK);
                Matcher matcherGetMountPath = patternGetDiskInfo.matcher(line);
                if (matcherGetMountPath.find()) {
                    String driveLetter = matcherGetMountPath.group(1);
                    String scsiId = matcherGetMountPath.group(2);
                    if (driveLetter != null && scsiId != null) {
                        result.put(DISK_PREFIX + driveLetter.trim(), scsiId.trim());
                    }
                }
            }
        }
        return result;
    }

    /**
     * Parses the label log into partitions grouped under the most recent disk row. A one-column
     * row names the root device, and a row whose type column is disk starts a new group. A row
     * with three or more columns is a partition whose last two columns are uuid and mount point.
     * For example, sda disk followed by sda1 part 1A2B /boot files /boot with uuid 1A2B under sda.
     */
    private Map<String, List<DriveInfoDto>> getDiskLabel(String log) {
        HashMap<String, List<DriveInfoDto>> diskLabel = new HashMap<>();
        String[] lineArr = log.split("\r\n|\n");
        String diskLetter = Strings.EMPTY;
        String driveHasMountPoint = null;
        for (String line : lineArr) {
            if (!StringUtils.isEmpty(line)) {
                if (line.contains(ROOT_MOUNT_POINT_HEADER) || line.contains(LIST_DISK_HEADER)) {
                    continue;
                }

                String[] infos = line.trim().split("\\s+");
                int length = infos.length;
                // Such a row only records the root device and adds no partition.
                if (length < DISK_LENGTH) {
                    driveHasMountPoint = infos[ROOT_MOUNT_POINT_INDEX];
                    if (driveHasMountPoint.contains(LVM_SUFFIX)) {
                        driveHasMountPoint = driveHasMountPoint.replace(LVM_SUFFIX, "");
                    }
                    continue;
                }

                if (TYPE_DISK.equals(infos[TYPE_INDEX])) {
                    diskLetter = infos[DRIVE_LETTER_INDEX];
                }

                if (length > DISK_LENGTH) {
                    List<DriveInfoDto> driveInfoDtos = diskLabel.getOrDefault(diskLetter, new ArrayList<>());
                    String driveLetter = infos[DRIVE_LETTER_INDEX];
                    String mountPoint = infos[length - 1];
                    String uuid = infos[length - 2];
                    // Rows whose last column does not start with / are dropped, so they add
                    // nothing to their disk.
                    if (mountPoint.startsWith("/")) {
                        // A partition whose device name contains the recorded root device name is
                        // relabelled /, whatever mount point its row shows.
                        if (driveHasMountPoint != null && driveLetter.contains(driveHasMountPoint)
                                && !mountPoint.equals(ROOT_MOUNT_POINT)) {
                            mountPoint = ROOT_MOUNT_POINT;
                        }

                        DriveInfoDto driveInfoDto = new DriveInfoDto().setMountPoint(mountPoint).setDriveUuid(uuid);
                        driveInfoDtos.add(driveInfoDto);
                        // getOrDefault hands back a new list for an unseen disk, so this put
                        // stores that list. For a known disk, the put stores the same list again.
                        diskLabel.put(diskLetter, driveInfoDtos);
                    }
                }
            }
        }
        return diskLabel;
    }

    /**
     * Downloads indexing.log from the working folder into a new local temp file and returns its
     * text. Any Throwable gives null, which callers treat like an empty log.
     */
    private String getLinuxLog(Connection connection, RemoteConsoleCommunicationService ssh) {
        try {
            DownloadRequest downloadRequest = new DownloadRequest()
                    .setTargetFile(File.createTempFile(UUID.randomUUID().toString(), INDEXING_LOG))
                    .setRemotePath(TARGET_LINUX_BASE_FOLDER + INDEXING_LOG).setConnection(connection)
                    .setProgressListener(null);

            return ssh.downloadText(downloadRequest);
        } catch (Throwable ignored) {
            return null;
        }
    }

    /**
     * Uses key-based login when the credential has a private key and password login otherwise. It
     * connects to the machine's first IP address on port 22, and an empty address list throws,
     * which callers catch.
     */
    private SshConnectionInfo getSshConnectionInfo(VirtualMachine vm, Credential credential) {
        EntranceCredentials cred;
        if (Objects.isNull(credential.getPrivateKey())) {
            cred = new UsernamePasswordCredentials(credential.getUsername(), credential.getPassword());
        } else {
            cred = new LinuxPkiCredentials(credential.getPrivateKey(), credential.getUsername(),
                    credential.getPassword());
        }

        return new SshConnectionInfo(vm.getIpAddresses().get(0), 22, SshConnectionInfo.TARGET_OS.UBUNTU, cred);
    }
}
