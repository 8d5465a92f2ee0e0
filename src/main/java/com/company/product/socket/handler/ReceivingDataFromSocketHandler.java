/*
 * Reads the messages of one TLS socket connection on its own daemon thread and passes each one to
 * the proxy module. The owner calls initialize, which opens and flushes the output stream, and
 * then start. run optionally sends authentication data, opens the input stream and reads messages
 * until the connection closes or fails. On exit, run closes the socket and fails the calls still
 * waiting on this connection's output stream. It then reports the failure as an error of an
 * established connection or as a retry, unless this side closed the connection. Subclasses supply
 * the logging and the failure handling.
 */
package com.company.product.socket.handler;

import com.company.product.services.i18n.Lang;
import com.company.product.socket.ProxyModule;
import com.company.product.socket.dto.ProcessIncomingMessageRequest;
import com.company.product.socket.sending.dto.MessagePart;
import com.company.product.socket.sending.dto.incoming.IncomingFile;
import com.company.product.socket.sending.dto.incoming.IncomingObject;
import com.company.product.socket.sending.dto.incoming.IncomingPart;
import com.company.product.socket.utils.MessagePartBlockUtils;
import com.company.product.socket.utils.MessageUtils;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.SocketTimeoutException;
import java.util.ArrayList;
import java.util.List;

import javax.net.ssl.SSLHandshakeException;
import javax.net.ssl.SSLSocket;

import org.apache.commons.io.IOUtils;
import org.joda.time.DateTime;

/**
 * The thread that reads the messages of one socket connection and hands them to the proxy module.
 * The connection identifier is the thread name.
 */
public abstract class ReceivingDataFromSocketHandler extends Thread {
    private final SSLSocket clientSocket;
    private final ProxyModule proxyModule;
    private final String connectionIdentifier;
    /**
     * The time the handler was built, not the time the connection was established.
     */
    private final DateTime created = DateTime.now();
    /**
     * Volatile because initialize writes it on the caller's thread, while the reading thread and
     * getOut callers read it.
     */
    private volatile ObjectOutputStream out;
    /**
     * Set when this side closes the connection, which then raises no failure.
     */
    private volatile boolean closed;

    public ReceivingDataFromSocketHandler(String threadName, SSLSocket clientSocket, ProxyModule proxyModule) {
        super(threadName);
        setDaemon(true);
        this.clientSocket = clientSocket;
        this.proxyModule = proxyModule;
        this.connectionIdentifier = threadName;
    }

    protected abstract void sendAuthenticationDataIfNeeded() throws Exception;

    /**
     * The established connection failed.
     */
    protected abstract void processException(Throwable throwable);

    protected abstract void logDuration(long duration);

    public abstract boolean isConnected();

    /**
     * The connection failed before it was established.
     */
    protected abstract void processRetryConnection(Throwable throwable);

    protected abstract void logConnectionInfo(SSLSocket socket, String connectionIdentifier);

    protected abstract void logThreadInfo(String threadName, String remoteSocketInfo);

    /**
     * Opens the output stream; call before start.
     */
    public void initialize() throws IOException {
        logConnectionInfo(clientSocket, connectionIdentifier);
        // This stream object identifies the connection's pending calls in run's cleanup, so
        // initialize must finish before start.
        out = new ObjectOutputStream(clientSocket.getOutputStream());
        // ObjectOutputStream writes its stream header on construction, and flushing sends it now.
        // The peer's ObjectInputStream constructor blocks until it reads that header, so without
        // the flush both sides could wait on each other.
        out.flush();
    }

    @Override
    public void run() {
        long start = System.currentTimeMillis();
        boolean established = false;
        Throwable failure = null;
        try {
            logThreadInfo(getName(), String.valueOf(clientSocket.getRemoteSocketAddress()));
            sendAuthenticationDataIfNeeded();
            // Blocks until the peer's stream header arrives. established is set only after that,
            // so any failure up to this point is treated as a failed connection attempt.
            ObjectInputStream in = new ObjectInputStream(clientSocket.getInputStream());
            established = true;
            // closed is checked again after each read timeout, so closeSocketConnection stops the
            // loop even when no data arrives.
            while (!closed) {
                ProcessIncomingMessageRequest message;
                try {
                    message = readMessage(in);
                } catch (SocketTimeoutException e) {
                    continue;
                }
                proxyModule.receiveMessage(message);
            }
        } catch (Throwable t) {
            // Catching Throwable ensures that errors while reading also reach the cleanup and
            // reporting below.
            failure = t;
        } finally {
            IOUtils.closeQuietly(clientSocket);
            // Calls sent over this connection are failed with the read failure or, after a normal
            // close, with a connection-closed IOException, so no caller keeps waiting for an
            // answer that cannot come.
            proxyModule.cancelPendingCalls(out, failure != null ? failure : new IOException(Lang.get("socket.connection.closed", connectionIdentifier)));
            logDuration(System.currentTimeMillis() - start);
        }
        // Nothing is reported when this side closed the connection, because the resulting read
        // error is expected. A handshake failure is both passed to the module and reported as a
        // failed or broken connection.
        if (failure != null && !closed) {
            if (failure instanceof SSLHandshakeException) {
                proxyModule.handleHandshakeError(getPeerHost(), failure);
            }
            if (established) {
                processException(failure);
            } else {
                processRetryConnection(failure);
            }
        }
    }

    private ProcessIncomingMessageRequest readMessage(ObjectInputStream in) throws IOException {
        // Wire format: a UTF id, an int part count, then each part as length-prefixed blocks ended
        // by a negative length. A count of zero or less yields a message with no parts.
        String messageId = in.readUTF();
        int partCount = in.readInt();
        List<IncomingPart> parts = new ArrayList<>();
        for (int i = 0; i < partCount; i++) {
            parts.add(readPart(in));
        }
        return new ProcessIncomingMessageRequest(messageId, parts, getPeerHost(), connectionIdentifier);
    }

    /**
     * File data goes to a temporary file, other parts stay in memory.
     */
    private IncomingPart readPart(ObjectInputStream in) throws IOException {
        List<byte[]> blocks = new ArrayList<>();
        byte[] block = readBlock(in);
        // A part whose first block is the single byte of the FILE_DATA block type is a file, and
        // its remaining blocks are streamed to a temporary file instead of memory. Any other first
        // block, including an empty one, starts an object part that keeps all its blocks, the
        // first included. A part that ends at once gives an object with no blocks.
        if (block != null && block.length == 1 && block[0] == MessagePart.BLOCK_TYPE.FILE_DATA.ordinal()) {
            File file = MessageUtils.createTemporaryFileForFilePart();
            // try-with-resources closes the file even when a read fails partway through the part.
            try (OutputStream fileOut = new BufferedOutputStream(new FileOutputStream(file))) {
                while ((block = readBlock(in)) != null) {
                    fileOut.write(block);
                }
            }
            return new IncomingFile(file);
        }
        while (block != null) {
            blocks.add(block);
            block = readBlock(in);
        }
        return new IncomingObject(blocks.toArray(new byte[0][]));
    }

    /**
     * Null at the end of a part.
     */
    private static byte[] readBlock(ObjectInputStream in) throws IOException {
        int length = in.readInt();
        // Any negative length ends the part; a length of zero gives an empty block, not the end.
        if (length < 0) {
            return null;
        }
        // Lengths above BLOCK_SIZE are rejected before allocation, so a bad length cannot force a
        // huge array; the IOException ends the connection.
        if (length > MessagePartBlockUtils.BLOCK_SIZE) {
            throw new IOException(Lang.get("socket.block.too.long", length));
        }
        byte[] block = new byte[length];
        in.readFully(block);
        return block;
    }

    /**
     * Identifies the session of calls coming over this connection; null unless a subclass has one.
     */
    public String getUserSessionId() {
        return null;
    }

    public ProxyModule getProxyModule() {
        return proxyModule;
    }

    public String getPeerHost() {
        // getInetAddress returns null for an unconnected socket, and this method then returns null
        // too.
        InetAddress address = clientSocket.getInetAddress();
        return address != null ? address.getHostAddress() : null;
    }

    public SSLSocket getClientSocket() {
        return clientSocket;
    }

    public String getConnectionIdentifier() {
        return connectionIdentifier;
    }

    public DateTime getCreated() {
        return created;
    }

    public ObjectOutputStream getOut() {
        return out;
    }

    public void closeSocketConnection() {
        // closed is set before the socket is closed, so the read failure that closing causes in
        // run is not reported.
        closed = true;
        IOUtils.closeQuietly(clientSocket);
    }

    public void terminateConnection() {
        closeSocketConnection();
        interrupt();
    }
}
