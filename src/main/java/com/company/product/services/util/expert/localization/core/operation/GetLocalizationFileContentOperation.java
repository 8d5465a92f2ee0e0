/*
 * Returns the keys and values of one localization file. The file is located by module identifier
 * and path through the inherited getLocalizationFile and parsed by
 * getJavascriptLocalizationFileContent.
 */
package com.company.product.services.util.expert.localization.core.operation;

import com.company.product.services.util.expert.localization.core.ExpertLocalizationServiceException;
import com.company.product.services.util.expert.localization.core.call.GetLocalizationFilesContentResponse;

import java.io.File;

import org.springframework.stereotype.Component;

@Component
public class GetLocalizationFileContentOperation extends AbstractLocalizationFileContentOperation {

	public GetLocalizationFilesContentResponse run(final String identifier, final String path)
			throws ExpertLocalizationServiceException {
		try {
			final File file = getLocalizationFile(identifier, path);
			final JavascriptFileContent content = getJavascriptLocalizationFileContent(file);
			return new GetLocalizationFilesContentResponse(content.getKeys(), content.getValues());
		} catch (final Throwable t) {
			throw new ExpertLocalizationServiceException(t);
		}
	}
}
