/*
 * Holds a Schedule together with a format version so the upgrade can write it as versioned JSON,
 * and its setters return this so calls can be chained.
 */
package com.company.product.updater.updates.v10_2;

import com.company.product.services.util.schedule.model.Schedule;

class SerializedSchedule {

	/**
	 * The version that the upgrade stamps on every wrapper it writes; a new instance holds 0 until
	 * setVersion is called.
	 */
	public final static int VERSION_ID = 1;

	private int version;

	private Schedule schedule;

	public SerializedSchedule() {

	}

	public int getVersion() {
		return version;
	}

	public SerializedSchedule setVersion(int version) {
		this.version = version;

		return this;
	}

	public Schedule getSchedule() {
		return schedule;
	}

	public SerializedSchedule setSchedule(Schedule schedule) {
		this.schedule = schedule;

		return this;
	}
}
