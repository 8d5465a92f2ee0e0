/*
 * Carries the inputs for one check of limited license usage: the job being checked, the moment of
 * the check, the current state and violation date for the socket, VM and protected-VM limits, and
 * a numeric limit for each kind of licensed item. Every setter stores its argument and returns the
 * same instance, so a caller can build a request in one chained expression and a consumer reads it
 * back through the getters. Nothing is validated or defaulted beyond Java's own defaults: unset
 * limits and dates stay null, the workload flag starts false and the limit mode starts null.
 */
package com.company.product.services.licensing.core.integration.call;

import com.company.product.api.licensing.LicensingConstants.LIMIT_MODE;
import com.company.product.services.job.management.core.model.Job;
import com.company.product.services.licensing.jobStatus.model.LicensingJobStatus.LIMIT_STATE;

import org.joda.time.DateTime;

/**
 * Параметры запроса использования лимитированной лицензии
 *
 */
public class CheckLimitedItemUsageRequest {
	private Job job;
	/**
	 * The check time is supplied by the caller rather than read from the clock inside this class,
	 * so the check uses whatever instant the caller fixes.
	 */
	private DateTime now;

	/**
	 * Each of the three state fields pairs with a violation date (socket, VM, protected VM). They
	 * are set independently, so keeping a state and its date consistent is up to the caller.
	 */
	private LIMIT_STATE socketState;
	private DateTime socketViolationDate;
	private LIMIT_STATE vmState;
	private DateTime vmViolationDate;
	private LIMIT_STATE protectedVmState;
	private DateTime protectedVmViolationDate;
	/**
	 * Limits are boxed Integer, so an unset limit reads back as null rather than 0. Code that
	 * unboxes a getter result without a null check throws NullPointerException.
	 */
	private Integer socketLimit;
	private Integer vmLimit;
	private Integer protectedVmLimit;
	private Integer ec2InstanceLimit;
	private Integer physicalServerLimit;
	private Integer physicalWorkstationLimit;
	private Integer office365UserLimit;
	private Integer oracleDatabaseLimit;
	private Integer globalSocketLimit;
	/**
	 * This is the only limit held as Long, so a NAS size above Integer.MAX_VALUE (2147483647) fits
	 * without overflow.
	 */
	private Long nasSizeLimit;
	/**
	 * These four limits run parallel to socketLimit, vmLimit, globalSocketLimit and
	 * protectedVmLimit. getWorkloadsLimitForRtr reads vmLimitForRtr the same way getWorkloadsLimit
	 * reads vmLimit.
	 */
	private Integer socketLimitForRtr;
	private Integer vmLimitForRtr;
	private Integer globalSocketLimitForRtr;
	private Integer protectedVmLimitForRtr;

	/**
	 * This is a primitive boolean, so it stays false until setWorkloadLicense(true) is called.
	 */
	private boolean workloadLicense;
	private LIMIT_MODE limitMode;

	public DateTime getSocketViolationDate() {
		return socketViolationDate;
	}

	/**
	 * Returning this lets calls chain, e.g. new
	 * CheckLimitedItemUsageRequest().setSocketState(s).setSocketViolationDate(d). Every setter in
	 * the class follows the same pattern.
	 */
	public CheckLimitedItemUsageRequest setSocketViolationDate(DateTime socketViolationDate) {
		this.socketViolationDate = socketViolationDate;
		return this;
	}

	public DateTime getVmViolationDate() {
		return vmViolationDate;
	}

	public CheckLimitedItemUsageRequest setVmViolationDate(DateTime vmViolationDate) {
		this.vmViolationDate = vmViolationDate;
		return this;
	}

	public LIMIT_STATE getSocketState() {
		return socketState;
	}

	public CheckLimitedItemUsageRequest setSocketState(LIMIT_STATE socketState) {
		this.socketState = socketState;
		return this;
	}

	public LIMIT_STATE getVmState() {
		return vmState;
	}

	public CheckLimitedItemUsageRequest setVmState(LIMIT_STATE vmState) {
		this.vmState = vmState;
		return this;
	}

	public LIMIT_STATE getProtectedVmState() {
		return protectedVmState;
	}

	public CheckLimitedItemUsageRequest setProtectedVmState(LIMIT_STATE protectedVmState) {
		this.protectedVmState = protectedVmState;
		return this;
	}

	public DateTime getProtectedVmViolationDate() {
		return protectedVmViolationDate;
	}

	public CheckLimitedItemUsageRequest setProtectedVmViolationDate(DateTime protectedVmViolationDate) {
		this.protectedVmViolationDate = protectedVmViolationDate;
		return this;
	}

	public Integer getSocketLimit() {
		return socketLimit;
	}

	public CheckLimitedItemUsageRequest setSocketLimit(Integer socketLimit) {
		this.socketLimit = socketLimit;
		return this;
	}

	/**
	 * @return лимит защищаемых ВМ
	 */
	public Integer getProtectedVmLimit() {
		return protectedVmLimit;
	}

	/**
	 * @param protectedVmLimit лимит защищаемых ВМ
	 */
	public CheckLimitedItemUsageRequest setProtectedVmLimit(Integer protectedVmLimit) {
		this.protectedVmLimit = protectedVmLimit;
		return this;
	}

	/**
	 * @return лимит защищаемых ВМ в двух режимах - виртуальные машины и рабочие нагрузки
	 */
	public Integer getVmLimit() {
		return vmLimit;
	}

	/**
	 * @param limit лимит защищаемых ВМ в двух режимах - виртуальные машины и рабочие нагрузки
	 */
	public CheckLimitedItemUsageRequest setVmLimit(Integer limit) {
		this.vmLimit = limit;
		return this;
	}

	/**
	 * @return лимит EC2 инстансов
	 */
	public Integer getEc2InstanceLimit() {
		return ec2InstanceLimit;
	}

	/**
	 * @param ec2InstanceLimit лимит EC2 инстансов
	 */
	public CheckLimitedItemUsageRequest setEc2InstanceLimit(Integer ec2InstanceLimit) {
		this.ec2InstanceLimit = ec2InstanceLimit;
		return this;
	}

	/**
	 * @return Лимит защищаемых физических серверов.
	 */
	public Integer getPhysicalServerLimit() {
		return physicalServerLimit;
	}

	/**
	 * @param physicalServerLimit лимит защищаемых физических серверов.
	 */
	public CheckLimitedItemUsageRequest setPhysicalServerLimit(Integer physicalServerLimit) {
		this.physicalServerLimit = physicalServerLimit;
		return this;
	}

	/**
	 * @return Лимит рабочих станций.
	 */
	public Integer getPhysicalWorkstationLimit() {
		return physicalWorkstationLimit;
	}

	/**
	 * @param physicalWorkstationLimit Лимит рабочих станций.
	 */
	public CheckLimitedItemUsageRequest setPhysicalWorkstationLimit(Integer physicalWorkstationLimit) {
		this.physicalWorkstationLimit = physicalWorkstationLimit;
		return this;
	}

	public Integer getOracleDatabaseLimit() {
		return oracleDatabaseLimit;
	}

	public CheckLimitedItemUsageRequest setOracleDatabaseLimit(Integer oracleDatabaseLimit) {
		this.oracleDatabaseLimit = oracleDatabaseLimit;
		return this;
	}

	public Job getJob() {
		return job;
	}

	public CheckLimitedItemUsageRequest setJob(Job job) {
		this.job = job;
		return this;
	}

	public DateTime getNow() {
		return now;
	}

	/**
	 * There is no default: if setNow is never called, getNow returns null.
	 */
	public CheckLimitedItemUsageRequest setNow(DateTime now) {
		this.now = now;
		return this;
	}

	/**
	 * @return лимит защищаемых сокетов в глобальных лицензиях.
	 */
	public Integer getGlobalSocketLimit() {
		return globalSocketLimit;
	}

	/**
	 * @param globalSocketLimit лимит защищаемых сокетов в глобальных лицензиях.
	 */
	public CheckLimitedItemUsageRequest setGlobalSocketLimit(Integer globalSocketLimit) {
		this.globalSocketLimit = globalSocketLimit;
		return this;
	}

	/**
	 * @return nasSizeLimit Лимит защищаемого nas-массива.
	 */
	public Long getNasSizeLimit() {
		return nasSizeLimit;
	}

	/**
	 * @param nasSizeLimit Лимит защищаемого nas-массива.
	 */
	public CheckLimitedItemUsageRequest setNasSizeLimit(Long nasSizeLimit) {
		this.nasSizeLimit = nasSizeLimit;
		return this;
	}

	/**
	 * @return лимит учтённых нагрузок в двух режимах - виртуальные машины и рабочие нагрузки
	 */
	public Integer getWorkloadsLimit() {
		// This method has no field of its own; the workload limit is the VM limit. For example,
		// setVmLimit(50) makes both getVmLimit and getWorkloadsLimit return 50, and no separate
		// setter exists for workloads.
		return getVmLimit();
	}

	/**
	 * @return true, если в запросе передаются параметры для проверки рабочих нагрузок, false - иначе
	 */
	public boolean isWorkloadLicense() {
		return workloadLicense;
	}

	/**
	 * @param forWorkloads true, если в запросе передаются параметры для проверки рабочих нагрузок, false - иначе
	 */
	public CheckLimitedItemUsageRequest setWorkloadLicense(boolean forWorkloads) {
		this.workloadLicense = forWorkloads;
		return this;
	}

	/**
	 * @return режим лимитирования
	 */
	public LIMIT_MODE getLimitMode() {
		return limitMode;
	}

	/**
	 * @param mode режим лимитирования
	 */
	public CheckLimitedItemUsageRequest setLimitMode(LIMIT_MODE mode) {
		this.limitMode = mode;
		return this;
	}

	/**
	 * The constant is on the left, so a null limitMode yields false instead of throwing. Any mode
	 * other than VM also yields false.
	 */
	public boolean isVmLimitMode() {
		return LIMIT_MODE.VM.equals(this.limitMode);
	}

	public Integer getOffice365UserLimit() {
		return office365UserLimit;
	}

	public CheckLimitedItemUsageRequest setOffice365UserLimit(Integer office365UserLimit) {
		this.office365UserLimit = office365UserLimit;
		return this;
	}

	public Integer getSocketLimitForRtr() {
		return socketLimitForRtr;
	}

	public CheckLimitedItemUsageRequest setSocketLimitForRtr(Integer socketLimitForRtr) {
		this.socketLimitForRtr = socketLimitForRtr;
		return this;
	}

	public Integer getVmLimitForRtr() {
		return vmLimitForRtr;
	}

	public CheckLimitedItemUsageRequest setVmLimitForRtr(Integer vmLimitForRtr) {
		this.vmLimitForRtr = vmLimitForRtr;
		return this;
	}

	public Integer getGlobalSocketLimitForRtr() {
		return globalSocketLimitForRtr;
	}

	public CheckLimitedItemUsageRequest setGlobalSocketLimitForRtr(Integer globalSocketLimitForRtr) {
		this.globalSocketLimitForRtr = globalSocketLimitForRtr;
		return this;
	}

	public Integer getProtectedVmLimitForRtr() {
		return protectedVmLimitForRtr;
	}

	public CheckLimitedItemUsageRequest setProtectedVmLimitForRtr(Integer protectedVmLimitForRtr) {
		this.protectedVmLimitForRtr = protectedVmLimitForRtr;
		return this;
	}

	/**
	 * This aliases the same way as getWorkloadsLimit: it reads vmLimitForRtr, so its value changes
	 * whenever setVmLimitForRtr is called.
	 */
	public Integer getWorkloadsLimitForRtr() {
		return getVmLimitForRtr();
	}
}
