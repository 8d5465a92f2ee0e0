/*
 * Describes one application sub-session opened under a path: its application type, root path,
 * state, and either an OlrSession or a NasFlrSession handle.
 */
package com.company.product.services.flr.core.model;

import com.company.product.api.plugin.features.nas.model.NasFlrSession;
import com.company.product.api.plugin.features.olr.OlrSession;
import com.company.product.services.flr.FlrConstants;

public class OlrSessionInfo {
    public enum STATE {
        OPENING,
        ACTIVE
    }

    private STATE state;
    private FlrConstants.APP_TYPE type;
    private String path;
    private OlrSession session;
    private NasFlrSession nasFlrSession;

    /**
     * Fills only session, leaving nasFlrSession null; both constructors start in OPENING.
     */
    public OlrSessionInfo(FlrConstants.APP_TYPE type, String path, OlrSession session) {
        this.type = type;
        this.path = path;
        this.session = session;

        this.state = STATE.OPENING;
    }

    /**
     * Fills only nasFlrSession, so getSession returns null for this form.
     */
    public OlrSessionInfo(FlrConstants.APP_TYPE type, String path, NasFlrSession session) {
        this.type = type;
        this.path = path;
        this.nasFlrSession = session;

        this.state = STATE.OPENING;
    }

    /**
     * The only mutable field; returns this so a state change can be chained.
     */
    public OlrSessionInfo setState(STATE state) {
        this.state = state;

        return this;
    }

    public STATE getState() {
        return state;
    }

    public FlrConstants.APP_TYPE getType() {
        return type;
    }

    public String getPath() {
        return path;
    }

    public OlrSession getSession() {
        return session;
    }

    public NasFlrSession getNasSession() {
        return nasFlrSession;
    }
}
