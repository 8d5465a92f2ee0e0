/*
 * Marks a model that exposes its list of source containers.
 */
package com.company.product.services.job.management.core.model;

import java.util.List;

public interface HasSourceContainers {

    List<? extends SourceContainer> getContainers();
}
