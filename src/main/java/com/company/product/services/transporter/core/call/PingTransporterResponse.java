/*
 * Result of pinging a transporter: the identity and connection details it reported, or a
 * connection error code from the enum declared here. Setters chain and store values as given, so
 * nothing stops a response from holding both details and an error. Readers decide by checking
 * getError.
 */
package com.company.product.services.transporter.core.call;

import java.security.cert.X509Certificate;

public class PingTransporterResponse {
	/**
	 * Also used as the error type of EditTransporterResponse. Ordinals follow declaration order,
	 * so inserting a constant shifts every later ordinal; this matters to any code that stores or
	 * compares them.
	 */
	public enum TRANSPORTER_CONNECTION_ERROR {
		OTHER,
		HOST_UNREACHABLE,
		CONNECTION_REFUSED,
		RESPONSE_ABSENT,
		CERTIFICATE_NOT_YET_VALID,
		CERTIFICATE_EXPIRED,
		CA_CERTIFICATE_ABSENT,
		CERTIFICATE_CHAIN_FORGED,
		CERTIFICATE_FORGED,
		TRANSPORTER_PROXY_TIMEOUT,
		TRANSPORTER_PROXY_DISCONNECT,
		TRANSPORTER_PROXY_NOT_SECURE,
		TRANSPORTER_PROXY_INACCESSIBLE,
		TRANSPORTER_PROXY_FAIL_AUTHENTICATION,
		CERTIFICATE_CHANGED,
		OUT_OF_DATE,
		NO_INSTALLED_VM_AGENT,
		NEWER_VERSION,
		ID_ALREADY_EXISTED
	}

	private String uuid;
	private String fingerprint;
	private String masterPassword;
	/**
	 * Stored by reference; getCertificate returns the same instance that was set.
	 */
	private X509Certificate certificate;
	private String version;
	private String key;
	private String host;
	private String os;
	/**
	 * Null means no error was recorded.
	 */
	private TRANSPORTER_CONNECTION_ERROR error;

	public PingTransporterResponse setUuid(String uuid) {
		this.uuid = uuid;
		return this;
	}

	public PingTransporterResponse setFingerprint(String fingerprint) {
		this.fingerprint = fingerprint;
		return this;
	}

	public PingTransporterResponse setMasterPassword(String masterPassword) {
		this.masterPassword = masterPassword;
		return this;
	}

	public PingTransporterResponse setCertificate(X509Certificate certificate) {
		this.certificate = certificate;
		return this;
	}

	public PingTransporterResponse setVersion(String version) {
		this.version = version;
		return this;
	}

	public PingTransporterResponse setKey(String key) {
		this.key = key;
		return this;
	}

	public PingTransporterResponse setHost(String host) {
		this.host = host;
		return this;
	}

	public PingTransporterResponse setOs(String os) {
		this.os = os;
		return this;
	}

	public PingTransporterResponse setError(
		TRANSPORTER_CONNECTION_ERROR error) {
		this.error = error;
		return this;
	}

	public String getUuid() {
		return uuid;
	}

	public String getFingerprint() {
		return fingerprint;
	}

	public String getMasterPassword() {
		return masterPassword;
	}

	public X509Certificate getCertificate() {
		return certificate;
	}

	public String getVersion() {
		return version;
	}

	public String getKey() {
		return key;
	}

	public String getHost() {
		return host;
	}

	public String getOs() {
		return os;
	}

	public TRANSPORTER_CONNECTION_ERROR getError() {
		return error;
	}
}
