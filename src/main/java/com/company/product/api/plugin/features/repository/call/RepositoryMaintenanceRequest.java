/*
 * Abstract base of the start and resume maintenance requests, holding the repository and the three
 * callbacks that its protected constructor sets. The backup object verification requests also use
 * its nested MaintenanceListener.
 */
package com.company.product.api.plugin.features.repository.call;

import com.company.product.api.plugin.features.repository.model.PluginBackupRepository;
import com.company.product.api.plugin.misc.progress.ProgressListener;
import com.company.product.api.plugin.misc.progress.StopCheckCallback;

import java.util.Map;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;
import lombok.experimental.Accessors;

/**
 * Starts or resumes the maintenance of a whole repository.
 */
@ToString
@Getter
@Setter
@Accessors(chain = true)
public abstract class RepositoryMaintenanceRequest {
    private PluginBackupRepository repository;
    @ToString.Exclude
    private MaintenanceListener maintenanceListener;
    @ToString.Exclude
    private ProgressListener progressListener;
    @ToString.Exclude
    private StopCheckCallback stopCheckCallback;

    protected RepositoryMaintenanceRequest(PluginBackupRepository repository, MaintenanceListener maintenanceListener,
                                           ProgressListener progressListener, StopCheckCallback stopCheckCallback) {
        this.repository = repository;
        this.maintenanceListener = maintenanceListener;
        this.progressListener = progressListener;
        this.stopCheckCallback = stopCheckCallback;
    }

    /**
     * Told the state the maintenance found for savepoints of a backup object; spUuid[i] has
     * state[i].
     */
    public interface MaintenanceListener {

        /**
         * Same names and order as RepositoryConstants.SAVEPOINT_STATE, but a separate type, so
         * moving between the two needs a mapping.
         */
        enum STATE {
            NEUTRAL,
            VERIFIED,
            CORRUPTED
        }

        /**
         * boUuid names the backup object. Both arrays must have the same length for the index
         * pairing to hold.
         */
        void report(String boUuid, String[] spUuid, STATE[] state);

        /**
         * Returns a raw Map, so this interface fixes neither its key type nor its value type.
         */
        Map getNotFoundSavepoints();
    }
}
