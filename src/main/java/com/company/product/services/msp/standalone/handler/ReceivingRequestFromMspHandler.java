/*
 * Runs one request received from the MSP on its own thread and sends back exactly one reply
 * message tagged with the request's messageId. It looks up the target method and its metadata
 * through the remoting support service, stores call metadata in CallContext, and rebuilds Java
 * arguments from the JSON parameters, writing byte payloads for File and File[] parameters to
 * temporary files. The method is then dispatched under runAsMasterSystem, and the result, or any
 * error, is turned into outgoing parts and put on the proxy module's outgoing queue. The Gson
 * instance must be built before parameters are converted, and the debug flags are static, so they
 * are shared by every handler.
 */
package com.company.product.services.msp.standalone.handler;

import com.company.product.direct.dto.TemporaryUtilDto;
import com.company.product.direct.server.controller.CallContext;
import com.company.product.direct.server.controller.CallMetadata;
import com.company.product.direct.server.controller.interfaces.UploadFileInfo;
import com.company.product.direct.server.rpc.RemotingSupportService;
import com.company.product.direct.server.rpc.model.RemotingMethod;
import com.company.product.direct.server.util.ExtDirectWebUtils;
import com.company.product.direct.util.ExtDirectUtils;
import com.company.product.direct.util.serialization.RuntimeTypeAdaptor;
import com.company.product.services.authentication.runas.closures.RunAsClosure;
import com.company.product.services.i18n.Lang;
import com.company.product.services.msp.shared.socket.dto.RemoteCall;
import com.company.product.services.msp.shared.socket.dto.SocketCallMetadata;
import com.company.product.services.msp.standalone.socket.StandaloneProxyModule;
import com.company.product.services.msp.standalone.socket.StandaloneSocketConnectionService;
import com.company.product.services.util.logging.Alerter;
import com.company.product.socket.sending.dto.MessageExceptionPart;
import com.company.product.socket.sending.dto.MessageFilePart;
import com.company.product.socket.sending.dto.MessagePart;
import com.company.product.socket.sending.dto.outgoing.OutgoingFile;
import com.company.product.socket.sending.dto.outgoing.OutgoingMessage;
import com.company.product.socket.sending.dto.outgoing.OutgoingObject;
import com.company.product.socket.sending.dto.outgoing.OutgoingPart;
import com.company.product.socket.utils.MessagePartBlockUtils;
import com.company.product.socket.utils.MessageUtils;
import com.company.product.socket.utils.SocketUtils;
import com.company.product.utils.ObjectUtils;
import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonParser;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.ObjectOutputStream;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.io.FileUtils;

public class ReceivingRequestFromMspHandler extends Thread {
	private final Alerter alerterSocketRequest;
	private final String messageId;
	private final RemoteCall remoteCall;
	private final StandaloneProxyModule standaloneProxyModule;
	private final StandaloneSocketConnectionService standaloneSocketConnectionService;
	private final RemotingSupportService remotingSupportService;

	/**
	 * Instance field, so each handler builds its own Gson from the service's type adaptors on
	 * first run; createParameters fails if this is still null.
	 */
	private volatile Gson gson;
	/**
	 * Static and volatile so setDebugMode from any thread reaches every handler; outgoing messages
	 * are logged only when both flags are true.
	 */
	private static volatile boolean debugMode = false;
	private static volatile boolean logApiRequestsInDebugMode = false;
	private static final Object LOCK = new Object();
	/**
	 * Initial capacity in bytes of the exception serialization buffer; a ByteArrayOutputStream
	 * grows past it when needed.
	 */
	private static final int EXCEPTION_SERIALIZATION_BUFFER_SIZE = 4096;

	public ReceivingRequestFromMspHandler(String messageId, RemoteCall remoteCall, StandaloneProxyModule standaloneProxyModule,
	                                      StandaloneSocketConnectionService standaloneSocketConnectionService,
	                                      RemotingSupportService remotingSupportService, Alerter alerter) {
		this.alerterSocketRequest = alerter;
		this.messageId = messageId;
		this.remoteCall = remoteCall;
		this.standaloneProxyModule = standaloneProxyModule;
		this.remotingSupportService = remotingSupportService;
		this.standaloneSocketConnectionService = standaloneSocketConnectionService;
	}

	@Override
	public void run() {
		// Order matters: createParameters converts parameters with gson, so gson must be set
		// first.
		setupGson();
		processRequestFromMsp(remoteCall);
	}

	/**
	 * Double-checked creation: the unlocked read skips the lock once gson is set, and the second
	 * read inside the static LOCK keeps creation serialised across handlers.
	 */
	private void setupGson() {
		if(gson == null) {
			synchronized (LOCK) {
				if(gson == null) {
					List<RuntimeTypeAdaptor> adaptors = remotingSupportService.getTypeAdaptors();
					gson = ExtDirectUtils.createGson(adaptors);
				}
			}
		}
	}

	/**
	 * Three catch layers each report through errorException and then try to queue an exception
	 * message: dispatch failures, failures while building or queueing the response (which also
	 * release files), and any earlier failure such as lookup or parameter building.
	 */
	private void processRequestFromMsp(RemoteCall request) {
		try {
			final Method method = remotingSupportService.getMethod(request.getAction(), request.getMethod());
			final RemotingMethod methodMetadata = remotingSupportService.getMetadata(request.getAction(), request.getMethod());
			CallMetadata cm = new CallMetadata(request, null, standaloneSocketConnectionService.getPartnerHostAddress());
			// Set before dispatch because the dispatched call and toOutgoingParts, which reads the
			// custom response file name, both take the metadata from CallContext.
			CallContext.setCallMetadata(cm);
			// createParameters records original names for uploaded files on cm; setupFileMetadata
			// then sets the list of incoming streams.
			final Object[] parametersForCall = createParameters(request.getParameters(), method, request.getSocketCallMetadata(), cm);
			setupFileMetadata(request.getSocketCallMetadata(), cm);
			Object response;
			OutgoingMessage message = null;
			try {
				// even fox void method, response will be null, otherwise will be created
				response = new RunAsClosure() {
					@SuppressWarnings("unchecked")
					@Override
					public <T> T execute() throws Exception {
						// The target method runs inside RunAsClosure.runAsMasterSystem, and its
						// result, null for a void method, becomes the response.
						return (T) remotingSupportService.dispatch(request.getAction(), method, parametersForCall);
					}
				}.runAsMasterSystem();
			} catch (Throwable t) {
				// send exception to MSP
				standaloneProxyModule.errorException(t);
				try {
					standaloneProxyModule.putMessageToOutgoingQueue(null, createMessage(t));
				} catch (Throwable t1) {
					// thrown by createMessage
					alerterSocketRequest.error(t1);
				}
				// Returning here keeps the response step below from running with no response
				// value.
				return;
			}
			try {
				// The method metadata decides whether a returned File is deleted after sending and
				// whether file parts are also collected from a non-file response.
				message = createMessage(response, methodMetadata.isDeleteFile(), methodMetadata.isUseMultipartResponse());
				standaloneProxyModule.putMessageToOutgoingQueue(null, message);
			} catch (Throwable t) {
				// If createMessage threw, message is still null and cleanup only deletes a
				// returned File; if queueing threw, the file parts of the built message are closed
				// as well.
				standaloneProxyModule.errorException(t);
				try {
					standaloneProxyModule.putMessageToOutgoingQueue(null, createMessage(t));
				} catch (Throwable t1) {
					alerterSocketRequest.error(t1);
				}
				// cleanup any created stream or file in the message
				cleanupAllFiles(response, message, methodMetadata.isDeleteFile());
			}

		} catch (Throwable t) {
			// catch any exception or error to prevent potential silent death
			// of the handler thread
			standaloneProxyModule.errorException(t);
			try {
				standaloneProxyModule.putMessageToOutgoingQueue(null, createMessage(t));
			} catch (IllegalAccessException t1) {
				alerterSocketRequest.error(t1);
			}
		}
	}

	/**
	 * Releases what a failed reply holds: each OutgoingFile part is closed, and a File response is
	 * deleted when deleteFile is set. A null message or a null part list is skipped.
	 */
	private void cleanupAllFiles(Object methodResponse, OutgoingMessage message, boolean deleteFile) {
		if (message != null && message.getParts() != null) {
			for (OutgoingPart part : message.getParts()) {
				if (part instanceof OutgoingFile) {
					((OutgoingFile) part).close();// will delete the opened stream
				}
			}
		}
		if (deleteFile && methodResponse instanceof File) {
			FileUtils.deleteQuietly((File) methodResponse);
		}
	}

	/**
	 * Used for exceptions, with both flags false, so a Throwable becomes one EXCEPTION part.
	 */
	private OutgoingMessage createMessage(Object response) throws IllegalAccessException {
		return createMessage(response, false, false);
	}

	private OutgoingMessage createMessage(Object response, boolean deleteFile, boolean useMultipartResponse) throws IllegalAccessException {
		// Every reply carries the messageId received with the request and is written to the
		// current connection's output stream.
		OutgoingMessage message = new OutgoingMessage().setMessageId(messageId).setTargetStream(standaloneSocketConnectionService.getOut());
		List<OutgoingPart> parts;
		if (response instanceof File) {
			parts = toOutgoingParts(response, deleteFile, useMultipartResponse);
		} else {
			parts = toOutgoingParts(response, deleteFile, useMultipartResponse);
		}
		message.setParts(parts);
		if (debugMode && logApiRequestsInDebugMode) {
			logOutgoingMessage(message);
		}
		return message;
	}

	private void logOutgoingMessage(OutgoingMessage message) {
		MessageUtils.LogEntry logEntry = MessageUtils.toLogEntry(message);
		// The localized text takes the data length and message id, and the entry's text is
		// appended after it.
		alerterSocketRequest.info(Lang.get("services.st.response.to.msp", logEntry.getDataLength(), messageId) + logEntry.getText());
	}

	/**
	 * The incoming streams become the original file list; a null or empty stream list yields an
	 * empty list, never null.
	 */
	private void setupFileMetadata(SocketCallMetadata socketCallMetadata, CallMetadata cm) {
		List<UploadFileInfo> files = new ArrayList<>();
		if (CollectionUtils.isNotEmpty(socketCallMetadata.getStreams())) {
			files.addAll(socketCallMetadata.getStreams());
		}
		cm.setOriginalFiles(files);
	}

	private Object[] createParameters(Object parameters, Method method, SocketCallMetadata socketCallMetadata, CallMetadata cm)
			throws IOException {
		// this structure is
		// as {fileInputPosition:{partNumber:"fileName"}}
		// first index is the position in parameters
		// second index is the index in MessagePart part of the
		// List<OutgoingPart>
		// the value is the name of the file sent
		Map<Integer, Object> fileMaps = socketCallMetadata.getFileMaps();
		// Parameters are round-tripped through JSON with this handler's Gson so ExtDirectWebUtils
		// can read them the same way as a web request body.
		String originalParam = gson.toJson(parameters);
		JsonElement data = JsonParser.parseString(originalParam);
		TemporaryUtilDto temporaryDto = ExtDirectWebUtils.getTemporaryDto(data);
		int parameterCount = temporaryDto.getParameterCount();
		Class<?>[] signature = method.getParameterTypes();
		Object[] parametersForCall = new Object[signature.length];
		Object paramValue = null;
		// Counts consumed inputs separately from i, because in the string branch a parameter stays
		// null without consuming input when there is no array string.
		int inputReadPoint = 0;
		for (int i = 0; i < parametersForCall.length; i++) {
			paramValue = null;
			// For JSON input each Java parameter takes the next input; File and File[] parameters
			// are read as byte[] and byte[][] and then written to temporary files.
			if (temporaryDto.isJsonArrayInput() || temporaryDto.isJsonObjectInput()) {
				// first check is for files extraction check againts actual call
				// parameter type byte[][]
				boolean isFiles = File[].class.equals(signature[i]);
				// second check is for file extraction check againts actual call
				// parameter type byte[]
				boolean isFile = File.class.equals(signature[i]);
				paramValue = ExtDirectWebUtils.extractJsonInput(temporaryDto.isJsonArrayInput(), parameterCount, inputReadPoint, data,
						isFiles ? byte[][].class : isFile ? byte[].class : signature[i], gson);

				if (isFiles && paramValue instanceof byte[][]) {
					byte[][] multipart = (byte[][]) paramValue;
					File[] files = new File[multipart.length];
					for (int j = 0; j < multipart.length; j++) {
						File targetFile = MessageUtils.createTemporaryFileForFilePart();
						FileUtils.writeByteArrayToFile(targetFile, multipart[j]);
						files[j] = targetFile;
						// For a File[] parameter the entry is a map keyed by part index as a
						// string: if fileMaps.get(2) is {"0":"a.txt","1":"b.txt"}, file j=1 of
						// parameter 2 is named "b.txt".
						String fileName = (String) ((Map<?, ?>) fileMaps.get(i)).get(String.valueOf(j));
						cm.addOriginalFileName(targetFile, fileName);
					}
					paramValue = files;
				} else if (isFile && paramValue instanceof byte[]) {
					File targetFile = MessageUtils.createTemporaryFileForFilePart();
					FileUtils.writeByteArrayToFile(targetFile, (byte[]) paramValue);
					paramValue = targetFile;
					// For a single File parameter the entry is the file name itself.
					String fileName = (String) fileMaps.get(i);
					cm.addOriginalFileName(targetFile, fileName);
				}
				inputReadPoint++;
			} else {
				// no files here
				// handle non JSON input that was read as a string
				if (temporaryDto.getArrayStr() != null) {
					paramValue = ExtDirectWebUtils.extractStringInput(temporaryDto.getArrayStr(), inputReadPoint, signature[i], gson);
					inputReadPoint++;
				}
			}
			// The array length follows the method signature, not parameterCount; slots with no
			// matching input stay null.
			parametersForCall[i] = paramValue;
		}
		return parametersForCall;
	}

	/**
	 * Builds the reply parts. A File gives a FILE_INFO part with its name followed by the file
	 * itself. A Throwable gives one EXCEPTION part with the class name, message and
	 * Java-serialised exception. Any other value gives a JSON part, plus file parts when
	 * useMultipartResponse is set. Null gives one part with null blocks.
	 */
	private List<OutgoingPart> toOutgoingParts(Object response, boolean deleteFile, boolean useMultipartResponse)
			throws IllegalAccessException {
		List<OutgoingPart> parts;
		if (response != null) {
			if (response instanceof File) {
				MessageFilePart part = new MessageFilePart()
						.setFileName(ObjectUtils.firstNonNull(CallContext.getCallMetadata().getResponseCustomFileName(),
								((File) response).getName()));
				byte[] partBytes = SocketUtils.getSharedGsonInstance().toJson(part).getBytes(StandardCharsets.UTF_8);
				byte[][] partBlocks = MessagePartBlockUtils.toBlocks(MessagePart.BLOCK_TYPE.FILE_INFO, partBytes);
				parts = com.company.product.utils.CollectionUtils.arl(new OutgoingPart[] { new OutgoingObject(partBlocks), new OutgoingFile((File) response, deleteFile) });
			} else if (response instanceof Throwable) {
				MessageExceptionPart part = new MessageExceptionPart()
						.setClassCanonicalName(response.getClass().getCanonicalName())
						.setDetailedMessage(((Throwable) response).getMessage()).setException(serializeException((Throwable) response));
				byte[] partBytes = SocketUtils.getSharedGsonInstance().toJson(part).getBytes(StandardCharsets.UTF_8);
				byte[][] partBlocks = MessagePartBlockUtils.toBlocks(MessagePart.BLOCK_TYPE.EXCEPTION, partBytes);
				parts = com.company.product.utils.CollectionUtils.arl(new OutgoingPart[] { new OutgoingObject(partBlocks) });
			} else {
				byte[] partBytes = SocketUtils.getSharedGsonInstance().toJson(response).getBytes(StandardCharsets.UTF_8);
				byte[][] partBlocks = MessagePartBlockUtils.toBlocks(MessagePart.BLOCK_TYPE.JSON, partBytes);
				if (useMultipartResponse) {
					parts = new ArrayList<>();
					parts.add(new OutgoingObject(partBlocks));
					MessageUtils.addFileParts(response, deleteFile, parts);
				} else {
					parts = com.company.product.utils.CollectionUtils.arl(new OutgoingPart[] { new OutgoingObject(partBlocks) });
				}
			}
		} else {
			// A null response, as from a void method, still produces one part, with null blocks.
			parts = com.company.product.utils.CollectionUtils.arl(new OutgoingPart[] { new OutgoingObject((byte[][]) null) });
		}

		return parts;
	}

	/**
	 * The inner catch only reports a writeObject failure, so the bytes written so far are still
	 * returned; null is returned only if the outer stream handling throws.
	 */
	private byte[] serializeException(Throwable throwable) {
		byte[] serializedException = null;
		try (ByteArrayOutputStream baos = new ByteArrayOutputStream(EXCEPTION_SERIALIZATION_BUFFER_SIZE)) {
			try (ObjectOutputStream oos = new ObjectOutputStream(baos)) {
				oos.writeObject(throwable);
				oos.flush();
			} catch (IOException e) {
				alerterSocketRequest.error(e);
			}
			serializedException = baos.toByteArray();
		} catch (IOException e) {
			alerterSocketRequest.error(e);
		}
		return serializedException;
	}

	/**
	 * Sets both static flags for all handlers; because they are volatile, running threads see the
	 * change.
	 */
	public static void setDebugMode(boolean debugMode, boolean logApiRequestsInDebugMode) {
		ReceivingRequestFromMspHandler.debugMode = debugMode;
		ReceivingRequestFromMspHandler.logApiRequestsInDebugMode = logApiRequestsInDebugMode;
	}

}
