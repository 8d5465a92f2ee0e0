/*
 * Finds localization files that are missing from disk in every non-default module and rewrites
 * them from entries of that module's backup zip. run collects module identifiers through the
 * metadata service inherited from the base class. For each module it gathers the absolute paths of
 * missing files from the file service, logs a warning and gets the backup File from the hive
 * service. If that backup exists, it streams the matching zip entries into the missing paths. An
 * entry matches a missing path when findValidLocalPath gives equal results for both. Any failure,
 * unchecked ones included, leaves run as an ExpertLocalizationServiceException.
 */
package com.company.product.services.util.expert.localization.core.operation;

import com.company.product.services.util.expert.localization.core.ExpertLocalizationConstants;
import com.company.product.services.util.expert.localization.core.ExpertLocalizationFileService;
import com.company.product.services.util.expert.localization.core.ExpertLocalizationHiveService;
import com.company.product.services.util.expert.localization.core.ExpertLocalizationServiceException;
import com.company.product.services.util.expert.localization.core.ExpertLocalizationUtils;
import com.company.product.services.util.logging.Alerter;
import com.company.product.services.util.storage.core.StorageFolderServiceException;
import com.company.product.utils.StreamUtils;
import com.company.product.utils.zip.ZipUtils;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import org.apache.commons.io.FilenameUtils;
import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Component;

@Component
public class RestoreLocalizationFilesFromBackupOperation
                extends AbstractLocalizationOperation {
    @Autowired
    private ExpertLocalizationHiveService expertLocalizationHiveService;

    @Autowired
    private ExpertLocalizationFileService expertLocalizationFileService;

    @Autowired
    @Qualifier("AlerterMain")
    private Alerter alerter;

    public void run()
                    throws ExpertLocalizationServiceException {
        try {
            List<String> candidates = getAllLocalizationModulesExceptDefault();
            // Modules are handled one at a time in the order the metadata iteration reported them.
            // An exception in one module ends the loop, so later modules are not checked.
            for (String identifier : candidates) {
                List<String> missingFiles = collectMissingFiles(identifier);
                // A module with nothing missing never has its backup looked at.
                if (missingFiles.isEmpty()) {
                    continue;
                }
                alerter.l7warn("services.expert.localization.check.missing.files",
                                new Object[] { identifier, StringUtils.join(missingFiles) });
                File backup = expertLocalizationHiveService.createLocalizationBundleBackupFile(identifier);
                // Without a backup the module's missing files stay missing; the error is logged
                // and the loop moves on instead of failing the whole run.
                if (!backup.exists()) {
                    alerter.l7error("services.expert.localization.check.missing.no.backup",
                                    new Object[] { identifier, backup.getAbsolutePath() });
                    continue;
                }
                restoreMissingFiles(missingFiles, backup);
            }
        } catch (Throwable t) {
            throw new ExpertLocalizationServiceException(t);
        }
    }

    private List<String> getAllLocalizationModulesExceptDefault()
                    throws StorageFolderServiceException, IOException {
        List<String> candidates = new ArrayList<>();
        expertLocalizationMetadataService.iterateLocalizationModuleMetadata(null, localizationModuleMetadata -> {
            // The default module is left out, so its files are never restored by this operation.
            if (!ExpertLocalizationUtils.isDefaultModule(localizationModuleMetadata.getIdentifier())) {
                candidates.add(localizationModuleMetadata.getIdentifier());
            }
        });
        return candidates;
    }

    private List<String> collectMissingFiles(String identifier)
                    throws StorageFolderServiceException, IOException {
        List<String> missingFiles = new ArrayList<>();
        // The file service's iterator decides which files belong to the module. Only those it
        // yields that are absent on disk are recorded, by absolute path, and an empty result means
        // nothing to restore.
        expertLocalizationFileService.iterateAllLocalizationFiles(identifier, file -> {
            if (!file.exists()) {
                missingFiles.add(file.getAbsolutePath());
            }
        });
        return missingFiles;
    }

    private void restoreMissingFiles(List<String> missingFiles, File backup)
                    throws Exception {
        // The callback runs once per zip entry; in is the stream for the current entry's data.
        ZipUtils.processAllEntries(backup, (in, entry) -> {
            // Only the base name is used for the metadata check, so an export metadata entry is
            // skipped whatever folder it sits in inside the zip.
            String name = FilenameUtils.getName(entry.getName());
            // The comparison ignores case, so the metadata entry is never written over a
            // localization file.
            if (name.equalsIgnoreCase(ExpertLocalizationConstants.METADATA_FILE_NAME_FOR_EXPORT)) {
                return;
            }
            for (String missingFilePath : missingFiles) {
                // Both the zip entry name and the absolute disk path are reduced through
                // findValidLocalPath, so a relative entry name can be compared with an absolute
                // target path.
                String entryPath = ExpertLocalizationFileService.findValidLocalPath(entry.getName());
                String missingPath = ExpertLocalizationFileService.findValidLocalPath(missingFilePath);
                if (Objects.equals(entryPath, missingPath)) {
                    // Files.newOutputStream with no options creates the file or truncates it. The
                    // parent directory must already exist, otherwise the call throws and the
                    // failure ends run.
                    try (OutputStream out = Files.newOutputStream(Paths.get(missingFilePath))) {
                        StreamUtils.copyStream(in, out);
                    }
                }
            }
        });
    }
}
