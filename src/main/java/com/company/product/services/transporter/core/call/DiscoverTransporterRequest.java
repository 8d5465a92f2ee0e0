/*
 * Options for discovering a single transporter host, optionally through a proxy host, with an
 * upgrade policy and flags for key use, certificate acceptance, key injection and forced upgrade.
 * The setters chain and overwrite without checks. The getters return what was stored, including
 * null for the host, proxy, vid and job uuid when these were never set.
 */
package com.company.product.services.transporter.core.call;

import com.company.product.services.core.request.AsyncSupportedRequest;
import com.company.product.services.transporter.transporterHost.model.TransporterHost;

public class DiscoverTransporterRequest extends AsyncSupportedRequest {
	/**
	 * Three upgrade policies; NONE is the value each new request starts with.
	 */
	public enum UPGRADE_MODE {
		NONE, MUST_UPGRADE_OUTDATED,
		TRY_UPGRADE_OUTDATED;

		/**
		 * True for MUST_UPGRADE_OUTDATED and TRY_UPGRADE_OUTDATED, false only for NONE.
		 */
		public boolean upgradeIsPending(){
			// Reference equality is exact here because each enum constant is a single instance.
			return MUST_UPGRADE_OUTDATED==this || TRY_UPGRADE_OUTDATED==this;
		}
	}

	private TransporterHost transporterHost;
	/**
	 * Passing null to setUpgradeMode replaces this default, and getUpgradeMode then returns null.
	 */
	private UPGRADE_MODE upgradeMode = UPGRADE_MODE.NONE;
	private boolean useKeyForTransporter = false;
	private boolean acceptAllCertificateForTransporter = false;
	private boolean injectKeyIfNotExist = false;
	private String vid;

	private String jobUuid;

	/**
	 * Left null unless set; the host to reach is held separately in transporterHost.
	 */
	private TransporterHost proxyTransporterHost;

	/**
	 * Stored independently of upgradeMode; nothing in this class reconciles the two.
	 */
	private boolean isForceUpgrade = false;


	public DiscoverTransporterRequest setTransporterHost(TransporterHost transporterHost) {
		this.transporterHost=transporterHost;
		return this;
	}

	public DiscoverTransporterRequest setUpgradeMode(UPGRADE_MODE upgradeMode) {
		this.upgradeMode=upgradeMode;
		return this;
	}

	public DiscoverTransporterRequest setUseKeyForTransporter(boolean useKeyForTransporter) {
		this.useKeyForTransporter = useKeyForTransporter;
		return this;
	}

	public DiscoverTransporterRequest setAcceptAllCertificateForTransporter(boolean acceptAllCertificateForTransporter) {
		this.acceptAllCertificateForTransporter = acceptAllCertificateForTransporter;
		return this;
	}

	public DiscoverTransporterRequest setInjectKeyIfNotExist(boolean injectKeyIfNotExist) {
		this.injectKeyIfNotExist = injectKeyIfNotExist;
		return this;
	}

	public DiscoverTransporterRequest setVid(String vid) {
		this.vid = vid;
		return this;
	}

	public DiscoverTransporterRequest setJobUuid(String jobUuid) {
		this.jobUuid = jobUuid;
		return this;
	}

	public DiscoverTransporterRequest setProxyTransporterHost(TransporterHost proxyTransporterHost) {
		this.proxyTransporterHost = proxyTransporterHost;
		return this;
	}

	public DiscoverTransporterRequest setForceUpgrade(boolean isForceUpgrade){
		this.isForceUpgrade = isForceUpgrade;
		return this;
	}

	public TransporterHost getTransporterHost() {
		return transporterHost;
	}

	public UPGRADE_MODE getUpgradeMode() {
		return upgradeMode;
	}

	public boolean isUseKeyForTransporter() {
		return useKeyForTransporter;
	}

	public boolean isAcceptAllCertificateForTransporter() {
		return acceptAllCertificateForTransporter;
	}

	public boolean isInjectKeyIfNotExist() {
		return injectKeyIfNotExist;
	}

	public String getVid() {
		return vid;
	}

	public String getJobUuid() {
		return jobUuid;
	}

	public TransporterHost getProxyTransporterHost() {
		return proxyTransporterHost;
	}

	public boolean isForceUpgrade() {
		return isForceUpgrade;
	}
}
