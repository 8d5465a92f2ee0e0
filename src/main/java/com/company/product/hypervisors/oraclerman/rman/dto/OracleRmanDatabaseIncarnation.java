/*
 * Describes one database incarnation and sorts incarnations by reset SCN, then by reset time, so a
 * sorted list runs in ascending reset order.
 */
package com.company.product.hypervisors.oraclerman.rman.dto;

import org.joda.time.DateTime;

public class OracleRmanDatabaseIncarnation implements Comparable<OracleRmanDatabaseIncarnation>{
	
	public enum STATUS{
		PARENT,
		ORPHAN,
		CURRENT,
		UNKNOWN
	}
	
	private Long incKey;
	private Long resetScn;
	private DateTime resetTime;
	private STATUS status;
	
	public Long getIncKey() {
		return incKey;
	}
	public OracleRmanDatabaseIncarnation setIncKey(Long incKey) {
		this.incKey = incKey;
		return this;
	}
	public Long getResetScn() {
		return resetScn;
	}
	public OracleRmanDatabaseIncarnation setResetScn(Long resetScn) {
		this.resetScn = resetScn;
		return this;
	}
	public DateTime getResetTime() {
		return resetTime;
	}
	public OracleRmanDatabaseIncarnation setResetTime(DateTime resetTime) {
		this.resetTime = resetTime;
		return this;
	}
	public STATUS getStatus() {
		return status;
	}
	public OracleRmanDatabaseIncarnation setStatus(STATUS status) {
		this.status = status;
		return this;
	}

	/**
	 * Calls equals on the field, so an incarnation with no status throws NullPointerException here
	 * instead of returning false.
	 */
	public boolean isCurrent(){
		return getStatus().equals(STATUS.CURRENT);
	}
	
	@Override
	public int compareTo(OracleRmanDatabaseIncarnation o) {
		// Both objects need a non-null resetScn. With equal SCNs, for example 100 and 100, the tie
		// falls to resetTime, which then also must be non-null.
		int compareValue = getResetScn().compareTo(o.getResetScn());
		if (compareValue != 0){
			return compareValue;
		}
		return getResetTime().compareTo(o.getResetTime());
	}
	

}
