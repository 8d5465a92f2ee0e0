/*
 * Creates a disk image on a Nutanix cluster through the generated ImagesApi client. The cluster
 * either imports the image from a URL, or an image record is created first and a local file is
 * then uploaded into it. Each create or upload call returns a task uuid that
 * NutanixUtils.waitForTask polls, with the request's progress listener and the same timeout. Once
 * the tasks succeed, the image is read back so the response carries the disk id, container and
 * size the cluster reports. Any failure surfaces as NutanixDiscoveryServiceException. The service
 * can also list a discovery item's images.
 */
package com.company.product.hypervisors.nutanix.discovery.core.services;

import com.company.product.hypervisors.nutanix.discovery.core.exception.NutanixDiscoveryServiceException;
import com.company.product.hypervisors.nutanix.discovery.core.model.NutanixDiscoveryItem;
import com.company.product.hypervisors.nutanix.discovery.core.services.call.CreateImageRequest;
import com.company.product.hypervisors.nutanix.discovery.core.services.call.CreateImageResponse;
import com.company.product.hypervisors.nutanix.util.NutanixUtils;
import com.company.product.services.i18n.Lang;
import com.company.product.services.util.logging.Alerter;

import io.swagger.client.api.ImagesApi;
import io.swagger.client.model.CreateDtoAcropolisImageImportSpecDTO;
import io.swagger.client.model.CreateDtoAcropolisImageSpecDTO;
import io.swagger.client.model.CreateDtoAcropolisReturnValueDTOTaskIdDTO;
import io.swagger.client.model.GetBaseEntityCollectionltgetDtoAcropolisImageInfoDTOgt;
import io.swagger.client.model.GetDtoAcropolisImageInfoDTO;
import io.swagger.client.model.GetDtoErgonTaskDTO;

import java.io.File;

import nutanix.v2.ApiClient2;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Service;

@Service
public class ImageService {

    @Autowired
    @Qualifier("AlerterDiscovery")
    private Alerter alerter;

    /**
     * 120 * 60 * 1000 = 7,200,000; passed as the timeout to each waitForTask call separately, so
     * the upload path can wait up to twice this in total.
     */
    private static final int CREATE_IMAGE_TIMEOUT = 120 * 60 * 1000;

    /**
     * Any exception, including the localized NutanixDiscoveryServiceException thrown inside the
     * try, is wrapped again by the catch, so callers see that message as the cause of an outer
     * exception.
     */
    public CreateImageResponse createImage(CreateImageRequest request) throws NutanixDiscoveryServiceException {
        try {
            alerter.l7info("nutanix.services.image.create.start", request);
            CreateImageResponse response = new CreateImageResponse();
            ApiClient2 apiClient = NutanixUtils.createApiClient(request.getDiscoveryItem());
            ImagesApi imagesApi = new ImagesApi(apiClient);
            // The image type is always DISK_IMAGE; name and annotation are copied from the request
            // unchanged.
            CreateDtoAcropolisImageSpecDTO dto = new CreateDtoAcropolisImageSpecDTO()
                    .name(request.getImageName())
                    .annotation(request.getDescription())
                    .imageType(CreateDtoAcropolisImageSpecDTO.ImageTypeEnum.DISK_IMAGE);

            // Only the URL-import path adds an import spec, which makes the cluster fetch the disk
            // into the given container itself; in the upload path the create task only makes the
            // empty image entry.
            if (!request. isUploadFile()) {
                CreateDtoAcropolisImageImportSpecDTO imageImportSpecDTO = new CreateDtoAcropolisImageImportSpecDTO()
                        .storageContainerUuid(request.getStorageContainerUuid())
                        .url(request.getDiskUrl())
                        .checksum(null)
                        .checksumType(null);
                dto.imageImportSpec(imageImportSpecDTO);
            }

            // createImage returns only a task uuid; the wait blocks until that task ends or the
            // timeout passes.
            CreateDtoAcropolisReturnValueDTOTaskIdDTO taskIdDTO = imagesApi.createImage(dto);
            GetDtoErgonTaskDTO waitResponse = NutanixUtils.waitForTask(taskIdDTO.getTaskUuid(), CREATE_IMAGE_TIMEOUT,
                    request.getProgressListener(), apiClient);
            if (!isTaskSuccessWithEntity(waitResponse)){
                throw new NutanixDiscoveryServiceException(Lang.get("nutanix.services.image.create.fail"));
            }

            // Safe to read entity 0 because isTaskSuccessWithEntity has just confirmed the entity
            // list is non-empty.
            String imageUuid =  waitResponse.getEntityList().get(0).getEntityId();
            // The upload must follow the create task, since it targets the image uuid that task
            // produced.
            if (request.isUploadFile()) {
                String uploadTaskUuid = uploadImageFile(request.getDiscoveryItem(), imageUuid,
                        request.getStorageContainerUuid(), request.getImageFile());

                waitResponse = NutanixUtils.waitForTask(uploadTaskUuid, CREATE_IMAGE_TIMEOUT,
                        request.getProgressListener(),apiClient);
                if (!isTaskSuccessWithEntity(waitResponse)){
                    throw new NutanixDiscoveryServiceException(Lang.get("nutanix.services.image.upload.fail"));
                }
            }

            // The image is read again by uuid so the response holds the cluster's final values
            // rather than the request's.
            GetDtoAcropolisImageInfoDTO imageInfoDTO = getImage(imagesApi, imageUuid);
            response.setSuccess(true).setImageUuid(imageInfoDTO.getUuid())
                    .setVmDiskId(imageInfoDTO.getVmDiskId())
                    .setStorageContainerUuid(imageInfoDTO.getStorageContainerUuid())
                    .setVmDiskSize(imageInfoDTO.getVmDiskSize());
            return response;

        } catch (Exception e) {
            throw new NutanixDiscoveryServiceException(e);
        }
    }

    /**
     * Returns the upload task uuid without waiting on it. Any failure, including a null API
     * result, becomes an exception whose message names the file's absolute path and the image
     * uuid.
     */
    private String uploadImageFile(NutanixDiscoveryItem di, String uuid,
                                   String storageContainerUuid,File file) throws NutanixDiscoveryServiceException {
        try {
            ApiClient2 apiClient = NutanixUtils.createImageApiClient(di);
            ImagesApi imagesApi = new ImagesApi(apiClient);
            return imagesApi.uploadImage(uuid, file, storageContainerUuid).getTaskUuid();

        } catch (Exception e) {
            throw new NutanixDiscoveryServiceException(Lang.get("nutanix.services.image.upload.fail",
                    file.getAbsoluteFile(),uuid));
        }
    }


    private GetDtoAcropolisImageInfoDTO getImage(ImagesApi imagesApi, String imageUuid) throws NutanixDiscoveryServiceException{
        try {
            return imagesApi.getImage(imageUuid, false, false);
        }   catch (Exception e) {
            throw new NutanixDiscoveryServiceException(e);
        }
    }

    /**
     * Builds a new client per call and returns the cluster's image collection as received, without
     * storing it.
     */
    public GetBaseEntityCollectionltgetDtoAcropolisImageInfoDTOgt getImages(NutanixDiscoveryItem discoveryItem)
            throws NutanixDiscoveryServiceException {
        try {
            ApiClient2 apiClient = NutanixUtils.createApiClient(discoveryItem);
            ImagesApi imagesApi = new ImagesApi(apiClient);
            return  imagesApi.getImages(false,false);
        }   catch (Exception e) {
            throw new NutanixDiscoveryServiceException(e);
        }
    }

    /**
     * True only for a non-null task that reports SUCCEEDED and names at least one entity. A
     * succeeded task with an empty entity list counts as failure, because createImage reads entity
     * 0.
     */
    private boolean isTaskSuccessWithEntity(GetDtoErgonTaskDTO task){
        return task!= null && task.getProgressStatus() == GetDtoErgonTaskDTO.ProgressStatusEnum.SUCCEEDED &&
                task.getEntityList().size()>0;
    }
}
