/*
 * A chainable bean naming one module by identifier and listing its files.
 */
package com.company.product.api.services.util.expert.localization.dto;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

import java.util.List;

/**
 * A localization module with its files.
 */
@Getter
@Setter
@Accessors(chain = true)
public class ExpertLocalizationModuleDto {
    public enum FILE_TYPE {
        JAVASCRIPT, JAVA_PROPERTIES
    }

    /**
     * Immutable: its final fields are set only through the all-arguments constructor, in the order
     * path, type, size, and it has getters but no setters.
     */
    @Getter
    @AllArgsConstructor
    public static class FileInfo {
        private final String path;
        private final FILE_TYPE type;
        private final long size;
    }

    private String identifier;
    private List<FileInfo> files;
}
