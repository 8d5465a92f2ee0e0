/*
 * Exposes expert localization module management as remote API actions. Every public method is
 * marked for master-tenant calls only (isTenantAllowed = false) and requires
 * PERMISSION_MANAGE_EXPERT_SETTINGS. Each method converts API requests and enums into core request
 * types, mostly with DtoHelperService.convertTo. It then delegates to ExpertLocalizationService
 * and maps core results back into API DTOs. Any Throwable from a call is rethrown as
 * ExpertLocalizationManagementException, so remote callers see a single checked exception type.
 * The only state is the injected service.
 */
package com.company.product.services.util.expert.localization.facade;

import com.company.product.api.services.util.expert.localization.ExpertLocalizationManagement;
import com.company.product.api.services.util.expert.localization.ExpertLocalizationManagementException;
import com.company.product.api.services.util.expert.localization.call.DownloadLocalizationFileContentRequest;
import com.company.product.api.services.util.expert.localization.call.GetLocalizationFileContentRequest;
import com.company.product.api.services.util.expert.localization.call.IMPORT_MODE;
import com.company.product.api.services.util.expert.localization.call.MERGE_TYPE;
import com.company.product.api.services.util.expert.localization.call.SaveLocalizationModuleRequest;
import com.company.product.api.services.util.expert.localization.call.SetLocalizationFileContentRequest;
import com.company.product.api.services.util.expert.localization.dto.ExpertLocalizationModuleDto;
import com.company.product.api.services.util.expert.localization.dto.ExpertLocalizationModuleShortDto;
import com.company.product.api.services.util.expert.localization.dto.ExpertLocalizationStateDto;
import com.company.product.api.services.util.expert.localization.dto.LocalizationFileContentDto;
import com.company.product.direct.server.controller.CallContext;
import com.company.product.direct.server.rpc.annotations.RemotingApiAction;
import com.company.product.direct.server.rpc.annotations.RemotingApiMethod;
import com.company.product.services.core.facade.DtoHelperService;
import com.company.product.services.util.expert.localization.core.ExpertLocalizationService;
import com.company.product.services.util.expert.localization.core.call.CreateLocalizationModuleRequest;
import com.company.product.services.util.expert.localization.core.call.GetLocalizationFilesContentResponse;
import com.company.product.services.util.expert.localization.core.call.GetLocalizationFilesResponse;
import com.company.product.services.util.expert.localization.core.call.ImportLocalizationFileRequest;
import com.company.product.services.util.expert.localization.core.call.ImportLocalizationModuleRequest;
import com.company.product.services.util.expert.localization.core.call.UpdateLocalizationLocalizationModuleRequest;
import com.company.product.services.util.expert.localization.core.dto.LocalizationModule;
import com.company.product.utils.StringUtils;

import java.io.File;
import java.util.List;
import java.util.stream.Collectors;

import org.apache.commons.io.FilenameUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.security.access.annotation.Secured;
import org.springframework.stereotype.Service;

@Service
@RemotingApiAction(ExpertLocalizationManagement.class)
public class ExpertLocalizationFacade
                implements ExpertLocalizationManagement {
    @Autowired
    private ExpertLocalizationService expertLocalizationService;

    /**
     * Returns all modules from the service, each mapped to a short DTO by toDto, wrapped in one
     * state object.
     */
    @RemotingApiMethod(isMasterTenantAllowed = true, isTenantAllowed = false)
    @Secured({ "PERMISSION_MANAGE_EXPERT_SETTINGS" })
    public ExpertLocalizationStateDto getState()
                    throws ExpertLocalizationManagementException {
        try {
            return (new ExpertLocalizationStateDto())
                            .setLocalizationModules(toDto(expertLocalizationService.listLocalizationModules()));
        } catch (Throwable t) {
            throw new ExpertLocalizationManagementException(t);
        }
    }

    /**
     * Doubles as create and update: an identifier that StringUtils.isEmpty reports as empty
     * creates a new module and returns the identifier the service generated. Any other identifier
     * updates that module and is returned unchanged. For example, an empty identifier and name "X"
     * returns a new identifier, while identifier "abc" updates and returns "abc".
     */
    @RemotingApiMethod(isMasterTenantAllowed = true, isTenantAllowed = false)
    @Secured({ "PERMISSION_MANAGE_EXPERT_SETTINGS" })
    public String saveLocalizationModule(SaveLocalizationModuleRequest request)
                    throws ExpertLocalizationManagementException {
        try {
            String identifier = request.getIdentifier();
            if (StringUtils.isEmpty(identifier)) {
                identifier = expertLocalizationService.createLocalizationModule((new CreateLocalizationModuleRequest())
                                .setName(request.getName())
                                .setDescription(request.getDescription())
                                .setLocale(request.getLocale())
                                .setCopyright(request.getCopyright()));
            } else {
                expertLocalizationService.updateLocalizationModule((new UpdateLocalizationLocalizationModuleRequest())
                                .setIdentifier(request.getIdentifier())
                                .setName(request.getName())
                                .setDescription(request.getDescription())
                                .setLocale(request.getLocale())
                                .setCopyright(request.getCopyright()));
            }
            return identifier;
        } catch (Throwable t) {
            throw new ExpertLocalizationManagementException(t);
        }
    }

    @RemotingApiMethod(isMasterTenantAllowed = true, isTenantAllowed = false)
    @Secured({ "PERMISSION_MANAGE_EXPERT_SETTINGS" })
    public void deleteLocalizationModule(String identifier)
                    throws ExpertLocalizationManagementException {
        try {
            expertLocalizationService.deleteLocalizationModule(identifier);
        } catch (Throwable t) {
            throw new ExpertLocalizationManagementException(t);
        }
    }

    /**
     * Returns the File the service produced for the export.
     */
    @RemotingApiMethod(isMasterTenantAllowed = true, isTenantAllowed = false, killFile = true)
    @Secured({ "PERMISSION_MANAGE_EXPERT_SETTINGS" })
    public File exportLocalizationModule(String identifier)
                    throws ExpertLocalizationManagementException {
        try {
            return expertLocalizationService.exportLocalizationModule(identifier);
        } catch (Throwable t) {
            throw new ExpertLocalizationManagementException(t);
        }
    }

    /**
     * Wraps the uploaded file in a core import request.
     */
    @RemotingApiMethod(isMasterTenantAllowed = true, isTenantAllowed = false)
    @Secured({ "PERMISSION_MANAGE_EXPERT_SETTINGS" })
    public void importLocalizationModule(IMPORT_MODE importMode, File file)
                    throws ExpertLocalizationManagementException {
        try {
            ImportLocalizationModuleRequest request =
                            (new ImportLocalizationModuleRequest())
                                            .setFile(file)
                                            .setImportMode(DtoHelperService.convertTo(ImportLocalizationModuleRequest.IMPORT_MODE.class, importMode))
                                            .setSourceFileDeleteMode(ImportLocalizationModuleRequest.DELETE_MODE.ALWAYS_DELETE);
            expertLocalizationService.importLocalizationModule(request);
        } catch (Throwable t) {
            throw new ExpertLocalizationManagementException(t);
        }
    }

    @RemotingApiMethod(isMasterTenantAllowed = true, isTenantAllowed = false)
    @Secured({ "PERMISSION_MANAGE_EXPERT_SETTINGS" })
    public void makeLocalizationModuleDefault(String identifier)
                    throws ExpertLocalizationManagementException {
        try {
            expertLocalizationService.makeLocalizationModuleDefault(identifier);
        } catch (Throwable t) {
            throw new ExpertLocalizationManagementException(t);
        }
    }

    /**
     * Builds the module info from the service's file listing, keeping each file's path, type and
     * size.
     */
    @RemotingApiMethod(isMasterTenantAllowed = true, isTenantAllowed = false)
    @Secured({ "PERMISSION_MANAGE_EXPERT_SETTINGS" })
    public ExpertLocalizationModuleDto getLocalizationModuleInfo(String identifier)
                    throws ExpertLocalizationManagementException {
        try {
            GetLocalizationFilesResponse response = expertLocalizationService.getLocalizationFiles(identifier);
            return (new ExpertLocalizationModuleDto())
                            .setIdentifier(identifier)
                            .setFiles(toFileListDto(response.getFiles()));
        } catch (Throwable t) {
            throw new ExpertLocalizationManagementException(t);
        }
    }

    @RemotingApiMethod(isMasterTenantAllowed = true, isTenantAllowed = false)
    @Secured({ "PERMISSION_MANAGE_EXPERT_SETTINGS" })
    public void importLocalizationFile(String identifier, String path, MERGE_TYPE mergeType, File file)
                    throws ExpertLocalizationManagementException {
        try {
            // The API merge type is converted to the core enum before the core request is built
            // from the identifier, path and uploaded file.
            expertLocalizationService.importLocalizationFile(new ImportLocalizationFileRequest(identifier, path,
                            DtoHelperService.convertTo(ImportLocalizationFileRequest.MERGE_TYPE.class, mergeType),
                            file));
        } catch (Throwable t) {
            throw new ExpertLocalizationManagementException(t);
        }
    }

    /**
     * Returns the file's keys and values lists exactly as the service returned them.
     */
    @RemotingApiMethod(isMasterTenantAllowed = true, isTenantAllowed = false)
    @Secured({ "PERMISSION_MANAGE_EXPERT_SETTINGS" })
    public LocalizationFileContentDto getLocalizationFileContent(GetLocalizationFileContentRequest request)
                    throws ExpertLocalizationManagementException {
        try {
            GetLocalizationFilesContentResponse response =
                            expertLocalizationService.getLocalizationFileContent(request.getIdentifier(), request
                                            .getPath());
            return (new LocalizationFileContentDto())
                            .setKeys(response.getKeys())
                            .setValues(response.getValues());
        } catch (Throwable t) {
            throw new ExpertLocalizationManagementException(t);
        }
    }

    /**
     * Returns the module's file unchanged but asks the response to name it after the file's base
     * name with a .txt extension. For example, a file named labels.js is offered as labels.txt.
     */
    @RemotingApiMethod(isMasterTenantAllowed = true, isTenantAllowed = false)
    @Secured({ "PERMISSION_MANAGE_EXPERT_SETTINGS" })
    public File downloadLocalizationFile(DownloadLocalizationFileContentRequest request)
                    throws ExpertLocalizationManagementException {
        try {
            File file = expertLocalizationService.getLocalizationFile(request.getIdentifier(), request.getPath());
            String easyToEditFileName = FilenameUtils.getBaseName(file.getName()) + ".txt";
            // CallContext.getCallMetadata() holds the current call's response settings, so the
            // custom name applies only to this download.
            CallContext.getCallMetadata().setResponseCustomFileName(easyToEditFileName);
            return file;
        } catch (Throwable t) {
            throw new ExpertLocalizationManagementException(t);
        }
    }

    /**
     * Passes identifier, path, keys and values straight to the service without checks of its own.
     */
    @RemotingApiMethod(isMasterTenantAllowed = true, isTenantAllowed = false)
    @Secured({ "PERMISSION_MANAGE_EXPERT_SETTINGS" })
    public void setLocalizationFileContent(SetLocalizationFileContentRequest request)
                    throws ExpertLocalizationManagementException {
        try {
            expertLocalizationService.setLocalizationFileContent(request.getIdentifier(), request.getPath(), request
                            .getKeys(), request.getValues());
        } catch (Throwable t) {
            throw new ExpertLocalizationManagementException(t);
        }
    }

    /**
     * Maps each core file entry to an API FileInfo, converting its type with convertTo into
     * FILE_TYPE and keeping path and size.
     */
    private List<ExpertLocalizationModuleDto.FileInfo> toFileListDto(List<GetLocalizationFilesResponse.FileInfo> files) {
        return files.stream()
                        .map(it -> new ExpertLocalizationModuleDto.FileInfo(it.getPath(),
                                        DtoHelperService.convertTo(ExpertLocalizationModuleDto.FILE_TYPE.class, it
                                                        .getType()), it.getSize()))
                        .collect(Collectors.toList());
    }

    /**
     * Maps every module with the single-module overload below.
     */
    private List<ExpertLocalizationModuleShortDto> toDto(List<LocalizationModule> list) {
        return list.stream().map(this::toDto).collect(Collectors.toList());
    }

    /**
     * Copies each module field one to one, including the canDelete, canEdit and defaultModule
     * flags the client reads.
     */
    private ExpertLocalizationModuleShortDto toDto(LocalizationModule it) {
        return (new ExpertLocalizationModuleShortDto())
                        .setIdentifier(it.getIdentifier())
                        .setLocale(it.getLocale())
                        .setName(it.getName())
                        .setDescription(it.getDescription())
                        .setCopyright(it.getCopyright())
                        .setVersion(it.getVersion())
                        .setCanDelete(it.isCanDelete())
                        .setCanEdit(it.isCanEdit())
                        .setDefaultModule(it.isDefaultModule())
                        .setAdded(it.getAdded())
                        .setUpdated(it.getUpdated());
    }
}
