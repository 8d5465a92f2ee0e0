/*
 * Upgrades a non-default module so that its file set and keys follow the default module. run first
 * rewrites the files and only then stamps the module metadata with the current product version and
 * time, so a failure in the file step leaves the metadata untouched. The file step handles each
 * module file whose path normalizes: it writes back the default module's content for the same
 * path, merged with the module's existing translations. Files whose path does not normalize are
 * queued and deleted last. Default files that have no counterpart in the module are cloned into it
 * using the module's locale.
 */
package com.company.product.services.util.expert.localization.core.operation;

import com.company.product.services.util.expert.localization.core.ExpertLocalizationConstants;
import com.company.product.services.util.expert.localization.core.ExpertLocalizationFileService;
import com.company.product.services.util.expert.localization.core.ExpertLocalizationServiceException;
import com.company.product.services.util.expert.localization.core.dto.LocalizationModuleMetadata;
import com.company.product.services.util.logging.Alerter;
import com.company.product.services.util.version.VersionService;
import com.company.product.utils.DatetimeUtils;
import com.company.product.utils.FileUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.joda.time.DateTime;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Component;

@Component
public class UpgradeLocalizationModuleOperation
                extends AbstractLocalizationFileContentOperation {
    @Autowired
    private ExpertLocalizationFileService expertLocalizationFileService;

    @Autowired
    @Qualifier("AlerterMain")
    private Alerter alerter;

    public void run(String identifier)
                    throws ExpertLocalizationServiceException {
        try {
            // The start time is taken before the default-module check, so the logged duration
            // covers the whole run.
            DateTime startDate = DateTime.now();
            assertNonDefaultModule(identifier);
            alerter.l7info("services.expert.localization.upgrade.module.start", new Object[] { identifier });
            upgradeLocalizationFiles(identifier);
            // Runs only if upgradeLocalizationFiles returned without throwing, so the version
            // stamp marks a completed file upgrade.
            updateMetadata(identifier);
            alerter.l7info("services.expert.localization.upgrade.module.done", new Object[] {
                            Long.valueOf(DatetimeUtils.getDateDifferenceMs(startDate, DateTime.now())), identifier });
        } catch (Throwable t) {
            throw new ExpertLocalizationServiceException(t);
        }
    }

    private void upgradeLocalizationFiles(String identifier)
                    throws ExpertLocalizationServiceException {
        try {
            // This listing is taken once and reused by the second loop below, so files cloned
            // during this call are not in it.
            List<File> localizationModuleFiles = expertLocalizationFileService.listLocalizationFiles(identifier);
            List<File> filesToDelete = new ArrayList<>();
            for (File file : localizationModuleFiles) {
                String path = file.getPath();
                String foundPath = ExpertLocalizationFileService.findValidLocalPath(path);
                // A null result means the path is not a recognised localization path. The file is
                // only queued here, so it is still in localizationModuleFiles, but it can never
                // match a default file in the second loop.
                if (foundPath == null) {
                    alerter.l7info("services.expert.localization.upgrade.module.file.deleted",
                                    new Object[] { file.getAbsolutePath() });
                    filesToDelete.add(file);
                    continue;
                }
                // merge the existing translations into the default module's content and write it back
                File englishFile =
                                getLocalizationFile(ExpertLocalizationConstants.DEFAULT_MODULE_IDENTIFIER, path);
                // Content is read from the default module's file for the same path.
                AbstractLocalizationFileContentOperation.JavascriptFileContent englishContent =
                                getJavascriptLocalizationFileContent(englishFile);
                AbstractLocalizationFileContentOperation.JavascriptFileContent existingContent =
                                getJavascriptLocalizationFileContent(file);
                // The merge is called for its effect on englishContent, whose keys and values then
                // overwrite the module file. The file therefore ends up with the default module's
                // key list.
                mergeJavascriptLocalizationFileContent(englishContent, existingContent);
                setJavascriptLocalizationFileContent(file, englishContent.getKeys(), englishContent.getValues());
            }
            LocalizationModuleMetadata metadata =
                            expertLocalizationMetadataService.loadLocalizationModuleMetadata(identifier);
            // Second pass: any default file with no normalized-path match among the module's files
            // is copied into the module.
            List<File> defaultFiles = expertLocalizationFileService.listDefaultLocalizationFiles();
            for (File defaultFile : defaultFiles) {
                // localPath is dereferenced below, so each default file must normalize to a
                // non-null path; a null ends the upgrade with an exception.
                String localPath = ExpertLocalizationFileService.findValidLocalPath(defaultFile.getPath());
                boolean found = false;
                for (File file : localizationModuleFiles) {
                    String filePath = ExpertLocalizationFileService.findValidLocalPath(file.getPath());
                    // The match is a nested scan. With d default files and m module files it makes
                    // d times m comparisons, for example 20 times 20 = 400.
                    if (localPath.equals(filePath)) {
                        found = true;
                        break;
                    }
                }
                if (!found) {
                    // The clone uses the locale loaded from metadata so the new file is placed for
                    // this module's language.
                    expertLocalizationFileService.cloneLocalizationFileFromDefault(identifier, metadata
                                    .getLocale(), localPath);
                }
            }
            // Deletion is the last step, so if merging or cloning throws, no queued file is
            // removed.
            FileUtils.deleteFiles(filesToDelete);
        } catch (Exception e) {
            throw new ExpertLocalizationServiceException(e);
        }
    }

    private void updateMetadata(String identifier)
                    throws ExpertLocalizationServiceException {
        try {
            LocalizationModuleMetadata metadata =
                            expertLocalizationMetadataService.loadLocalizationModuleMetadata(identifier);
            // The setters chain, so setUpdated applies to the same metadata object before it is
            // saved.
            metadata.setProductVersion(VersionService.getProductVersion().getVersion())
                            .setUpdated(DateTime.now());
            expertLocalizationMetadataService.saveLocalizationModuleMetadata(metadata);
        } catch (Exception e) {
            throw new ExpertLocalizationServiceException(e);
        }
    }
}
