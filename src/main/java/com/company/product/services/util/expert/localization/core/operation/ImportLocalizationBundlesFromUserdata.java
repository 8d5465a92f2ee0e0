/*
 * Imports every zip in the "userdata" folder whose name starts with "localization bundle", one at
 * a time, through ImportLocalizationModuleOperation. Each zip is deleted after its import returns.
 */
package com.company.product.services.util.expert.localization.core.operation;

import com.company.product.services.util.expert.localization.core.ExpertLocalizationServiceException;
import com.company.product.services.util.expert.localization.core.call.ImportLocalizationModuleRequest;
import com.company.product.services.util.logging.Alerter;
import com.company.product.utils.FileUtils;

import java.io.File;
import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Component;

@Component
public class ImportLocalizationBundlesFromUserdata extends AbstractLocalizationOperation {

	@Autowired
	private ImportLocalizationModuleOperation importLocalizationModuleOperation;

	@Autowired
	@Qualifier("AlerterMain")
	private Alerter alerter;

	public void run() throws ExpertLocalizationServiceException {
		try {
			final String path = "userdata";
			// The path is relative, so it resolves against the process working directory.
			final List<FileUtils.ResultingFile> files = FileUtils.listFiles(new File(path).toURI().toURL(), (f, name) -> name.startsWith("localization bundle") && name.endsWith(".zip"), false);
			if (files.isEmpty()) {
				return;
			}

			this.alerter.l7info("services.expert.localization.import.userdata.start", files.size(), path);

			for (final FileUtils.ResultingFile file : files) {
				final File src = new File(file.getAbsPath());
				// FORCE_UPGRADE keeps the import off the copy-as-is path, so the files are always
				// merged. ALWAYS_KEEP leaves deletion of the zip to this loop.
				final ImportLocalizationModuleRequest request = new ImportLocalizationModuleRequest().setFile(src).setImportMode(ImportLocalizationModuleRequest.IMPORT_MODE.FORCE_UPGRADE)
						.setSourceFileDeleteMode(ImportLocalizationModuleRequest.DELETE_MODE.ALWAYS_KEEP);
				// If an import throws, the loop stops: that zip and every later one stay in place,
				// and the exception is wrapped.
				this.importLocalizationModuleOperation.run(request);

				// delete
				FileUtils.deleteQuietly(src);
			}
		} catch (final Throwable t) {
			throw new ExpertLocalizationServiceException(t);
		}
	}
}
