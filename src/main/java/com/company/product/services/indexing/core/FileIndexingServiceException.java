/*
 * Checked exception the indexing service throws, wrapping any underlying failure.
 */
package com.company.product.services.indexing.core;

public class FileIndexingServiceException extends Exception {

	public FileIndexingServiceException() {
	}

	public FileIndexingServiceException(Throwable cause) {
		super(cause);
	}

	
	
	
	
	
}
