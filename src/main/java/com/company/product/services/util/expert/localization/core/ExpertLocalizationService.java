/*
 * Manages user-created localization modules by coordinating three collaborators: the metadata
 * service stores each module's descriptive record, the file service holds its locale files, and an
 * exported backup archive is refreshed after each create, update, import, upgrade and content
 * change. The built-in default module is not read from metadata; it is built by
 * createDefaultLocalizationModule in listings, and assertNonDefaultModule rejects it for update,
 * delete and backup. The active module's identifier lives in one settings key, read and written
 * only through getCurrentLocalizationModuleIdentifier and setCurrentLocalizationModuleIdentifier.
 * Most public methods wrap any Throwable in ExpertLocalizationServiceException, so callers handle
 * one checked exception type.
 */
package com.company.product.services.util.expert.localization.core;

import com.company.product.services.i18n.Lang;
import com.company.product.services.settings.core.SettingServiceException;
import com.company.product.services.settings.core.SettingsService;
import com.company.product.services.util.expert.localization.core.call.CreateLocalizationModuleRequest;
import com.company.product.services.util.expert.localization.core.call.GetCurrentLocalizationInfoResponse;
import com.company.product.services.util.expert.localization.core.call.GetLocalizationFilesContentResponse;
import com.company.product.services.util.expert.localization.core.call.GetLocalizationFilesResponse;
import com.company.product.services.util.expert.localization.core.call.ImportLocalizationFileRequest;
import com.company.product.services.util.expert.localization.core.call.ImportLocalizationModuleRequest;
import com.company.product.services.util.expert.localization.core.call.UpdateLocalizationLocalizationModuleRequest;
import com.company.product.services.util.expert.localization.core.dto.LocalizationModule;
import com.company.product.services.util.expert.localization.core.dto.LocalizationModuleMetadata;
import com.company.product.services.util.expert.localization.core.operation.ExportLocalizationModuleOperation;
import com.company.product.services.util.expert.localization.core.operation.GetLocalizationFileContentOperation;
import com.company.product.services.util.expert.localization.core.operation.GetLocalizationFileOperation;
import com.company.product.services.util.expert.localization.core.operation.ImportLocalizationBundlesFromUserdata;
import com.company.product.services.util.expert.localization.core.operation.ImportLocalizationFileOperation;
import com.company.product.services.util.expert.localization.core.operation.ImportLocalizationModuleOperation;
import com.company.product.services.util.expert.localization.core.operation.RestoreLocalizationFilesFromBackupOperation;
import com.company.product.services.util.expert.localization.core.operation.SetLocalizationFileContentOperation;
import com.company.product.services.util.expert.localization.core.operation.UpgradeLocalizationModuleOperation;
import com.company.product.services.util.logging.Alerter;
import com.company.product.services.util.storage.core.StorageFolderServiceException;
import com.company.product.services.util.version.VersionService;
import com.company.product.utils.FileUtils;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

import org.joda.time.DateTime;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Service;

@Service
public class ExpertLocalizationService {
    @Autowired
    @Qualifier("AlerterMain")
    private Alerter alerter;

    @Autowired
    @Qualifier("SettingsService")
    private SettingsService settingsService;

    @Autowired
    private ExpertLocalizationMetadataService expertLocalizationMetadataService;

    @Autowired
    private ExpertLocalizationHiveService expertLocalizationHiveService;

    @Autowired
    private ExpertLocalizationFileService expertLocalizationFileService;

    @Autowired
    private GetLocalizationFileContentOperation getLocalizationFileContentOperation;

    @Autowired
    private SetLocalizationFileContentOperation setLocalizationFileContentOperation;

    @Autowired
    private ExportLocalizationModuleOperation exportLocalizationModuleOperation;

    @Autowired
    private GetLocalizationFileOperation getLocalizationFileOperation;

    @Autowired
    private ImportLocalizationFileOperation importLocalizationFileOperation;

    @Autowired
    private ImportLocalizationModuleOperation importLocalizationModuleOperation;

    @Autowired
    private UpgradeLocalizationModuleOperation upgradeLocalizationModuleOperation;

    @Autowired
    private RestoreLocalizationFilesFromBackupOperation restoreLocalizationFilesFromBackupOperation;

    @Autowired
    private ImportLocalizationBundlesFromUserdata importLocalizationBundlesFromUserdata;

    /**
     * Builds the full module list for display: the default module entry first, then one entry per
     * stored metadata record. The current identifier from settings is passed both to the default
     * entry and to readLocalizationModules, which flags the matching stored module.
     */
    public List<LocalizationModule> listLocalizationModules() throws ExpertLocalizationServiceException {
        try {
            List<LocalizationModule> result = new ArrayList<>();

            String defaultLocalizationModuleIdentifier = getCurrentLocalizationModuleIdentifier();
            result.add(ExpertLocalizationMetadataService.createDefaultLocalizationModule(defaultLocalizationModuleIdentifier));
            readLocalizationModules(result, defaultLocalizationModuleIdentifier);
            return result;
        } catch (Throwable t) {
            throw new ExpertLocalizationServiceException(t);
        }
    }

    /**
     * Creates a module with a fresh random UUID identifier, stamped with the running product
     * version and one shared timestamp for added and updated. Metadata is saved first, then the
     * locale files, then the backup, because the backup exports files that must already exist.
     */
    public String createLocalizationModule(CreateLocalizationModuleRequest request) throws ExpertLocalizationServiceException {
        try {
            DateTime                   now      = DateTime.now();
            // toExistingLocale runs inside this builder chain, before anything is saved, so an
            // empty or unknown locale aborts the call with no metadata written.
            LocalizationModuleMetadata metadata =
                    new LocalizationModuleMetadata()
                            .setIdentifier(UUID.randomUUID().toString())
                            .setName(request.getName())
                            .setDescription(request.getDescription())
                            .setLocale(toExistingLocale(request.getLocale()))
                            .setCopyright(request.getCopyright())
                            .setProductVersion(VersionService.getProductVersion().getVersion())
                            .setAdded(now)
                            .setUpdated(now);
            expertLocalizationMetadataService.saveLocalizationModuleMetadata(metadata);
            expertLocalizationFileService.createLocalizationModuleFiles(metadata.getIdentifier(),
                                                                        metadata.getLocale());
            backupLocalizationModule(metadata.getIdentifier());
            alerter.l7info("services.expert.localization.module.created",
                           new Object[] {metadata.getIdentifier(),
                                         request.toString()});
            return metadata.getIdentifier();
        } catch (Throwable t) {
            throw new ExpertLocalizationServiceException(t);
        }
    }

    /**
     * The default module is rejected before its metadata is loaded, so it can never be edited
     * through this path.
     */
    public void updateLocalizationModule(UpdateLocalizationLocalizationModuleRequest request) throws ExpertLocalizationServiceException {
        try {
            assertNonDefaultModule(request.getIdentifier());
            LocalizationModuleMetadata metadata  = expertLocalizationMetadataService.loadLocalizationModuleMetadata(
                    request.getIdentifier());
            // The old locale is captured before setLocale overwrites it, because the file rename
            // needs both the old and the new locale.
            String                     oldLocale = metadata.getLocale();
            // The comparison uses the raw request value, before toExistingLocale normalizes it,
            // and is case-sensitive.
            boolean                    localeHasChanged = !request.getLocale().equals(metadata.getLocale());
            metadata.setName(request.getName())
                    .setDescription(request.getDescription())
                    .setLocale(toExistingLocale(request.getLocale()))
                    .setCopyright(request.getCopyright())
                    .setUpdated(DateTime.now());
            // Metadata is saved before the files are renamed, and the backup runs last so that it
            // exports the renamed files.
            expertLocalizationMetadataService.saveLocalizationModuleMetadata(metadata);
            if (localeHasChanged) {
                expertLocalizationFileService.renameLocalizationFiles(metadata.getIdentifier(),
                                                                      oldLocale,
                                                                      metadata.getLocale());
            }
            backupLocalizationModule(metadata.getIdentifier());
            alerter.l7info("services.expert.localization.module.updated",
                           new Object[] {request.getIdentifier(),
                                         request.toString()});
        } catch (Throwable t) {
            throw new ExpertLocalizationServiceException(t);
        }
    }

    /**
     * Rejects a null or empty value with a localized message, then scans every locale the JVM
     * reports and returns the first whose "language_country" code matches case-insensitively, in
     * the JVM's own casing. Example: "EN_us" returns "en_US". A locale with no country yields a
     * code like "en_", so a bare "en" never matches and ends in the invalid-locale exception.
     */
    private String toExistingLocale(String initialLocale) throws ExpertLocalizationServiceException {

        if (initialLocale == null || initialLocale.isEmpty()) { throw new ExpertLocalizationServiceException(Lang.get(
                "services.expert.localization.empty.locale")); }
        Locale[] existingLocales = Locale.getAvailableLocales();

        for (Locale locale : existingLocales) {

            String code = toLocaleCode(locale);

            if (code.equalsIgnoreCase(initialLocale)) { return code; }
        }
        throw new ExpertLocalizationServiceException(Lang.get("services.expert.localization.invalid.locale",
                                                              initialLocale));
    }

    /**
     * Order matters: the guard runs first, then the active-module setting is cleared if this
     * module is current, and only then is the metadata loaded to learn which locale's files to
     * delete. If that load fails, the setting has already been cleared. The backup is removed
     * last.
     */
    public void deleteLocalizationModule(String identifier) throws ExpertLocalizationServiceException {
        try {
            assertNonDefaultModule(identifier);
            resetToDefaultIfRemovingCurrent(identifier);
            String                     locale           = expertLocalizationMetadataService
                    .loadLocalizationModuleMetadata(identifier).getLocale();
            expertLocalizationFileService.deleteLocalizationFiles(identifier,
                                                                  locale);
            deleteLocalizationModuleBackup(identifier);
            alerter.l7info("services.expert.localization.module.deleted",
                           new Object[] {identifier});
        } catch (Throwable t) {
            throw new ExpertLocalizationServiceException(t);
        }
    }

    /**
     * The comparison is case-insensitive. Writing null leaves the setting empty, so
     * getCurrentLocalizationInfo falls back to Lang's default locale afterwards.
     */
    private void resetToDefaultIfRemovingCurrent(String identifier) throws SettingServiceException {
        String currentIdentifier = getCurrentLocalizationModuleIdentifier();
        if (identifier.equalsIgnoreCase(currentIdentifier)) { setCurrentLocalizationModuleIdentifier(null); }
    }

    /**
     * Passes null as the target file, whereas backupLocalizationModule passes the backup file.
     * Exceptions from the operation propagate unwrapped.
     */
    public File exportLocalizationModule(String identifier) throws ExpertLocalizationServiceException {
        return exportLocalizationModuleOperation.run(identifier, null);
    }

    public void importLocalizationModule(ImportLocalizationModuleRequest request) throws ExpertLocalizationServiceException {
        try {
            // The identifier comes back from the import operation, and the backup is taken under
            // that identifier.
            String identifier = importLocalizationModuleOperation.run(request);
            backupLocalizationModule(identifier);
        } catch (Throwable t) {
            throw new ExpertLocalizationServiceException(t);
        }
    }

    public void importLocalizationBundlesFromUserdata() throws ExpertLocalizationServiceException {
        try {
            importLocalizationBundlesFromUserdata.run();
        } catch (Throwable t) {
            throw new ExpertLocalizationServiceException(t);
        }
    }

    /**
     * Not wrapped in a try block, and no backup is taken afterwards.
     */
    public void restoreCorruptedLocalizationModulesFromBackup() throws ExpertLocalizationServiceException {
        restoreLocalizationFilesFromBackupOperation.run();
    }

    /**
     * Upgrades every stored module whose recorded product version differs, case-insensitively,
     * from the running one. Example: running "5.2" and a module at "5.1" means the module is
     * upgraded and then backed up again.
     */
    public void upgradeAllLocalizationModules() throws ExpertLocalizationServiceException {
        try {
            // Identifiers are collected during the metadata iteration and upgraded only after it
            // finishes. A failure stops the loop, leaving the earlier modules already upgraded and
            // backed up.
            List<String> candidates = new ArrayList<>();
            String       productVersion = VersionService.getProductVersion().getVersion();
            expertLocalizationMetadataService.iterateLocalizationModuleMetadata(
                    null,
                    localizationModuleMetadata -> {
                if (!productVersion.equalsIgnoreCase(localizationModuleMetadata.getProductVersion())) {
                    candidates.add(localizationModuleMetadata.getIdentifier());
                }
                    });
            for (String identifier : candidates) {
                upgradeLocalizationModuleOperation.run(identifier);
                backupLocalizationModule(identifier);
            }
        } catch (Throwable t) {
            throw new ExpertLocalizationServiceException(t);
        }
    }

    /**
     * Returns early when the requested identifier already matches the setting, case-insensitively.
     */
    public void makeLocalizationModuleDefault(String identifier) throws ExpertLocalizationServiceException {
        try {
            String currentDefaultModuleIdentifier = getCurrentLocalizationModuleIdentifier();
            if ((currentDefaultModuleIdentifier != null) && currentDefaultModuleIdentifier.equalsIgnoreCase(
                    identifier)) { return; }
            // The default module is recorded under the DEFAULT_MODULE_IDENTIFIER constant rather
            // than null. Any other identifier must have loadable metadata, and the value stored is
            // the metadata's own identifier rather than the caller's spelling.
            if (ExpertLocalizationUtils.isDefaultModule(identifier)) {
                setCurrentLocalizationModuleIdentifier(ExpertLocalizationConstants.DEFAULT_MODULE_IDENTIFIER);
                alerter.l7info("services.expert.localization.setting.default.module2");
            } else {
                LocalizationModuleMetadata metadata = expertLocalizationMetadataService.loadLocalizationModuleMetadata(
                        identifier);
                setCurrentLocalizationModuleIdentifier(metadata.getIdentifier());
                alerter.l7info("services.expert.localization.setting.default.module",
                               new Object[] {metadata});
            }
        } catch (Throwable t) {
            throw new ExpertLocalizationServiceException(t);
        }
    }

    /**
     * Reports each existing file with its path, a fixed JAVASCRIPT type and its length in bytes.
     */
    public GetLocalizationFilesResponse getLocalizationFiles(String identifier) throws ExpertLocalizationServiceException {
        try {
            List<GetLocalizationFilesResponse.FileInfo> files = new ArrayList<>();
            expertLocalizationFileService.iterateExistingLocalizationFiles(
                    identifier,
                    file -> files.add(new GetLocalizationFilesResponse.FileInfo(file.getPath(),
                                                                                ExpertLocalizationConstants.FILE_TYPE.JAVASCRIPT,
                                                                                file.length())));
            return new GetLocalizationFilesResponse().setFiles(files);
        } catch (Throwable t) {
            throw new ExpertLocalizationServiceException(t);
        }
    }

    /**
     * The backup follows the import so that it includes the newly imported file.
     */
    public void importLocalizationFile(ImportLocalizationFileRequest request) throws ExpertLocalizationServiceException {
        try {
            importLocalizationFileOperation.run(request);
            backupLocalizationModule(request.getIdentifier());
        } catch (Throwable t) {
            throw new ExpertLocalizationServiceException(t);
        }
    }

    public GetLocalizationFilesContentResponse getLocalizationFileContent(String identifier,
                                                                          String path) throws ExpertLocalizationServiceException {
        return getLocalizationFileContentOperation.run(identifier, path);
    }

    public File getLocalizationFile(String identifier,
                                    String path) throws ExpertLocalizationServiceException {
        return getLocalizationFileOperation.run(identifier, path);
    }

    /**
     * Never throws. It resolves the active module's locale, and if there is no identifier, the
     * metadata cannot be loaded, or the locale is empty, it returns an empty identifier with
     * Lang's default locale code.
     */
    public GetCurrentLocalizationInfoResponse getCurrentLocalizationInfo() {

        String identifier = getCurrentLocalizationModuleIdentifier();

        String locale = null;

        if ((identifier != null) && !identifier.isEmpty()) {

            try {
                LocalizationModuleMetadata metadata = expertLocalizationMetadataService.loadLocalizationModuleMetadata(
                        identifier);
                locale = metadata.getLocale();
            } catch (Exception e) {
                // unreadable metadata falls back to the default locale below
            }
        }

        // The identifier is blanked here so that a fallback locale is never paired with a module
        // identifier it did not come from.
        if ((locale == null) || locale.isEmpty()) {
            identifier = "";
            locale = toLocaleCode(Lang.getDefaultLocale());
        }
        return new GetCurrentLocalizationInfoResponse(identifier, locale);
    }

    /**
     * Keys and values are handed to the operation as two separate lists, and the module is backed
     * up after the write succeeds.
     */
    public void setLocalizationFileContent(String identifier,
                                           String path,
                                           List<String> keys,
                                           List<String> values) throws ExpertLocalizationServiceException {
        try {
            setLocalizationFileContentOperation.run(identifier, path, keys, values);
            backupLocalizationModule(identifier);
        } catch (Throwable t) {
            throw new ExpertLocalizationServiceException(t);
        }
    }

    /**
     * The guard means the default module is never backed up. Any existing backup file is deleted
     * first so that the export writes a fresh file. Because callers invoke this inside their own
     * try blocks, a failure here reaches them wrapped twice.
     */
    private void backupLocalizationModule(String identifier) throws ExpertLocalizationServiceException {
        try {
            assertNonDefaultModule(identifier);
            File backup = expertLocalizationHiveService.createLocalizationBundleBackupFile(identifier);
            FileUtils.deleteQuietly(backup);
            exportLocalizationModuleOperation.run(identifier, backup);
            alerter.l7info("services.expert.localization.module.backed.up",
                           new Object[] {identifier, backup.getAbsolutePath()});
        } catch (Throwable t) {
            throw new ExpertLocalizationServiceException(t);
        }
    }

    /**
     * Resolves the backup path the same way backupLocalizationModule does, so it targets the file
     * that method wrote.
     */
    private void deleteLocalizationModuleBackup(String identifier) throws StorageFolderServiceException {
        FileUtils.deleteQuietly(expertLocalizationHiveService.createLocalizationBundleBackupFile(identifier));
    }

    /**
     * Each stored module is flagged as default when its identifier equals the current setting,
     * ignoring case.
     */
    private void readLocalizationModules(List<LocalizationModule> list,
                                         String defaultLocalizationModuleIdentifier) throws StorageFolderServiceException, IOException {
        expertLocalizationMetadataService.iterateLocalizationModuleMetadata(
                null, metadata -> list.add(toLocalizationModule(
                        metadata,
                        metadata.getIdentifier().equalsIgnoreCase(defaultLocalizationModuleIdentifier))));
    }

    /**
     * The same key is used by the setter below. The value is null when the setting has never been
     * written.
     */
    private String getCurrentLocalizationModuleIdentifier() {
        return settingsService.getStringValue("system.localization.default.localization.module.identifier",
                                              null);
    }

    private void setCurrentLocalizationModuleIdentifier(String identifier) throws SettingServiceException {
        settingsService.setValue("system.localization.default.localization.module.identifier", identifier);
    }

    /**
     * Throws a localized invalid-operation message instead of letting a default-module request
     * reach the metadata or file services.
     */
    private void assertNonDefaultModule(String identifier) throws ExpertLocalizationServiceException {
        if (ExpertLocalizationUtils.isDefaultModule(identifier)) { throw new ExpertLocalizationServiceException(Lang
                .get("services.expert.localization.invalid.operation")); }
    }

    /**
     * Stored modules are always marked as editable and deletable, and the metadata's product
     * version is exposed as the module version.
     */
    private LocalizationModule toLocalizationModule(LocalizationModuleMetadata metadata, boolean defaultModule) {
        return new LocalizationModule()
                .setIdentifier(metadata.getIdentifier())
                .setLocale(metadata.getLocale())
                .setName(metadata.getName())
                .setDescription(metadata.getDescription())
                .setCopyright(metadata.getCopyright())
                .setVersion(metadata.getProductVersion())
                .setCanDelete(true)
                .setCanEdit(true)
                .setDefaultModule(defaultModule)
                .setAdded(metadata.getAdded())
                .setUpdated(metadata.getUpdated());
    }

    /**
     * Joins language and country with an underscore, for example Locale.US gives "en_US" and
     * Locale.FRENCH gives "fr_". The same format is used for matching and for the fallback locale.
     */
    private String toLocaleCode(Locale locale) { return locale.getLanguage() + "_" + locale.getCountry(); }
}
