/*
 * Installs a localization module from an exported zip. run reads the metadata entry first and
 * refuses the default module or an identifier that already exists. It then either copies every
 * entry unchanged, for AUTO mode with a bundle from the same product version, or merges each file
 * over the default module's file and clones the default files the bundle lacks. Every file written
 * is recorded in createdFiles, so a failure at any step deletes them before rethrowing. The zip
 * itself is deleted in finally only for ALWAYS_DELETE, whether or not the import succeeded.
 */
package com.company.product.services.util.expert.localization.core.operation;

import com.company.product.services.i18n.Lang;
import com.company.product.services.util.expert.localization.core.ExpertLocalizationConstants;
import com.company.product.services.util.expert.localization.core.ExpertLocalizationFileService;
import com.company.product.services.util.expert.localization.core.ExpertLocalizationServiceException;
import com.company.product.services.util.expert.localization.core.call.ImportLocalizationModuleRequest;
import com.company.product.services.util.expert.localization.core.dto.LocalizationModuleMetadata;
import com.company.product.services.util.logging.Alerter;
import com.company.product.services.util.storage.core.StorageFolderServiceException;
import com.company.product.services.util.version.VersionService;
import com.company.product.utils.DatetimeUtils;
import com.company.product.utils.FileUtils;
import com.company.product.utils.zip.ZipUtils;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.io.FilenameUtils;
import org.joda.time.DateTime;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Component;

@Component
public class ImportLocalizationModuleOperation extends AbstractLocalizationFileContentOperation {

	@Autowired
	private ExpertLocalizationFileService expertLocalizationFileService;

	@Autowired
	@Qualifier("AlerterMain")
	private Alerter alerter;

	/**
	 * Returns the imported module's identifier. Metadata is read in its own pass over the zip
	 * before anything is created, so a bundle with no metadata, or one for an existing module,
	 * leaves no files behind.
	 */
	public String run(final ImportLocalizationModuleRequest request) throws ExpertLocalizationServiceException {
		File file = null;
		final List<File> createdFiles = new ArrayList<>();
		try {
			// load data
			final DateTime startDate = DateTime.now();

			file = request.getFile();

			this.alerter.l7info("services.expert.localization.import.module.start", file);

			// load md
			final LocalizationModuleMetadata metadata = getLocalizationModuleMetadata(file);

			this.alerter.l7info("services.expert.localization.import.module.metadata", metadata);

			assertCanImport(metadata);

			// For example, AUTO with a bundle version equal to the running version copies as is.
			// FORCE_UPGRADE, or AUTO with any version difference, goes through mergeFiles.
			if (ImportLocalizationModuleRequest.IMPORT_MODE.AUTO.equals(request.getImportMode()) && VersionService.getProductVersion().getVersion().equals(metadata.getProductVersion())) {
				copyFilesAsIs(file, metadata, createdFiles);
			} else {
				mergeFiles(file, metadata, createdFiles);
			}

			this.alerter.l7info("services.expert.localization.import.module.done", DatetimeUtils.getDateDifferenceMs(startDate, DateTime.now()), file);

			return metadata.getIdentifier();
		} catch (final Throwable t) {
			// Rollback covers only the files this call created, which every path adds to
			// createdFiles.
			FileUtils.deleteFiles(createdFiles);
			throw new ExpertLocalizationServiceException(t);
		} finally {
			// delete original file
			if (ImportLocalizationModuleRequest.DELETE_MODE.ALWAYS_DELETE.equals(request.getSourceFileDeleteMode())) {
				FileUtils.deleteQuietly(file);
			}
		}

	}

	/**
	 * The existence check stops an import from overwriting a module that is already installed.
	 */
	private void assertCanImport(final LocalizationModuleMetadata metadata) throws ExpertLocalizationServiceException, StorageFolderServiceException, IOException {
		assertNonDefaultModule(metadata.getIdentifier());

		if (this.expertLocalizationMetadataService.exists(metadata.getIdentifier())) {
			throw new ExpertLocalizationServiceException(
					Lang.get("services.expert.localization.import.module.exists", metadata.getIdentifier()));
		}
	}

	private void copyFilesAsIs(final File file, final LocalizationModuleMetadata metadata, final List<File> createdFiles)
			throws ExpertLocalizationServiceException {
		try {
			ZipUtils.processAllEntries(file, (stream, entry) -> {
				final String name = FilenameUtils.getName(entry.getName());
				final File createdFile;
				if (isExportMetadataFile(name)) {
					// The metadata entry's bytes are not copied; the metadata already parsed in
					// run is saved instead.
					createdFile = this.expertLocalizationMetadataService.saveLocalizationModuleMetadata(metadata);
				} else {
					createdFile = this.expertLocalizationFileService.createLocalizationModuleFile(metadata.getIdentifier(), metadata.getLocale(), entry.getName(), stream);

					// Here an entry the file service rejects with null aborts the whole import.
					// mergeFromLocalizationBundle instead logs such an entry and skips it.
					if (createdFile == null) {
						throw new ExpertLocalizationServiceException(Lang.get("services.expert.localization.import.module.invalid.file", name));
					}
				}
				createdFiles.add(createdFile);
			});
		} catch (final Throwable t) {
			throw new ExpertLocalizationServiceException(t);
		}
	}

	private void mergeFiles(final File file, final LocalizationModuleMetadata metadata, final List<File> createdFiles)
			throws ExpertLocalizationServiceException {
		try {
			mergeFromLocalizationBundle(file, metadata, createdFiles);
			// find missing files
			createMissingFiles(metadata, createdFiles);
		} catch (final Throwable t) {
			throw new ExpertLocalizationServiceException(t);
		}
	}

	private void mergeFromLocalizationBundle(final File file, final LocalizationModuleMetadata metadata, final List<File> createdFiles) throws Exception {
		ZipUtils.processAllEntries(file, (stream, entry) -> {
			// Directory entries carry no content and are skipped.
			if (entry.isDirectory()) {
				return;
			}

			final String path = entry.getName();
			final String name = FilenameUtils.getName(path);
			if (isExportMetadataFile(name)) {
				// The saved metadata is stamped with the running product version and the current
				// time, so the stored module records the version it was merged into rather than
				// the bundle's version.
				metadata.setProductVersion(VersionService.getProductVersion().getVersion()).setUpdated(DateTime.now());
				final File createdFile = this.expertLocalizationMetadataService.saveLocalizationModuleMetadata(metadata);
				createdFiles.add(createdFile);
			} else {
				final File createdFile = this.expertLocalizationFileService.createLocalizationModuleFile(metadata.getIdentifier(), metadata.getLocale(), path, stream);
				if (createdFile == null) {
					// ignore file
					this.alerter.l7info("services.expert.localization.import.module.redundant.file", path);
				} else {
					createdFiles.add(createdFile);

					// load merge info
					final File englishFile = getLocalizationFile(ExpertLocalizationConstants.DEFAULT_MODULE_IDENTIFIER, path);
					final JavascriptFileContent englishContent = getJavascriptLocalizationFileContent(englishFile);

					// load incoming
					final JavascriptFileContent incomingContent = getJavascriptLocalizationFileContent(createdFile);

					// merge
					mergeJavascriptLocalizationFileContent(englishContent, incomingContent);

					// update created file
					setJavascriptLocalizationFileContent(createdFile, englishContent.getKeys(), englishContent.getValues());
				}
			}
		});
	}

	/**
	 * For each default localization file, looks for a created file with the same local path from
	 * findValidLocalPath, and clones the default file into the module when none matches. For
	 * example, with defaults a, b and c, where a and b were imported, only c is cloned. The scan
	 * is nested, so its cost grows with defaults times created files.
	 */
	private void createMissingFiles(final LocalizationModuleMetadata metadata, final List<File> createdFiles)
			throws StorageFolderServiceException, IOException, ExpertLocalizationServiceException {
		// find missing files
		final List<File> defaultFiles = this.expertLocalizationFileService.listDefaultLocalizationFiles();
		for (final File defaultFile : defaultFiles) {
			final String localPath = ExpertLocalizationFileService.findValidLocalPath(defaultFile.getPath());

			boolean found = false;
			for (final File createdFile : createdFiles) {
				final String createdFilePath = ExpertLocalizationFileService.findValidLocalPath(createdFile.getPath());
				if (localPath.equals(createdFilePath)) {
					found = true;
					break;
				}
			}

			if (!found) {
				final File clonedFile = this.expertLocalizationFileService.cloneLocalizationFileFromDefault(metadata.getIdentifier(), metadata.getLocale(), localPath);
				createdFiles.add(clonedFile);
			}
		}
	}

	private LocalizationModuleMetadata getLocalizationModuleMetadata(final File file) throws Exception {
		// A one-element array is used because the lambda cannot assign a local variable. If
		// several entries match, the last one read wins.
		final LocalizationModuleMetadata[] metadata = new LocalizationModuleMetadata[1];
		ZipUtils.processAllEntries(file, (stream, entry) -> {
			final String name = FilenameUtils.getName(entry.getName());

			if (isExportMetadataFile(name)) {
				metadata[0] = this.expertLocalizationMetadataService.parseLocalizationModuleMetadataFile(stream);
			}
		});

		// If no entry in the zip matches, there is no metadata and the import stops before
		// anything is written.
		if (metadata[0] == null) {
			throw new ExpertLocalizationServiceException(Lang.get("services.expert.localization.import.module.no.md",
					ExpertLocalizationConstants.METADATA_FILE_NAME_FOR_EXPORT));
		}
		return metadata[0];
	}

	/**
	 * Compares only the entry's file name, ignoring its folder and letter case, against
	 * METADATA_FILE_NAME_FOR_EXPORT.
	 */
	private static boolean isExportMetadataFile(final String name) {
		return name.equalsIgnoreCase(ExpertLocalizationConstants.METADATA_FILE_NAME_FOR_EXPORT);
	}
}
