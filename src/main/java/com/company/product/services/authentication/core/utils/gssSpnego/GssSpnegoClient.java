/*
 * Implements a SaslClient that answers a SASL exchange with a two-step NTLM handshake under the
 * GSS-SPNEGO mechanism name. The first evaluateChallenge call produces an NTLM Type 1 message, and
 * the second turns the server's challenge into a Type 3 message. The state field records which
 * step comes next, and isComplete reads it. NTLMEngine works with Base64 text, so incoming bytes
 * are encoded and outgoing text is decoded back to raw bytes.
 */
package com.company.product.services.authentication.core.utils.gssSpnego;

import com.company.product.services.core.exceptions.FeatureNotSupportedException;

import intel.management.wsman.core.system.auth.NTLMEngineImpl;

import javax.security.sasl.Sasl;
import javax.security.sasl.SaslClient;
import javax.security.sasl.SaslException;

import org.apache.commons.codec.binary.Base64;
import org.apache.http.auth.NTCredentials;
import org.apache.http.impl.auth.NTLMEngine;
import org.apache.http.impl.auth.NTLMEngineException;
import org.apache.http.util.EncodingUtils;

public class GssSpnegoClient implements SaslClient {

	private NTLMEngine ntlmEngine;
	private State state;
	private String username;
	private String password;
	private String domain;

	/**
	 * Moves only forward, from UNINITIATED to MSG_TYPE1_GENERATED to MSG_TYPE3_GENERATED, one step
	 * per evaluateChallenge call.
	 */
	enum State {
		UNINITIATED, MSG_TYPE1_GENERATED, MSG_TYPE3_GENERATED
	}

	public GssSpnegoClient(String username, String password, String domain) {
		this.ntlmEngine = new NTLMEngineImpl(new NTCredentials(username, password, null, domain), true);
		this.state = State.UNINITIATED;
		this.username = username;
		this.password = password;
		this.domain = domain;
	}

	
	@Override
	public String getMechanismName() {
		return LdapGssSpnegoProvider.GSS_SPNEGO;
	}

	/**
	 * Returns true, so the caller invokes evaluateChallenge first with no server data, and that
	 * first call ignores its argument.
	 */
	@Override
	public boolean hasInitialResponse() {
		return true;
	}

	@Override
	public byte[] evaluateChallenge(byte[] challenge) throws SaslException {
		String message;
		try {
			switch (state) {
			case UNINITIATED:
				message = ntlmEngine.generateType1Msg(domain, null);
				state = State.MSG_TYPE1_GENERATED;
				break;
			case MSG_TYPE1_GENERATED:
				// The server challenge arrives as raw bytes, but generateType3Msg takes Base64
				// text, so the bytes are encoded and read as ASCII.
				String challengeStr = EncodingUtils.getAsciiString(Base64.encodeBase64(challenge));
				message = ntlmEngine.generateType3Msg(username, password, domain, null, challengeStr);
				state = State.MSG_TYPE3_GENERATED;
				break;
			// A third call, made after the Type 3 message, ends up here.
			default:
				throw new FeatureNotSupportedException("Unsupported state: " + state);
			}
		} catch (NTLMEngineException e) {
			throw new SaslException("Cannot evaluate challenge", e);
		}
		return Base64.decodeBase64(EncodingUtils.getAsciiBytes(message));
	}

	@Override
	public boolean isComplete() {
		return state == State.MSG_TYPE3_GENERATED;
	}

	@Override
	public byte[] unwrap(byte[] incoming, int offset, int len) throws SaslException {
		throw new FeatureNotSupportedException("unwrap is not supported");
	}

	@Override
	public byte[] wrap(byte[] outgoing, int offset, int len) throws SaslException {
		throw new FeatureNotSupportedException("wrap is not supported");
	}

	/**
	 * Reports authentication-only quality of protection, consistent with wrap and unwrap refusing
	 * to run; any other property name yields null.
	 */
	@Override
	public Object getNegotiatedProperty(String propName) {
		if (propName.equals(Sasl.QOP)) {
			return "auth";
		}
		return null;
	}

	@Override
	public void dispose() throws SaslException {
	}

}
