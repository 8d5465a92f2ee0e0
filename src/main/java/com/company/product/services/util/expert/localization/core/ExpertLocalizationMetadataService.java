/*
 * Reads and writes the JSON metadata of localization modules, stored as <identifier>.txt files in
 * the localization-data storage folder. It also builds the metadata and module description of the
 * built-in default module. A lookup by identifier scans the folder, parses every .txt file with
 * the shared Gson instance and filters in memory, so its cost grows with the number of modules.
 * The default module's records are built from product version data and localized strings, not read
 * from disk.
 */
package com.company.product.services.util.expert.localization.core;

import static com.company.product.services.util.expert.localization.core.ExpertLocalizationConstants.DEFAULT_LOCALE;
import static com.company.product.services.util.expert.localization.core.ExpertLocalizationConstants.DEFAULT_MODULE_IDENTIFIER;
import static com.company.product.services.util.expert.localization.core.ExpertLocalizationUtils.isDefaultModule;

import com.company.product.constants.CommonConstants;
import com.company.product.services.i18n.Lang;
import com.company.product.services.util.expert.localization.core.dto.LocalizationModule;
import com.company.product.services.util.expert.localization.core.dto.LocalizationModuleMetadata;
import com.company.product.services.util.storage.core.StorageFolderService;
import com.company.product.services.util.storage.core.StorageFolderServiceException;
import com.company.product.services.util.version.VersionService;
import com.company.product.services.util.version.model.ProductVersion;
import com.company.product.utils.serialization.SerializationUtils;
import com.google.gson.Gson;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.io.Writer;
import java.nio.file.Files;
import java.util.function.Consumer;
import java.util.function.Predicate;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class ExpertLocalizationMetadataService {

    private static final String LOCALIZATION_FOLDER_NAME = "localization-data";

    @Autowired
    private StorageFolderService storageFolderService;


    /**
     * Only resolves the path; the file may not exist yet.
     */
    public File getLocalizationModuleMetadataFile(String identifier) throws StorageFolderServiceException {
        File folder = storageFolderService.getFolder(LOCALIZATION_FOLDER_NAME);
        return new File(folder, identifier + ExpertLocalizationConstants.METADATA_FILE_EXTENSION);
    }


    /**
     * Any failure, including a missing file or malformed JSON, is wrapped in
     * ExpertLocalizationServiceException.
     */
    public LocalizationModuleMetadata parseLocalizationModuleMetadataFile(File file) throws ExpertLocalizationServiceException {
        try {
            Gson gson = SerializationUtils.getSharedGsonInstance();
            try (Reader reader = new InputStreamReader(Files.newInputStream(file.toPath()), CommonConstants.UTF8_CHARSET)) {
                return gson.fromJson(reader, LocalizationModuleMetadata.class);
            }
        } catch (Throwable t) {
            throw new ExpertLocalizationServiceException(t);
        }
    }

    /**
     * The caller keeps ownership of the stream, and this method does not close it.
     */
    public LocalizationModuleMetadata parseLocalizationModuleMetadataFile(InputStream stream) throws ExpertLocalizationServiceException {
        try {
            Gson gson = SerializationUtils.getSharedGsonInstance();
            return gson.fromJson(new InputStreamReader(stream, CommonConstants.UTF8_CHARSET), LocalizationModuleMetadata.class);
        } catch (Throwable t) {
            throw new ExpertLocalizationServiceException(t);
        }
    }


    public LocalizationModuleMetadata loadLocalizationModuleMetadata(String identifier) throws StorageFolderServiceException, IOException {
        // A one-element array lets the lambda store the match, because captured locals must be
        // effectively final. If several files carry the same identifier, the last one visited
        // wins.
        LocalizationModuleMetadata[] result = new LocalizationModuleMetadata[1];
        iterateLocalizationModuleMetadata(localizationModuleMetadata -> {
            return localizationModuleMetadata.getIdentifier().equals(identifier);
        }, localizationModuleMetadata -> {
            result[0] = localizationModuleMetadata;
        });
        // Finding no matching file is an error here, while exists reports false for the same case.
        if (result[0] == null) {
            throw new IOException(Lang.get("services.expert.localization.no.metadata", identifier));
        }
        return result[0];
    }


    public boolean exists(String identifier) throws StorageFolderServiceException, IOException {
        LocalizationModuleMetadata[] result = new LocalizationModuleMetadata[1];
        iterateLocalizationModuleMetadata(localizationModuleMetadata -> {
            return localizationModuleMetadata.getIdentifier().equals(identifier);
        }, localizationModuleMetadata -> {
            result[0] = localizationModuleMetadata;
        });
        return result[0] != null;
    }


    /**
     * Writes <identifier>.txt, creating or replacing it, so saving twice with the same identifier
     * keeps only the latest metadata.
     */
    public File saveLocalizationModuleMetadata(LocalizationModuleMetadata metadata) throws StorageFolderServiceException, IOException {
        File file = constructMetadataFile(metadata.getIdentifier());
        Gson gson = SerializationUtils.getSharedGsonInstance();
        try (Writer writer = new OutputStreamWriter(Files.newOutputStream(file.toPath()), CommonConstants.UTF8_CHARSET)) {
            gson.toJson(metadata, writer);
        }
        return file;
    }


    /**
     * Only names ending in .txt are parsed, and a null filter passes every parsed record.
     * listFiles returns null when the folder is missing or unreadable, and that case is treated as
     * empty. Files are visited in listFiles order, which is not sorted. A read or parse failure on
     * any file propagates and ends the whole scan.
     */
    public void iterateLocalizationModuleMetadata(Predicate<LocalizationModuleMetadata> filter, Consumer<LocalizationModuleMetadata> consumer) throws StorageFolderServiceException, IOException {
        File folder = storageFolderService.getFolder(LOCALIZATION_FOLDER_NAME);
        File[] files = folder.listFiles();
        Gson gson = SerializationUtils.getSharedGsonInstance();
        if (files != null) {
            for (File file : files) {
                if (file.getName().endsWith(ExpertLocalizationConstants.METADATA_FILE_EXTENSION)) {
                    try (Reader reader = new InputStreamReader(Files.newInputStream(file.toPath()), CommonConstants.UTF8_CHARSET)) {
                        LocalizationModuleMetadata metadata = gson.fromJson(reader, LocalizationModuleMetadata.class);
                        if (filter != null) {
                            if (filter.test(metadata)) {
                                consumer.accept(metadata);
                            }
                        } else {
                            consumer.accept(metadata);
                        }
                    }
                }
            }
        }
    }


    /**
     * Always describes the built-in module, whatever the argument. The argument only sets the
     * defaultModule flag: true when it is null or when isDefaultModule accepts it, false
     * otherwise.
     */
    public static LocalizationModule createDefaultLocalizationModule(String defaultLocalizationModuleIdentifier) {
        ProductVersion productVersion = VersionService.getProductVersion();
        boolean defaultModule = defaultLocalizationModuleIdentifier != null && isDefaultModule(defaultLocalizationModuleIdentifier);
        if (defaultLocalizationModuleIdentifier == null) {
            defaultModule = true;
        }
        // Marked as neither deletable nor editable. Added and updated both take the product
        // release date in UTC.
        return new LocalizationModule()
                .setIdentifier(DEFAULT_MODULE_IDENTIFIER)
                .setLocale(DEFAULT_LOCALE)
                .setName(Lang.get("services.expert.localization.default.name"))
                .setDescription(Lang.get("services.expert.localization.default.description"))
                .setCopyright(productVersion.getCopyright())
                .setVersion(productVersion.getVersion())
                .setCanDelete(false)
                .setCanEdit(false)
                .setDefaultModule(defaultModule)
                .setAdded(new DateTime(productVersion.getReleaseDate(), DateTimeZone.UTC))
                .setUpdated(new DateTime(productVersion.getReleaseDate(), DateTimeZone.UTC));
    }


    /**
     * The metadata counterpart of createDefaultLocalizationModule. It records the running product
     * version instead of edit flags.
     */
    public static LocalizationModuleMetadata createDefaultLocalizationModuleMetadata() {
        ProductVersion productVersion = VersionService.getProductVersion();
        return new LocalizationModuleMetadata()
                .setIdentifier(DEFAULT_MODULE_IDENTIFIER)
                .setLocale(DEFAULT_LOCALE)
                .setName(Lang.get("services.expert.localization.default.name"))
                .setDescription(Lang.get("services.expert.localization.default.description"))
                .setCopyright(productVersion.getCopyright())
                .setAdded(new DateTime(productVersion.getReleaseDate(), DateTimeZone.UTC))
                .setUpdated(new DateTime(productVersion.getReleaseDate(), DateTimeZone.UTC))
                .setProductVersion(VersionService.getProductVersion().getVersion());
    }

    /**
     * Builds the same path as getLocalizationModuleMetadataFile. Saving here and deleting in the
     * file service both resolve the metadata file through this method.
     */
    public File constructMetadataFile(String identifier) throws StorageFolderServiceException {
        File folder = storageFolderService.getFolder(LOCALIZATION_FOLDER_NAME);
        return new File(folder, identifier + ExpertLocalizationConstants.METADATA_FILE_EXTENSION);
    }
}
