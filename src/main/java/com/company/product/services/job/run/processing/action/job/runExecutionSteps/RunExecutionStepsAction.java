/*
 * Marks an action that supports both the main run and the post run phases, adding no methods of
 * its own.
 */
package com.company.product.services.job.run.processing.action.job.runExecutionSteps;

import com.company.product.services.job.run.processing.strategy.job.SupportsMainRun;
import com.company.product.services.job.run.processing.strategy.job.SupportsPostRun;

public interface RunExecutionStepsAction extends SupportsMainRun, SupportsPostRun {
}
