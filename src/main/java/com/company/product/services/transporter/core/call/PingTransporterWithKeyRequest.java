/*
 * A ping request that carries a certificate along with the target host. Both are fixed at
 * construction, and only the optional proxy host can be set afterwards, through a chaining setter.
 */
package com.company.product.services.transporter.core.call;

import com.company.product.services.transporter.transporterHost.model.TransporterHost;

import java.security.cert.X509Certificate;

public class PingTransporterWithKeyRequest {
	private final TransporterHost transporterHost;
	private final X509Certificate certificate;
	/**
	 * The only non-final field, so it is the one value that can change after construction; null
	 * means no proxy was set.
	 */
	private TransporterHost proxyTransporterHost;

	public PingTransporterWithKeyRequest setProxyTransporterHost(TransporterHost proxyTransporterHost) {
		this.proxyTransporterHost = proxyTransporterHost;
		return this;
	}

	public TransporterHost getTransporterHost() {
		return transporterHost;
	}

	public X509Certificate getCertificate() {
		return certificate;
	}

	public TransporterHost getProxyTransporterHost() {
		return proxyTransporterHost;
	}

	public PingTransporterWithKeyRequest(TransporterHost transporterHost, X509Certificate certificate) {
		this.transporterHost = transporterHost;
		this.certificate = certificate;
	}
}
