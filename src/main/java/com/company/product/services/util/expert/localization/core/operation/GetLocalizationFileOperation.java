/*
 * Resolves a module identifier and path to the localization File through the inherited lookup
 * without reading it, and wraps any failure in ExpertLocalizationServiceException.
 */
package com.company.product.services.util.expert.localization.core.operation;

import com.company.product.services.util.expert.localization.core.ExpertLocalizationServiceException;

import java.io.File;

import org.springframework.stereotype.Component;

@Component
public class GetLocalizationFileOperation extends AbstractLocalizationOperation {

	public File run(final String identifier, final String path) throws ExpertLocalizationServiceException {
		try {
			return getLocalizationFile(identifier, path);
		} catch (final Throwable t) {
			throw new ExpertLocalizationServiceException(t);
		}
	}
}
