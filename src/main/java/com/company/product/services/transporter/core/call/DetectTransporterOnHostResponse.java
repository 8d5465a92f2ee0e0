/*
 * Carries the outcome of checking whether a transporter is present on a host, with the identifying
 * details and capability information gathered about it. Each setter returns the same instance, so
 * a caller can fill the fields in one chained expression, and the getters read them back. Nothing
 * is validated or copied, so the referenced host and capability objects are shared with whoever
 * set them.
 */
package com.company.product.services.transporter.core.call;

import com.company.product.api.plugin.features.transporter.model.CapabilityInfo;
import com.company.product.services.transporter.transporterHost.model.TransporterHost;

public class DetectTransporterOnHostResponse {
	/**
	 * Defaults to false, so a response built without calling setPresentOnHost reports the
	 * transporter as absent.
	 */
	private boolean presentOnHost;
	private TransporterHost transporterHost;
	private String uuid;
	private String biosSerialNumber;
	private String version;
	private String fingerprint;
	/**
	 * Stays null unless setCapabilityInfo is called, so readers of getCapabilityInfo must allow
	 * for null.
	 */
	private CapabilityInfo capabilityInfo;

	public DetectTransporterOnHostResponse setPresentOnHost(boolean presentOnHost) {
		this.presentOnHost = presentOnHost;
		return this;
	}

	public DetectTransporterOnHostResponse setTransporterHost(TransporterHost transporterHost) {
		this.transporterHost = transporterHost;
		return this;
	}

	public DetectTransporterOnHostResponse setUuid(String uuid) {
		this.uuid = uuid;
		return this;
	}

	public DetectTransporterOnHostResponse setBiosSerialNumber(String biosSerialNumber) {
		this.biosSerialNumber = biosSerialNumber;
		return this;
	}

	public DetectTransporterOnHostResponse setVersion(String version) {
		this.version = version;
		return this;
	}

	public DetectTransporterOnHostResponse setFingerprint(String fingerprint) {
		this.fingerprint = fingerprint;
		return this;
	}

	public DetectTransporterOnHostResponse setCapabilityInfo(CapabilityInfo capabilityInfo) {
		this.capabilityInfo = capabilityInfo;
		return this;
	}

	public boolean isPresentOnHost() {
		return presentOnHost;
	}

	public TransporterHost getTransporterHost() {
		return transporterHost;
	}

	public String getUuid() {
		return uuid;
	}

	public String getBiosSerialNumber() {
		return biosSerialNumber;
	}

	public String getVersion() {
		return version;
	}

	public String getFingerprint() {
		return fingerprint;
	}

	public CapabilityInfo getCapabilityInfo() {
		return capabilityInfo;
	}
}
