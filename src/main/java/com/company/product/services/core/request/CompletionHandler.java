package com.company.product.services.core.request;

import com.company.product.services.core.annotations.N;

/**
 * Interface to provide means of processing of asynchronous result
 *
 *
 */
public interface CompletionHandler {
	/**
	 *
	 * @param success whether operation completed successfully
	 * @param throwable if the operation has failed the error is produced
	 */
	void handle(boolean success, @N Throwable throwable);
}
