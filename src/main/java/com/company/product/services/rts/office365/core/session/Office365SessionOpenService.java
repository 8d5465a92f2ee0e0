/*
 * Opens Microsoft 365 recovery sessions in two layers: the repository service first creates a file
 * level session on the backup, and an application item session is then opened on its root path.
 * Both are wrapped in one BackupOlrSession that forwards every item call to the application
 * session and, on close, shuts the application session and then the file level session. If the
 * inner open fails, the outer session is closed before the exception goes on, so no half-built
 * pair is left behind. The open request is always a new empty OlrOpenRequest whatever arguments
 * are passed.
 */
package com.company.product.services.rts.office365.core.session;

import com.company.product.api.plugin.features.flr.FlrConstants;
import com.company.product.api.plugin.features.flr.FlrSession;
import com.company.product.api.plugin.features.flr.call.FlrOpenApplicationSessionRequest;
import com.company.product.api.plugin.features.itemrestore.call.CreateRestoreFromBackupSessionRequest;
import com.company.product.api.plugin.features.itemrestore.call.ListRequest;
import com.company.product.api.plugin.features.itemrestore.call.SessionRecoveryRequest;
import com.company.product.api.plugin.features.olr.OlrSession;
import com.company.product.api.plugin.features.olr.call.OlrCollectExtendedInfoRequest;
import com.company.product.api.plugin.features.olr.call.OlrCollectExtendedInfoResult;
import com.company.product.api.plugin.features.olr.call.OlrDownloadRequest;
import com.company.product.api.plugin.features.olr.call.OlrListResult;
import com.company.product.api.plugin.features.olr.call.OlrOpenRequest;
import com.company.product.api.plugin.features.olr.call.OlrOpenResult;
import com.company.product.api.plugin.features.olr.call.OlrSearchRequest;
import com.company.product.api.plugin.features.olr.call.OlrSearchResult;
import com.company.product.api.plugin.misc.GenericException;
import com.company.product.api.plugin.misc.progress.ItemProgressListener;
import com.company.product.services.flr.core.session.AbstractSessionOpenService;
import com.company.product.services.plugin.core.PluginServiceException;

import java.util.List;

import org.springframework.stereotype.Service;

/**
 * Opens Microsoft 365 sessions: the backup's file level session is created and the application
 * item session on its root is the session; closing that closes both.
 */
@Service
public class Office365SessionOpenService
        extends AbstractSessionOpenService<Office365SessionContext, OlrSession, OlrOpenRequest, OlrOpenResult> {

    /**
     * The application item session is always opened on the root of the file level session, never
     * on a sub-path.
     */
    private static final String ROOT_PATH = "/";

    /**
     * Every argument is ignored, so scan flags, application type, timeout, progress listener and
     * drive ids never reach the open request.
     */
    @Override
    protected OlrOpenRequest newOpenRequest(Boolean appScan, FlrConstants.APP_TYPE targetApplicationType, int operationTimeoutSeconds,
                                            ItemProgressListener progressListener, List<String> originalDriveUuids) {
        return new OlrOpenRequest();
    }

    @Override
    protected OlrSession createPluginRepositoryServiceSession(CreateRestoreFromBackupSessionRequest createSessionRequest)
            throws GenericException, PluginServiceException {
        // This outer session is owned here until the wrapper is built; after that, closing the
        // wrapper is the only thing that closes it.
        FlrSession flrSession = getPluginRepositoryService().createSession(createSessionRequest);
        // If opening the application session throws a GenericException or a RuntimeException, the
        // file level session just created is closed and the same exception is rethrown unchanged;
        // Errors are not caught here.
        try {
            return new BackupOlrSession(flrSession, flrSession.createOlrSession(new FlrOpenApplicationSessionRequest(ROOT_PATH)));
        } catch (GenericException | RuntimeException e) {
            flrSession.close();
            throw e;
        }
    }

    /**
     * The application item session together with the file level session it was made from.
     */
    private static final class BackupOlrSession implements OlrSession {
        /**
         * Outer session, kept only so close() can shut it; no item call goes to it directly.
         */
        private final FlrSession flrSession;
        /**
         * Inner session that serves open, list, search, download, collectExtendedInfo and recover.
         */
        private final OlrSession olrSession;

        private BackupOlrSession(FlrSession flrSession, OlrSession olrSession) {
            this.flrSession = flrSession;
            this.olrSession = olrSession;
        }

        @Override
        public OlrOpenResult open(OlrOpenRequest request) throws GenericException {
            return olrSession.open(request);
        }

        @Override
        public OlrListResult list(ListRequest request) throws GenericException {
            return olrSession.list(request);
        }

        @Override
        public OlrSearchResult search(OlrSearchRequest request) throws GenericException {
            return olrSession.search(request);
        }

        @Override
        public void download(OlrDownloadRequest request) throws GenericException {
            olrSession.download(request);
        }

        @Override
        public OlrCollectExtendedInfoResult collectExtendedInfo(OlrCollectExtendedInfoRequest request) throws GenericException {
            return olrSession.collectExtendedInfo(request);
        }

        @Override
        public void recover(SessionRecoveryRequest request) throws GenericException {
            olrSession.recover(request);
        }

        /**
         * The application session is closed first because it was opened from the file level
         * session; the finally block closes the file level session even when the inner close
         * throws, and that exception still reaches the caller.
         */
        @Override
        public void close() {
            try {
                olrSession.close();
            } finally {
                flrSession.close();
            }
        }
    }
}
