/*
 * Carries the result of a pre-operation check: whether the operation may proceed, the job that
 * owns the block and the items blocking it. The checked item is attached afterwards through a
 * chained setter, and toString prints each field on its own line.
 */
package com.company.product.services.core.request.misc;

import com.company.product.services.core.model.Identifiable;
import com.company.product.services.job.management.core.model.Job;
import com.company.product.utils.CommonUtils;

import java.util.List;

/**
 * A data object to transfer information about existing blocks that may prevent
 * the request from being proceeded processed
 *
 *
 */
public class OperationCheckResponse {
	private boolean canProceed;
	private Job owningJob;

	private Identifiable checkedItem;
	private List<? extends Identifiable> blockingItems;

	/**
	 * checkedItem is not part of the constructor and stays null until setCheckedItem is called;
	 * the given list is stored as the same reference.
	 */
	public OperationCheckResponse(List<? extends Identifiable> blockingItems, Job owningJob, boolean canProceed) {
		this.canProceed = canProceed;
		this.blockingItems = blockingItems;
		this.owningJob = owningJob;
	}

	public Job getOwningJob() {
		return owningJob;
	}

	public boolean isCanProceed() {
		return canProceed;
	}

	public List<? extends Identifiable> getBlockingItems() {
		return blockingItems;
	}

	public Identifiable getCheckedItem() {
		return checkedItem;
	}

	public OperationCheckResponse setCheckedItem(Identifiable checkedItem) {
		this.checkedItem = checkedItem;
		return this;
	}

	/**
	 * Job and checked item are printed by name through CommonUtils, so a null checked item still
	 * yields a readable line.
	 */
	@Override
	public String toString() {
		return "OperationCheckResponse{" + "\n" +
				"canProceed=" + canProceed + ",\n" +
				" owningJob=" + CommonUtils.getName(owningJob) + ",\n" +
				" checkedItem=" + CommonUtils.getName(checkedItem) + ",\n" +
				" blockingItems=" + CommonUtils.toString(blockingItems) + "\n" +
				'}';
	}
}
