/*
 * Holds a repository's maintenance settings. Self-heal can be switched on or off. Self-heal,
 * verification and consolidation each have a use flag, a Schedule and an override-jobs flag.
 * Detach has a use flag and a schedule, and attach has a schedule plus a delete-and-recreate flag.
 * createDefault gives the starting values, and every setter returns this so settings can be
 * chained onto one instance.
 */
package com.company.product.services.backup.core.dto;

import com.company.product.services.util.schedule.model.Schedule;

public class MaintenanceInfo {

	/**
	 * A primitive boolean, so it defaults to false on a plain new instance. Only createDefault
	 * turns it on.
	 */
	private boolean selfHeal; 

	/**
	 * Each use flag sits beside the Schedule it names. In createDefault every use flag is false
	 * and every schedule is null.
	 */
	private boolean useSelfHealSchedule;
	/**
	 * May be null, as createDefault leaves it, so readers must handle a missing schedule.
	 */
	private Schedule selfHealSchedule;
	
	/**
	 * Declared apart from the other self-heal fields but follows the same pattern as
	 * verificationOverrideJobs and consolidationOverrideJobs.
	 */
	private boolean selfHealOverrideJobs;
	
	private boolean useVerificationSchedule;
	private Schedule verificationSchedule;
	private boolean verificationOverrideJobs;

	private boolean useConsolidationSchedule;
	private Schedule consolidationSchedule;
	private boolean consolidationOverrideJobs;
	
	private boolean useDetachSchedule;
	private Schedule detachSchedule;

	/**
	 * Unlike detach, self-heal, verification and consolidation, the attach schedule has no use
	 * flag of its own.
	 */
	private Schedule attachSchedule;
	private boolean deleteAndRecreateOnAttach;

	/**
	 * Sets every field explicitly, even where it matches the Java default, so all defaults read in
	 * one place. Only selfHeal is true. All three override flags, all four use flags and
	 * deleteAndRecreateOnAttach are false, and all five schedules are null.
	 */
	public static MaintenanceInfo createDefault() {

		// The chain works because each setter returns the same instance. The result is a fresh
		// object each call, so callers can change it without affecting other defaults.
		return new MaintenanceInfo()
				.setSelfHeal(true)
				.setUseSelfHealSchedule(false)
				.setSelfHealSchedule(null)
				.setSelfHealOverrideJobs(false)
				.setUseVerificationSchedule(false)
				.setVerificationSchedule(null)
				.setVerificationOverrideJobs(false)
				.setUseConsolidationSchedule(false)
				.setConsolidationSchedule(null)
				.setConsolidationOverrideJobs(false)
				.setUseDetachSchedule(false)
				.setDetachSchedule(null)
				.setAttachSchedule(null)
				.setDeleteAndRecreateOnAttach(false);
	}
	
	public boolean isSelfHeal() {
		return selfHeal;
	}
	public MaintenanceInfo setSelfHeal(boolean selfHeal) {
		this.selfHeal = selfHeal;
		return this;
	}
	public boolean isUseSelfHealSchedule() {
		return useSelfHealSchedule;
	}
	public MaintenanceInfo setUseSelfHealSchedule(boolean useSelfHealSchedule) {
		this.useSelfHealSchedule = useSelfHealSchedule;
		return this;
	}
	public Schedule getSelfHealSchedule() {
		return selfHealSchedule;
	}
	public MaintenanceInfo setSelfHealSchedule(Schedule selfHealSchedule) {
		this.selfHealSchedule = selfHealSchedule;
		return this;
	}
	public boolean isSelfHealOverrideJobs() {
		return selfHealOverrideJobs;
	}
	public MaintenanceInfo setSelfHealOverrideJobs(boolean selfHealOverrideJobs) {
		this.selfHealOverrideJobs = selfHealOverrideJobs;
		return this;
	}
	public boolean isUseConsolidationSchedule() {
		return useConsolidationSchedule;
	}
	public MaintenanceInfo setUseConsolidationSchedule(boolean useConsolidationSchedule) {
		this.useConsolidationSchedule = useConsolidationSchedule;
		return this;
	}
	public Schedule getConsolidationSchedule() {
		return consolidationSchedule;
	}
	public MaintenanceInfo setConsolidationSchedule(Schedule consolidationSchedule) {
		this.consolidationSchedule = consolidationSchedule;
		return this;
	}
	public boolean isConsolidationOverrideJobs() {
		return consolidationOverrideJobs;
	}
	public MaintenanceInfo setConsolidationOverrideJobs(boolean consolidationOverrideJobs) {
		this.consolidationOverrideJobs = consolidationOverrideJobs;
		return this;
	}
	
	
	/**
	 * The verification accessors come after consolidation here, although their fields are declared
	 * before it.
	 */
	public boolean isUseVerificationSchedule() {
		return useVerificationSchedule;
	}
	public MaintenanceInfo setUseVerificationSchedule(boolean useVerificationSchedule) {
		this.useVerificationSchedule = useVerificationSchedule;
		return this;
	}
	public Schedule getVerificationSchedule() {
		return verificationSchedule;
	}
	public MaintenanceInfo setVerificationSchedule(Schedule verificationSchedule) {
		this.verificationSchedule = verificationSchedule;
		return this;
	}
	public boolean isVerificationOverrideJobs() {
		return verificationOverrideJobs;
	}
	public MaintenanceInfo setVerificationOverrideJobs(boolean verificationOverrideJobs) {
		this.verificationOverrideJobs = verificationOverrideJobs;
		return this;
	}
	public boolean isUseDetachSchedule() {
		return useDetachSchedule;
	}
	public MaintenanceInfo setUseDetachSchedule(boolean useDetachSchedule) {
		this.useDetachSchedule = useDetachSchedule;
		return this;
	}
	public Schedule getDetachSchedule() {
		return detachSchedule;
	}
	public MaintenanceInfo setDetachSchedule(Schedule detachSchedule) {
		this.detachSchedule = detachSchedule;
		return this;
	}
	public Schedule getAttachSchedule() {
		return attachSchedule;
	}
	public MaintenanceInfo setAttachSchedule(Schedule attachSchedule) {
		this.attachSchedule = attachSchedule;
		return this;
	}
	public boolean isDeleteAndRecreateOnAttach() {
		return deleteAndRecreateOnAttach;
	}
	public MaintenanceInfo setDeleteAndRecreateOnAttach(boolean deleteAndRecreateOnAttach) {
		this.deleteAndRecreateOnAttach = deleteAndRecreateOnAttach;
		return this;
	}
}
