/*
 * Checked exception for the inventory mining service; every constructor hands its message, cause
 * and suppression or stack-trace flags unchanged to Exception, and the no-argument form sets none
 * of them.
 */
package com.company.product.services.inventory.facade.path;

public class InventoryMiningServiceException extends Exception {

	public InventoryMiningServiceException()
	{
	}

	public InventoryMiningServiceException(String message)
	{
		super(message);
	}

	public InventoryMiningServiceException(String message, Throwable cause)
	{
		super(message, cause);
	}

	public InventoryMiningServiceException(Throwable cause)
	{
		super(cause);
	}

	public InventoryMiningServiceException(String message, Throwable cause, boolean enableSuppression,
								  boolean writableStackTrace)
	{
		super(message, cause, enableSuppression, writableStackTrace);
	}
}
