/*
 * Replaces the key/value content of one existing localization file in a non-default module.
 */
package com.company.product.services.util.expert.localization.core.operation;

import com.company.product.services.i18n.Lang;
import com.company.product.services.util.expert.localization.core.ExpertLocalizationFileService;
import com.company.product.services.util.expert.localization.core.ExpertLocalizationServiceException;

import java.io.File;
import java.util.List;

import org.springframework.stereotype.Component;

@Component
public class SetLocalizationFileContentOperation
                extends AbstractLocalizationFileContentOperation {
    /**
     * The path is normalized with findValidLocalPath and rejected if that gives null. The file is
     * resolved from the module's locale and the normalized path and must already exist. The keys
     * and values are then written through the base class. Validation failures thrown inside the
     * try are caught below and wrapped again, so callers receive them as the cause of an outer
     * ExpertLocalizationServiceException.
     */
    public void run(String identifier, String path, List<String> keys, List<String> values)
                    throws ExpertLocalizationServiceException {
        try {
            assertNonDefaultModule(identifier);
            String foundPath = ExpertLocalizationFileService.findValidLocalPath(path);
            if (foundPath == null) {
                throw new ExpertLocalizationServiceException(Lang.get("services.expert.localization.invalid.file"));
            }
            // The module's locale comes from its stored metadata and is needed to build the file
            // location.
            String locale = expertLocalizationMetadataService.loadLocalizationModuleMetadata(identifier).getLocale();
            File file = ExpertLocalizationFileService.constructLocalizationFile(identifier, locale, foundPath);
            if (!file.exists()) {
                throw new ExpertLocalizationServiceException(Lang.get("services.expert.localization.invalid.file2"));
            }
            setJavascriptLocalizationFileContent(file, keys, values);
        } catch (Throwable t) {
            throw new ExpertLocalizationServiceException(t);
        }
    }
}
