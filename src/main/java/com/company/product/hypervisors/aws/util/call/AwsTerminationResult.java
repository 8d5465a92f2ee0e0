/*
 * Records the outcome of tearing down an AWS deployment as three flags for the instance, the key
 * pair and the security group, plus an optional reason for the instance. Callers start from
 * allPositive or allNegative and then adjust single flags with chained setters.
 */
package com.company.product.hypervisors.aws.util.call;

public class AwsTerminationResult {

	private boolean instanceTerminated;
	private String instanceReason;

	private boolean keypairDeleted;

	private boolean securityGroupDeleted;


	/**
	 * All three flags start true and the reason stays null.
	 */
	public static AwsTerminationResult allPositive() {
		return new AwsTerminationResult(true, true, true);
	}
	
	/**
	 * All three flags start false and the reason stays null.
	 */
	public static AwsTerminationResult allNegative() {
		return new AwsTerminationResult(false, false, false);
	}



	/**
	 * Private, so instances come only from the two factory methods.
	 */
	private AwsTerminationResult(boolean instanceTerminated, boolean keypairDeleted, boolean securityGroupDeleted) {
		this.instanceTerminated = instanceTerminated;
		this.keypairDeleted = keypairDeleted;
		this.securityGroupDeleted = securityGroupDeleted;
	}

	public boolean isInstanceTerminated() {
		return instanceTerminated;
	}

	/**
	 * Sets flag and reason together, so each change to the instance flag also replaces the reason,
	 * with null if none is given.
	 */
	public AwsTerminationResult setInstanceTerminated(boolean instanceTerminated, String reason) {
		this.instanceTerminated = instanceTerminated;
		this.instanceReason = reason;
		return this;
	}

	public String getInstanceReason() {
		return instanceReason;
	}

	public boolean isKeypairDeleted() {
		return keypairDeleted;
	}

	public AwsTerminationResult setKeypairDeleted(boolean keypairDeleted) {
		this.keypairDeleted = keypairDeleted;
		return this;
	}

	public boolean isSecurityGroupDeleted() {
		return securityGroupDeleted;
	}

	public AwsTerminationResult setSecurityGroupDeleted(boolean securityGroupDeleted) {
		this.securityGroupDeleted = securityGroupDeleted;
		return this;
	}
}
