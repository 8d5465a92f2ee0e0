/*
 * Carries the result of prolonging a recovery session: whether the session exists and, when built
 * with the full constructor, its state, the last download operation id, whether downloads are
 * active, and a map from string keys to application types. Every field is set only by a
 * constructor and read back through getters.
 */
package com.company.product.services.flr.core.call;

import com.company.product.services.flr.FlrConstants;
import com.company.product.services.flr.core.model.AbstractSessionContext;

import java.util.Map;

/**
 * Class contains response parameters for recovery session prolong operation.
 *
 */
public class ProlongResponse {

    private boolean exists;

    private AbstractSessionContext.RECOVERY_SESSION_STATE state;

    private String lastDownloadOperationId;

    private boolean activeDownloads;

    private Map<String, FlrConstants.APP_TYPE> olrSessionInfo;

    /**
     * Used when only existence is known; state, the operation id and the map stay null and
     * activeDownloads stays false.
     */
    public ProlongResponse(boolean exists) {
        this.exists = exists;
    }

    public ProlongResponse(boolean exists, AbstractSessionContext.RECOVERY_SESSION_STATE state, String lastDownloadOperationId,
                           boolean activeDownloads, Map<String, FlrConstants.APP_TYPE> olrSessionInfo) {
        this.exists = exists;
        this.state = state;
        this.lastDownloadOperationId = lastDownloadOperationId;
        this.activeDownloads = activeDownloads;
        this.olrSessionInfo = olrSessionInfo;
    }

    public Map<String, FlrConstants.APP_TYPE> getOlrSessionInfo() {
        return olrSessionInfo;
    }

    public boolean isExists() {
        return exists;
    }

    public AbstractSessionContext.RECOVERY_SESSION_STATE getState() {
        return state;
    }

    public String getLastDownloadOperationId() {
        return lastDownloadOperationId;
    }

    public boolean isActiveDownloads() {
        return activeDownloads;
    }
}
