/*
 * Adds two boxed byte counts, the total and its delta, to the shared savepoint; because they are
 * Long objects, either may be null.
 */
package com.company.product.api.plugin.plugins.nas.model;

import com.company.product.api.plugin.features.repository.model.AbstractPluginSavepoint;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

/**
 * A savepoint of a file share backup; sizes of the backed-up sources in bytes.
 */
@Getter
@Setter
@Accessors(chain = true)
public class NasPluginSavepoint extends AbstractPluginSavepoint {

    private Long sourcesSize;
    private Long sourcesSizeDelta;
}
