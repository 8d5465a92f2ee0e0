/*
 * Builds, grows, shrinks, mounts and removes an ext4 repository that sits on one LVM volume group
 * ("repo") spread over EBS volumes attached to an EC2 instance. Each public operation gets a
 * command executor and request builder from createCommandExecutorAndBuilder. The executor runs
 * locally when no key material is given and over SSH otherwise. Shell commands go through that one
 * builder, and releaseResources closes the SSH connection in a finally block. Cloud-side create,
 * attach and delete go through AwsEc2Cloud, while DriveLetterService maps a chunk index to its
 * cloud and OS device names. Setup failures are wrapped in VolumeManagerServiceException after
 * best-effort rollback of volumes and LVM objects already created.
 */
package com.company.product.services.backup.volume;

import ch.ethz.ssh2.Connection;

import com.amazonaws.services.ec2.model.Volume;
import com.amazonaws.services.ec2.model.VolumeAttachment;
import com.company.product.dto.ImmutablePair;
import com.company.product.dto.Pair;
import com.company.product.hypervisors.aws.discovery.core.model.Ec2Instance;
import com.company.product.hypervisors.aws.discovery.core.util.AwsUtils;
import com.company.product.hypervisors.aws.util.AwsEc2Cloud;
import com.company.product.services.backup.volume.call.CreateRepositoryVolumesRequest;
import com.company.product.services.backup.volume.call.DeleteRepositoryVolumesRequest;
import com.company.product.services.backup.volume.call.FixOldRepositoryRequest;
import com.company.product.services.backup.volume.call.GetVolumeInfoRequest;
import com.company.product.services.backup.volume.call.GetVolumeInfoResponse;
import com.company.product.services.backup.volume.call.IsMountedRequest;
import com.company.product.services.backup.volume.call.MountRequest;
import com.company.product.services.backup.volume.call.ResizeRepositoryRequest;
import com.company.product.services.backup.volume.call.ResizeRepositoryResponse;
import com.company.product.services.core.annotations.N;
import com.company.product.services.core.exceptions.FeatureNotSupportedException;
import com.company.product.services.core.model.Identifiable;
import com.company.product.services.core.progress.ProgressListener;
import com.company.product.services.deploy.core.dto.LinuxPkiCredentials;
import com.company.product.services.deploy.ssh.RemoteConsoleCommunicationService;
import com.company.product.services.deploy.ssh.SshCommunicationServiceImpl;
import com.company.product.services.deploy.ssh.call.ConnectRequest;
import com.company.product.services.deploy.ssh.call.ExecuteRequest;
import com.company.product.services.deploy.ssh.call.ExecuteResponse;
import com.company.product.services.deploy.ssh.dto.SshConnectionInfo;
import com.company.product.services.deploy.ssh.exception.AuthenticationMethodFailed;
import com.company.product.services.deploy.ssh.exception.InvalidCredentialsException;
import com.company.product.services.deploy.ssh.exception.SshCommunicationServiceException;
import com.company.product.services.deploy.ssh.exception.TimeoutException;
import com.company.product.services.i18n.Lang;
import com.company.product.services.util.logging.Alerter;
import com.company.product.services.util.logging.Options;
import com.company.product.utils.CollectionUtils;
import com.company.product.utils.RenderingUtils;
import com.company.product.utils.Utils;
import com.company.product.utils.command.CommandExecutor;
import com.company.product.utils.command.LocalCommandExecutor;
import com.company.product.utils.command.SshCommandExecutor;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Service;

@Service("AwsVolumeManagerService")
public class VolumeManagerService
{

    /**
     * Logs progress, warnings and errors, and its logger is the first of the two loggers handed to
     * every local executor and SSH service created here.
     */
    @Autowired
    @Qualifier("AlerterBackup")
    private Alerter alerter;

    /**
     * Supplies the second logger passed alongside the main one to LocalCommandExecutor and
     * SshCommunicationServiceImpl.
     */
    @Autowired
    @Qualifier("AlerterDump")
    private Alerter alerterDump;

    /**
     * Turns a chunk index into the cloud attachment name and the OS device name, and tells whether
     * an attachment device counts as a repository chunk rather than another disk.
     */
    @Autowired
    private DriveLetterService driveLetterService;

    /**
     * 2 days
     */
    private static final int MAX_RESIZE_DOWN_TIMEOUT = 2 * 24 * 60 * 60 * 1000;

    /**
     * 12 hours
     */
    private static final int MAX_PVMOVE_TIMEOUT = 12 * 60 * 60 * 1000;

    /**
     * 8 hours
     */
    private static final int MAX_FSCK_TIMEOUT = 8 * 60 * 60 * 1000;

    /**
     * Milliseconds to wait before each pvmove in the shrink loop of resizeRepository.
     */
    private static final int SLEEP_BEFORE_PVMOVE = 10 * 1000;

    /**
     * Milliseconds to wait after each createAndAttach call, in both the initial creation loop and
     * the grow loop.
     */
    private static final int SLEEP_AFTER_ATTACH = 2 * 1000;

    /**
     * Creates storageSize / chunkSize volumes and attaches them, installs lvm2, cryptsetup and, on
     * NVMe instance types, nvme-cli. It then builds the PV, VG "repo" and LV "repoVol" over all
     * the volumes and formats them as ext4. Unencrypted repositories are also mounted at the OS
     * path and added to /etc/fstab. Progress goes to 30 during attachment, then 40, 60, 70 and
     * 100. Encrypted repositories get no mount point directory, mount or fstab entry here.
     */
    public void createRepositoryVolumes(CreateRepositoryVolumesRequest request) throws VolumeManagerServiceException
    {
        CommandExecutor commandExecutor = null;
        ExecuteRequest.Builder builder = null;
        // Together with the flags below, records how far setup got, so the catch block undoes only
        // the steps that actually completed.
        List<String> createdVolumeIds = new ArrayList<>();
        boolean pvCreated = false;
        boolean vgCreated = false;
        boolean lvCreated = false;
        boolean mounted = false;
        String deviceList = null;
        String mountPoint = request.getOsPath();
        try {
            ProgressListener progress = request.getProgressListener();
            Ec2Instance ec2Instance = request.getInstance();
            AwsEc2Cloud cloud = request.getCloud();
            // This is used to map customer's device letters to OS device letter
            // So, we generate both
            String virtualizationType = ec2Instance.getVirtualizationType();
            boolean shouldUseNvmeDriveNames = AwsUtils.shouldUseNvmeDriveNames(ec2Instance.getInstanceType());
            boolean isEncrypted = request.isEncrypted();

            long volumeSize = request.getChunkSize();
            // Integer division drops a remainder: 250 storage with 100 chunks gives 2 volumes. A
            // count of zero makes the next division throw ArithmeticException, which the catch
            // wraps with nothing to roll back.
            int volumeCount = (int)(request.getStorageSize() / volumeSize);
            // we have 30 % left for this stage, each chunk attach is 30 / volume count
            int progressPerVolume = 30 / volumeCount;
            for (int i = 0; i < volumeCount; i++) {
                progress.report(progressPerVolume * (i + 1));
                // The same index i is used later by generateInternalNames, so cloud names and OS
                // names for a chunk stay aligned.
                String deviceNameCloud = driveLetterService.generateExternalName(i, virtualizationType);
                String volumeId = cloud.createAndAttach(ec2Instance.getInstanceId(), UUID.randomUUID().toString(), deviceNameCloud, volumeSize, request.getVolumeType());
                // The id is recorded right after creation, so a failure anywhere later still lets
                // the catch delete this volume.
                createdVolumeIds.add(volumeId);

                Thread.sleep(SLEEP_AFTER_ATTACH);
                // Checked between attachments so a stop request can end the loop early, leaving
                // the catch to delete the volumes made so far.
                progress.assertNotStopped();
            }
            progress.assertNotStopped().report(30);

            // workaround: needed time to wait until volumes attached on remote machine
            alerter.l7info(Options.prefixedBy(ec2Instance), "service.amazon.volume.manager.wait", 60L);
            // Fixed one-minute wait, matching the 60 passed to the log message, before the host is
            // asked to see the new block devices.
            Utils.sleepPeacefully(1 * 60 * 1000);

            progress.assertNotStopped().report(40);

            String hostname = request.getHost();
            String keyMaterial = request.getKeyMaterial();
            String userName = request.getUserName();
            int sshPort = request.getSshPort();
            // The host connection is opened only after every volume is attached; a null key
            // material runs the commands on the local machine instead.
            Pair<CommandExecutor, ExecuteRequest.Builder> executorBuilderPair = createCommandExecutorAndBuilder(hostname, keyMaterial, userName, sshPort);
            commandExecutor = executorBuilderPair.getOne();
            builder = executorBuilderPair.getTwo();

            if (!isEncrypted) {
                // Skipped for encrypted repositories because nothing is mounted at the OS path in
                // that case.
                createMountPointDir(commandExecutor, builder, mountPoint, hostname);
            }

            // get lvm and crypt
            ExecuteResponse out = commandExecutor.execCmd(builder.reset().build("apt-get update"));
            // assertSuccess throws with the command's exit code, so any failed package step ends
            // setup and triggers rollback of the attached volumes.
            assertSuccess(out, "service.amazon.volume.manager.cannot.update.apt.sources");
            out = commandExecutor.execCmd(builder.reset().build("apt-get -q -y install lvm2"));
            assertSuccess(out, "service.amazon.volume.manager.cannot.install.lvm");

            out = commandExecutor.execCmd(builder.reset().build("apt-get -q -y install cryptsetup"));
            assertSuccess(out, "service.amazon.volume.manager.cannot.install.crypt");
            // nvme-cli is needed only where createDeviceList will run `nvme list` to find device
            // paths.
            if (shouldUseNvmeDriveNames) {
                out = commandExecutor.execCmd(builder.reset().build("apt-get -q -y install nvme-cli"));
                assertSuccess(out, "service.amazon.volume.manager.cannot.install.nvme.cli");
            }

            // prepare
            progress.assertNotStopped().report(60);
            // force to delete if any left
            // `lvremove -f /dev/repo/repoVol`
            commandExecutor.execCmd(builder.reset().build("lvremove -f /dev/mapper/repo-repoVol"));
            // `vgremove repo`
            commandExecutor.execCmd(builder.reset().build("vgremove repo"));

            // On NVMe types the OS paths are looked up by volume id; otherwise they are the
            // internal names for indices 0 to volumeCount-1. The result is a space-separated list
            // handed to both pvcreate and vgcreate.
            if (shouldUseNvmeDriveNames) {
                deviceList = createDeviceList(commandExecutor, builder, createdVolumeIds);
            }
            else {
                deviceList = driveLetterService.generateInternalNames(0, volumeCount, virtualizationType);
            }

            // `pvcreate -v -f -y /dev/xvdf /dev/xvdg`
            out = commandExecutor.execCmd(builder.reset().build("pvcreate -v -f -y " + deviceList));
            assertSuccess(out, "service.amazon.volume.manager.cannot.pvcreate");
            // Each flag is set only after its command succeeded, so rollback never removes an LVM
            // object this call did not create.
            pvCreated = true;

            // `vgcreate -v -f -y repo /dev/xvdf /dev/xvdg`
            out = commandExecutor.execCmd(builder.reset().build("vgcreate -v -f -y repo " + deviceList));
            assertSuccess(out, "service.amazon.volume.manager.cannot.vgcreate");
            vgCreated = true;

            // `lvcreate -v -n repoVol -l 100%VG repo`
            out = commandExecutor.execCmd(builder.reset().build("lvcreate -v -n repoVol -l 100%VG repo"));
            assertSuccess(out, "service.amazon.volume.manager.cannot.lvcreate");
            // The LV takes every extent of the VG, so the filesystem spans all attached chunks.
            lvCreated = true;

            progress.assertNotStopped().report(70);
            // `mkfs.ext4 -m 0 /dev/repo/repoVol`
            out = commandExecutor.execCmd(builder.reset().build("mkfs.ext4 -m 0 /dev/mapper/repo-repoVol"));
            assertSuccess(out, "service.amazon.volume.manager.cannot.make.fs");

            if (!isEncrypted) {
                // `mount -v /dev/mapper/repo-repoVol /repo`
                out = commandExecutor.execCmd(builder.reset().build("mount -v /dev/mapper/repo-repoVol " + shellQuote(mountPoint)));
                assertSuccess(out, "service.amazon.volume.manager.cannot.mount.fs");
                mounted = true;
                // `chmod 777 /repo`
                out = commandExecutor.execCmd(builder.reset().build("chmod 777 " + shellQuote(mountPoint)));
                assertSuccess(out, "service.amazon.volume.manager.cannot.rights.fs");

                // configure
                // echo '/dev/mapper/repo-repoVol /repo ext4 defaults,auto 0 2' >> /etc/fstab
                out = commandExecutor.execCmd(builder.reset().build("echo '/dev/mapper/repo-repoVol " + escapeSingleQuote(mountPoint) + " ext4 defaults,auto 0 2' >> /etc/fstab"));
                assertSuccess(out, "service.amazon.volume.manager.cannot.configure.fs");
            }

            progress.assertNotStopped().report(100);

        }
        catch (Throwable t) {
            // Rollback runs only when at least one volume was created. If the failure came before
            // the connection existed, one is opened here. Teardown runs in reverse order of
            // creation and ignores command results, and it ends by deleting the EBS volumes. A
            // failure during rollback is only logged, and the original throwable is still wrapped
            // and thrown.
            if (createdVolumeIds.size() > 0) {
                try {
                    if (commandExecutor == null || builder == null) {
                        Pair<CommandExecutor, ExecuteRequest.Builder> executorBuilderPair = createCommandExecutorAndBuilder(request.getHost(),
                                request.getKeyMaterial(), request.getUserName(), request.getSshPort());
                        commandExecutor = executorBuilderPair.getOne();
                        builder = executorBuilderPair.getTwo();
                    }
                    if (mounted) {
                        commandExecutor.execCmd(builder.reset().build("umount -v " + shellQuote(mountPoint)));
                    }
                    if (lvCreated) {
                        commandExecutor.execCmd(builder.reset().build("lvremove -f /dev/mapper/repo-repoVol"));
                    }
                    if (vgCreated) {
                        commandExecutor.execCmd(builder.reset().build("vgremove repo"));
                    }
                    if (pvCreated) {
                        commandExecutor.execCmd(builder.reset().build("pvremove " + deviceList));
                    }
                    request.getCloud().cleanupVolumes2(createdVolumeIds);
                }
                catch (Throwable e) {
                    alerter.error(e);
                }
            }
            throw new VolumeManagerServiceException(t);
        }
        finally {
            // Closes whichever SSH connection exists, including one opened during rollback;
            // builder stays null if no connection was ever made.
            releaseResources(builder);
        }
    }

    /**
     * Appends each id's device path, each followed by a space, in the order of volumeIds. Two ids
     * give "/dev/nvme1n1 /dev/nvme2n1 ". An id absent from the map is appended as the text "null".
     */
    private String createDeviceList(CommandExecutor commandExecutor, ExecuteRequest.Builder builder, List<String> volumeIds) throws Exception {
        Map<String, String> volumeIdNvmeDriveNameMap = detectNvmeDriveNames(commandExecutor, builder);
        StringBuilder sb = new StringBuilder(50);
        for (String volumeId : volumeIds) {
            sb.append(volumeIdNvmeDriveNameMap.get(volumeId)).append(" ");
        }
        return sb.toString();
    }

    /**
     * The map holds every NVMe device that `nvme list` reports, not only repository chunks, so
     * callers look up just the ids they own. A repeated id keeps the device from the later line.
     */
    private Map<String, String> detectNvmeDriveNames(CommandExecutor commandExecutor, ExecuteRequest.Builder builder) throws Exception {
        Map<String, String> volumeIdNvmeDriveNameMap = new HashMap<>();
        ExecuteResponse out;
        // Map the EC2 volume id to the NVMe device path it is linked to.
        // Each line of "nvme list" starts with the device path followed by the volume id without its dash.
        out = commandExecutor.execCmd(builder.reset().build("nvme list | grep /dev/nvme"));// list block volumes
        assertSuccess(out, "service.amazon.volume.manager.cannot.get.nvme.list");
        // Splitting on an optional carriage return handles both LF and CRLF output.
        String[] lines = out.getResult().split("\\r?\\n");
        for (String line : lines) {
            String[] parts = line.split("\\s+");// 0 -> device, 1 -> volId
            String nvmeDriveName = parts[0];
            // Every "vol" in the second column gets a dash after it. A serial shown as vol0abc
            // becomes the key vol-0abc, the form EC2 volume ids take.
            String volumeId = parts[1].replace("vol", "vol-");
            volumeIdNvmeDriveNameMap.put(volumeId, nvmeDriveName);
        }
        return volumeIdNvmeDriveNameMap;
    }

    /**
     * The two returned objects belong together: for SSH the builder carries the open Connection
     * that releaseResources later closes, and for local runs it carries none. Every command in
     * this class starts from builder.reset(), so per-command settings such as timeouts, extra
     * success codes or the security-sensitive flag are not carried into the next command.
     */
    private Pair<CommandExecutor, ExecuteRequest.Builder> createCommandExecutorAndBuilder(String hostname, @N String keyMaterial,
                                                                                          String userName, int sshPort)
            throws InterruptedException, TimeoutException, InvalidCredentialsException, SshCommunicationServiceException, AuthenticationMethodFailed
    {
        CommandExecutor commandExecutor;
        ExecuteRequest.Builder builder;
        if (keyMaterial == null) {
            // no key material: run the commands locally
            commandExecutor = new LocalCommandExecutor(alerter.getLogger(), alerterDump.getLogger());
            builder = new ExecuteRequest.Builder();
        }
        else {
            RemoteConsoleCommunicationService ssh = getSshCommunicationService();
            commandExecutor = new SshCommandExecutor(ssh);
            Connection connection = ssh.connectToSsh(new ConnectRequest(getSshConnectionInfo(hostname, keyMaterial, userName, sshPort)));
            builder = new ExecuteRequest.Builder().setConnection(connection);
        }
        return new ImmutablePair<>(commandExecutor, builder);
    }

    /**
     * The request's chunk count is the signed change in chunks. Validation problems come back as a
     * response with a reason, while failed commands inside the grow or shrink steps throw through
     * assertSuccess. Growing attaches new volumes, then extends the VG, the LV, the LUKS mapping
     * when encrypted, and the filesystem. Shrinking may first shrink the filesystem and LV, then
     * moves data off each removed chunk and detaches it.
     */
    public ResizeRepositoryResponse resizeRepository(ResizeRepositoryRequest request) throws VolumeManagerServiceException
    {
        ExecuteRequest.Builder builder = null;
        List<String> createdVolumeIds = new ArrayList<>();
        boolean shouldDetectNvmeDriveNames = AwsUtils.shouldUseNvmeDriveNames(request.getInstance().getInstanceType());
        try {
            int chunks = request.getChunks();
        /*
         * chunks = change = new - old
         * change > 0 - add new chunks
         * change < 0 - shrink by deleting chunks
         */
            if (chunks == 0) {
                return new ResizeRepositoryResponse()
                        .setReason(Lang.get("service.amazon.volume.manager.resize.wrong.chunk.count", chunks));
            }
            // size in GB!
            long chunkSize = request.getChunkSize();
            Ec2Instance ec2Instance = request.getInstance();
            String instanceId = ec2Instance.getInstanceId();
            AwsEc2Cloud cloud = request.getCloud();

            ProgressListener progress = request.getProgressListener();
            alerter.l7info(Options.prefixedBy(ec2Instance), "service.amazon.volume.manager.resize.info",
                    RenderingUtils.prettyGBytes(chunks * chunkSize), chunks);
            String virtualizationType = ec2Instance.getVirtualizationType();
            boolean isEncrypted = request.isEncrypted();
            String encryptionPassword = request.getEncryptionPassword();

            Pair<CommandExecutor, ExecuteRequest.Builder> executorBuilderPair = createCommandExecutorAndBuilder(request.getHost(), request.getKeyMaterial(), request.getUserName(), request.getSshPort());
            CommandExecutor commandExecutor = executorBuilderPair.getOne();
            builder = executorBuilderPair.getTwo();

            // When encrypted, the filesystem lives on the LUKS mapping opened over the LV. e2fsck
            // and resize2fs use this path, while lvextend and lvreduce use lvmVolumePath.
            String volumeWithFilesystem = isEncrypted ? "/dev/mapper/crypt-repo-repoVol" : "/dev/mapper/repo-repoVol";

            long newCapacity = 0;

            // volume-lvm-volume(external-device)
            List<Volume> lvmAwsVolumes = cloud.getAttachedVolumes(instanceId);
            // The unfiltered list is kept as text only for the info4 log entry.
            String initialVolumes = StringUtils.join(lvmAwsVolumes, "\n");
            // Drops volumes whose first attachment is not an external device name, such as the
            // root disk. Volumes with no attachments stay in the list.
            lvmAwsVolumes.removeIf(vol -> vol.getAttachments().size() > 0 && !driveLetterService.isExternalDevice(vol.getAttachments().get(0).getDevice()));

            // print lv
            ExecuteResponse out = commandExecutor.execCmd(builder.reset().build("vgdisplay -v repo"));
            // Reads the VG's current physical volume count. The result is rejected when the
            // command failed, printed no number, or gave a value outside 1 to 50, and the raw
            // output goes into the reason.
            out = commandExecutor.execCmd(builder.reset().build("vgdisplay repo | awk '/Cur PV/{print $3}'"));
            Integer currentChunks = out.getIntResult(null);
            if (out.isFailure() || currentChunks == null || currentChunks <= 0 || currentChunks > 50) {
                return new ResizeRepositoryResponse().setReason(Lang.get("service.amazon.volume.manager.resize.unknown.existing.chunk.count", out.getResult()));
            }
            // This cloud-side count may differ from the LVM count in currentChunks; the shrink
            // branch compares the two.
            int currentChunksExternal = lvmAwsVolumes.size();// number of external volumes(aws)

            // === validate === //
            int targetChunks = currentChunksExternal + chunks;
            long currentExternalSize = currentChunksExternal * chunkSize;
            long targetExternalSize = targetChunks * chunkSize;
            long currentSize = request.getCapacity();
            long currentFree = request.getFreeSpace();
            // The ratio converts chunk units into capacity units. With 4 chunks of 100, capacity
            // 380 and free 120, the ratio is 0.95. A target of 3 chunks gives targetSize 285 and
            // targetFreeSpace 25, while a target of 6 gives 570 and 310.
            double spaceUsageRatio = (double)currentSize / currentExternalSize;
            long targetSize = (long)(spaceUsageRatio * targetExternalSize);
            long targetFreeSpace = currentFree + (targetSize - currentSize);
            alerter.l7info(Options.prefixedBy(ec2Instance), "service.amazon.volume.manager.resize.info4",
                    currentChunksExternal, currentChunks, targetChunks, currentExternalSize, targetExternalSize, currentSize, targetSize,
                    currentFree, targetFreeSpace, initialVolumes);

            progress.report(10);
            if (targetChunks < 1) {
                return new ResizeRepositoryResponse()
                        .setReason(Lang.get("service.amazon.volume.manager.resize.negative.volumes", targetChunks));
            }
            // At least one chunk's worth of usable space, ratio times chunkSize, must stay free.
            // In the example a shrink to 3 leaves 25, which is under 95 and is rejected, while a
            // grow to 6 leaves 310 and passes.
            if (targetFreeSpace < (long)(spaceUsageRatio * chunkSize)) {
                return new ResizeRepositoryResponse().setReason(Lang.get("service.amazon.volume.manager.resize.not.enough.space2", targetFreeSpace, chunkSize));
            }
            if (targetChunks == currentChunksExternal) {
                return new ResizeRepositoryResponse().setReason(Lang.get("service.amazon.volume.manager.resize.same.chunk.count", currentChunksExternal));
            }
            // === validate === //

            String mountPoint = request.getOsPath();
            String lvmVolumePath = "/dev/mapper/repo-repoVol";

            // unmount
            if (!isEncrypted) {
                // fuser -km kills processes holding the mount so umount can succeed; its own
                // result is ignored. A failed umount returns a reason before anything on disk has
                // changed.
                commandExecutor.execCmd(builder.reset().build("fuser -km " + shellQuote(mountPoint)));
                out = commandExecutor.execCmd(builder.reset().build("umount -v " + shellQuote(mountPoint)));
                if (!out.isSuccess()) {
                    String reason = Lang.get("service.amazon.volume.manager.resize.cannot.umount", mountPoint, out.getResult());
                    // cannot umount
                    return new ResizeRepositoryResponse()
                            .setReason(reason);
                }
            }// 2.1 If the File System is Not Mounted, this step can be skipped

            // invoke
            if (isEncrypted) {
                // The password is piped on stdin through --key-file=-. This command is flagged as
                // security-sensitive and built with setUseBash(false).
                String cmd = getCryptSetupCommandWithPassword(
                        new StringBuilder().append("cryptsetup -v --key-file=- luksOpen ")
                                .append(lvmVolumePath)// simple volume
                                .append(" ")
                                .append("crypt-repo-repoVol").toString()
                        , encryptionPassword);
                out = commandExecutor.execCmd(
                        builder.reset().setSecuritySensitiveCommand(true).setUseBash(false)
                                .setAdditionalSuccessExitCodes(CollectionUtils.set(5)) // 5 means already mapped
                                .build(cmd));
                assertSuccess(out, "service.amazon.volume.manager.mount.crypto.open");
            }

            // 3. fsck
            out = commandExecutor.execCmd(
                    builder.reset().setMaxExecTimeout(MAX_FSCK_TIMEOUT)
                            .build("e2fsck -v -f -p " + volumeWithFilesystem));
            // On a failed check an unencrypted volume is remounted and the call returns.
            // volumeDown and the reason are set only when that remount also failed, while
            // initialReason always carries the fsck output.
            if (!out.isSuccess()) {
                // run mount again
                ExecuteResponse out2 = null;
                if (!isEncrypted) {// probably no reason to mount it
                    out2 = commandExecutor.execCmd(builder.reset().build("mount -v " + volumeWithFilesystem + " " + shellQuote(mountPoint)));
                }
                return new ResizeRepositoryResponse().setVolumeDown(out2 != null && out2.isFailure())
                        .setReason(out2 != null && out2.isFailure() ? Lang.get("service.amazon.volume.manager.resize.cannot.mount", volumeWithFilesystem, mountPoint, out2.getResult()) : null)
                        .setInitialReason(Lang.get("service.amazon.volume.manager.resize.cannot.check", mountPoint, out.getResult()));
            }
            if (targetChunks > currentChunksExternal) {
                int chunksToAdd = targetChunks - currentChunksExternal;
                // Splits 60 progress points over the new chunks: 3 new chunks give 20 each, 7 give
                // 8.
                int progressStep = (int)Math.floor(60d / chunksToAdd);// we left with 60 limit for this stage
                List<String> createdVolumeDevices = new ArrayList<>(chunksToAdd);
                // == create volume - attach  - extend == //
                try {
                    // New indices continue after the existing chunks: with 4 attached, chunks 4
                    // and 5 are added, so device names don't collide.
                    for (int i = currentChunksExternal; i < targetChunks; i++) {
                        String deviceNameCloud = driveLetterService.generateExternalName(i, virtualizationType);
                        String deviceNameOs = driveLetterService.generateInternalName(i, virtualizationType);
                        // 1. create and attach volume
                        String volumeId = cloud.createAndAttach(instanceId, UUID.randomUUID().toString(), deviceNameCloud, chunkSize, request.getVolumeType());
                        createdVolumeIds.add(volumeId);
                        createdVolumeDevices.add(deviceNameOs);
                        // 2. Sleep
                        Thread.sleep(SLEEP_AFTER_ATTACH);// in millis
                        progress.bump(progressStep);
                    }
                }
                catch (Throwable t) {
                    // A failure here happens before the VG is touched. The volumes created in this
                    // loop are deleted and the list is cleared so the outer catch will not delete
                    // them again. The volume is then remounted and a reason is returned.
                    alerter.error(t);
                    try {
                        cloud.cleanupVolumes2(createdVolumeIds);
                    }
                    catch (Throwable t1) {
                        alerter.error(t1);
                    }
                    // unset, to prevent from future erase
                    createdVolumeIds.clear();

                    // run mount again
                    try {
                        if (!isEncrypted) {// probably no reason to mount it
                            commandExecutor.execCmd(builder.reset().build("mount -v " + volumeWithFilesystem + " " + shellQuote(mountPoint)));
                        }
                    }
                    catch (Throwable t1) {
                        alerter.error(t1);
                    }

                    return new ResizeRepositoryResponse().setReason(Lang.get("service.amazon.volume.manager.resize.cannot.add.volumes", Utils.getDescription(t)));
                }
                // 4. vgextend
                // vgextend repo /dev/xvdf
                String deviceList;
                // NVMe types resolve paths by the new volume ids; otherwise the internal names
                // recorded in the loop are used in creation order.
                if (shouldDetectNvmeDriveNames) {
                    deviceList = createDeviceList(commandExecutor, builder, createdVolumeIds);
                }
                else {
                    deviceList = StringUtils.join(createdVolumeDevices, " ");
                }
                out = commandExecutor.execCmd(builder.reset().build("vgextend -v repo " + deviceList));
                assertSuccess(out, "service.amazon.volume.manager.resize.cannot.extend.vg");
                // 5. lvextend
                // lvextend -l 100%VG /dev/repo/repoVol
                out = commandExecutor.execCmd(builder.reset().build("lvextend -v -l 100%VG " + lvmVolumePath));
                assertSuccess(out, "service.amazon.volume.manager.resize.cannot.extend.lv");
                if (isEncrypted) {
                    // Extending an Encrypted Block Device
                    // cryptsetup resize LUKS-name
                    out = commandExecutor.execCmd(builder.reset().setSecuritySensitiveCommand(true)
                            .build(getCryptSetupCommandWithPassword("cryptsetup -v resize crypt-repo-repoVol", encryptionPassword)));
                    assertSuccess(out, "service.amazon.volume.manager.resize.cannot.crypt.resize");
                }
                progress.report(80);
                // 6. run resize on fs
                // this is optimisation(enabling 64-bit) mode
                if (request.isSupport64BitAmazonEbsRepository()) {
                    // Asks resize2fs to switch the filesystem to 64-bit mode, and accepts exit
                    // code 1 as well as 0.
                    ExecuteRequest executeRequest = builder.reset()
                            .setAdditionalSuccessExitCodes(CollectionUtils.set(1))
                            .build("resize2fs -b " + volumeWithFilesystem);
                    out = commandExecutor.execCmd(executeRequest);
                    assertSuccess(out, "service.amazon.volume.manager.resize.cannot.convert.64.bit");
                }
                // Grows the filesystem to fill the enlarged device, with -p printing progress.
                out = commandExecutor.execCmd(builder.reset().build("resize2fs -p " + volumeWithFilesystem));
                assertSuccess(out, "service.amazon.volume.manager.resize.cannot.fs.resize");

                if (isEncrypted) {
                    // Closes the mapping opened by luksOpen above.
                    out = commandExecutor.execCmd(builder.reset().build("cryptsetup -v luksClose crypt-repo-repoVol"));
                    assertSuccess(out, "service.amazon.volume.manager.mount.crypto.close");
                }
            }
            else {
                // The filesystem and LV are shrunk only when LVM holds more PVs than the target.
                // With 4 PVs in LVM, 5 attached volumes and a target of 4, this is false and only
                // the surplus cloud volume is removed.
                boolean shrinkPartition = currentChunks > targetChunks;
                // 1. unmount has already been done
                int chunksToRemove = currentChunksExternal - targetChunks;
                int progressStep = (int)Math.floor(60d / chunksToRemove);

                // run shrink if needed
                if (shrinkPartition) {
                    // 0. space to remove, in bytes
                    long deltaSpace = chunksToRemove * chunkSize * 1073741824L;
                    // 1. Check the File System - already done

                    // 2. Shrink the File System To Its Minimum Size
                    // resize2fs -p -M $VOLUME1
                    out = commandExecutor.execCmd(builder.reset().setMaxExecTimeout(MAX_RESIZE_DOWN_TIMEOUT).build("resize2fs -p -M " + volumeWithFilesystem));
                    assertSuccess(out, "service.amazon.volume.manager.resize.cannot.fs.resize");

                    // 2.2 Reducing an Encrypted Block Device
                    if (isEncrypted) {
                        // cryptsetup -v status crypt
                        out = commandExecutor.execCmd(builder.reset().build("cryptsetup -v status crypt-repo-repoVol | awk '/ size:/ && !/sector size:/{print $2}'"));// in sectors
                        assertSuccess(out, "service.amazon.volume.manager.resize.cannot.crypt.status");
                        Long encryptedFsSizeSectors = out.getLongResult(null);
                        // cryptsetup -v -b 209704960 resize crypt
                        // current size minus the removed space and a reserve of half a chunk, in 512-byte sectors
                        long targetFsSizeSectors = (long)Math.ceil(encryptedFsSizeSectors - (deltaSpace + 0.5 * chunkSize * 1073741824L) / 512d);
                        out = commandExecutor.execCmd(builder.reset().setSecuritySensitiveCommand(true).build(getCryptSetupCommandWithPassword(
                                new StringBuilder().append("cryptsetup -v -b ").append(targetFsSizeSectors)
                                        .append(" resize ")
                                        .append("crypt-repo-repoVol").toString(), encryptionPassword)));
                        assertSuccess(out, "service.amazon.volume.manager.resize.cannot.crypt.resize");
                    }

                    // 3. Shrink the Size of the Logical Volume
                    // -> lvreduce --size $TB1 $VG1/$LV1
                    long deltaAligned = (deltaSpace / 512L) * 512L;
                    out = commandExecutor.execCmd(builder.reset().build("lvreduce -v -f -L -" + deltaAligned + "B " + lvmVolumePath));
                    assertSuccess(out, "service.amazon.volume.manager.resize.cannot.reduce.lv");

                    // 3.1 Enlarging an Encrypted Block Device
                    if (isEncrypted) {
                        // Reload the crypto volume:
                        out = commandExecutor.execCmd(builder.reset().setSecuritySensitiveCommand(true).build(getCryptSetupCommandWithPassword("cryptsetup -v resize crypt-repo-repoVol", encryptionPassword)));
                        assertSuccess(out, "service.amazon.volume.manager.resize.cannot.crypt.resize");
                    }

                    // 4. Extend the File System to the New Size
                    out = commandExecutor.execCmd(builder.reset().build("resize2fs -p " + volumeWithFilesystem));
                    assertSuccess(out, "service.amazon.volume.manager.resize.cannot.fs.resize");

                    if (isEncrypted) {
                        // Close crypto volume:
                        out = commandExecutor.execCmd(builder.reset().build("cryptsetup -v luksClose crypt-repo-repoVol"));
                        assertSuccess(out, "service.amazon.volume.manager.mount.crypto.close");
                    }

                    // 5. pvmove, remove volume from the group and finally delete it itself
                    progress.bump(progressStep);// we left with 60 limit for this stage
                }
                else {
                    // Logs that the filesystem and LV shrink was skipped.
                    alerter.l7info(Options.prefixedBy(ec2Instance), "service.amazon.volume.manager.resize.info3");
                }

                progress.report(70);
                // 5. remove disk volumes
                progressStep = (int)Math.floor((30d / chunksToRemove));// the rest

                Map<String, String> volumeIdNvmeDriveNameMap = null;
                // The NVMe map is read once before the loop, and each removed volume's OS path is
                // then looked up by its volume id.
                if (shouldDetectNvmeDriveNames) {
                    volumeIdNvmeDriveNameMap = detectNvmeDriveNames(commandExecutor, builder);
                }
                // Removes the highest indices first: with 5 attached and a target of 3, index 4 is
                // removed, then index 3.
                for (int i = currentChunksExternal - 1; i >= targetChunks; i--) {
                    String deviceNameOs = driveLetterService.generateInternalName(i, virtualizationType);
                    String deviceNameAmazon = driveLetterService.generateExternalName(i, virtualizationType);
                    Volume volume = null;
                    // Matches the cloud volume whose first attachment carries this index's
                    // external name. If none matches, the exception goes to the outer catch and is
                    // wrapped.
                    for (Volume awsVolume : lvmAwsVolumes) {
                        if (awsVolume.getAttachments().size() > 0 && awsVolume.getAttachments().get(0).getDevice().equals(deviceNameAmazon)) {
                            volume = awsVolume;
                            break;
                        }
                    }
                    if (volume == null) {
                        throw new FeatureNotSupportedException("Volume is null");
                    }
                    if (shouldDetectNvmeDriveNames) {
                        deviceNameOs = volumeIdNvmeDriveNameMap.get(volume.getVolumeId());
                    }
                    // Each step runs only if the previous command succeeded. `out` starts with the
                    // last result from before the loop and carries across iterations, so one
                    // failed step skips the rest of this volume and every later one, while
                    // progress still advances.
                    if (out.isSuccess()) {
                        Thread.sleep(SLEEP_BEFORE_PVMOVE);// to give the volume to come in right state
                        // pvmove shifts the chunk's extents onto the other PVs, which have room
                        // because the LV was reduced first. -i 1 prints progress every second,
                        // exit code 5 is also accepted, and the wait can last up to twelve hours.
                        ExecuteRequest executeRequest = builder.reset().setMaxExecTimeout(MAX_PVMOVE_TIMEOUT)
                                .setAdditionalSuccessExitCodes(CollectionUtils.set(5))
                                .build("pvmove -v -i 1 " + deviceNameOs);
                        out = commandExecutor.execCmd(executeRequest);
                    }
                    if (out.isSuccess()) {
                        // vgreduce repo /dev/xvde
                        out = commandExecutor.execCmd(builder.reset().build("vgreduce -v repo " + deviceNameOs));// remove from group
                    }
                    if (out.isSuccess()) {
                        // pvremove -y -f /dev/xvde
                        out = commandExecutor.execCmd(builder.reset().build("pvremove -v -y -f " + deviceNameOs));
                    }

                    if (out.isSuccess()) {
                        // detach
                        cloud.removeVolume(volume.getVolumeId(), true);
                    }
                    progress.bump(progressStep);
                }
            }

            progress.report(100);
            // print lv
            commandExecutor.execCmd(builder.reset().build("vgdisplay -v repo"));
            // run mount again

            if (!isEncrypted) { // volumeWithFilesystem
                // Remounts the unencrypted filesystem at the request's OS path; the result is not
                // checked.
                commandExecutor.execCmd(builder.reset().build("mount -v " + volumeWithFilesystem + " " + shellQuote(mountPoint)));
            }
            return new ResizeRepositoryResponse().setNewCapacity(newCapacity).setSuccess(true);
        }
        catch (Throwable t) {
            // Deletes volumes the grow loop created that are still listed, which happens when
            // vgextend or a later step threw. The failure is then wrapped.
            if (createdVolumeIds.size() > 0) {
                try {
                    request.getCloud().cleanupVolumes2(createdVolumeIds);
                }
                catch (Throwable t1) {
                    alerter.error(t1);
                }
            }
            throw new VolumeManagerServiceException(t);
        }
        finally {
            releaseResources(builder);
        }
    }

    /**
     * Encrypted repositories return false without connecting. Otherwise the LV is mounted at the
     * fixed path /repo, and the result is true only when mount exits with 0.
     */
    public boolean tryToMount(MountRequest request) throws VolumeManagerServiceException
    {
        ExecuteRequest.Builder builder = null;
        try {
            if (request.isEncrypted()) {
                return false;
            }
            Pair<CommandExecutor, ExecuteRequest.Builder> executorBuilderPair = createCommandExecutorAndBuilder(request.getHost(), request.getKeyMaterial(), request.getUserName(), request.getSshPort());
            CommandExecutor commandExecutor = executorBuilderPair.getOne();
            builder = executorBuilderPair.getTwo();
            ExecuteResponse out = commandExecutor.execCmd(builder.reset().build("mount -v /dev/mapper/repo-repoVol /repo"));
            return out.isSuccess();
        }
        catch (Throwable t) {
            throw new VolumeManagerServiceException(t);
        }
        finally {
            releaseResources(builder);
        }
    }

    /**
     * Unencrypted repositories count as mounted only when the LV's device node exists and appears
     * in the mount table. Any exception is wrapped.
     */
    public boolean isMounted(IsMountedRequest request) throws VolumeManagerServiceException
    {
        ExecuteRequest.Builder builder = null;
        try {
            Pair<CommandExecutor, ExecuteRequest.Builder> executorBuilderPair = createCommandExecutorAndBuilder(request.getHost(), request.getKeyMaterial(), request.getUserName(), request.getSshPort());
            CommandExecutor commandExecutor = executorBuilderPair.getOne();
            builder = executorBuilderPair.getTwo();

            ExecuteResponse out = commandExecutor.execCmd(builder.reset().build("test -e /dev/mapper/repo-repoVol"));
            if (!request.isEncrypted() && out.isSuccess()) {
                // for encrypted volumes only the existence of the device is checked
                out = commandExecutor.execCmd(builder.reset().build("mount | grep /dev/mapper/repo-repoVol > /dev/null"));
            }

            return out.isSuccess();
        }
        catch (Throwable t) {
            throw new VolumeManagerServiceException(t);
        }
        finally {
            releaseResources(builder);
        }
    }

    /**
     * When a mapping named cryptVol exists, /repo is unmounted and that mapping closed, with both
     * results ignored; otherwise nothing runs on the host.
     */
    public void fixOldRepository(FixOldRepositoryRequest request) throws VolumeManagerServiceException
    {
        ExecuteRequest.Builder builder = null;
        try {
            Pair<CommandExecutor, ExecuteRequest.Builder> executorBuilderPair = createCommandExecutorAndBuilder(request.getHost(), request.getKeyMaterial(), request.getUserName(), request.getSshPort());
            CommandExecutor commandExecutor = executorBuilderPair.getOne();
            builder = executorBuilderPair.getTwo();

            ExecuteResponse out = commandExecutor.execCmd(builder.reset().build("test -e /dev/mapper/cryptVol"));
            if (out.isSuccess()) {
                commandExecutor.execCmd(builder.reset().build("umount -v /repo"));
                commandExecutor.execCmd(builder.reset().build("cryptsetup -v luksClose cryptVol"));
            }
        }
        catch (Throwable t) {
            throw new VolumeManagerServiceException(t);
        }
        finally {
            releaseResources(builder);
        }
    }

    /**
     * Sums the size and count of attached volumes whose first attachment is an external device.
     * The volume type is taken from the first such volume and stays null when none match. Three
     * chunks of 100 give size 300 and 3 chunks.
     */
    public GetVolumeInfoResponse getVolumeInfo(AwsEc2Cloud cloud, String instanceId) throws VolumeManagerServiceException
    {
        try {
            List<Volume> volumes = cloud.getAttachedVolumes(instanceId);
            long size = 0;
            int chunks = 0;
            String volumeType = null;
            for (Volume vol : volumes) {
                if (vol.getAttachments().size() > 0
                        && driveLetterService.isExternalDevice(vol.getAttachments().get(0).getDevice())) {
                    size += vol.getSize();
                    chunks++;
                    if (volumeType == null) {
                        volumeType = vol.getVolumeType();
                    }
                }
            }
            return new GetVolumeInfoResponse(size, chunks, volumeType);
        }
        catch (Throwable t) {
            throw new VolumeManagerServiceException(t);
        }
    }

    public GetVolumeInfoResponse getVolumeInfo(GetVolumeInfoRequest request) throws VolumeManagerServiceException
    {
        // Unpacks the request and delegates to the cloud-and-instance overload.
        return getVolumeInfo(request.getCloud(), request.getInstanceId());
    }

    /**
     * Never throws: any exception is logged and false returned. Command results are ignored, so a
     * failing umount, lvremove or pvremove does not stop the later steps or the cloud cleanup;
     * only an exception does.
     */
    public boolean deleteRepositoryVolumes(DeleteRepositoryVolumesRequest request)
    {
        ExecuteRequest.Builder builder = null;
        try {
            Pair<CommandExecutor, ExecuteRequest.Builder> executorBuilderPair = createCommandExecutorAndBuilder(request.getHost(), request.getKeyMaterial(), request.getUserName(), request.getSshPort());
            CommandExecutor commandExecutor = executorBuilderPair.getOne();
            builder = executorBuilderPair.getTwo();

            if (!request.isEncrypted()) {
                String mountPoint = request.getOsPath();
                commandExecutor.execCmd(builder.reset().build("fuser -km " + shellQuote(mountPoint)));
                commandExecutor.execCmd(builder.reset().build("umount -v " + shellQuote(mountPoint)));
                // The slashes are escaped because sed's pattern is delimited by '/'. Lines in
                // /etc/fstab beginning with the LV device path are deleted, which removes the
                // entry createRepositoryVolumes appended.
                commandExecutor.execCmd(builder.reset().build(" sed -i '/^"
                        + StringUtils.replace("/dev/mapper/repo-repoVol", "/", "\\/") + "/d' /etc/fstab"));
            }

            // `lvremove -f /dev/repo/repoVol`
            commandExecutor.execCmd(builder.reset().build("lvremove -f /dev/mapper/repo-repoVol"));
            // `vgremove repo`
            commandExecutor.execCmd(builder.reset().build("vgremove repo"));

            // cleanup
            Ec2Instance ec2Instance = request.getInstance();
            AwsEc2Cloud cloud = request.getCloud();

            List<Volume> volumes = cloud.getAttachedVolumes(ec2Instance.getInstanceId());
            // Keeps only chunk volumes; get(0) expects each returned volume to have at least one
            // attachment.
            volumes.removeIf(volume -> !driveLetterService.isExternalDevice(volume.getAttachments().get(0).getDevice()));

            boolean shouldDetectNvmeDriveNames = AwsUtils.shouldUseNvmeDriveNames(ec2Instance.getInstanceType());
            String deviceList;
            // Uses the same device naming as createRepositoryVolumes: NVMe paths by volume id, or
            // internal names for indices 0 to size-1.
            if (shouldDetectNvmeDriveNames) {
                deviceList = createDeviceList(commandExecutor, builder, volumes.stream().map(Volume::getVolumeId).collect(Collectors.toList()));
            }
            else {
                deviceList = driveLetterService.generateInternalNames(0, volumes.size(), ec2Instance.getVirtualizationType());
            }
            commandExecutor.execCmd(builder.reset().build("pvremove " + deviceList));

            // EBS volumes are deleted only after the LVM objects on them have been removed on the
            // host.
            cloud.cleanupVolumes(volumes);

            return true;
        }
        catch (Throwable t) {
            alerter.error(t);
            return false;
        }
        finally {
            releaseResources(builder);
        }
    }

    /**
     * Close failures are logged and not rethrown, so this finally-step never replaces the
     * exception the calling method is already throwing.
     */
    private void releaseResources(@N ExecuteRequest.Builder builder)
    {
        if (builder != null && builder.getConnection() != null) {
            try {
                builder.getConnection().close();
            }
            catch (Throwable t) {
                alerter.error(t);
            }
        }
    }

    /**
     * An existing path only triggers a warning, and its permissions are left as they are.
     * Otherwise mkdir without -p requires the parent to exist, and the new directory is opened to
     * everyone with chmod 777. Either failure throws with the exit code.
     */
    private void createMountPointDir(CommandExecutor commandExecutor, ExecuteRequest.Builder builder, String mountPoint, String hostname) throws IOException, InterruptedException, VolumeManagerServiceException
    {
        ExecuteResponse out;
        out = commandExecutor.execCmd(builder.reset().build("test -e " + shellQuote(mountPoint)));
        if (out.isSuccess()) {
            alerter.l7warn("service.amazon.volume.manager.mount.point.dir.exists", mountPoint, hostname);
        }
        else {
            // `mkdir /repo`
            out = commandExecutor.execCmd(builder.reset().build("mkdir " + shellQuote(mountPoint)));

            if (out.isFailure()) {
                throw new VolumeManagerServiceException(Lang.get("service.amazon.volume.manager.cannot.create.dir", mountPoint, hostname, out.getExitCode()));
            }
            out = commandExecutor.execCmd(builder.reset().build("chmod 777 " + shellQuote(mountPoint)));

            if (out.isFailure()) {
                throw new VolumeManagerServiceException(Lang.get("service.amazon.volume.manager.cannot.chmod.dir", mountPoint, hostname, out.getExitCode()));
            }
        }
    }

    /**
     * The message is built from the key with only the exit code; the command's output is not
     * included.
     */
    private void assertSuccess(ExecuteResponse response, String key) throws VolumeManagerServiceException
    {
        if (response.isFailure()) {
            throw new VolumeManagerServiceException(Lang.get(key, response.getExitCode()));
        }
    }

    private SshConnectionInfo getSshConnectionInfo(String host, String keyMaterial, String userName, int sshPort)
    {
        // The SSH read timeout is the two-day MAX_RESIZE_DOWN_TIMEOUT, 172,800,000 ms, which fits
        // in an int and matches the longest exec timeout any command here receives.
        return new SshConnectionInfo(host, sshPort, SshConnectionInfo.TARGET_OS.UBUNTU,
                new LinuxPkiCredentials(keyMaterial, userName))
                .setReadTimeout(MAX_RESIZE_DOWN_TIMEOUT);
    }

    private SshCommunicationServiceImpl getSshCommunicationService()
    {
        // A new service is made per call, so every public operation opens its own connection.
        return new SshCommunicationServiceImpl(alerter.getLogger(), alerterDump.getLogger());
    }

    // Escapes single quotes so the input can be placed inside a single-quoted shell string
    private static String escapeSingleQuote(String input) {
        // The desired output is an escaped single-quote, in which we can further append the rest of the string
        return input.replaceAll("'", "'\\\\''");
    }

    // Wraps the input in single quotes so the shell passes it as one literal argument
    private static String shellQuote(String input) {
        // Quotes inside are turned into '\'' sequences: my'dir becomes 'my'\''dir', which the
        // shell reads as the single argument my'dir.
        return "'" + escapeSingleQuote(input) + "'";
    }

    /**
     * echo -n adds no trailing newline, which matters because cryptsetup with --key-file=- takes
     * all of stdin as the key. The password is quoted the same way shellQuote quotes paths.
     */
    private static String getCryptSetupCommandWithPassword(String command, String encryptionPassword) {
        // We always use a single quote here since any escaping internally will be done in the function escapeSingleQuote
        return "echo -n '" +
                escapeSingleQuote(encryptionPassword) +
                "' | " + command;
    }
}
