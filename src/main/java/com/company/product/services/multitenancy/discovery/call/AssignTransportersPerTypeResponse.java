/*
 * Records the outcome of each transporter for one integration type, plus a critical-error flag set
 * when the whole call for that type failed. The map is created on the first addTrans,
 * getAssignResult filters it by outcome, and hasError is true on the flag or on any
 * BLOCKING_BY_OTHERS or OTHER_ERROR entry.
 */
package com.company.product.services.multitenancy.discovery.call;

import com.company.product.api.services.transporter.dto.TransporterHostDto;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.collections4.CollectionUtils;

public class AssignTransportersPerTypeResponse
{

	public enum ASSIGN_RESULT
	{
		OK,
		BLOCKING_BY_OTHERS,
		OTHER_ERROR
	}

	private Map<TransporterHostDto, ASSIGN_RESULT> transProcessed;
	private boolean hasCriticalError;

	/**
	 * Adding a DTO equal to one already present, under its equals and hashCode, overwrites the
	 * earlier result.
	 */
	public void addTrans(TransporterHostDto trans, ASSIGN_RESULT assignResult)
	{
		if (transProcessed == null) {
			transProcessed = new HashMap<>();
		}
		transProcessed.put(trans, assignResult);

	}

	/**
	 * Returns a new list on each call, empty when nothing was added, in HashMap order rather than
	 * insertion order. For example, {h1: OK, h2: OTHER_ERROR} queried for OTHER_ERROR gives [h2].
	 */
	public List<TransporterHostDto> getAssignResult(ASSIGN_RESULT assignResult)
	{
		if (transProcessed == null) {
			return Collections.emptyList();
		} else {
			Set<TransporterHostDto> trans = transProcessed.keySet();
			List<TransporterHostDto> result = new ArrayList<>(transProcessed.size());
			for (TransporterHostDto tran : trans) {
				// Identity comparison is enough because each enum constant exists only once.
				if (transProcessed.get(tran) == assignResult) {
					result.add(tran);
				}
			}
			return result;
		}
	}

	public AssignTransportersPerTypeResponse setHasCriticalError(boolean hasCriticalError)
	{
		this.hasCriticalError = hasCriticalError;
		return this;
	}

	public boolean isHasCriticalError()
	{
		return hasCriticalError;
	}

	public boolean hasError()
	{
		return hasCriticalError || hasItem(ASSIGN_RESULT.BLOCKING_BY_OTHERS) || hasItem(ASSIGN_RESULT.OTHER_ERROR);
	}

	private boolean hasItem(ASSIGN_RESULT assignResult)
	{
		return CollectionUtils.isNotEmpty(getAssignResult(assignResult));
	}
}
