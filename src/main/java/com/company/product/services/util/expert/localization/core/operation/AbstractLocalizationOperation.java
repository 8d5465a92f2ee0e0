/*
 * Base for localization operations, giving them a Spring-injected metadata service and helpers
 * built on ExpertLocalizationUtils.isDefaultModule. getLocalizationFile resolves a module
 * identifier and a requested path to a file that exists. The default module uses DEFAULT_LOCALE
 * and constructDefaultLocalizationFile, while any other module takes its locale from its loaded
 * metadata and uses constructLocalizationFile. The injected field must be set before
 * getLocalizationFile runs for a module that is not the default.
 */
package com.company.product.services.util.expert.localization.core.operation;

import com.company.product.services.i18n.Lang;
import com.company.product.services.util.expert.localization.core.ExpertLocalizationConstants;
import com.company.product.services.util.expert.localization.core.ExpertLocalizationFileService;
import com.company.product.services.util.expert.localization.core.ExpertLocalizationMetadataService;
import com.company.product.services.util.expert.localization.core.ExpertLocalizationServiceException;
import com.company.product.services.util.expert.localization.core.ExpertLocalizationUtils;

import java.io.File;

import org.springframework.beans.factory.annotation.Autowired;

public abstract class AbstractLocalizationOperation {

    @Autowired
    protected ExpertLocalizationMetadataService expertLocalizationMetadataService;

    /**
     * Ensures the operation is not run on the default module
     *
     * @param identifier identifier of current module
     */
    protected void assertNonDefaultModule(String identifier) throws ExpertLocalizationServiceException {
        // Throws with a localized invalid-operation message instead of returning a flag, so
        // callers just call it before they proceed.
        if (ExpertLocalizationUtils.isDefaultModule(identifier)) {
            throw new ExpertLocalizationServiceException(Lang.get("services.expert.localization.invalid.operation"));
        }
    }

    protected File getLocalizationFile(String identifier, String path) throws ExpertLocalizationServiceException {
        try {
            boolean defaultModule = ExpertLocalizationUtils.isDefaultModule(identifier);
            // The metadata service is consulted only for a module that is not the default.
            String locale = defaultModule ? ExpertLocalizationConstants.DEFAULT_LOCALE : expertLocalizationMetadataService.loadLocalizationModuleMetadata(identifier).getLocale();
            String foundPath = ExpertLocalizationFileService.findValidLocalPath(path);
            // A null from findValidLocalPath rejects the path before any File is built.
            if (foundPath == null) {
                throw new ExpertLocalizationServiceException(Lang.get("services.expert.localization.invalid.file"));
            }
            File file = defaultModule ? ExpertLocalizationFileService.constructDefaultLocalizationFile(foundPath) : ExpertLocalizationFileService.constructLocalizationFile(identifier, locale, foundPath);
            // Only a file that exists is returned, and a missing one fails with its own message.
            if (!file.exists()) {
                throw new ExpertLocalizationServiceException(Lang.get("services.expert.localization.invalid.file2"));
            }
            return file;
        } catch (Throwable t) {
            // Every failure, including the two ExpertLocalizationServiceExceptions thrown above,
            // is passed into a new ExpertLocalizationServiceException, so callers receive a
            // wrapping exception rather than the one originally thrown.
            throw new ExpertLocalizationServiceException(t);
        }
    }
}
