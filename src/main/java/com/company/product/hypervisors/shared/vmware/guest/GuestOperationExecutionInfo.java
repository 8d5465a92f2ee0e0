/*
 * Holds the authentication, host information and morId string needed together for a guest
 * operation. Each setter returns this, so all three values can be set in one chained expression.
 */
package com.company.product.hypervisors.shared.vmware.guest;

import com.company.product.hypervisors.vmware.discovery.core.model.VmwareHostInfo;
import com.vmware.vim25.NamePasswordAuthentication;

public class GuestOperationExecutionInfo
{
	/**
	 * Each field stays null until its setter is called, and its getter returns that null.
	 */
	private NamePasswordAuthentication npa;
	private VmwareHostInfo hostInfo;
	private String         morId;
	
	
	public VmwareHostInfo getHostInfo()
	{
		return hostInfo;
	}
	
	public String getMorId()
	{
		return morId;
	}
	
	public GuestOperationExecutionInfo setMorId(String morId)
	{
		this.morId = morId;
		return this;
	}
	
	public GuestOperationExecutionInfo setHostInfo(VmwareHostInfo hostInfo)
	{
		this.hostInfo = hostInfo;
		return this;
	}
	
	public NamePasswordAuthentication getNpa()
	{
		return npa;
	}
	
	/**
	 * Stores the given reference directly, so the caller and this holder share the same
	 * authentication object.
	 */
	public GuestOperationExecutionInfo setNpa(NamePasswordAuthentication npa)
	{
		this.npa = npa;
		return this;
	}
}
