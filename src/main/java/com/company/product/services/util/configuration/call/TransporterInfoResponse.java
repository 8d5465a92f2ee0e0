/*
 * Records what one transporter host of a given TransporterHost.TYPE can do: a validity flag, a set
 * of platform, storage and recovery support flags, and two allow-capability flags. Instances start
 * from the default constructor with every flag false and type null. They are filled through
 * setters that each return this, so a caller can chain them in one expression. Getters only read
 * back stored values, and no method derives one flag from another.
 */
package com.company.product.services.util.configuration.call;

import com.company.product.services.transporter.transporterHost.model.TransporterHost;

public class TransporterInfoResponse {
    
    /**
     * Null until setType is called; nothing else in the class reads it.
     */
    private TransporterHost.TYPE type;
    
    /**
     * Like every boolean field here, false unless set, so an untouched instance reads as not valid
     * and supporting nothing.
     */
    private boolean valid;
    
    /**
     * Kept separate from vmwarevSpherePre55Support, and setting one leaves the other unchanged, so
     * callers that need both must set each.
     */
    private boolean vmwarevSphereSupport;
    
    private boolean vmwarevSpherePre55Support;
    
    private boolean msHypervSupport;
    
    private boolean awsEc2Support;
    
    private boolean nutanixSupport;
    
    /**
     * Distinct from allowRepositoryManagementCapability further down; the two are stored and read
     * independently, and neither setter touches the other.
     */
    private boolean repositoryManagementSupport;
    
    private boolean repositoryEncryptionSupport;
    
    /**
     * cifsShareSupport and nfsShareSupport are separate flags, so a host can report either share
     * type, both or neither.
     */
    private boolean cifsShareSupport;
    
    private boolean nfsShareSupport;
    
    private boolean awsS3Support;
    
    private boolean hpeStoreOnceCatalystSupport;
    
    private boolean windowsGuestsRecoverySupport;
    
    private boolean linuxGuestsRecoverySupport;
    
    private boolean flashVmBootSupport;
    
    /**
     * Independent of repositoryManagementSupport; a true value here neither sets nor requires any
     * other flag.
     */
    private boolean saaSRepositorySupport;

    private boolean olrSupport;

    private boolean azureBlobSupport;    
    
    private boolean directConnectSupport;
    
    /**
     * The two allow-capability flags at the end change only through their own setters and are not
     * derived from the matching support flags.
     */
    private boolean allowRepositoryManagementCapability;
    
    private boolean allowVmwarevSphereCapability;
    
    public boolean isVmwarevSpherePre55Support() {
        return vmwarevSpherePre55Support;
    }
    
    /**
     * Returns this, like every setter in this class, so for example new
     * TransporterInfoResponse().setType(t).setValid(true).setVmwarevSphereSupport(true) yields one
     * instance with those three values set and all others at their defaults.
     */
    public TransporterInfoResponse setVmwarevSpherePre55Support(boolean vmwarevSpherePre55Support) {
        this.vmwarevSpherePre55Support = vmwarevSpherePre55Support;
        return this;
    }
    public TransporterHost.TYPE getType() {
        return type;
    }
    
    public TransporterInfoResponse setType(TransporterHost.TYPE type) {
        this.type = type;
        return this;
    }
    
    public boolean isValid() {
        return valid;
    }
    
    /**
     * Sets only the validity flag; support flags keep whatever values were set before, so a
     * transporter can be marked not valid while still listing support.
     */
    public TransporterInfoResponse setValid(boolean valid) {
        this.valid = valid;
        return this;
    }
    
    public boolean isVmwarevSphereSupport() {
        return vmwarevSphereSupport;
    }
    
    public TransporterInfoResponse setVmwarevSphereSupport(boolean vmwarevSphereSupport) {
        this.vmwarevSphereSupport = vmwarevSphereSupport;
        return this;
    }
    
    public boolean isMsHypervSupport() {
        return msHypervSupport;
    }
    
    public TransporterInfoResponse setMsHypervSupport(boolean msHypervSupport) {
        this.msHypervSupport = msHypervSupport;
        return this;
    }
    
    public boolean isAwsEc2Support() {
        return awsEc2Support;
    }
    
    public TransporterInfoResponse setAwsEc2Support(boolean awsEc2Support) {
        this.awsEc2Support = awsEc2Support;
        return this;
    }
    
    public boolean isRepositoryManagementSupport() {
        return repositoryManagementSupport;
    }
    
    public TransporterInfoResponse setRepositoryManagementSupport(boolean repositoryManagementSupport) {
        this.repositoryManagementSupport = repositoryManagementSupport;
        return this;
    }

    public boolean isWindowsGuestsRecoverySupport() {
        return windowsGuestsRecoverySupport;
    }
    
    public TransporterInfoResponse setWindowsGuestsRecoverySupport(boolean windowsGuestsRecoverySupport) {
        this.windowsGuestsRecoverySupport = windowsGuestsRecoverySupport;
        return this;
    }

    public boolean isLinuxGuestsRecoverySupport() {
        return linuxGuestsRecoverySupport;
    }
    
    public TransporterInfoResponse setLinuxGuestsRecoverySupport(boolean linuxGuestsRecoverySupport) {
        this.linuxGuestsRecoverySupport = linuxGuestsRecoverySupport;
        return this;
    }

    public boolean isFlashVmBootSupport() {
        return flashVmBootSupport;
    }
    
    public TransporterInfoResponse setFlashVmBootSupport(boolean flashVmBootSupport) {
        this.flashVmBootSupport = flashVmBootSupport;
        return this;
    }

    public boolean isRepositoryEncryptionSupport() {
        return repositoryEncryptionSupport;
    }
    
    public TransporterInfoResponse setRepositoryEncryptionSupport(boolean repositoryEncryptionSupport) {
        this.repositoryEncryptionSupport = repositoryEncryptionSupport;
        return this;
    }

    public boolean isCifsShareSupport() {
        return cifsShareSupport;
    }
    
    public TransporterInfoResponse setCifsShareSupport(boolean cifsShareSupport) {
        this.cifsShareSupport = cifsShareSupport;
        return this;
    }

    public boolean isNfsShareSupport() {
        return nfsShareSupport;
    }
    
    public TransporterInfoResponse setNfsShareSupport(boolean nfsShareSupport) {
        this.nfsShareSupport = nfsShareSupport;
        return this;
    }  
    
    public boolean isNutanixSupport() {
        return nutanixSupport;
    }
    
    public TransporterInfoResponse setNutanixSupport(boolean nutanixSupport) {
        this.nutanixSupport = nutanixSupport;
        return this;
    }
    
    public boolean isSaaSRepositorySupport() {
        return saaSRepositorySupport;
    }
    
    public TransporterInfoResponse setSaaSRepositorySupport(boolean saaSRepositorySupport) {
        this.saaSRepositorySupport = saaSRepositorySupport;
        return this;
    }
    
    public boolean isAwsS3Support() {
        return awsS3Support;
    }
    
    public TransporterInfoResponse setAwsS3Support(boolean awsS3Support) {
        this.awsS3Support = awsS3Support;
        return this;
    }
    
    public boolean isHpeStoreOnceCatalystSupport() {
        return hpeStoreOnceCatalystSupport;
    }
    
    public TransporterInfoResponse setHpeStoreOnceCatalystSupport(boolean hpeStoreOnceCatalystSupport) {
        this.hpeStoreOnceCatalystSupport = hpeStoreOnceCatalystSupport;
        return this;
    }

    public boolean isOlrSupport() {
        return olrSupport;
    }

    public TransporterInfoResponse setOlrSupport( boolean olrSupport ) {
        this.olrSupport = olrSupport;
        return this;
    }
    
    public boolean isAzureBlobSupport() {
        return azureBlobSupport;
    }
    
    /**
     * Writes azureBlobSupport, the flag read back by isAzureBlobSupport; callers must use this
     * exact method name to set it.
     */
    public TransporterInfoResponse setAzureBlobupport( boolean azureBlobSupport ) {
        this.azureBlobSupport = azureBlobSupport;
        return this;
    }
    
    public boolean isDirectConnectSupport() {
        return directConnectSupport;
    }
    
    public TransporterInfoResponse setDirectConnectSupport(boolean directConnectSupport) {
        this.directConnectSupport = directConnectSupport;
        return this;
    }
    
    public boolean isAllowRepositoryManagementCapability() {
        return allowRepositoryManagementCapability;
    }
    
    public TransporterInfoResponse setAllowRepositoryManagementCapability(boolean allowRepositoryManagementCapability) {
        this.allowRepositoryManagementCapability = allowRepositoryManagementCapability;
        return this;
    }
    
    public boolean isAllowVmwarevSphereCapability() {
        return allowVmwarevSphereCapability;
    }
    
    /**
     * Like the other setters, it overwrites the earlier value, so calling it twice keeps only the
     * second argument.
     */
    public TransporterInfoResponse setAllowVmwarevSphereCapability(boolean allowVmwarevSphereCapability) {
        this.allowVmwarevSphereCapability = allowVmwarevSphereCapability;
        return this;
    }
}
