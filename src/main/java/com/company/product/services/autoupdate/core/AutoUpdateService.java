/*
 * Keeps one mutable AutoUpdateState guarded by its own monitor, so readers and both updateState
 * variants never see a half-changed state. Each update also stores the new state's name in the
 * settings, which the startup handler reads back. The failure reason, progress and transporter
 * counts live only in memory.
 */
package com.company.product.services.autoupdate.core;

import com.company.product.services.authentication.runas.closures.RunAsClosure;
import com.company.product.services.autoupdate.core.dto.AutoUpdateState;
import com.company.product.services.core.annotations.N;
import com.company.product.services.core.progress.ProgressListener;
import com.company.product.services.settings.core.SettingsConstants;
import com.company.product.services.settings.core.SettingsService;
import com.company.product.services.util.logging.Alerter;
import com.company.product.utils.OsUtils;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Service;

/**
 * Holds the state of the product update (download, product update, transporter update) and keeps
 * its name in the setting {@value SettingsConstants#SYSTEM_AUTO_UPDATE_STATE}, so that an update
 * cut off by a restart is noticed.
 */
@Service
public class AutoUpdateService {

    @Autowired
    @Qualifier("SettingsService")
    private SettingsService settingsService;

    @Autowired
    @Qualifier("AlerterMain")
    private Alerter alerter;

    /**
     * Serves as the lock, and is final so that all threads synchronize on the same object.
     */
    private final AutoUpdateState state = new AutoUpdateState();

    /**
     * Returns a copy made under the lock, so the caller can read it without locking while later
     * updates go on.
     */
    public AutoUpdateState getStateCopy() {
        synchronized (state) {
            return new AutoUpdateState(state);
        }
    }

    public boolean isAutoUpdateRunning() {
        synchronized (state) {
            return state.getState().isRunning();
        }
    }

    /**
     * The updater runs on Linux and Windows.
     */
    public boolean isSupportCurrentOS() {
        return OsUtils.isLinux() || OsUtils.isWindows();
    }

    public void updateState(AutoUpdateState.STATE newState, @N String failureReason, @N ProgressListener progressListener) {
        synchronized (state) {
            // This variant leaves the execution id and the transporter counts as they were.
            state.setState(newState).setFailureReason(failureReason).setProgressListener(progressListener);
        }
        // Called outside the lock, so the settings write does not hold up readers.
        persist(newState);
    }

    public void updateState(AutoUpdateState.STATE newState, @N String failureReason, @N ProgressListener progressListener,
                            @N Long executionId, @N Integer transporterUpdatedCount, @N Integer transporterTotal) {
        synchronized (state) {
            state.setState(newState).setFailureReason(failureReason).setProgressListener(progressListener)
                 .setExecutionId(executionId).setTransporterUpdatedCount(transporterUpdatedCount).setTransporterTotal(transporterTotal);
        }
        persist(newState);
    }

    private void persist(AutoUpdateState.STATE newState) {
        // The write runs as the master system account through RunAsClosure. The NoException call
        // is what lets updateState declare no exception.
        new RunAsClosure() {
            @Override
            public <T> T execute() throws Exception {
                settingsService.setValue(SettingsConstants.SYSTEM_AUTO_UPDATE_STATE, newState.name());
                return null;
            }
        }.runAsMasterSystemNoException();
    }
}
