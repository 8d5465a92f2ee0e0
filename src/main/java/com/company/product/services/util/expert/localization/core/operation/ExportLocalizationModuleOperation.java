/*
 * Builds a zip bundle of one localization module for export. run chooses the output file: either
 * the given one, or a generated name in the storage "temp" folder, after a free-space check.
 * addLocalizationModule then opens that file and passes the zip stream to
 * addLocalizationModuleFiles. That method writes the metadata entry first and then one entry per
 * existing localization file, all under a folder named by the module identifier. The default
 * module gets metadata built in memory, while other modules copy their stored metadata file.
 */
package com.company.product.services.util.expert.localization.core.operation;

import com.company.product.services.i18n.Lang;
import com.company.product.services.util.expert.localization.core.ExpertLocalizationConstants;
import com.company.product.services.util.expert.localization.core.ExpertLocalizationFileService;
import com.company.product.services.util.expert.localization.core.ExpertLocalizationMetadataService;
import com.company.product.services.util.expert.localization.core.ExpertLocalizationServiceException;
import com.company.product.services.util.expert.localization.core.ExpertLocalizationUtils;
import com.company.product.services.util.expert.localization.core.dto.LocalizationModuleMetadata;
import com.company.product.services.util.logging.Alerter;
import com.company.product.services.util.storage.core.StorageFolderService;
import com.company.product.services.util.storage.core.StorageFolderServiceException;
import com.company.product.services.util.version.VersionService;
import com.company.product.utils.ConversionUtils;
import com.company.product.utils.DatetimeUtils;
import com.company.product.utils.LocaleUtils;
import com.company.product.utils.RenderingUtils;
import com.company.product.utils.serialization.SerializationUtils;
import com.company.product.utils.zip.ZipUtils;
import com.google.gson.stream.JsonWriter;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.channels.Channels;
import java.nio.channels.FileChannel;
import java.nio.file.StandardOpenOption;
import java.text.MessageFormat;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.apache.commons.io.FilenameUtils;
import org.joda.time.DateTime;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Component;

@Component
public class ExportLocalizationModuleOperation {

	@Autowired
	private StorageFolderService storageFolderService;

	@Autowired
	private ExpertLocalizationMetadataService expertLocalizationMetadataService;

	@Autowired
	private ExpertLocalizationFileService expertLocalizationFileService;

	@Autowired
	@Qualifier("AlerterMain")
	private Alerter alerter;

	/**
	 * Returns the finished zip. Any failure is wrapped in a new
	 * ExpertLocalizationServiceException, including the free-space check's own exception. The
	 * check always runs against the temp folder, even when a targetFile is supplied.
	 */
	public File run(final String identifier, final File targetFile) throws ExpertLocalizationServiceException {
		try {
			// load data
			final DateTime startDate = DateTime.now();

			final File targetDir = this.storageFolderService.getFolder("temp");
			assertHasEnoughFreeSpace(targetDir);

			final File file = targetFile == null ? createOutputFile(targetDir, identifier) : targetFile;

			// add all files
			addLocalizationModule(identifier, file);

			// This is logged only after addLocalizationModule returns, which is after
			// try-with-resources has closed the zip, so the reported path names a complete file.
			this.alerter.l7info("services.expert.localization.bundle.created", new Object[] { identifier, file.getAbsolutePath(),
					DatetimeUtils.getDateDifferenceMs(startDate, DateTime.now()) });

			return file;
		} catch (final Throwable t) {
			throw new ExpertLocalizationServiceException(t);
		}
	}

	private void assertHasEnoughFreeSpace(final File targetDir) throws ExpertLocalizationServiceException {
		// Usable space is compared with ConversionUtils.toBytes(10L), and the same 10 goes into
		// the message so the text matches the threshold.
		if (targetDir.getUsableSpace() < ConversionUtils.toBytes(10L)) {
			throw new ExpertLocalizationServiceException(Lang.get("services.expert.localization.bundle.free.space", 10L));
		}
	}

	private void addLocalizationModule(final String identifier, final File file)
			throws IOException, StorageFolderServiceException {
		// TRUNCATE_EXISTING overwrites an existing target instead of appending to it. Resources
		// close in reverse order, so the zip stream finishes before the channel closes.
		try (final FileChannel fileChannel = FileChannel.open(file.toPath(),
				StandardOpenOption.CREATE,
				StandardOpenOption.TRUNCATE_EXISTING,
				StandardOpenOption.WRITE);
				final ZipOutputStream zos = new ZipOutputStream(new BufferedOutputStream(Channels.newOutputStream(fileChannel)))) {
			zos.setComment(Lang.get("services.expert.localization.bundle.zip.description", VersionService.getProductVersion().getProductName()));

			addLocalizationModuleFiles(identifier, zos);
		}
	}

	private void addLocalizationModuleFiles(final String identifier, final ZipOutputStream zos)
			throws StorageFolderServiceException, IOException {
		// add metadata
		if (ExpertLocalizationUtils.isDefaultModule(identifier)) {
			addDefaultModuleMetadata(zos);
		} else {
			// The stored metadata file is added under the identifier folder with the name
			// METADATA_FILE_NAME_FOR_EXPORT.
			final File metadataFile = this.expertLocalizationMetadataService.getLocalizationModuleMetadataFile(identifier);
			ZipUtils.addFileToZip(zos, metadataFile, identifier, ExpertLocalizationConstants.METADATA_FILE_NAME_FOR_EXPORT, null, true);
		}

		// add all existing files
		this.expertLocalizationFileService.iterateExistingLocalizationFiles(identifier, file -> {
			try {
				String path = file.getPath();
				// Removing the file name leaves the directory part, so for a path such as
				// "a/b/x.js" the entry becomes identifier/a/b/x.txt, since the extension is
				// swapped for .txt.
				path = path.replace(file.getName(), "");
				final String easyToEditFileName = FilenameUtils.getBaseName(file.getName()) + ".txt";
				ZipUtils.addFileToZip(zos, file, identifier + "/" + path, easyToEditFileName, null, true);
			} catch (final IOException e) {
				// A file that fails to copy is logged and skipped, and the export still completes
				// with the remaining files.
				ExportLocalizationModuleOperation.this.alerter.error(e);
			}
		});
	}

	private void addDefaultModuleMetadata(final ZipOutputStream zos) throws IOException {
		// Instead of reading a stored file, the default module's metadata is built in memory and
		// serialized straight into an entry under its own identifier.
		final LocalizationModuleMetadata metadata = ExpertLocalizationMetadataService.createDefaultLocalizationModuleMetadata();
		final String identifier = metadata.getIdentifier();
		zos.putNextEntry(new ZipEntry(identifier + "/" + ExpertLocalizationConstants.METADATA_FILE_NAME_FOR_EXPORT));
		final JsonWriter writer = SerializationUtils.createJsonWriter(zos);
		SerializationUtils.getSharedGsonInstance().toJson(metadata, LocalizationModuleMetadata.class, writer);
		// The flush pushes JSON buffered by the writer into the entry before closeEntry ends it;
		// without it, bytes could be missing from the entry.
		writer.flush();
		zos.closeEntry();
	}

	/**
	 * Produces a name like "localization bundle <locale> for <short version> (<timestamp>).zip".
	 * The locale is DEFAULT_LOCALE for the default module and comes from stored metadata
	 * otherwise.
	 */
	private File createOutputFile(final File targetDir, final String identifier)
			throws StorageFolderServiceException, IOException {

		// check
		final boolean defaultModule = ExpertLocalizationUtils.isDefaultModule(identifier);

		final String locale;
		if (defaultModule) {
			locale = ExpertLocalizationConstants.DEFAULT_LOCALE;
		} else {
			// load metadata
			final LocalizationModuleMetadata metadata = this.expertLocalizationMetadataService
					.loadLocalizationModuleMetadata(identifier);

			locale = metadata.getLocale();
		}

		// generate file
		final DateTime now = DatetimeUtils.getCurrentDatetime();
		final String fileName = MessageFormat.format("localization bundle {0} for {1} ({2})",
				RenderingUtils.renderFilename(locale, "_"),
				VersionService.getProductVersion().getShortVersion(),
				RenderingUtils.prettyDate(now, LocaleUtils.getTimestampFormat4()));

		// renderFilename runs twice: first on the locale alone with "_", then on the whole name
		// with "-".
		final String fullFileName = RenderingUtils.renderFilename(fileName + ".zip", "-");

		return new File(targetDir, fullFileName);

	}
}
