/*
 * Opens NAS restore sessions for the shared session-open flow. It creates the plugin session
 * through the repository service and builds the open request from the caller's arguments. For the
 * context it builds a filesystem name resolver with no name mappings. Plugin failures are reported
 * as PluginServiceException.
 */
package com.company.product.services.rts.nas.core.session;

import com.company.product.api.plugin.features.flr.FlrConstants;
import com.company.product.api.plugin.features.flr.call.FlrOpenRequest;
import com.company.product.api.plugin.features.itemrestore.call.CreateRestoreFromBackupSessionRequest;
import com.company.product.api.plugin.features.itemrestore.call.util.FilesystemObjectNameResolver;
import com.company.product.api.plugin.features.nas.call.NasOpenResult;
import com.company.product.api.plugin.features.nas.model.NasFlrSession;
import com.company.product.api.plugin.features.repository.RepositoryService;
import com.company.product.api.plugin.misc.GenericException;
import com.company.product.api.plugin.misc.progress.ItemProgressListener;
import com.company.product.services.flr.core.FilesystemObjectNameResolverImpl;
import com.company.product.services.flr.core.session.AbstractSessionOpenService;
import com.company.product.services.plugin.core.PluginServiceException;

import java.util.Collections;
import java.util.List;

import org.springframework.stereotype.Service;

@Service
public class NasSessionOpenService
        extends AbstractSessionOpenService<NasSessionContext, NasFlrSession, FlrOpenRequest, NasOpenResult> {

    @Override
    protected NasFlrSession createPluginRepositoryServiceSession(final CreateRestoreFromBackupSessionRequest createSessionRequest)
            throws PluginServiceException {
        // A GenericException from the repository service is wrapped in PluginServiceException, the
        // only checked exception this method declares, with the original kept as its cause.
        try {
            final RepositoryService repositoryService = getPluginRepositoryService();
            return repositoryService.createNasFlrSession(createSessionRequest);
        } catch (GenericException e) {
            throw new PluginServiceException(e);
        }
    }

    @Override
    protected FlrOpenRequest newOpenRequest(final Boolean appScan, final FlrConstants.APP_TYPE targetApplicationType,
                                            final int operationTimeoutSeconds,
                                            final ItemProgressListener progressListener,
                                            final List<String> originalDriveUuids) {
        // Passes every argument through in the same order; no NAS-specific defaults or checks are
        // added.
        return new FlrOpenRequest(appScan, targetApplicationType, operationTimeoutSeconds, progressListener, originalDriveUuids);
    }

    @Override
    protected FilesystemObjectNameResolver newContextFilesystemObjectNameResolver(final NasOpenResult nasOpenResult) {
        // All seven maps are empty and nasOpenResult is never read, so this resolver gets no name
        // mappings from the open result.
        return new FilesystemObjectNameResolverImpl(Collections.emptyMap(), Collections.emptyMap(), Collections.emptyMap(), Collections.emptyMap(), Collections.emptyMap(), Collections.emptyMap(), Collections.emptyMap());
    }
}
