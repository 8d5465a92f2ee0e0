/*
 * Registers the localization-data storage folder when the bean starts and builds backup archive
 * paths inside it. The folder is registered in init, which runs before any call to
 * createLocalizationBundleBackupFile asks StorageFolderService for it.
 */
package com.company.product.services.util.expert.localization.core;

import com.company.product.services.util.storage.core.StorageFolderService;
import com.company.product.services.util.storage.core.StorageFolderServiceException;

import java.io.File;

import javax.annotation.PostConstruct;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class ExpertLocalizationHiveService {

    private static final String LOCALIZATION_FOLDER_NAME = "localization-data";

    @Autowired
    private StorageFolderService storageFolderService;


    @PostConstruct
    private void init() throws StorageFolderServiceException {
        storageFolderService.register(LOCALIZATION_FOLDER_NAME, false, false);
    }


    /**
     * Returns <identifier>.zip in the localization folder without creating the file or checking
     * that it exists.
     */
    public File createLocalizationBundleBackupFile(String identifier) throws StorageFolderServiceException {
        File folder = storageFolderService.getFolder(LOCALIZATION_FOLDER_NAME);
        return new File(folder, identifier + ".zip");
    }
}
