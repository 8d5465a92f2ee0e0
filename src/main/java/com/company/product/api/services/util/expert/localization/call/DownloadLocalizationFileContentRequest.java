/*
 * A chainable bean pairing a module identifier with a file path, passed to
 * downloadLocalizationFile.
 */
package com.company.product.api.services.util.expert.localization.call;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

/**
 * Names a localization file of a module to download.
 */
@Getter
@Setter
@Accessors(chain = true)
public class DownloadLocalizationFileContentRequest {
    private String identifier;
    private String path;
}
