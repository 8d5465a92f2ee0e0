/*
 * Holds the assembled content of a digest email: counts of alarms and notifications, one system
 * group, lists of job and item groups, and a count of omitted older messages. Setters return this
 * so the object can be filled in one chain. isEmptyNotificationAndAlarm tests the two counts
 * together.
 */
package com.company.product.services.event.mining.dto;

import java.util.List;

public class DigestEmailInfo {

	private Integer numberOfAlarms;
	private Integer numberOfNotifications;
	/**
	 * This is a single group, unlike the job and item groups, which are lists of
	 * DigestEmailNotificationGroup.
	 */
	private DigestEmailNotificationGroup systemDigestEmailNotificationGroup;
	private List<DigestEmailNotificationGroup> jobDigestEmailNotificationGroups;
	private List<DigestEmailNotificationGroup> itemDigestEmailNotificationGroups;
	/**
	 * This boxed Integer is null until set, and it holds a count rather than the messages
	 * themselves.
	 */
	private Integer olderMessagesOmitted;

	public Integer getNumberOfAlarms() {
		return numberOfAlarms;
	}

	public DigestEmailInfo setNumberOfAlarms(Integer numberOfAlarms) {
		this.numberOfAlarms = numberOfAlarms;
		return this;
	}

	public Integer getNumberOfNotifications() {
		return numberOfNotifications;
	}

	public DigestEmailInfo setNumberOfNotifications(Integer numberOfNotifications) {
		this.numberOfNotifications = numberOfNotifications;
		return this;
	}

	public DigestEmailNotificationGroup getSystemDigestEmailNotificationGroup() {
		return systemDigestEmailNotificationGroup;
	}

	public DigestEmailInfo setSystemDigestEmailNotificationGroup(DigestEmailNotificationGroup systemDigestEmailNotificationGroup) {
		this.systemDigestEmailNotificationGroup = systemDigestEmailNotificationGroup;
		return this;
	}

	public List<DigestEmailNotificationGroup> getJobDigestEmailNotificationGroups() {
		return jobDigestEmailNotificationGroups;
	}

	public DigestEmailInfo setJobDigestEmailNotificationGroups(List<DigestEmailNotificationGroup> jobDigestEmailNotificationGroups) {
		this.jobDigestEmailNotificationGroups = jobDigestEmailNotificationGroups;
		return this;
	}

	public List<DigestEmailNotificationGroup> getItemDigestEmailNotificationGroups() {
		return itemDigestEmailNotificationGroups;
	}

	public DigestEmailInfo setItemDigestEmailNotificationGroups(List<DigestEmailNotificationGroup> itemDigestEmailNotificationGroups) {
		this.itemDigestEmailNotificationGroups = itemDigestEmailNotificationGroups;
		return this;
	}

	public Integer getOlderMessagesOmitted() {
		return olderMessagesOmitted;
	}

	public DigestEmailInfo setOlderMessagesOmitted(Integer olderMessagesOmitted) {
		this.olderMessagesOmitted = olderMessagesOmitted;
		return this;
	}

	/**
	 * Returns true only when both counts equal zero. For example, 0 alarms and 3 notifications
	 * gives false. Both fields are unboxed for the comparison, so each must be set first or a
	 * NullPointerException is thrown.
	 */
	public boolean isEmptyNotificationAndAlarm() {
            return numberOfAlarms == 0 && numberOfNotifications == 0;
        }
}
