/*
 * Handles MSP traffic for a standalone (non-multitenancy) installation on top of the generic
 * ProxyModule. Incoming messages are decoded from a JSON first part into a RemoteCall and handed
 * to a new handler thread. Outgoing login and ping requests are wrapped as RemoteCall JSON, split
 * into blocks and queued for the connection service's output stream. Handshake results and
 * disconnects raise or dismiss MSP alarms; on a disconnect the stored MSPInfo flags and the
 * connection service's state decide which alarm is raised. Alarm and database work runs inside
 * RunAsClosure under the master context.
 */
package com.company.product.services.msp.standalone.socket;

import com.company.product.direct.server.rpc.RemotingSupportService;
import com.company.product.services.authentication.runas.closures.RunAsClosure;
import com.company.product.services.core.dao.GenericResolver;
import com.company.product.services.core.exceptions.FeatureNotSupportedException;
import com.company.product.services.core.initializer.PostInitialize;
import com.company.product.services.event.EventConstants;
import com.company.product.services.i18n.Lang;
import com.company.product.services.msp.shared.exceptions.MspServiceException;
import com.company.product.services.msp.shared.socket.dto.RemoteCall;
import com.company.product.services.msp.standalone.core.MspService;
import com.company.product.services.msp.standalone.event.MSPChangeCertificateDisconnectEvent;
import com.company.product.services.msp.standalone.event.MSPChangeCredentialDisconnectEvent;
import com.company.product.services.msp.standalone.event.MSPDisabledEvent;
import com.company.product.services.msp.standalone.event.MSPDisconnectedEvent;
import com.company.product.services.msp.standalone.handler.ReceivingRequestFromMspHandler;
import com.company.product.services.msp.standalone.model.MSPInfo;
import com.company.product.services.multitenancy.core.MultitenancyInfoService;
import com.company.product.services.multitenancy.socket.receive.dto.LoginRequest;
import com.company.product.services.multitenancy.socket.receive.dto.PingRequest;
import com.company.product.services.multitenancy.socket.receive.handler.ReceiveRequestFromRemoteTenantIntegration;
import com.company.product.services.settings.core.SettingsService;
import com.company.product.services.util.logging.Alerter;
import com.company.product.services.util.version.VersionService;
import com.company.product.socket.ProxyModule;
import com.company.product.socket.dto.ProcessIncomingMessageRequest;
import com.company.product.socket.sending.SendingMessageCallHandler;
import com.company.product.socket.sending.dto.MessagePart;
import com.company.product.socket.sending.dto.incoming.IncomingObject;
import com.company.product.socket.sending.dto.incoming.IncomingPart;
import com.company.product.socket.sending.dto.outgoing.OutgoingMessage;
import com.company.product.socket.sending.dto.outgoing.OutgoingObject;
import com.company.product.socket.sending.dto.outgoing.OutgoingPart;
import com.company.product.socket.utils.MessagePartBlockUtils;
import com.company.product.socket.utils.SocketUtils;
import com.company.product.utils.CollectionUtils;

import java.util.List;
import java.util.UUID;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Service;

@Service
public class StandaloneProxyModule extends ProxyModule<SendingMessageCallHandler> {

	@Autowired
	private GenericResolver gr;

	@Autowired
	private RemotingSupportService remotingSupportService;

	@Autowired
	private StandaloneSocketConnectionService standaloneSocketConnectionService;

	@Autowired
	private MspService mspService;

	@Autowired
	@Qualifier("AlerterMt")
	private Alerter alerter;

	@Autowired
	@Qualifier("AlerterSocketRequest")
	private Alerter alerterSocketRequest;

	@Autowired
	@Qualifier("AlerterMSPConnection")
	private Alerter alerterMsp;

	@Autowired
	@Qualifier("SettingsService")
	private SettingsService settingsService;

	@PostInitialize
	public void initialize() throws MspServiceException {
		// Only in standalone (non-multitenancy) mode
		if (MultitenancyInfoService.isMultitenancyModeEnabled()) {
			// In multitenancy mode no sending thread is set up, so this module never sends.
			return;
		}

		try {
			setupThread("services.st.thread.sending.request");
		} catch (Throwable t) {
			// Any Throwable from thread setup, Errors included, is wrapped so initialization fails
			// with a service exception.
			throw new MspServiceException(t);
		}
	}

	@Override
	public void warn(String key, Object... arguments) {
		alerterMsp.l7warn(key, arguments);
	}

	public void error(String key, Object... arguments) {
		alerterMsp.l7error(key, arguments);
	}

	@Override
	public void info(String key, Object... arguments) {
		alerterMsp.l7info(key, arguments);
	}

	@Override
	public void errorException(Throwable t) {
		alerterMsp.error(t);
	}

	public void handleHandshakeError(String mspHost, Throwable throwable) {
		new RunAsClosure() {
			@Override
			public <T> T execute() {
				// The alarm text uses the throwable's message, so the throwable must be non-null.
				alerterMsp.alarmWarning(EventConstants.SOURCE.MSP, new MSPDisconnectedEvent(mspHost, throwable.getMessage()));
				return null;
			}
		}.runAsMasterSystemNoException();
	}

	protected void logIncomingMessage(String messageId, String message, int messageLength) {
		// The localized header takes the length and the id, and the raw message is appended after
		// it.
		alerterSocketRequest.info(Lang.get("services.st.request.from.msp", messageLength, messageId) + message);
	}

	protected void processIncomingMessage(ProcessIncomingMessageRequest request) {
		try {
			List<IncomingPart> parts = request.getParts();
			// Only the first part is examined; any further parts are ignored. An empty list or a
			// part of another type throws here and lands in the catch below.
			IncomingObject firstPart = (IncomingObject) parts.get(0);

			switch (firstPart.getBlockType()) {
			case JSON:
				// Rebuilds the payload from its blocks and decodes it with the platform default
				// charset, the same one getBytes uses on the sending side.
				byte[] firstPartBlocks = MessagePartBlockUtils.fromBlocks(firstPart.getData());
				RemoteCall remoteCall = SocketUtils.getSharedGsonInstance().fromJson(
						new String(firstPartBlocks), RemoteCall.class);

				ReceivingRequestFromMspHandler responseThread = new ReceivingRequestFromMspHandler(
					request.getMessageId(),
					remoteCall,
					this,
					standaloneSocketConnectionService,
					remotingSupportService,
					alerterSocketRequest);
				// Each request runs on its own thread, so this method returns without waiting for
				// the handler to finish.
				responseThread.start();
				break;
			case FILE_INFO:
			case FILE_DATA:
				// File parts are rejected; like every other failure here, the exception is only
				// logged below and never propagated.
				throw new FeatureNotSupportedException("file parts is not supported");
			default:
				throw new FeatureNotSupportedException("unsupported part type: " + firstPart.getBlockType());
			}
		} catch (Throwable t) {
			// Failures go to the AlerterMt alerter, not the MSP connection alerter.
			alerter.error(t);
		}
	}

	public void completeHandshake() {
		new RunAsClosure() {
			@Override
			public <T> T execute() {
				// After a successful handshake, all four alarm types raised by
				// handleHandshakeError and alarmConnectionDisconnectedByMSP are dismissed.
				Class<?>[] typesToRemove = new Class<?>[] {
						MSPDisconnectedEvent.class,
						MSPChangeCertificateDisconnectEvent.class,
						MSPChangeCredentialDisconnectEvent.class,

						MSPDisabledEvent.class
				};
				alerterMsp.dismissAlarmsWithName(typesToRemove);
				return null;
			}
		}.runAsMasterSystemNoException();
	}

	/**
	 * <b><u>Send</u></b> login request to MSP
	 */
	public void sendAuthenticationData() throws Exception {
		// Failures in loading MSPInfo propagate to the caller here, whereas everything inside
		// sendExtraRequest is caught and logged.
		final MSPInfo mspInfo = getMspInfo();
		sendExtraRequest(
			ReceiveRequestFromRemoteTenantIntegration.TYPE.LOGIN,
			new LoginRequest(
				mspInfo.getStUuid(),
				LoginRequest.CLIENT_TYPE.SINGLE_TENANT_DIRECTOR,
				mspInfo.getUsername(),
				mspInfo.getPassword(),
				VersionService.getProductVersion().getVersion()
			));
	}

	public void sendPingData() throws Exception {
		sendExtraRequest(
			ReceiveRequestFromRemoteTenantIntegration.TYPE.PING,
			new PingRequest());
	}

	public void sendExtraRequest(ReceiveRequestFromRemoteTenantIntegration.TYPE type, Object param) {
		try {
			final MSPInfo mspInfo = getMspInfo();
			// Action carries the enum constant's name and method is an empty string; the tenant
			// UUID comes from the stored MSPInfo.
			final RemoteCall request = new RemoteCall()
				.setTenantUuid(mspInfo.getUuid())
				.setAction(type.name())
				.setMethod("")
				.setParameters(param);
			final byte[] requestBytes = SocketUtils.getSharedGsonInstance().toJson(request).getBytes();
			final byte[][] blocks = MessagePartBlockUtils.toBlocks(MessagePart.BLOCK_TYPE.JSON, requestBytes);
			// Each message gets a fresh random id and a single JSON part, and it targets the
			// connection service's current output stream, read at send time.
			final OutgoingMessage message = new OutgoingMessage()
				.setMessageId(UUID.randomUUID().toString())
				.setParts(CollectionUtils.arl(new OutgoingPart[] {new OutgoingObject(blocks)}))
				.setTargetStream(standaloneSocketConnectionService.getOut());
			// Outgoing requests are logged only when both inherited debug flags are set.
			if (debugMode && logApiRequestsInDebugMode) {
				alerterSocketRequest.info(Lang.get("services.st.request.to.msp",
						requestBytes == null ? 0 : requestBytes.length, message.getMessageId())
						+ (requestBytes == null ? "<empty>" : new String(requestBytes)));
			}
			// The message is queued, not written, so it goes out on the sending thread set up in
			// initialize.
			putMessageToOutgoingQueue(null, message);
		} catch (Throwable t) {
			// Errors are logged to the MSP alerter and swallowed, so callers such as sendPingData
			// never see a send failure.
			alerterMsp.error(t);
		}
	}

	private MSPInfo getMspInfo() throws Exception {
		// Loads the MSP record through the resolver under the master context.
		return (MSPInfo) new RunAsClosure() {
			@Override
			public <T> T execute() {
				return (T) gr.getSingleByAttribute(MSPInfo.class, null);
			}
		}.runAsMaster();
	}

	public void alarmConnectionDisconnectedByMSP(String mspHost) {
		new RunAsClosure() {
			@Override
			public <T> T execute() throws Exception {
				MSPInfo msp = mspService.getMSP();
				// The credential change wins when both flags are set: with credential=true and
				// certificate=true, MSPChangeCredentialDisconnectEvent is raised.
				if (msp.getIsUserCredentialChanged() || msp.getIsNewSSLCertificateInstalled()) {
					alerterMsp.alarmWarning(EventConstants.SOURCE.MSP, msp.getIsUserCredentialChanged() ?
							new MSPChangeCredentialDisconnectEvent(mspHost) :
							new MSPChangeCertificateDisconnectEvent(mspHost));

					// The flags are cleared and saved so that a later disconnect with no new
					// change takes the else branch.
					msp.resetMSPInfoChanged();
					gr.save(msp);

					// Marks the shutdown as manual and stores false as the last connection state.
					standaloneSocketConnectionService.setConnectionShutdownManually(true);
					standaloneSocketConnectionService.updateLastStateSetting(false, alerter, settingsService);
				} else {
					// While the server socket is restarting for a port change, only a warning is
					// logged and no alarm or state change is made.
					if (!standaloneSocketConnectionService.isMSPServerSocketRestart()) {
						alerterMsp.alarmWarning(EventConstants.SOURCE.MSP, new MSPDisabledEvent(mspHost));
						// The manual-shutdown flag takes the tenant-disabled value, which is then
						// reset so it affects just this disconnect.
						standaloneSocketConnectionService.setConnectionShutdownManually(standaloneSocketConnectionService.isTenantDisabled());
						standaloneSocketConnectionService.setTenantDisabled(false);
						standaloneSocketConnectionService.updateLastStateSetting(false, alerter, settingsService);
					} else {
						alerterMsp.l7warn("services.st.msp.changing.port");
					}
				}

				return null;
			}
		}.runAsMasterSystemNoException();
	}

	//	Getters

	public GenericResolver getGr() {
		// These getters expose the injected dependencies to collaborators outside this class.
		return gr;
	}

	public RemotingSupportService getRemotingSupportService() {
		return remotingSupportService;
	}

	public StandaloneSocketConnectionService getStandaloneSocketConnectionService() {
		return standaloneSocketConnectionService;
	}

	public MspService getMspService() {
		return mspService;
	}

	@Qualifier("AlerterMt")
	public Alerter getAlerter() {
		return alerter;
	}

	@Qualifier("AlerterSocketRequest")
	public Alerter getAlerterSocketRequest() {
		return alerterSocketRequest;
	}

	@Qualifier("AlerterMSPConnection")
	public Alerter getAlerterMsp() {
		return alerterMsp;
	}

	@Qualifier("SettingsService")
	public SettingsService getSettingsService() {
		return settingsService;
	}

}
