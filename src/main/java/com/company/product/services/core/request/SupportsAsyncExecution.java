package com.company.product.services.core.request;

/**
 * Contract that provides marker - whether the execution can be performed in
 * asynchonous mode
 *
 *
 */
public interface SupportsAsyncExecution {
	/**
	 * Returns true when the request asked for asynchronous execution.
	 */
	boolean isAsync();
}
