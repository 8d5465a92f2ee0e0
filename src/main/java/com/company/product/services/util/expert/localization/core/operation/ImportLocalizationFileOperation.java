/*
 * Merges one uploaded localization file into a non-default module. The incoming content is merged
 * into a base chosen by the request's merge type: either the module's current file or the default
 * module's file at the same path. The result then overwrites the module's file at that path, and
 * elapsed time is logged.
 */
package com.company.product.services.util.expert.localization.core.operation;

import com.company.product.services.core.exceptions.FeatureNotSupportedException;
import com.company.product.services.util.expert.localization.core.ExpertLocalizationConstants;
import com.company.product.services.util.expert.localization.core.ExpertLocalizationServiceException;
import com.company.product.services.util.expert.localization.core.call.ImportLocalizationFileRequest;
import com.company.product.services.util.logging.Alerter;
import com.company.product.utils.DatetimeUtils;

import java.io.File;

import org.joda.time.DateTime;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Component;

@Component
public class ImportLocalizationFileOperation extends AbstractLocalizationFileContentOperation {

	@Autowired
	@Qualifier("AlerterMain")
	private Alerter alerter;

	public void run(final ImportLocalizationFileRequest request) throws ExpertLocalizationServiceException {
		try {
			// load data
			final DateTime startDate = DateTime.now();

			// The default module is rejected before any file is read.
			assertNonDefaultModule(request.getIdentifier());

			// load incoming
			final JavascriptFileContent incomingContent = getJavascriptLocalizationFileContent(request.getFile());

			// load merge base
			final File sourceFile = getSourceFile(request);

			// load merge info
			final JavascriptFileContent sourceContent = getJavascriptLocalizationFileContent(sourceFile);

			// load target
			final File targetFile = getLocalizationFile(request.getIdentifier(), request.getPath());

			this.alerter.l7info("services.expert.localization.import.file.info", request.getFile(), targetFile);

			// merge
			mergeJavascriptLocalizationFileContent(sourceContent, incomingContent);

			// update target file
			setJavascriptLocalizationFileContent(targetFile, sourceContent.getKeys(), sourceContent.getValues());

			this.alerter.l7info("services.expert.localization.import.file.done", DatetimeUtils.getDateDifferenceMs(startDate, DateTime.now()), request.getFile(),
					targetFile);
		} catch (final Throwable t) {
			throw new ExpertLocalizationServiceException(t);
		}
	}

	/**
	 * WITH_ENGLISH_LOCALIZATION reads the same path from DEFAULT_MODULE_IDENTIFIER. Any other
	 * merge type throws FeatureNotSupportedException, which run wraps.
	 */
	private File getSourceFile(final ImportLocalizationFileRequest request) throws ExpertLocalizationServiceException {
		final File sourceFile;
		switch (request.getMergeType()) {
		case WITH_CURRENT_LOCALIZATION:
			sourceFile = getLocalizationFile(request.getIdentifier(), request.getPath());
			break;
		case WITH_ENGLISH_LOCALIZATION:
			sourceFile = getLocalizationFile(ExpertLocalizationConstants.DEFAULT_MODULE_IDENTIFIER, request.getPath());
			break;
		default:
			throw new FeatureNotSupportedException("unsupported merge type: " + request.getMergeType());
		}
		return sourceFile;
	}

}
