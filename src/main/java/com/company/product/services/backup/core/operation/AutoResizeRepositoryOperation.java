/*
 * Grows or shrinks a repository's volumes to match its recorded capacity and free space. It runs
 * only when desired auto size is on, and otherwise returns without doing anything. The connection
 * details come from the delete-volumes request that the parent builds for the same repository. The
 * repository's encryption, chunk size and volume type are added, and the result is sent to the
 * volume manager. A refused resize is thrown as a BackupServiceException with the manager's
 * reason, and any other failure is wrapped in one.
 */
package com.company.product.services.backup.core.operation;

import com.company.product.services.backup.core.call.AutoResizeRepositoryRequest;
import com.company.product.services.backup.core.exception.BackupServiceException;
import com.company.product.services.backup.repository.model.BackupRepository;
import com.company.product.services.backup.volume.call.DeleteRepositoryVolumesRequest;
import com.company.product.services.backup.volume.call.ResizeRepositoryRequest;
import com.company.product.services.backup.volume.call.ResizeRepositoryResponse;

import org.springframework.stereotype.Component;

/**
 * Grows or shrinks the volumes of an Amazon EBS repository with auto size on, to the size its
 * figures ask for.
 */
@Component("AutoResizeRepositoryOperation")
public class AutoResizeRepositoryOperation extends AbstractRepositoryDiscoveryOperation {

    public void run(AutoResizeRepositoryRequest request) throws BackupServiceException {
        try {
            BackupRepository br = gr.reattach(request.getBackupRepository());
            // A null auto-size value counts as off.
            if (!Boolean.TRUE.equals(br.getAutoSizeDesired())) {
                return;
            }
            // Only the host, instance, cloud, OS path, key material, user name and SSH port of
            // this request are reused; nothing is deleted here.
            DeleteRepositoryVolumesRequest volumes = constructDeleteVolumesRequest(br);
            ResizeRepositoryRequest resizeRequest = new ResizeRepositoryRequest()
                    .setOsPath(volumes.getOsPath())
                    .setHost(volumes.getHost())
                    .setInstance(volumes.getInstance())
                    .setCloud(volumes.getCloud())
                    .setKeyMaterial(volumes.getKeyMaterial())
                    .setUserName(volumes.getUserName())
                    .setSshPort(volumes.getSshPort())
                    .setEncrypted(Boolean.TRUE.equals(br.getEncryption()))
                    .setEncryptionPassword(br.getEncryptionPassword())
                    .setChunkSize(br.getChunkSize() == null ? 0L : br.getChunkSize())
                    .setVolumeType(br.getVolumeType())
                    .setCapacity(br.getCapacity())
                    .setFreeSpace(br.getFreeSpace())
                    .setProgressListener(request.getProgressListener());
            ResizeRepositoryResponse response = volumeManagerService.resizeRepository(resizeRequest);
            if (!response.isSuccess()) {
                throw new BackupServiceException(response.getReason());
            }
        } catch (BackupServiceException e) {
            throw e;
        } catch (Throwable t) {
            throw new BackupServiceException(t);
        }
    }
}
