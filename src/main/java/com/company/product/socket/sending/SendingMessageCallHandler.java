/*
 * Performs one remote call and blocks the calling thread until its answer arrives. call serialises
 * the request to JSON, queues it through the proxy module with this handler registered under a
 * fresh message id, and waits on its own monitor. The module's threads end the wait through
 * complete, with the answer parts, or fail, with a cause. The answer then becomes the result:
 * null, a JSON object of the returned class with any received files set into its file fields, a
 * received file moved to a new temporary name, or the peer's exception rethrown here.
 */
package com.company.product.socket.sending;

import com.company.product.services.i18n.Lang;
import com.company.product.services.msp.shared.socket.dto.RemoteCall;
import com.company.product.socket.ProxyModule;
import com.company.product.socket.sending.dto.MessageExceptionPart;
import com.company.product.socket.sending.dto.MessageFilePart;
import com.company.product.socket.sending.dto.MessagePart;
import com.company.product.socket.sending.dto.incoming.IncomingFile;
import com.company.product.socket.sending.dto.incoming.IncomingObject;
import com.company.product.socket.sending.dto.incoming.IncomingPart;
import com.company.product.socket.sending.dto.outgoing.OutgoingMessage;
import com.company.product.socket.sending.dto.outgoing.OutgoingObject;
import com.company.product.socket.sending.dto.outgoing.OutgoingPart;
import com.company.product.socket.utils.MessagePartBlockUtils;
import com.company.product.socket.utils.MessageUtils;
import com.company.product.socket.utils.SocketUtils;
import com.google.gson.Gson;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.ObjectInputFilter;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicLong;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.FilenameUtils;

/**
 * Sends one remote call over a socket connection and waits for its answer. The answer is the
 * result converted to the returned class, a received file, or the exception thrown remotely.
 */
public abstract class SendingMessageCallHandler implements Callable<Object> {

    /**
     * Shared by all handlers; it numbers calls only for the duration log.
     */
    private static final AtomicLong PROCESS_IDS = new AtomicLong();
    /**
     * Exceptions received from the peer are read with Java serialization, limited to these packages.
     */
    private static final ObjectInputFilter EXCEPTION_FILTER = ObjectInputFilter.Config.createFilter("java.lang.*;java.util.*;com.company.product.**;!*");

    private final RemoteCall requestData;
    private final Class returnedClass;
    private final String methodName;

    /**
     * answer, failure and done are written under this object's monitor; call reads them after
     * leaving its synchronized wait, and the monitor makes those writes visible.
     */
    private List<IncomingPart> answer;
    private Throwable failure;
    private boolean done;

    protected SendingMessageCallHandler(RemoteCall requestData, Class returnedClass, String methodName) {
        this.requestData = requestData;
        this.returnedClass = returnedClass;
        this.methodName = methodName;
    }

    protected abstract <P extends ProxyModule> P getProxyModule();

    protected abstract void logException(Throwable throwable);

    protected abstract void logRequestDuration(long processId, long duration, String methodName);

    protected abstract ObjectOutputStream getOut();

    protected abstract void logOutgoingMessage(byte[] message, String messageId);

    @Override
    @SuppressWarnings("unchecked")
    public Object call() throws Exception {
        long processId = PROCESS_IDS.incrementAndGet();
        ObjectOutputStream out = getOut();
        // Fails before anything is queued or registered when the connection has no output stream
        // yet.
        if (out == null) {
            throw new IOException(Lang.get("socket.call.not.connected", methodName));
        }
        // A fresh random id, by which the proxy module matches the answer to this handler.
        String messageId = UUID.randomUUID().toString();
        byte[] request = SocketUtils.getSharedGsonInstance().toJson(requestData).getBytes(StandardCharsets.UTF_8);
        logOutgoingMessage(request, messageId);
        OutgoingMessage message = new OutgoingMessage()
                .setMessageId(messageId)
                .setParts(Collections.<OutgoingPart>singletonList(new OutgoingObject(MessagePartBlockUtils.toBlocks(MessagePart.BLOCK_TYPE.JSON, request))))
                .setTargetStream(out);

        long start = System.currentTimeMillis();
        try {
            // Registration and queueing happen together and before the wait, so even a fast answer
            // is routed to this handler.
            getProxyModule().putMessageToOutgoingQueue(this, message);
            synchronized (this) {
                // The loop guards against spurious wakeups. There is no timeout, so only complete
                // or fail ends the wait.
                while (!done) {
                    wait();
                }
            }
        } finally {
            logRequestDuration(processId, System.currentTimeMillis() - start, methodName);
        }
        if (failure != null) {
            logException(failure);
            // Checked and runtime exceptions are rethrown as received; an Error is wrapped in an
            // IOException.
            throw failure instanceof Exception ? (Exception) failure : new IOException(failure);
        }
        return toResult(answer);
    }

    /**
     * The answer arrived.
     */
    public synchronized void complete(List<IncomingPart> parts) {
        answer = parts;
        done = true;
        notifyAll();
    }

    /**
     * The call could not be sent or its connection ended before the answer.
     */
    public synchronized void fail(Throwable reason) {
        failure = reason;
        done = true;
        notifyAll();
    }

    private Object toResult(List<IncomingPart> parts) throws Exception {
        // The first part must be an object part; an empty answer, or one without a block type,
        // yields null.
        IncomingObject first = parts.isEmpty() ? null : (IncomingObject) parts.get(0);
        if (first == null || first.getBlockType() == null) {
            return null;
        }
        Gson gson = SocketUtils.getSharedGsonInstance();
        String text = new String(MessagePartBlockUtils.fromBlocks(first.getData()), StandardCharsets.UTF_8);
        switch (first.getBlockType()) {
            case EXCEPTION:
                throw toException(gson.fromJson(text, MessageExceptionPart.class));
            case FILE_INFO:
                // A file answer arrives as an info object followed by the file part itself.
                return toFile(gson.fromJson(text, MessageFilePart.class), parts.get(1));
            default:
                if (returnedClass == null || returnedClass == void.class || returnedClass == Void.class) {
                    return null;
                }
                Object result = gson.fromJson(text, returnedClass);
                // the files of a multipart answer follow in the order of the set file fields
                Iterator<IncomingPart> fileParts = parts.subList(1, parts.size()).iterator();
                // Each set file field takes an info part and the file part after it. For file
                // fields a (null), b and c (both set), the parts json, info1, file1, info2, file2
                // give b the file of file1 and c that of file2. Set fields beyond the available
                // parts keep the values Gson gave them.
                if (result != null && fileParts.hasNext()) {
                    for (Field field : MessageUtils.getFileFields(result.getClass())) {
                        if (field.get(result) != null && fileParts.hasNext()) {
                            MessageFilePart info = gson.fromJson(new String(MessagePartBlockUtils.fromBlocks(((IncomingObject) fileParts.next()).getData()),
                                    StandardCharsets.UTF_8), MessageFilePart.class);
                            field.set(result, toFile(info, fileParts.next()));
                        }
                    }
                }
                return result;
        }
    }

    /**
     * The received data in a temporary file whose name ends with the sent name.
     */
    private static File toFile(MessageFilePart info, IncomingPart data) throws IOException {
        File received = ((IncomingFile) data).getFile();
        // createTempFile reserves a unique name in the directory of the received file. getName
        // drops any directory in the sent name, so a sent ../x/report.pdf gives a name like
        // part123-report.pdf beside the received file.
        File target = File.createTempFile("part", "-" + FilenameUtils.getName(info.getFileName()), received.getParentFile());
        // Deleted because moveFile does not overwrite an existing destination; the reserved name
        // stays available for the move.
        target.delete();
        FileUtils.moveFile(received, target);
        return target;
    }

    private static Exception toException(MessageExceptionPart part) {
        if (part.getException() != null) {
            try (ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(part.getException()))) {
                // Set before readObject so every class in the stream is checked: classes in
                // java.lang and java.util and anything under com.company.product pass, and all
                // others are rejected.
                in.setObjectInputFilter(EXCEPTION_FILTER);
                Object exception = in.readObject();
                if (exception instanceof Exception) {
                    return (Exception) exception;
                }
            } catch (Exception e) {
                // not readable here
            }
        }
        // Used when no serialized exception was sent, when it could not be read or did not pass
        // the filter, or when it was not an Exception; the message is the sent class name, a colon
        // and the sent detail message.
        return new RuntimeException(part.getClassCanonicalName() + ": " + part.getDetailedMessage());
    }
}
