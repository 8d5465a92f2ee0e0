/*
 * Routes messages between callers and socket connections. Callers queue outgoing messages with
 * putMessageToOutgoingQueue, optionally registering a handler under the message id. A single
 * daemon thread started by setupThread takes the messages in queue order and writes them. Reading
 * threads pass each received message to receiveMessage, which completes the handler registered
 * under that id or else hands the message to the subclass. A handler leaves the pending map
 * through an answer, a write failure or cancelPendingCalls when its connection ends, and removal
 * is atomic, so it is completed or failed at most once.
 */
package com.company.product.socket;

import com.company.product.services.i18n.Lang;
import com.company.product.socket.dto.ProcessIncomingMessageRequest;
import com.company.product.socket.sending.SendingMessageCallHandler;
import com.company.product.socket.sending.dto.incoming.IncomingObject;
import com.company.product.socket.sending.dto.incoming.IncomingPart;
import com.company.product.socket.sending.dto.outgoing.OutgoingFile;
import com.company.product.socket.sending.dto.outgoing.OutgoingMessage;
import com.company.product.socket.sending.dto.outgoing.OutgoingPart;
import com.company.product.socket.utils.MessagePartBlockUtils;

import java.io.ObjectOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.LinkedBlockingQueue;

/**
 * One side of the socket connections between the MSP and its remote tenants. Messages are queued
 * and written by one sending thread. A message read from a connection answers the call that sent
 * the same message id, or is handed to processIncomingMessage.
 */
public abstract class ProxyModule<H extends SendingMessageCallHandler> {

    /**
     * Static, so setDebugMode switches logging for every module in the process; volatile, so
     * reading threads see a change without locking.
     */
    protected static volatile boolean debugMode = false;
    protected static volatile boolean logApiRequestsInDebugMode = false;

    /**
     * Unbounded, so putMessageToOutgoingQueue never blocks; messages are written in the order they
     * were added.
     */
    private final BlockingQueue<OutgoingMessage> outgoingQueue = new LinkedBlockingQueue<>();
    /**
     * Calls waiting for their answer, by message id.
     */
    private final Map<String, PendingCall<H>> pendingCalls = new ConcurrentHashMap<>();

    /**
     * Keeps the stream the call was sent over, so cancelPendingCalls can find the calls of one
     * ended connection.
     */
    private static class PendingCall<H> {
        private final H handler;
        private final ObjectOutputStream stream;

        PendingCall(H handler, ObjectOutputStream stream) {
            this.handler = handler;
            this.stream = stream;
        }
    }

    public static void setDebugMode(boolean debugMode, boolean logApiRequestsInDebugMode) {
        ProxyModule.debugMode = debugMode;
        ProxyModule.logApiRequestsInDebugMode = logApiRequestsInDebugMode;
    }

    public abstract void warn(String key, Object... arguments);

    public abstract void info(String key, Object... arguments);

    public abstract void errorException(Throwable t);

    public abstract void handleHandshakeError(String host, Throwable t);

    protected abstract void logIncomingMessage(String messageId, String message, int messageLength);

    protected abstract void processIncomingMessage(ProcessIncomingMessageRequest request);

    /**
     * Starts the sending thread, named by the given message key.
     */
    protected void setupThread(String threadNameKey) {
        Thread sendingThread = new Thread(this::sendMessages, Lang.get(threadNameKey));
        // A daemon thread, so the endless sending loop does not keep the JVM alive; until this
        // runs, queued messages are never written.
        sendingThread.setDaemon(true);
        sendingThread.start();
    }

    /**
     * Queues the message; with a handler, the answer to the message goes to it.
     */
    public void putMessageToOutgoingQueue(H callHandler, OutgoingMessage message) {
        // The call is registered before the message is queued. Otherwise the sending thread could
        // fail the write, or the answer could arrive, before the entry exists, and the caller
        // would wait forever. A reused message id replaces the earlier entry.
        if (callHandler != null) {
            pendingCalls.put(message.getMessageId(), new PendingCall<>(callHandler, message.getTargetStream()));
        }
        outgoingQueue.add(message);
    }

    /**
     * Called for every message read from a connection.
     */
    public void receiveMessage(ProcessIncomingMessageRequest request) {
        if (debugMode && logApiRequestsInDebugMode) {
            StringBuilder text = new StringBuilder();
            int length = 0;
            for (IncomingPart part : request.getParts()) {
                if (part instanceof IncomingObject) {
                    byte[] data = MessagePartBlockUtils.fromBlocks(((IncomingObject) part).getData());
                    length += data.length;
                    text.append(new String(data, StandardCharsets.UTF_8));
                } else {
                    text.append("<file>");
                }
            }
            logIncomingMessage(request.getMessageId(), text.toString(), length);
        }
        // remove is atomic, so an answer racing a cancel or a write failure reaches the handler
        // only once. A message with no registered call, or whose call was already failed, goes to
        // processIncomingMessage.
        PendingCall<H> pendingCall = pendingCalls.remove(request.getMessageId());
        if (pendingCall != null) {
            pendingCall.handler.complete(request.getParts());
        } else {
            processIncomingMessage(request);
        }
    }

    /**
     * Fails the calls still waiting for an answer over the given stream, whose connection ended.
     */
    public void cancelPendingCalls(ObjectOutputStream stream, Throwable reason) {
        for (Iterator<PendingCall<H>> it = pendingCalls.values().iterator(); it.hasNext(); ) {
            PendingCall<H> pendingCall = it.next();
            // Compared by identity, since each connection owns its own stream object.
            if (pendingCall.stream == stream) {
                // Removed through the iterator, which the concurrent map's view allows during
                // iteration, before the handler is failed.
                it.remove();
                pendingCall.handler.fail(reason);
            }
        }
    }

    private void sendMessages() {
        while (true) {
            OutgoingMessage message;
            try {
                // Blocks until a message is queued; an interrupt is the only way this loop ends.
                message = outgoingQueue.take();
            } catch (InterruptedException e) {
                return;
            }
            try {
                message.write();
            } catch (Throwable t) {
                // Any Throwable is caught, so one bad message does not stop the sending thread for
                // all others; the message's caller, if any, is failed with the cause.
                errorException(t);
                PendingCall<H> pendingCall = pendingCalls.remove(message.getMessageId());
                if (pendingCall != null) {
                    pendingCall.handler.fail(t);
                }
            } finally {
                // The file parts of the message are closed whether the write succeeded or failed.
                for (OutgoingPart part : message.getParts()) {
                    if (part instanceof OutgoingFile) {
                        ((OutgoingFile) part).close();
                    }
                }
            }
        }
    }
}
