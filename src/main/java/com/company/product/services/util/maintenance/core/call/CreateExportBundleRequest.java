/*
 * Mutable parameter object describing how an export bundle is created: sync or async, online flag,
 * progress listener, target kind, mail address and client UTC offset. Each setter returns this, so
 * a request can be built in one chained expression.
 */
package com.company.product.services.util.maintenance.core.call;

import com.company.product.services.core.progress.ProgressListener;

public class CreateExportBundleRequest {

    /**
     * Kind of destination for the created bundle: none, mail or file.
     */
    public enum TARGET {
        NONE, EMAIL, FILE
    }

    /**
     * Primitive flags default to false when their setters are never called.
     */
    private boolean async;

    private boolean online;

    private ProgressListener progressListener;

    private TARGET target;

    private String toEmail;

    /**
     * Boxed, so it stays null unless set, unlike the boolean flags.
     */
    private Integer clientTimeOffsetToUtc;

    public TARGET getTarget() {
        return this.target;
    }

    public CreateExportBundleRequest setTarget(TARGET target) {
        this.target = target;

        return this;
    }

    public String getToEmail() {
        return this.toEmail;
    }

    public CreateExportBundleRequest setToEmail(String toEmail) {
        this.toEmail = toEmail;

        return this;
    }

    public Integer getClientTimeOffsetToUtc() {
        return this.clientTimeOffsetToUtc;
    }

    public CreateExportBundleRequest setClientTimeOffsetToUtc(Integer clientTimeOffsetToUtc) {
        this.clientTimeOffsetToUtc = clientTimeOffsetToUtc;

        return this;
    }

    public boolean isAsync() {
        return this.async;
    }

    public CreateExportBundleRequest setAsync(boolean async) {
        this.async = async;

        return this;
    }

    public boolean isOnline() {
        return this.online;
    }

    public CreateExportBundleRequest setOnline(boolean online) {
        this.online = online;

        return this;
    }

    public ProgressListener getProgressListener() {
        return this.progressListener;
    }

    public CreateExportBundleRequest setProgressListener(ProgressListener progressListener) {
        this.progressListener = progressListener;

        return this;
    }
}
