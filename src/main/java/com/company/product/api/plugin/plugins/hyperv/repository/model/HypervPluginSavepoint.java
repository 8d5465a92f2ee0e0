package com.company.product.api.plugin.plugins.hyperv.repository.model;

import com.company.product.api.plugin.features.repository.model.AbstractPluginSavepoint;

/**
 * A savepoint of a Hyper-V VM.
 */
public class HypervPluginSavepoint extends AbstractPluginSavepoint {
}
