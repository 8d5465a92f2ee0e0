/*
 * Flags and the operating system a transporter reports about itself when probed. Every flag is a
 * primitive boolean, so a flag the response never sets reads as false, that is, as not supported.
 */
package com.company.product.api.plugin.features.transporter.model;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;
import lombok.experimental.Accessors;

/**
 * What a transporter can do, as it reports it when probed.
 */
@ToString
@Getter
@Setter
@Accessors(chain = true)
public class CapabilityInfo {
    private boolean directConnectSupport;
    /**
     * LINUX or WINDOWS.
     */
    private String os;
    private boolean executeCommandSupport;
    /**
     * Kept apart from os, so a host can report this flag alongside the os value.
     */
    private boolean freeBsd;
    private boolean vmwarevSphereSupport;
    private boolean vmwarevSpherePre55Support;
    private boolean msHypervSupport;
    private boolean nutanixSupport;
    private boolean awsEc2Support;
    private boolean repositoryManagementSupport;
    private boolean cifsShareSupport;
    private boolean nfsShareSupport;
    private boolean repositoryEncryptionSupport;
    private boolean awsS3Support;
    private boolean hpeStoreOnceCatalystSupport;
    private boolean windowsGuestsRecoverySupport;
    private boolean linuxGuestsRecoverySupport;
    private boolean flashVmBootSupport;
    private boolean saaSRepositorySupport;
    private boolean olrSupport;
    private boolean azureBlobSupport;
}
