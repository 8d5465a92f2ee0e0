/*
 * Base for job events that carry site recovery verdicts in two forms: a transient list and
 * serialized custom info bytes. Subclasses fill both, and Custom is the object they serialize.
 */
package com.company.product.services.job.run.processing.action.siteRecoveryAction.events;

import com.company.product.services.event.core.interfaces.CustomInfoAware;
import com.company.product.services.event.core.model.AbstractJobEvent;
import com.company.product.services.job.run.processing.action.job.runSiteRecoveryActions.call.RunSiteRecoveryActionResponse.Verdict;

import java.util.List;

public abstract class AbstractSiteRecoveryMoreLinkEvent extends AbstractJobEvent implements CustomInfoAware {
	protected static final String JOB_TYPE = "Job";
	protected byte[] customInfo;
	/**
	 * Marked transient, so Java serialization skips it and keeps only customInfo.
	 */
	protected transient List<Verdict> verdicts;
	
	/**
	 * Payload that subclasses serialize into customInfo. Only verdicts has a getter here.
	 */
	public static class Custom {
		private short v = 1;
		private String type;
		private List<Verdict> verdicts;

		public Custom(List<Verdict> verdicts, String type) {
			this.verdicts = verdicts;
			this.type = type;
		}

		public List<Verdict> getVerdicts() {
			return verdicts;
		}
	}
	
	@Override
	public byte[] getCustomInfo() {
		return customInfo;
	}

	@Override
	public void setCustomInfo(byte[] customInfo) {
		this.customInfo = customInfo;
	}
	
	public List<Verdict> getVerdicts() {
		return verdicts;
	}

	public AbstractSiteRecoveryMoreLinkEvent setVerdicts(List<Verdict> verdicts) {
		this.verdicts = verdicts;
		return this;
	}
}
