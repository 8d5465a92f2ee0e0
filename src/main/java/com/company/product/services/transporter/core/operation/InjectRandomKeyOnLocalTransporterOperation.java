/*
 * Fails with a localized message when transporterHostService has no local record. Otherwise it
 * hex-encodes a key from DeployUtils.generateKey and writes it as US-ASCII into the key file of
 * the installation folder. It then restarts the local transporter through
 * RestartLocalTransporterOperation and only then stores the key. Its own
 * TransporterServiceException passes through unchanged, and every other throwable is wrapped.
 */
package com.company.product.services.transporter.core.operation;

import com.company.product.services.deploy.core.DeployUtils;
import com.company.product.services.i18n.Lang;
import com.company.product.services.transporter.core.TransporterServiceException;
import com.company.product.services.transporter.transporterHost.model.TransporterHost;
import com.company.product.services.util.version.VersionService;
import com.company.product.utils.OsUtils;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * Gives the transporter on this machine a new random pre-shared key: the key file of its
 * installation is rewritten, the service restarted so it reads the key, and the key stored on the
 * local transporter's record. Returns the key as hex text.
 */
@Component
public class InjectRandomKeyOnLocalTransporterOperation extends AbstractTransporterOperation {

    /**
     * File name inside the installation folder; its whole content is replaced by the hex key.
     */
    private static final String KEY_FILE = "bhsvc.id";
    /**
     * Fixed installation folder used on every system that is not Windows.
     */
    private static final String LINUX_TRANSPORTER_FOLDER = "/opt/examplevendor/transporter";

    @Autowired
    private RestartLocalTransporterOperation restartLocalTransporterOperation;

    public String run() throws TransporterServiceException {
        try {
            TransporterHost local = transporterHostService.getLocal();
            if (local == null) {
                throw new TransporterServiceException(Lang.get("services.transporter.local.not.found"));
            }
            String key = DeployUtils.encodeHex(DeployUtils.generateKey());
            File keyFile = new File(getLocalTransporterFolder(), KEY_FILE);
            // With no open options, Files.write creates the file or truncates an existing one, but
            // the folder must already exist.
            Files.write(keyFile.toPath(), key.getBytes(StandardCharsets.US_ASCII));
            // The restart comes after the write, so the service starts with the new file. If the
            // restart throws, the file already holds the new key but the stored key stays the old
            // one.
            restartLocalTransporterOperation.run();
            transporterHostService.updateKey(local, key);
            return key;
        } catch (TransporterServiceException e) {
            throw e;
        } catch (Throwable t) {
            throw new TransporterServiceException(t);
        }
    }

    private static File getLocalTransporterFolder() {
        if (OsUtils.isWindows()) {
            // When ProgramFiles is unset, "C:\Program Files" is used. The folder is then
            // ProgramFiles, the product name and "transporter"; for example, with D:\Apps and
            // product name P it becomes D:\Apps\P\transporter.
            String programFiles = System.getenv("ProgramFiles") == null ? "C:\\Program Files" : System.getenv("ProgramFiles");
            return new File(new File(programFiles, VersionService.getProductVersion().getProductName()), "transporter");
        }
        return new File(LINUX_TRANSPORTER_FOLDER);
    }
}
