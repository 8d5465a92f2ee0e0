/*
 * Marker interface that combines main-run and post-run support for data-copy actions; it declares
 * no members of its own.
 */
package com.company.product.services.job.run.processing.action.jobObject.dataCopy;

import com.company.product.services.job.run.processing.strategy.jobObject.SupportsMainJoRun;
import com.company.product.services.job.run.processing.strategy.jobObject.SupportsPostJoRun;

public interface DataCopyAction extends SupportsMainJoRun, SupportsPostJoRun {
}
