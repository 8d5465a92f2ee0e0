/*
 * Search-result summary of a file share; connectionType is plain text here rather than the
 * CONNECTION_TYPE enum of the discovery DTOs.
 */
package com.company.product.api.hypervisors.nas.globalsearch.dto.item.vm;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

/**
 * A protected file share: its name, path and the protocol it is reached by.
 */
@Getter
@Setter
@Accessors(chain = true)
public class FileShareInfoDto {
    private String name;
    private String path;
    private String connectionType;
}
