/*
 * Mutable holder that pairs an arbitrary object with an expiry time, a ttl value, a callback and
 * the account it belongs to. Every setter returns this, so an instance can be built in one chained
 * expression.
 */
package com.company.product.services.util.ephemeral.model;

import com.company.product.services.authentication.runas.BasicAccountInfo;
import com.company.product.services.util.ephemeral.EphemeralCallback;

import org.joda.time.DateTime;

public class EphemeralObject {
	private Object object;
	/**
	 * Stored only as given; nothing in this class computes it from ttl or checks it against the
	 * current time.
	 */
	private DateTime expires;
	private int ttl;
	private EphemeralCallback callback;
	private BasicAccountInfo accountInfo;

	public EphemeralObject setAccountInfo(BasicAccountInfo accountInfo) {
		this.accountInfo = accountInfo;
		return this;
	}

	public EphemeralCallback getCallback() {
		return callback;
	}

	public EphemeralObject setCallback(EphemeralCallback callback) {
		this.callback = callback;
		return this;
	}

	public BasicAccountInfo getAccountInfo() {
		return accountInfo;
	}

	public EphemeralObject setExpires(DateTime expires) {
		this.expires = expires;
		return this;
	}

	public EphemeralObject setTtl(int ttl) {
		this.ttl = ttl;
		return this;
	}

	public Object getObject() {
		return object;
	}

	public EphemeralObject setObject(Object object) {
		this.object = object;
		return this;
	}

	public DateTime getExpires() {
		return expires;
	}

	public int getTtl() {
		return ttl;
	}
}
