/*
 * Holds the mutable record of one recovery session: its lifecycle state, the target transporter
 * host, the backup object and savepoint identifiers, a disk mapping, opaque custom state bytes,
 * start and end times, and the last event raised. The constructor sets only the state, the session
 * uuid and the transporter, and every other field stays null until its setter is called.
 * RecoveryStatus reads the state, the progress listener and the last event to build a reporting
 * snapshot.
 */
package com.company.product.hypervisors.physical.bmr.core.model;

import com.company.product.api.plugin.features.transporter.model.TransporterHostInfo;
import com.company.product.hypervisors.physical.bmr.core.listeners.BmrProgressListener;
import com.company.product.services.event.core.model.AbstractEvent;

import java.util.Map;

import org.joda.time.DateTime;

public class RecoveryInfo {
	/**
	 * Lifecycle state, which RecoveryStatus maps to the constant of the same name in its own enum.
	 */
	private STATE state;

	private String sessionUuid;
	private TransporterHostInfo targetTransporterInfo;
	private String backupObjectVid;
	private String savepointVid;
	private String backupObjectName;
	private byte[] customState;
	private DateTime executionStartTime;
	private DateTime executionEndTime;
	private String pluginUuid;
	/**
	 * Its nested listener supplies the raw progress counter that RecoveryStatus divides by 100.
	 */
	private BmrProgressListener processListener;
	/**
	 * RecoveryStatus copies this event's title and description, and both stay null while it is
	 * null.
	 */
	private AbstractEvent lastEvent;
	
	/**
	 * It has no access modifier, so code in the same package can read or replace it without the
	 * setter.
	 */
	Map<String, String> disksMapping;

	public enum STATE {
		CREATED,
		RUNNING, // started
		FAILED, // execution or config errors
		STOPPED,
		SUCCEEDED // execution has ended with results
	}

	/**
	 * A null state is accepted, in which case isRunning returns false and RecoveryStatus reports
	 * RUNNING.
	 */
	public RecoveryInfo(STATE state, String sessionUuid, TransporterHostInfo targetTransporterInfo) {
		this.state = state;
		this.sessionUuid = sessionUuid;
		this.targetTransporterInfo = targetTransporterInfo;
	}

	/**
	 * CREATED, FAILED, STOPPED and SUCCEEDED all give false.
	 */
	public boolean isRunning() {
		return this.state == STATE.RUNNING;
	}

	public STATE getState() {
		return state;
	}

	public void setState(STATE state) {
		this.state = state;
	}

	public String getSessionUuid() {
		return sessionUuid;
	}

	public void setSessionUuid(String sessionUuid) {
		this.sessionUuid = sessionUuid;
	}

	public TransporterHostInfo getTransporterHostInfo() {
		return targetTransporterInfo;
	}

	public void setTransporterHostInfo(TransporterHostInfo targetTransporterInfo) {
		this.targetTransporterInfo = targetTransporterInfo;
	}

	public String getBackupObjectVid() {
		return this.backupObjectVid;
	}

	public void setBackupObjectVid(String backupObjectVid) {
		this.backupObjectVid = backupObjectVid;
	}

	public String getSavepointVid() {
		return this.savepointVid;
	}

	public void setSavepointVid(String savepointVid) {
		this.savepointVid = savepointVid;
	}

	public String getBackupObjectName() {
		return this.backupObjectName;
	}

	public void setBackupObjectName(String backupObjectName) {
		this.backupObjectName = backupObjectName;
	}
	
	public Map<String, String> getDisksMapping() {
		return disksMapping;
	}

	public void setDisksMapping(Map<String, String> disksMapping) {
		this.disksMapping = disksMapping;
	}

	/**
	 * The array is returned as is, so changes a caller makes to it are seen by this object.
	 */
	public byte[] getCustomState() {
		return customState;
	}

	public void setCustomState(byte[] customState) {
		this.customState = customState;
	}

	public DateTime getExecutionStartTime() {
		return executionStartTime;
	}

	public void setExecutionStartTime(DateTime executionStartTime) {
		this.executionStartTime = executionStartTime;
	}

	public DateTime getExecutionEndTime() {
		return executionEndTime;
	}

	public void setExecutionEndTime(DateTime executionEndTime) {
		this.executionEndTime = executionEndTime;
	}

	public String getPluginUuid() {
		return pluginUuid;
	}

	public void setPluginUuid(String pluginUuid) {
		this.pluginUuid = pluginUuid;
	}

	public BmrProgressListener getProgressListener() {
		return processListener;
	}

	public void setProgressListener(BmrProgressListener processListener) {
		this.processListener = processListener;
	}	

	public AbstractEvent getLastEvent() {
		return lastEvent;
	}

	public void setLastEvent(AbstractEvent event) {
		this.lastEvent = event;
	}
}
