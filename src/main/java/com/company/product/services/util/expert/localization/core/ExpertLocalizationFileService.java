/*
 * Maps a localization module to its JavaScript message files and creates, copies, renames, lists
 * and deletes them. A module has one file per folder in UI_LOCALIZATION_PATHS, under a fixed
 * relative web-app root. The default module uses messages_en_US.js in each folder. Other modules
 * use messages_<locale>_<identifier>.js, and their locale is read from the module's metadata
 * through ExpertLocalizationMetadataService. A new module file is either a copy of the default
 * file or written from a stream whose path is matched to one of the known folders.
 */
package com.company.product.services.util.expert.localization.core;

import static com.company.product.services.util.expert.localization.core.ExpertLocalizationConstants.DEFAULT_LOCALE;
import static com.company.product.services.util.expert.localization.core.ExpertLocalizationConstants.DEFAULT_MODULE_IDENTIFIER;
import static com.company.product.services.util.expert.localization.core.ExpertLocalizationConstants.LOCALIZATION_FILE_NAME_DEFAULT;
import static com.company.product.services.util.expert.localization.core.ExpertLocalizationConstants.UI_LOCALIZATION_PATHS;
import static com.company.product.services.util.expert.localization.core.ExpertLocalizationUtils.isDefaultModule;

import com.company.product.services.i18n.Lang;
import com.company.product.services.util.storage.core.StorageFolderServiceException;
import com.company.product.utils.FileUtils;
import com.company.product.utils.StreamUtils;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class ExpertLocalizationFileService {

    /**
     * A relative path, so files resolve against the process working directory. Each UI path starts
     * with a slash and is appended to it directly.
     */
    private static final String TOMCAT_WEBAPP_DEFAULT_PATH = "tomcat/webapp/default";

    @Autowired
    private ExpertLocalizationMetadataService expertLocalizationMetadataService;


    /**
     * Walks the same files as iterateAllLocalizationFiles but passes on only those present on
     * disk, so a module with missing files gives fewer entries.
     */
    public void iterateExistingLocalizationFiles(String identifier, Consumer<File> consumer) throws StorageFolderServiceException, IOException {
        iterateAllLocalizationFiles(identifier, localizationFile -> {
            if (localizationFile.exists()) {
                consumer.accept(localizationFile);
            }
        });
    }


    public void iterateAllLocalizationFiles(String identifier, Consumer<File> consumer) throws StorageFolderServiceException, IOException {
        // The default module needs no metadata. Any other identifier must have a metadata file, or
        // loadLocalizationModuleMetadata throws an IOException before any file is visited.
        boolean defaultModule = isDefaultModule(identifier);
        String locale = defaultModule ? DEFAULT_LOCALE : expertLocalizationMetadataService.loadLocalizationModuleMetadata(identifier).getLocale();
        for (String path : UI_LOCALIZATION_PATHS) {
            // Files are only built here, not checked, so the consumer also receives paths that do
            // not exist.
            File file = defaultModule ? constructDefaultLocalizationFile(path) : constructLocalizationFile(identifier, locale, path);
            consumer.accept(file);
        }
    }

    public List<File> listLocalizationFiles(String identifier) throws StorageFolderServiceException, IOException {
        List<File> files = new ArrayList<>();
        iterateExistingLocalizationFiles(identifier, files::add);
        return files;
    }

    public List<File> listDefaultLocalizationFiles() throws StorageFolderServiceException, IOException {
        return listLocalizationFiles(DEFAULT_MODULE_IDENTIFIER);
    }


    /**
     * Copies each default file to this module's name for the given locale. Each target is recorded
     * before its copy starts, so if any copy fails, every target so far (including the one that
     * failed) goes to deleteFiles before the error is wrapped.
     */
    public void createLocalizationModuleFiles(String identifier, String locale) throws ExpertLocalizationServiceException {
        List<File> createdFiles = new ArrayList<>();
        try {
            for (String path : UI_LOCALIZATION_PATHS) {
                File original = constructDefaultLocalizationFile(path);
                File copy = constructLocalizationFile(identifier, locale, path);
                createdFiles.add(copy);
                FileUtils.copyFileWithNio(original, copy);
            }
        } catch (Throwable t) {
            FileUtils.deleteFiles(createdFiles);
            throw new ExpertLocalizationServiceException(t);
        }
    }


    public void renameLocalizationFiles(String identifier, String oldLocale, String newLocale) throws IOException {
        for (String path : UI_LOCALIZATION_PATHS) {
            File oldFile = constructLocalizationFile(identifier, oldLocale, path);
            File newFile = constructLocalizationFile(identifier, newLocale, path);
            if (oldFile.exists()) {
                // Folders with no old file are skipped. The first failed rename throws and leaves
                // files in earlier folders already renamed.
                if (!oldFile.renameTo(newFile)) {
                    throw new IOException(Lang.get("services.expert.localization.cannot.rename", oldFile.getAbsolutePath()));
                }
            }
        }
    }


    /**
     * The locale must be the one the files were created with, because it is part of each file
     * name. The metadata file is deleted in the same call.
     */
    public void deleteLocalizationFiles(String identifier, String locale) throws StorageFolderServiceException {
        List<File> toDelete = new ArrayList<>();
        for (String path : UI_LOCALIZATION_PATHS) {
            File file = constructLocalizationFile(identifier, locale, path);
            toDelete.add(file);
        }
        File file = expertLocalizationMetadataService.constructMetadataFile(identifier);
        toDelete.add(file);
        FileUtils.deleteFiles(toDelete);
    }


    public File createLocalizationModuleFile(String identifier, String locale, String path, InputStream stream) throws ExpertLocalizationServiceException {
        try {
            // The incoming path may use backslashes or be a full path. Only the known folder it
            // contains is kept, and an unknown path returns null instead of an error.
            path = findValidLocalPath(path);
            if (path == null) {
                return null;
            }
            File file = constructLocalizationFile(identifier, locale, path);
            // Files.newOutputStream creates the target or truncates it, so an existing file for
            // this module and locale is overwritten.
            try (OutputStream out = Files.newOutputStream(file.toPath())) {
                StreamUtils.copyStream(stream, out);
            }
            return file;
        } catch (Throwable t) {
            throw new ExpertLocalizationServiceException(t);
        }
    }


    public File cloneLocalizationFileFromDefault(String identifier, String locale, String path) throws ExpertLocalizationServiceException {
        try {
            path = findValidLocalPath(path);
            if (path == null) {
                return null;
            }
            File sourceFile = ExpertLocalizationFileService.constructDefaultLocalizationFile(path);
            File targetFile = constructLocalizationFile(identifier, locale, path);
            FileUtils.copyFileWithNio(sourceFile, targetFile);
            return targetFile;
        } catch (Throwable t) {
            throw new ExpertLocalizationServiceException(t);
        }
    }

    /**
     * Turns backslashes into slashes, collapses doubled slashes, then returns the first UI path
     * found anywhere in the input, or null if none is found. For example,
     * "C:\web\js\app\localization\messages.js" becomes "C:/web/js/app/localization/messages.js",
     * which contains "/js/app/localization", so that entry is returned.
     */
    public static String findValidLocalPath(String path) {
        String foundPath = null;
        path = path.replace("\\", "/");
        path = path.replace("//", "/");
        for (String item : UI_LOCALIZATION_PATHS) {
            if (path.contains(item)) {
                foundPath = item;
                break;
            }
        }
        return foundPath;
    }


    /**
     * For identifier ABC, locale fr_FR and path /js/app/localization, this gives
     * tomcat/webapp/default/js/app/localization/messages_fr_FR_ABC.js.
     */
    public static File constructLocalizationFile(String identifier, String locale, String path) {
        return new File(TOMCAT_WEBAPP_DEFAULT_PATH + path, MessageFormat.format(ExpertLocalizationConstants.LOCALIZATION_FILE_NAME, locale, identifier));
    }

    public static File constructDefaultLocalizationFile(String path) {
        return new File(TOMCAT_WEBAPP_DEFAULT_PATH + path, LOCALIZATION_FILE_NAME_DEFAULT);
    }
}
