/*
 * The outcome of a tenant discovery: one result code, optional reason text, a required-space
 * figure and a flag for trouble assigning, all set through chained setters.
 */
package com.company.product.services.multitenancy.discovery.call;

public class DiscoverResponse
{
	public enum TENANT_DISCOVER_RESULT
	{
		OK,
		LOW_SPACE,
		LOW_LICENSES,
		NO_TENANT_DATA,
		CANNOT_CREATE_DB,
		ASSIGNED_ERROR,
		OTHER_ERROR
	}

	private TENANT_DISCOVER_RESULT result;
	/**
	 * Stays 0 unless setRequiredSpace is called.
	 */
	private long requiredSpace = 0;
	private String reason;
	private boolean hasProblemAssigning;

	/**
	 * A response whose result was never set is not OK, because equals against null returns false.
	 */
	public boolean isOk()
	{
		return TENANT_DISCOVER_RESULT.OK.equals(result);
	}

	public String getReason()
	{
		return reason;
	}

	public DiscoverResponse setReason(String reason)
	{
		this.reason = reason;
		return this;
	}

	public TENANT_DISCOVER_RESULT getResult()
	{
		return result;
	}

	public DiscoverResponse setResult(TENANT_DISCOVER_RESULT result)
	{
		this.result = result;
		return this;
	}

	public long getRequiredSpace()
	{
		return requiredSpace;
	}

	public DiscoverResponse setRequiredSpace(long requiredSpace)
	{
		this.requiredSpace = requiredSpace;
		return this;
	}

	public boolean isHasProblemAssigning()
	{
		return hasProblemAssigning;
	}

	public DiscoverResponse setHasProblemAssigning(boolean hasProblemAssigning)
	{
		this.hasProblemAssigning = hasProblemAssigning;
		return this;
	}
}
