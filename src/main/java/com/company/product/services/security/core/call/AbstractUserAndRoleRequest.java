/*
 * Holds the paging, sorting and user-number range settings of a user or role query, with setters
 * that return the same object so that calls can be chained.
 */
package com.company.product.services.security.core.call;

public class AbstractUserAndRoleRequest {
	private String sortColumnName;
	private boolean sortAsc;
	private int count;
	private int start;
	/**
	 * Both range bounds start at -1 unless they are set, while count and start start at 0.
	 */
	private long numberUserFrom = -1;
	private long numberUserTo = -1;

	public String getSortColumnName() {
		return sortColumnName;
	}

	public boolean isSortAsc() {
		return sortAsc;
	}

	public int getCount() {
		return count;
	}

	public int getStart() {
		return start;
	}

	public long getNumberUserFrom() {
		return numberUserFrom;
	}

	public long getNumberUserTo() {
		return numberUserTo;
	}

	/**
	 * Each setter returns this typed as the base class, so a chain that also needs a subclass
	 * setter must call that setter before these.
	 */
	public AbstractUserAndRoleRequest setSortColumnName(String sortColumnName) {
		this.sortColumnName = sortColumnName;
		return this;
	}

	public AbstractUserAndRoleRequest setSortAsc(boolean sortAsc) {
		this.sortAsc = sortAsc;
		return this;
	}

	public AbstractUserAndRoleRequest setCount(int count) {
		this.count = count;
		return this;
	}

	public AbstractUserAndRoleRequest setStart(int start) {
		this.start = start;
		return this;
	}

	public AbstractUserAndRoleRequest setNumberUserFrom(long numberUserFrom) {
		this.numberUserFrom = numberUserFrom;
		return this;
	}

	public AbstractUserAndRoleRequest setNumberUserTo(long numberUserTo) {
		this.numberUserTo = numberUserTo;
		return this;
	}

}
