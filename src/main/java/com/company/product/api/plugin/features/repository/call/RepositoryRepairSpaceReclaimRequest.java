/*
 * Request for a space-reclaim repair of a repository. It carries only the repository and the
 * progress and stop callbacks, all set by the constructor.
 */
package com.company.product.api.plugin.features.repository.call;

import com.company.product.api.plugin.features.repository.model.PluginBackupRepository;
import com.company.product.api.plugin.misc.progress.ProgressListener;
import com.company.product.api.plugin.misc.progress.StopCheckCallback;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;
import lombok.experimental.Accessors;

@ToString
@Getter
@Setter
@Accessors(chain = true)
public class RepositoryRepairSpaceReclaimRequest {
    private PluginBackupRepository repository;
    /**
     * The callbacks are kept out of toString, which then prints only the repository.
     */
    @ToString.Exclude
    private ProgressListener progressListener;
    @ToString.Exclude
    private StopCheckCallback stopCheckCallback;

    public RepositoryRepairSpaceReclaimRequest(PluginBackupRepository repository, ProgressListener progressListener, StopCheckCallback stopCheckCallback) {
        this.repository = repository;
        this.progressListener = progressListener;
        this.stopCheckCallback = stopCheckCallback;
    }
}
