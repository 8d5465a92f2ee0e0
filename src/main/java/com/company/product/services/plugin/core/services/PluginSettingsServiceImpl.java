/*
 * Answers plugin settings queries by reading named system settings from the core SettingsService
 * inside RunAsService. Timeout and snapshot settings are read under the account passed at
 * construction, while the pre-shared-key and certificate-trust settings are always read as the
 * master system account. When the constructor flag to ignore certificate validation is set, all
 * three certificate-trust checks return true without reading any setting. Each getter writes its
 * value into a one-element array from inside the lambda, because captured locals must be
 * effectively final, and returns whatever the array holds afterward.
 */
package com.company.product.services.plugin.core.services;

import com.company.product.api.plugin.factory.services.SettingsService;
import com.company.product.services.authentication.model.AccountInfo;
import com.company.product.services.authentication.runas.BasicAccountInfo;
import com.company.product.services.authentication.runas.RunAsService;

public class PluginSettingsServiceImpl implements SettingsService {

    private com.company.product.services.settings.core.SettingsService settingsService;
    private RunAsService runAsService;
    private AccountInfo accountInfo;// leave to null if no runAs and to enforce runAs provide the info
    /**
     * Only the three certificate-trust getters consult this flag.
     */
    private boolean isIgnoredCertificateValidation;

    public PluginSettingsServiceImpl(com.company.product.services.settings.core.SettingsService settingsService,
                                    RunAsService runAsService, AccountInfo accountInfo, boolean isIgnoredCertificateValidation) {
        this.settingsService = settingsService;
        this.runAsService = runAsService;
        this.accountInfo = accountInfo;
        this.isIgnoredCertificateValidation = isIgnoredCertificateValidation;
    }

    @Override
    public Integer getInitEndpointTimeout() {
        Integer[] result = new Integer[1];
        // The Integer array starts null, so null is returned if the lambda never assigns or the
        // setting yields null.
        runAsService.runAsNoException(() -> result[0] = settingsService.getIntegerValue("system.repository.refresh.timeout.seconds"), accountInfo);
        return result[0];
    }

    @Override
    public boolean isPresharedKeyEnabled() {
        // Seeded with false, so the method returns false rather than unboxing null if the lambda
        // never assigns.
        Boolean[] result = {false};
        runAsService.runAsNoException(() -> result[0] = settingsService.getBooleanValue("system.transporter.enforce.usage.of.preshared.key", false), BasicAccountInfo.createMasterSystem());
        return result[0];
    }

    @Override
    public boolean isTrustExpiredSelfSignedCertEnabled() {
        // Short-circuits before any settings read or run-as call.
        if (isIgnoredCertificateValidation) {
            return true;
        }
        Boolean[] result = {false};
        // True is passed to getBooleanValue, but the array seed of false is what comes back if the
        // lambda never assigns.
        runAsService.runAsNoException(() -> result[0] = settingsService.getBooleanValue("system.transporter.trust.certificate.expired", true), BasicAccountInfo.createMasterSystem());
        return result[0];
    }

    @Override
    public boolean isTrustNotYetValidSelfSignedCertEnabled() {
        if (isIgnoredCertificateValidation) {
            return true;
        }
        Boolean[] result = {false};
        runAsService.runAsNoException(() -> result[0] = settingsService.getBooleanValue("system.transporter.trust.certificate.not.yet.valid", true), BasicAccountInfo.createMasterSystem());
        return result[0];
    }

    @Override
    public boolean isAcceptAllTransporterCertificate() {
        if (isIgnoredCertificateValidation) {
            return true;
        }
        Boolean[] result = {false};
        runAsService.runAsNoException(() -> result[0] = settingsService.getBooleanValue("system.transporter.accept.all.transporter.certificate", true), BasicAccountInfo.createMasterSystem());
        return result[0];
    }

    @Override
    public boolean isForceNormalSnapshotOnQuiescedFailure() {
        // This array starts null, so the return unboxes whatever was stored. If nothing was
        // stored, unboxing throws NullPointerException.
        Boolean[] result = new Boolean[1];
        runAsService.runAsNoException(() -> result[0] = settingsService.getBooleanValue("system.job.force.normal.snapshot.on.quiesced.failure", false), accountInfo);
        return result[0];
    }

    @Override
    public int getTransporterMinConnectTimeout() {
        // The int array starts at 0, so 0 is returned if the lambda never assigns.
        int[] result = new int[1];
        runAsService.runAsNoException(() -> result[0] = settingsService.getIntegerValue("system.transporter.min.connect.timeout.seconds"), accountInfo);
        return result[0];
    }

    @Override
    public int getTransporterMinWriteTimeout() {
        int[] result = new int[1];
        runAsService.runAsNoException(() -> result[0] = settingsService.getIntegerValue("system.transporter.min.write.timeout.seconds"), accountInfo);
        return result[0];
    }

    @Override
    public int getTransporterMinIdleTimeout() {
        int[] result = new int[1];
        runAsService.runAsNoException(() -> result[0] = settingsService.getIntegerValue("system.transporter.min.idle.timeout.seconds"), accountInfo);
        return result[0];
    }

    @Override
    public Integer getVmwareApiTaskTimeOut() {
        // Same shape as getInitEndpointTimeout: null can still be returned.
        Integer[] result = new Integer[1];
        runAsService.runAsNoException(() -> result[0] = settingsService.getIntegerValue("system.vmware.api.task.client.timeout"), accountInfo);
        return result[0];
    }

}
