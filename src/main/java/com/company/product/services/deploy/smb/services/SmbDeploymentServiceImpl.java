/*
 * Performs the SMB deployment operations either over the network or, when an emulated host agent
 * is set, through that agent. Every public method first parses its URL into an SmbPath. Over SMB
 * it then opens an OpenShare with open(), works on the DiskShare, and closes everything through
 * try-with-resources. The emulated branch instead maps the share path to a drive path with
 * toHostPath and calls the agent. The only shared state is the static emulatedHostAgent, which
 * must be set before a call for that call to go through the agent.
 */
package com.company.product.services.deploy.smb.services;

import com.company.product.api.plugin.features.transporter.call.ExecuteCommandResponse;
import com.company.product.services.agent.AgentService;
import com.company.product.services.agent.AgentServiceException;
import com.company.product.services.deploy.smb.call.request.CreateFileRequest;
import com.company.product.services.deploy.smb.call.request.CreateFolderRequest;
import com.company.product.services.deploy.smb.call.request.DeleteFolderRequest;
import com.company.product.services.deploy.smb.call.request.DownloadFileRequest;
import com.company.product.services.deploy.smb.call.request.UploadFileRequest;
import com.company.product.services.deploy.smb.model.HostInfo;
import com.company.product.services.i18n.Lang;
import com.company.product.utils.Utils;
import com.hierynomus.msdtyp.AccessMask;
import com.hierynomus.mssmb2.SMB2CreateDisposition;
import com.hierynomus.mssmb2.SMB2ShareAccess;
import com.hierynomus.smbj.SMBClient;
import com.hierynomus.smbj.auth.AuthenticationContext;
import com.hierynomus.smbj.connection.Connection;
import com.hierynomus.smbj.session.Session;
import com.hierynomus.smbj.share.DiskShare;
import com.hierynomus.smbj.share.File;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FileNotFoundException;
import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.text.MessageFormat;
import java.util.EnumSet;

import org.apache.commons.io.output.NullOutputStream;

/**
 * SMB2/3 client over the smbj library. Each call opens its own connection to the host's share and
 * closes it; failures of the server keep their SMBApiException as the root cause.
 *
 * In emulator mode the machine is a host of the emulated plugin, which serves no SMB: the files of
 * a share are then the files of the host reached through its agent (smb://host/C$/x/y is C:\x\y),
 * the same files an agent uploads and reads, and folders are made and deleted by commands to it.
 */
public class SmbDeploymentServiceImpl implements SmbDeploymentService {

    /**
     * The number of bytes moved per read and write in upload and download: 64 × 1024 = 65536.
     */
    private static final int BUFFER_SIZE = 64 * 1024;

    /**
     * The agent service of the emulated hosts, which the Windows agent service sets when it starts
     * in emulator mode; null in production mode.
     */
    private static volatile AgentService emulatedHostAgent;

    /**
     * volatile makes a value set on one thread visible to calls on other threads; passing null
     * switches later calls back to SMB.
     */
    public static void setEmulatedHostAgent(AgentService agentService) {
        emulatedHostAgent = agentService;
    }

    /**
     * Lets each emulated operation be written as a lambda over the agent, while onEmulatedHost
     * deals with its checked exception.
     */
    private interface HostCall<T> {
        T call(AgentService agent) throws AgentServiceException;
    }

    /**
     * Hands the current agent to the call and rewraps AgentServiceException, so the service
     * methods throw only their own exception type. The original stays in the cause chain, which
     * exists() depends on when it looks for FileNotFoundException.
     */
    private static <T> T onEmulatedHost(HostCall<T> call) throws SmbDeploymentServiceException {
        try {
            return call.call(emulatedHostAgent);
        } catch (AgentServiceException e) {
            throw new SmbDeploymentServiceException(e);
        }
    }

    /**
     * Turns the share into a drive and joins the inner path: share C$ with path x\y gives C:\x\y,
     * and an empty path gives C:\.
     */
    private static String toHostPath(SmbPath path) {
        return path.share.replace('$', ':') + '\\' + path.path;
    }

    /**
     * Runs a Windows command on the emulated host, "{0}" standing for the path there.
     */
    private static void runOnEmulatedHost(HostInfo hostInfo, SmbPath path, String pattern) throws SmbDeploymentServiceException {
        // MessageFormat fills every {0} in the pattern with the host path, so a pattern may name
        // the path more than once.
        String command = MessageFormat.format(pattern, toHostPath(path));
        ExecuteCommandResponse response = onEmulatedHost(agent -> agent.runCommand(hostInfo, command));
        // A failed command becomes an exception whose message carries the command, the host and
        // the exit code.
        if (response.isFailed()) {
            throw new SmbDeploymentServiceException(Lang.get("services.deploy.smb.command.failed", command, hostInfo.getHost(), response.getExitCode()));
        }
    }

    /**
     * A path split into its host, share and the path inside the share, with backslashes.
     */
    static final class SmbPath {
        final String host;
        final String share;
        final String path;

        private SmbPath(String host, String share, String path) {
            this.host = host;
            this.share = share;
            this.path = path;
        }

        static SmbPath parse(String url) throws SmbDeploymentServiceException {
            // Backslashes become slashes first, so the UNC and URL forms share the rest of the
            // parsing.
            String rest = url.replace('\\', '/');
            if (rest.regionMatches(true, 0, "smb://", 0, 6)) {
                rest = rest.substring(6);
            } else if (rest.startsWith("//")) {
                rest = rest.substring(2);
            }
            // The limit of 3 keeps every slash after the share inside parts[2], so a deeper path
            // is not split any further.
            String[] parts = rest.split("/", 3);
            if (parts.length < 2 || parts[0].isEmpty() || parts[1].isEmpty()) {
                throw new SmbDeploymentServiceException(Lang.get("services.deploy.smb.invalid.path", url));
            }
            // A URL that stops at the share gives an empty inner path, which stands for the root
            // of the share.
            String inner = parts.length == 3 ? parts[2] : "";
            // Trailing slashes are dropped, so a folder URL written with a final slash names the
            // same folder.
            while (inner.endsWith("/")) {
                inner = inner.substring(0, inner.length() - 1);
            }
            return new SmbPath(parts[0], parts[1], inner.replace('/', '\\'));
        }
    }

    /**
     * An open share; closing it closes the session, the connection and the client.
     */
    private static final class OpenShare implements AutoCloseable {
        private final SMBClient client;
        private final Connection connection;
        private final DiskShare share;

        private OpenShare(SMBClient client, Connection connection, DiskShare share) {
            this.client = client;
            this.connection = connection;
            this.share = share;
        }

        /**
         * Closes in the reverse order of opening. An IOException from the share or the connection
         * is swallowed so that the steps after it still run and the client is always closed.
         */
        @Override
        public void close() {
            try {
                share.close();
            } catch (IOException ignored) {
                // the connection is closed below anyway
            }
            try {
                connection.close();
            } catch (IOException ignored) {
                // nothing is left to release
            }
            client.close();
        }
    }

    /**
     * Builds the chain of client, connection, session and share. If any step throws, the client is
     * closed before the exception goes on, so a failed open leaves nothing open; on success the
     * returned OpenShare owns all of it.
     */
    private OpenShare open(HostInfo hostInfo, SmbPath path) throws IOException {
        SMBClient client = new SMBClient();
        try {
            Connection connection = client.connect(path.host);
            // A null user name becomes empty, and a null password below becomes an empty char
            // array, so only the domain can reach AuthenticationContext as null.
            String username = hostInfo.getUsername() == null ? "" : hostInfo.getUsername();
            String domain = null;
            // The user name may carry a domain: CORP\admin gives domain CORP and user admin, and
            // admin@corp gives domain corp and user admin. The backslash form is checked first,
            // and with neither form the domain stays null.
            int separator = username.indexOf('\\');
            if (separator >= 0) {
                domain = username.substring(0, separator);
                username = username.substring(separator + 1);
            } else if (username.contains("@")) {
                domain = username.substring(username.indexOf('@') + 1);
                username = username.substring(0, username.indexOf('@'));
            }
            char[] password = hostInfo.getPassword() == null ? new char[0] : hostInfo.getPassword().toCharArray();
            Session session = connection.authenticate(new AuthenticationContext(username, password, domain));
            return new OpenShare(client, connection, (DiskShare) session.connectShare(path.share));
        } catch (IOException | RuntimeException e) {
            client.close();
            throw e;
        }
    }

    /**
     * FILE_OVERWRITE_IF creates the file or truncates an existing one, and sharing all access lets
     * other handles keep the file open meanwhile.
     */
    private File openForWrite(DiskShare share, String path) {
        return share.openFile(path, EnumSet.of(AccessMask.GENERIC_WRITE), null, SMB2ShareAccess.ALL,
                SMB2CreateDisposition.FILE_OVERWRITE_IF, null);
    }

    /**
     * FILE_OPEN fails when the file is missing rather than creating it.
     */
    private File openForRead(DiskShare share, String path) {
        return share.openFile(path, EnumSet.of(AccessMask.GENERIC_READ), null, SMB2ShareAccess.ALL,
                SMB2CreateDisposition.FILE_OPEN, null);
    }

    @Override
    public void uploadFile(UploadFileRequest request) throws SmbDeploymentServiceException {
        SmbPath path = SmbPath.parse(request.getPath());
        // In emulator mode the agent copies the whole stream to the host path and polls the same
        // stop condition.
        if (emulatedHostAgent != null) {
            onEmulatedHost(agent -> {
                agent.uploadStream(request.getHostInfo(), toHostPath(path), request.getStream(),
                        () -> request.getStopListener() != null && request.getStopListener().isStopped());
                return null;
            });
            return;
        }
        // These resources close in reverse order: the stream first, then the file handle, then the
        // share with its connection.
        try (OpenShare open = open(request.getHostInfo(), path);
             File file = openForWrite(open.share, path.path);
             OutputStream out = file.getOutputStream()) {
            InputStream in = request.getStream();
            byte[] buffer = new byte[BUFFER_SIZE];
            // Reads until read returns 0 or -1. The stop listener is checked after each read and
            // before that buffer is written, so a stop ends the upload with only the earlier
            // buffers on the host.
            for (int n; (n = in.read(buffer)) > 0; ) {
                if (request.getStopListener() != null && request.getStopListener().isStopped()) {
                    throw new SmbDeploymentServiceException(Lang.get("services.deploy.smb.upload.stopped", request.getPath()));
                }
                out.write(buffer, 0, n);
            }
        } catch (SmbDeploymentServiceException e) {
            throw e;
        } catch (Exception e) {
            throw new SmbDeploymentServiceException(e);
        }
    }

    @Override
    public String[] downloadFile(DownloadFileRequest request) throws SmbDeploymentServiceException {
        // Each path is downloaded over its own connection, in order. A failure on any path throws,
        // and no partial array is returned.
        String[] result = new String[request.getPaths().length];
        for (int i = 0; i < result.length; i++) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            download(request.getHostInfo(), request.getPaths()[i], out);
            // The bytes are decoded as UTF-8, whatever encoding the file uses.
            result[i] = new String(out.toByteArray(), StandardCharsets.UTF_8);
        }
        return result;
    }

    @Override
    public int downloadFileToOutputStream(DownloadFileRequest request, OutputStream outputStream) throws SmbDeploymentServiceException {
        // Only the first path is used, so an empty paths array throws
        // ArrayIndexOutOfBoundsException here.
        return download(request.getHostInfo(), request.getPaths()[0], outputStream);
    }

    /**
     * Shared by both download methods: it copies the whole file into the given stream, does not
     * close that stream, and returns the number of bytes copied.
     */
    private int download(HostInfo hostInfo, String url, OutputStream outputStream) throws SmbDeploymentServiceException {
        SmbPath path = SmbPath.parse(url);
        if (emulatedHostAgent != null) {
            return onEmulatedHost(agent -> agent.downloadToStream(hostInfo, toHostPath(path), outputStream));
        }
        try (OpenShare open = open(hostInfo, path);
             File file = openForRead(open.share, path.path);
             InputStream in = file.getInputStream()) {
            int total = 0;
            byte[] buffer = new byte[BUFFER_SIZE];
            // total is an int, so it can count up to Integer.MAX_VALUE bytes.
            for (int n; (n = in.read(buffer)) > 0; ) {
                outputStream.write(buffer, 0, n);
                total += n;
            }
            return total;
        } catch (Exception e) {
            throw new SmbDeploymentServiceException(e);
        }
    }

    @Override
    public boolean exists(HostInfo hostInfo, String url) throws SmbDeploymentServiceException {
        // Parsing here makes a malformed URL fail in both modes; the emulated branch parses the
        // URL again inside download.
        SmbPath path = SmbPath.parse(url);
        if (emulatedHostAgent != null) {
            // The file is read into a stream that discards everything. Success means the file
            // exists, and a FileNotFoundException at the root of the cause chain means it does
            // not; any other failure is rethrown.
            try {
                download(hostInfo, url, NullOutputStream.NULL_OUTPUT_STREAM);
                return true;
            } catch (SmbDeploymentServiceException e) {
                if (Utils.getRootCause(e) instanceof FileNotFoundException) {
                    return false;
                }
                throw e;
            }
        }
        try (OpenShare open = open(hostInfo, path)) {
            // Over SMB, a file or a folder at the path both count as existing.
            return open.share.fileExists(path.path) || open.share.folderExists(path.path);
        } catch (Exception e) {
            throw new SmbDeploymentServiceException(e);
        }
    }

    @Override
    public void deleteFolder(DeleteFolderRequest request) throws SmbDeploymentServiceException {
        SmbPath path = SmbPath.parse(request.getPath());
        if (emulatedHostAgent != null) {
            // The trailing backslash in the exist test matches only a folder. rmdir /S /Q then
            // removes it with its contents without asking, and a missing folder is no error.
            runOnEmulatedHost(request.getHostInfo(), path, "if exist \"{0}\\\" rmdir /S /Q \"{0}\"");
            return;
        }
        try (OpenShare open = open(request.getHostInfo(), path)) {
            // The check first makes a missing folder a no-op; rmdir with true deletes the contents
            // recursively.
            if (open.share.folderExists(path.path)) {
                open.share.rmdir(path.path, true);
            }
        } catch (Exception e) {
            throw new SmbDeploymentServiceException(e);
        }
    }

    /**
     * Creates the folder with all its missing parents.
     */
    @Override
    public void createFolder(CreateFolderRequest request) throws SmbDeploymentServiceException {
        SmbPath path = SmbPath.parse(request.getPath());
        if (emulatedHostAgent != null) {
            // cmd's mkdir also creates missing parent folders, so this matches the SMB branch
            // below.
            runOnEmulatedHost(request.getHostInfo(), path, "if not exist \"{0}\\\" mkdir \"{0}\"");
            return;
        }
        try (OpenShare open = open(request.getHostInfo(), path)) {
            // Creates one level at a time: for x\y\z it checks x, then x\y, then x\y\z, and makes
            // each one that is missing. Empty parts from doubled backslashes are skipped, and an
            // empty path creates nothing.
            StringBuilder current = new StringBuilder();
            for (String part : path.path.split("\\\\")) {
                if (part.isEmpty()) {
                    continue;
                }
                if (current.length() > 0) {
                    current.append('\\');
                }
                current.append(part);
                if (!open.share.folderExists(current.toString())) {
                    open.share.mkdir(current.toString());
                }
            }
        } catch (Exception e) {
            throw new SmbDeploymentServiceException(e);
        }
    }

    @Override
    public void createEmptyFile(CreateFileRequest request) throws SmbDeploymentServiceException {
        try {
            // The returned stream does its work on close: in emulator mode the upload happens only
            // then, and over SMB the close releases the handle and the connection.
            createFile(request).close();
        } catch (IOException e) {
            throw new SmbDeploymentServiceException(e);
        }
    }

    @Override
    public OutputStream createFile(CreateFileRequest request) throws SmbDeploymentServiceException {
        SmbPath path = SmbPath.parse(request.getPath());
        if (emulatedHostAgent != null) {
            // In emulator mode the bytes are collected in memory and sent as a single upload, with
            // no stop listener, when the stream is closed. Nothing reaches the host before that.
            return new ByteArrayOutputStream() {
                @Override
                public void close() throws IOException {
                    try {
                        uploadFile(new UploadFileRequest(request.getHostInfo(), request.getPath(), new ByteArrayInputStream(toByteArray()), null));
                    } catch (SmbDeploymentServiceException e) {
                        throw new IOException(e);
                    }
                }
            };
        }
        OpenShare open = null;
        try {
            open = open(request.getHostInfo(), path);
            File file = openForWrite(open.share, path.path);
            // A final copy of open for the anonymous class, since open is reassigned and so cannot
            // be captured itself.
            OpenShare toClose = open;
            return new FilterOutputStream(file.getOutputStream()) {
                // FilterOutputStream writes an array one byte at a time by default; this override
                // passes each block straight to the file stream.
                @Override
                public void write(byte[] b, int off, int len) throws IOException {
                    out.write(b, off, len);
                }

                @Override
                public void close() throws IOException {
                    // super.close flushes and closes the file stream, and then the handle is
                    // closed. The finally block closes the share and the connection even when
                    // those steps fail.
                    try {
                        super.close();
                        file.close();
                    } finally {
                        toClose.close();
                    }
                }
            };
        } catch (Exception e) {
            // If the share opened but the file or its stream did not, the share is closed here,
            // because no returned stream exists to close it. On success the caller owns the share
            // through the returned stream.
            if (open != null) {
                open.close();
            }
            throw new SmbDeploymentServiceException(e);
        }
    }
}
