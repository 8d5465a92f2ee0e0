/*
 * Declares the calls for localization modules: list them, create or update one, delete, export and
 * import one, and make one the default. Further calls read, import, download and replace single
 * files inside a module. A module is named by a string identifier and a file within it by path,
 * and every call can throw ExpertLocalizationManagementException.
 */
package com.company.product.api.services.util.expert.localization;

import com.company.product.api.services.util.expert.localization.call.DownloadLocalizationFileContentRequest;
import com.company.product.api.services.util.expert.localization.call.GetLocalizationFileContentRequest;
import com.company.product.api.services.util.expert.localization.call.IMPORT_MODE;
import com.company.product.api.services.util.expert.localization.call.MERGE_TYPE;
import com.company.product.api.services.util.expert.localization.call.SaveLocalizationModuleRequest;
import com.company.product.api.services.util.expert.localization.call.SetLocalizationFileContentRequest;
import com.company.product.api.services.util.expert.localization.dto.ExpertLocalizationModuleDto;
import com.company.product.api.services.util.expert.localization.dto.ExpertLocalizationStateDto;
import com.company.product.api.services.util.expert.localization.dto.LocalizationFileContentDto;

import java.io.File;

/**
 * Remote API of ExpertLocalizationFacade; the facade implements it.
 */
public interface ExpertLocalizationManagement {

    ExpertLocalizationStateDto getState() throws ExpertLocalizationManagementException;

    String saveLocalizationModule(SaveLocalizationModuleRequest request) throws ExpertLocalizationManagementException;

    void deleteLocalizationModule(String identifier) throws ExpertLocalizationManagementException;

    File exportLocalizationModule(String identifier) throws ExpertLocalizationManagementException;

    /**
     * importMode takes AUTO or FORCE_UPGRADE from IMPORT_MODE, and the module arrives as a File.
     */
    void importLocalizationModule(IMPORT_MODE importMode, File file) throws ExpertLocalizationManagementException;

    void makeLocalizationModuleDefault(String identifier) throws ExpertLocalizationManagementException;

    ExpertLocalizationModuleDto getLocalizationModuleInfo(String identifier) throws ExpertLocalizationManagementException;

    /**
     * mergeType chooses whether the incoming file is merged with the English or the current
     * localization; path names the file inside the module given by identifier.
     */
    void importLocalizationFile(String identifier, String path, MERGE_TYPE mergeType, File file) throws ExpertLocalizationManagementException;

    /**
     * Returns keys and values as two lists paired by index, the same shape that
     * setLocalizationFileContent takes back.
     */
    LocalizationFileContentDto getLocalizationFileContent(GetLocalizationFileContentRequest request) throws ExpertLocalizationManagementException;

    File downloadLocalizationFile(DownloadLocalizationFileContentRequest request) throws ExpertLocalizationManagementException;

    void setLocalizationFileContent(SetLocalizationFileContentRequest request) throws ExpertLocalizationManagementException;
}
