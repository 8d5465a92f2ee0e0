/*
 * Carries out deployment, key handling, uninstall and certificate removal on a single host reached
 * directly. Every operation first rejects any proxy, then picks the channel. CIFS or Windows
 * endpoints go to the shared SMB service; the others open a Console, an SSH connection closed by
 * try-with-resources. Failures inside an operation are wrapped in
 * PackageDeploymentServiceException, except those already of that type, which keep their exit
 * code.
 */
package com.company.product.services.deploy.core;

import ch.ethz.ssh2.Connection;

import com.company.product.services.core.annotations.N;
import com.company.product.services.core.progress.ProgressListener;
import com.company.product.services.deploy.core.call.ClearCertificateRequest;
import com.company.product.services.deploy.core.call.ClearCertificateResponse;
import com.company.product.services.deploy.core.call.DeployPackageRequest;
import com.company.product.services.deploy.core.call.DeployPackageResponse;
import com.company.product.services.deploy.core.call.DetectOrInjectKeyRequest;
import com.company.product.services.deploy.core.call.DetectOrInjectKeyResponse;
import com.company.product.services.deploy.core.call.EndpointInfo;
import com.company.product.services.deploy.core.call.SimpleDetectProductRequest;
import com.company.product.services.deploy.core.call.SimpleDetectProductResponse;
import com.company.product.services.deploy.core.call.UninstallPackageRequest;
import com.company.product.services.deploy.core.dto.TransporterHostProxyInfoDto;
import com.company.product.services.deploy.core.dto.UsernamePasswordCredentials;
import com.company.product.services.deploy.core.model.Dependency;
import com.company.product.services.deploy.core.model.PackageOptions;
import com.company.product.services.deploy.core.model.TransporterPackageOptions;
import com.company.product.services.deploy.smb.call.request.DownloadFileRequest;
import com.company.product.services.deploy.smb.call.request.UploadFileRequest;
import com.company.product.services.deploy.smb.model.HostInfo;
import com.company.product.services.deploy.smb.services.SmbDeploymentService;
import com.company.product.services.deploy.smb.services.SmbDeploymentServiceImpl;
import com.company.product.services.deploy.ssh.SshCommunicationServiceImpl;
import com.company.product.services.deploy.ssh.call.ConnectRequest;
import com.company.product.services.deploy.ssh.call.ExecuteRequest;
import com.company.product.services.deploy.ssh.call.ExecuteResponse;
import com.company.product.services.deploy.ssh.dto.SshConnectionInfo;
import com.company.product.services.i18n.Lang;
import com.company.product.services.util.version.VersionService;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.text.MessageFormat;
import java.util.UUID;

import org.slf4j.Logger;

/**
 * Linux hosts are served over SSH: the installer and its dependencies are copied to a temporary
 * folder, run as root (through sudo for other users), and removed again. The transporter's
 * pre-shared key is the hex text of its key file. Windows hosts are reached through their
 * administrative shares, which carry files only: key files are read and written there, while
 * running an installer on Windows needs a remote execution channel this service does not have.
 */
public class PackageDeploymentServiceImpl implements PackageDeploymentService {

    /**
     * Service name probed by DETECT_COMMAND and restarted by RESTART_COMMAND after a key is
     * written.
     */
    static final String LINUX_SERVICE_NAME = "nkv-bhsvc";
    /**
     * Default install folder, which also holds the default uninstall script and the key file.
     */
    static final String LINUX_TRANSPORTER_FOLDER = "/opt/examplevendor/transporter";
    static final String KEY_FILE = "bhsvc.id";
    /**
     * Exits 0 if a systemd unit, an Upstart job or a SysV init script for the service exists; -o
     * joins the tests with OR.
     */
    private static final String DETECT_COMMAND = "test -e /etc/systemd/system/" + LINUX_SERVICE_NAME + ".service -o -e /etc/init/"
            + LINUX_SERVICE_NAME + ".conf -o -e /etc/init.d/" + LINUX_SERVICE_NAME;
    /**
     * Falls back to the service command when systemctl is missing or fails.
     */
    private static final String RESTART_COMMAND = "systemctl restart " + LINUX_SERVICE_NAME + " || service " + LINUX_SERVICE_NAME + " restart";

    private final Logger log;
    private final Logger dumpLog;
    /**
     * One SMB service serves all calls, while each Console builds its own SSH service with both
     * loggers.
     */
    private final SmbDeploymentService smbDeploymentService = new SmbDeploymentServiceImpl();

    public PackageDeploymentServiceImpl(@N Logger log, @N Logger dumpLog) {
        this.log = log;
        this.dumpLog = dumpLog;
    }

    /**
     * An open SSH console on an endpoint; closing it closes the connection.
     */
    private final class Console implements AutoCloseable {
        private final SshCommunicationServiceImpl ssh = new SshCommunicationServiceImpl(log, dumpLog);
        private final Connection connection;
        private final ExecuteRequest.Builder builder;

        /**
         * Connects as soon as it is built, to port 22 when the endpoint gives none. The builder is
         * bound to this connection and configured once, then reused for every command.
         */
        private Console(EndpointInfo endpoint) throws Exception {
            SshConnectionInfo info = new SshConnectionInfo(endpoint.getHostname(), endpoint.getPort() == null ? 22 : endpoint.getPort(),
                    SshConnectionInfo.TARGET_OS.UBUNTU, endpoint.getCredentials());
            connection = ssh.connectToSsh(new ConnectRequest(info));
            builder = new ExecuteRequest.Builder().setConnection(connection);
            ssh.configureBuilder(info, builder);
        }

        ExecuteResponse run(String command) throws Exception {
            return ssh.execCmd(builder.reset().build(command));
        }

        ExecuteResponse runPlain(String command) throws Exception {
            // Turns off the command wrap that configureBuilder may have set. It is used for the
            // detection probe and for creating and removing the temporary folder.
            return ssh.execCmd(builder.reset().setUseCommandWrap(false).build(command));
        }

        void upload(File file, String folder) throws Exception {
            // Keeps the local file name and sets mode 0755, so a shell installer can be run.
            ssh.uploadFile(connection, file, folder, file.getName(), "0755");
        }

        @Override
        public void close() {
            connection.close();
        }
    }

    /**
     * Only direct connections are served. The first non-null proxy, whether request-level or
     * endpoint-level, aborts the call with a message naming its host; null entries are skipped.
     */
    private static void assertDirect(@N TransporterHostProxyInfoDto... proxies) throws PackageDeploymentServiceException {
        for (TransporterHostProxyInfoDto proxy : proxies) {
            if (proxy != null) {
                throw new PackageDeploymentServiceException(Lang.get("services.deploy.proxy.unavailable", proxy.getHost()));
            }
        }
    }

    private static boolean isCifs(EndpointInfo endpoint) {
        // Either marker is enough, so a Windows endpoint typed SSH still goes over SMB.
        return endpoint.getEndpointType() == ENDPOINT_TYPE.CIFS || endpoint.getOs() == OS.WINDOWS;
    }

    private static HostInfo toHostInfo(EndpointInfo endpoint) {
        HostInfo hostInfo = new HostInfo().setHost(endpoint.getHostname());
        if (endpoint.getCredentials() != null) {
            hostInfo.setUsername(endpoint.getCredentials().getUsername());
            // Only username-and-password credentials carry a password; other kinds give the SMB
            // service the username alone.
            if (endpoint.getCredentials() instanceof UsernamePasswordCredentials) {
                hostInfo.setPassword(((UsernamePasswordCredentials) endpoint.getCredentials()).getPassword());
            }
        }
        return hostInfo;
    }

    private static String windowsTransporterFolder(String host) {
        return MessageFormat.format("smb://{0}/C$/Program Files/{1}/transporter/", host, VersionService.getProductVersion().getProductName());
    }

    /**
     * Progress listeners are optional in requests; null skips reporting.
     */
    private static void report(@N ProgressListener pl, int progress) {
        if (pl != null) {
            pl.report(progress);
        }
    }

    @Override
    public SimpleDetectProductResponse detect(SimpleDetectProductRequest request) throws PackageDeploymentServiceException {
        // Checked before the try, so the proxy error reaches the caller unwrapped.
        assertDirect(request.getTransporterHostProxyInfoDto(), request.getEndpoint().getTransporterHostProxyInfoDto());
        try {
            boolean installed;
            // On Windows the product counts as installed when bhsvc.exe exists in its folder; on
            // Linux, when the service probe exits 0.
            if (isCifs(request.getEndpoint())) {
                installed = smbDeploymentService.exists(toHostInfo(request.getEndpoint()),
                        windowsTransporterFolder(request.getEndpoint().getHostname()) + "bhsvc.exe");
            } else {
                try (Console console = new Console(request.getEndpoint())) {
                    installed = console.runPlain(DETECT_COMMAND).isSuccess();
                }
            }
            report(request.getProgressListener(), 100);
            return new SimpleDetectProductResponse(installed, installed);
        } catch (Exception e) {
            throw new PackageDeploymentServiceException(e);
        }
    }

    @Override
    public DeployPackageResponse deploy(DeployPackageRequest request) throws PackageDeploymentServiceException {
        EndpointInfo endpoint = request.getEndpointInfo();
        assertDirect(request.getTransporterHostProxyInfoDto(), endpoint.getTransporterHostProxyInfoDto());
        // Windows hosts are refused before any connection, since running the installer takes more
        // than file access.
        if (isCifs(endpoint)) {
            throw new PackageDeploymentServiceException(Lang.get("services.deploy.cifs.execution.unavailable", endpoint.getHostname()));
        }
        PackageOptions options = request.getOptions();
        ProgressListener pl = request.getProgressListener();
        // The key file lives in the install folder: a target folder /srv/t gives /srv/t/bhsvc.id.
        String folder = request.getTargetFolder() == null ? LINUX_TRANSPORTER_FOLDER : request.getTargetFolder();
        String keyFile = folder + "/" + KEY_FILE;
        try (Console console = new Console(endpoint)) {
            boolean installed = console.runPlain(DETECT_COMMAND).isSuccess();
            // An existing install is left alone unless update or force is set, and its current key
            // is returned. That key is null when the file is missing or not hex.
            if (installed && !request.isUpdate() && !request.isForce()) {
                return new DeployPackageResponse(DeployPackageResponse.RESULT.ALREADY_EXIST, 0, readKey(console, keyFile), null);
            }
            // A random folder per run keeps parallel deployments apart. A given folder gets a
            // trailing slash, so /var/tmp/d becomes /var/tmp/d/ and file names can be appended.
            String tempFolder = request.getTempFolder() == null ? "/tmp/deploy-" + UUID.randomUUID() + "/" :
                    (request.getTempFolder().endsWith("/") ? request.getTempFolder() : request.getTempFolder() + "/");
            console.runPlain("mkdir -p " + quote(tempFolder));
            // The finally block removes the temporary folder on every exit, including the FAILURE
            // returns and exceptions.
            try {
                report(pl, 10);
                // All files are uploaded before any is installed. Progress goes 10 before upload,
                // 40 after it, 50 after the dependencies, 80 after the package and 100 at the end.
                for (Dependency dependency : options.getDependencies()) {
                    console.upload(dependency.getFile(), tempFolder);
                }
                console.upload(options.getPackageFile(), tempFolder);
                report(pl, 40);

                for (Dependency dependency : options.getDependencies()) {
                    ExecuteResponse out = console.run(installCommand(tempFolder + dependency.getFile().getName()));
                    // A dependency fails the deployment only when its own check rejects the exit
                    // code and it is not optional. The package is then never run, and that exit
                    // code is returned.
                    if (!dependency.isSuccess(out.getExitCode()) && !dependency.isOptional()) {
                        return new DeployPackageResponse(DeployPackageResponse.RESULT.FAILURE, out.getExitCode(), null, null);
                    }
                }
                report(pl, 50);

                // Transporter options with a port pass it to the installer as an environment
                // prefix, e.g. port 9000 gives "SVC_PORT=9000 dpkg -i '/tmp/deploy-.../pkg.deb'".
                String environment = options instanceof TransporterPackageOptions && ((TransporterPackageOptions) options).getPort() != null
                        ? "SVC_PORT=" + ((TransporterPackageOptions) options).getPort() + " " : "";
                ExecuteResponse out = console.run(environment + installCommand(tempFolder + options.getPackageFile().getName()));
                if (out.isFailure()) {
                    return new DeployPackageResponse(DeployPackageResponse.RESULT.FAILURE, out.getExitCode(), null, null);
                }
                report(pl, 80);

                // With key injection, a fresh key is written and the service restarted before the
                // key is read back.
                if (options.isInjectKey()) {
                    writeKey(console, keyFile);
                    console.run(RESTART_COMMAND);
                }
                // The returned key is whatever the file holds afterwards, injected or left by the
                // installer, or null.
                byte[] key = readKey(console, keyFile);
                report(pl, 100);
                return new DeployPackageResponse(DeployPackageResponse.RESULT.DEPLOYED, out.getExitCode(), key, null);
            } finally {
                console.runPlain("rm -rf " + quote(tempFolder));
            }
        } catch (PackageDeploymentServiceException e) {
            throw e;
        } catch (Exception e) {
            throw new PackageDeploymentServiceException(e);
        }
    }

    /**
     * Packages are run by their kind: Debian and RPM packages through their package managers,
     * anything else as a shell installer.
     */
    static String installCommand(String path) {
        // Matched case-insensitively, so PKG.RPM counts. rpm -Uvh installs or upgrades, and
        // --replacepkgs lets the same version be reinstalled.
        String lower = path.toLowerCase();
        if (lower.endsWith(".deb")) {
            return "dpkg -i " + quote(path);
        }
        if (lower.endsWith(".rpm")) {
            return "rpm -Uvh --replacepkgs " + quote(path);
        }
        return "sh " + quote(path);
    }

    static String quote(String text) {
        // POSIX single quoting: each ' closes the quote, adds an escaped quote and reopens it. So
        // it's becomes 'it'\''s' and reaches the shell as one literal word.
        return "'" + text.replace("'", "'\\''") + "'";
    }

    @N
    private static byte[] readKey(Console console, String keyFile) throws Exception {
        ExecuteResponse out = console.run("cat " + quote(keyFile));
        // A failed cat, e.g. for a missing file, gives null, as does output that is empty or not
        // hex.
        return out.isSuccess() ? DeployUtils.decodeHex(out.getResult()) : null;
    }

    private static String writeKey(Console console, String keyFile) throws Exception {
        String key = DeployUtils.encodeHex(DeployUtils.generateKey());
        // Parent folder of the key file: /opt/t/bhsvc.id gives /opt/t, and /bhsvc.id gives /
        // because the index 0 is raised to 1.
        String folder = keyFile.substring(0, Math.max(1, keyFile.lastIndexOf('/')));
        // The hex key holds only 0-9 and a-f, so it needs no quoting. printf '%s' writes it
        // without a newline, and chmod 600 leaves it readable by the owner only.
        ExecuteResponse out = console.run("mkdir -p " + quote(folder) + " && printf '%s' " + key + " > " + quote(keyFile) + " && chmod 600 " + quote(keyFile));
        if (out.isFailure()) {
            // The exception carries the exit code, which detectOrInjectKey turns into a FAILURE
            // response.
            throw new PackageDeploymentServiceException(Lang.get("services.deploy.key.write.failed", keyFile, out.getExitCode()), out.getExitCode());
        }
        return key;
    }

    @Override
    public DetectOrInjectKeyResponse detectOrInjectKey(DetectOrInjectKeyRequest request) throws PackageDeploymentServiceException {
        EndpointInfo endpoint = request.getEndpointInfo();
        assertDirect(request.getTransporterHostProxyInfoDto(), endpoint.getTransporterHostProxyInfoDto());
        try {
            if (isCifs(endpoint)) {
                return detectOrInjectKeyCifs(request, toHostInfo(endpoint));
            }
            try (Console console = new Console(endpoint)) {
                // With inject only, any existing key is ignored and replaced.
                byte[] existing = request.isInjectOnly() ? null : readKey(console, request.getTargetFile());
                if (existing != null) {
                    return new DetectOrInjectKeyResponse(DetectOrInjectKeyResponse.RESULT.ALREADY_EXIST, DeployUtils.encodeHex(existing), 0);
                }
                if (request.isDetectOnly()) {
                    return new DetectOrInjectKeyResponse(DetectOrInjectKeyResponse.RESULT.NOT_EXIST, null, 0);
                }
                String key = writeKey(console, request.getTargetFile());
                ExecuteResponse restart = console.run(RESTART_COMMAND);
                // A failed restart still returns the new key, which is already on disk, together
                // with the restart's exit code.
                if (restart.isFailure()) {
                    return new DetectOrInjectKeyResponse(DetectOrInjectKeyResponse.RESULT.FAILURE, key, restart.getExitCode());
                }
                return new DetectOrInjectKeyResponse(DetectOrInjectKeyResponse.RESULT.INJECTED, key, 0);
            }
        } catch (PackageDeploymentServiceException e) {
            // A non-zero exit code, as writeKey sets when its command fails, becomes a FAILURE
            // response; other exceptions of this type are rethrown.
            if (e.getExitCode() != 0) {
                return new DetectOrInjectKeyResponse(DetectOrInjectKeyResponse.RESULT.FAILURE, null, e.getExitCode());
            }
            throw e;
        } catch (Exception e) {
            throw new PackageDeploymentServiceException(e);
        }
    }

    private DetectOrInjectKeyResponse detectOrInjectKeyCifs(DetectOrInjectKeyRequest request, HostInfo hostInfo) throws Exception {
        // An existing file counts only when its trimmed content decodes as hex. Otherwise a new
        // key is written over it, unless the request only detects.
        if (!request.isInjectOnly() && smbDeploymentService.exists(hostInfo, request.getTargetFile())) {
            // Only one path is requested, so the first result is read.
            String existing = smbDeploymentService.downloadFile(new DownloadFileRequest(hostInfo, new String[]{request.getTargetFile()}))[0].trim();
            if (DeployUtils.decodeHex(existing) != null) {
                return new DetectOrInjectKeyResponse(DetectOrInjectKeyResponse.RESULT.ALREADY_EXIST, existing, 0);
            }
        }
        if (request.isDetectOnly()) {
            return new DetectOrInjectKeyResponse(DetectOrInjectKeyResponse.RESULT.NOT_EXIST, null, 0);
        }
        String key = DeployUtils.encodeHex(DeployUtils.generateKey());
        // Written as ASCII hex without a newline. There is no restart here, since SMB reaches
        // files only.
        smbDeploymentService.uploadFile(new UploadFileRequest(hostInfo, request.getTargetFile(),
                new ByteArrayInputStream(key.getBytes(StandardCharsets.US_ASCII)), null));
        return new DetectOrInjectKeyResponse(DetectOrInjectKeyResponse.RESULT.INJECTED, key, 0);
    }

    @Override
    public void uninstall(UninstallPackageRequest request) throws PackageDeploymentServiceException {
        EndpointInfo endpoint = request.getEndpoint();
        assertDirect(endpoint.getTransporterHostProxyInfoDto());
        if (isCifs(endpoint)) {
            throw new PackageDeploymentServiceException(Lang.get("services.deploy.cifs.execution.unavailable", endpoint.getHostname()));
        }
        // Without scripts, the transporter's own uninstall script runs with -s.
        String[] scripts = request.getUninstallScripts() != null ? request.getUninstallScripts()
                : new String[]{LINUX_TRANSPORTER_FOLDER + "/uninstall -s"};
        try (Console console = new Console(endpoint)) {
            // Scripts run in order, and the first failure stops the rest with its exit code in the
            // exception. Progress reaches 100 only after all of them succeed.
            for (String script : scripts) {
                ExecuteResponse out = console.run(script);
                if (out.isFailure()) {
                    throw new PackageDeploymentServiceException(Lang.get("services.deploy.uninstall.failed", endpoint.getHostname(), out.getExitCode()),
                            out.getExitCode());
                }
            }
            report(request.getProgressListener(), 100);
        } catch (PackageDeploymentServiceException e) {
            throw e;
        } catch (Exception e) {
            throw new PackageDeploymentServiceException(e);
        }
    }

    @Override
    public ClearCertificateResponse clearCertificate(ClearCertificateRequest request) throws PackageDeploymentServiceException {
        EndpointInfo endpoint = request.getEndpointInfo();
        assertDirect(endpoint.getTransporterHostProxyInfoDto());
        if (isCifs(endpoint)) {
            throw new PackageDeploymentServiceException(Lang.get("services.deploy.cifs.execution.unavailable", endpoint.getHostname()));
        }
        try (Console console = new Console(endpoint)) {
            // rm -f succeeds when the file is already absent, so FAILURE means it could not be
            // removed. The exit code is returned either way.
            ExecuteResponse out = console.run("rm -f " + quote(request.getTargetFile()));
            return new ClearCertificateResponse(out.isSuccess() ? ClearCertificateResponse.RESULT.SUCCESS : ClearCertificateResponse.RESULT.FAILURE,
                    out.getExitCode());
        } catch (Exception e) {
            throw new PackageDeploymentServiceException(e);
        }
    }
}
