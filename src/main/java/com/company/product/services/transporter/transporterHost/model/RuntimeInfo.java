/*
 * Persists one remote node's runtime record as a JPA entity. The record holds identity strings, a
 * password and a key that each keep a previous copy, a certificate decision and validity window,
 * version and OS text, and many boolean capability flags. The edit methods share the
 * key/keyPrevious and password/passwordPrevious pairs, so call order matters: areCriticalChanges
 * only reports a key change until applyEditChanges makes the pair equal, and rollbackEditChanges
 * restores from the same pair. cloneInstance and updateItem both copy values through the private
 * update method, and getSupportedHvTypes derives a list from the flags.
 */
package com.company.product.services.transporter.transporterHost.model;

import com.company.product.api.plugin.factory.services.rendering.GlobalRenderingService;
import com.company.product.constants.CommonConstants;
import com.company.product.services.core.model.Identifiable;
import com.company.product.services.deploy.core.DeployUtils;
import com.company.product.services.multitenancy.core.integration.CanAssignToTenant;
import com.nakivo.nbr.controller.utils.HashUtils;

import java.util.ArrayList;
import java.util.List;

import javax.persistence.Access;
import javax.persistence.AccessType;
import javax.persistence.Basic;
import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.Table;

import org.apache.commons.lang3.ObjectUtils;
import org.hibernate.annotations.Cache;
import org.hibernate.annotations.CacheConcurrencyStrategy;
import org.hibernate.annotations.Type;
import org.joda.time.DateTime;

/**
 * Queries must use the entity name RnRuntimeInfo, while rows live in RemoteNodesRuntimeInfo. Field
 * access means the mapping comes from the fields, so derived getters such as getBiosRawUuid or
 * getSupportedHvTypes add no columns. Cached instances use Hibernate's READ_WRITE second-level
 * cache strategy.
 */
@Entity(name = "RnRuntimeInfo")
@Table(name = "RemoteNodesRuntimeInfo")
@Access(value = AccessType.FIELD)
@Cache(usage = CacheConcurrencyStrategy.READ_WRITE)
public class RuntimeInfo implements Identifiable, CanAssignToTenant {

    /**
     * The database identity column fills this value on insert, so it is null on new and cloned
     * instances until they are persisted.
     */
    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    @Column(name = "Id")
    private Long id;

    /**
     * The unique constraint makes the database reject a second row with the same non-null uuid
     * when the session flushes.
     */
    @Basic
    @Column(name = "Uuid", unique = true, nullable = true, columnDefinition = "VARCHAR(4096) DEFAULT ''")
    private String uuid;
    /**
     * The fingerprint is kept as text, and getFingerprintInBytes decodes it on demand.
     */
    @Basic
    @Column(name = "Fingerprint", nullable = true, columnDefinition = "VARCHAR(4096) DEFAULT ''")
    private String fingerprint;
    /**
     * Reads and writes go through the custom EncryptedString Hibernate type rather than being
     * stored as a plain column value.
     */
    @Basic
    @Column(name = "Password", nullable = true)
    @Type(type = "com.company.product.utils.hibernate.encryption.EncryptedString")
    private String password;
    /**
     * Holds the password snapshot taken by applyEditChanges, which rollbackEditChanges restores.
     */
    @Basic
    @Column(name = "PasswordPrevious", nullable = true)
    @Type(type = "com.company.product.utils.hibernate.encryption.EncryptedString")
    private String passwordPrevious;
    /**
     * Holds the key as a hex string that getKeyInBytes decodes, and areCriticalChanges compares it
     * with keyPrevious.
     */
    @Basic
    @Column(name = "Key", nullable = true)
    @Type(type = "com.company.product.utils.hibernate.encryption.EncryptedString")
    private String key;
    /**
     * Holds the key snapshot taken by applyEditChanges; areCriticalChanges reports a change
     * whenever it differs from key.
     */
    @Basic
    @Column(name = "KeyPrevious", nullable = true)
    @Type(type = "com.company.product.utils.hibernate.encryption.EncryptedString")
    private String keyPrevious;

    @Basic
    @Column(name = "Certificate", nullable = true)
    private CERTIFICATE_STATUS certificate;
    /**
     * The same value is exposed by getBiosUuid and getBiosRawUuid, and update copies it through
     * getBiosRawUuid.
     */
    @Basic
    @Column(name = "BiosUuid", nullable = true)
    private String biosUuid;
    @Basic
    @Column(name = "Version", nullable = true)
    private String version;
    @Basic
    @Column(name = "Os", nullable = true)
    private String os;
    
    /**
     * The capability flags are primitive booleans in NOT NULL columns, so a new instance starts
     * with every flag false until a setter or update changes it.
     */
    @Basic
    @Column(name = "VmwarevSphereSupport", nullable = false)
    private boolean vmwarevSphereSupport;
    @Basic
    @Column(name = "VmwarevSpherePre55Support", nullable = false)
    private boolean vmwarevSpherePre55Support;
    @Basic
    @Column(name = "MsHypervSupport", nullable = false)
    private boolean msHypervSupport;
    @Basic
    @Column(name = "NutanixSupport", nullable = false)
    private boolean nutanixSupport;
    @Basic
    @Column(name = "AwsEc2Support", nullable = false)
    private boolean awsEc2Support;

    @Basic
    @Column(name = "RepositoryManagementSupport", nullable = false)
    private boolean repositoryManagementSupport;
    @Basic
    @Column(name = "CifsShareSupport", nullable = false)
    private boolean cifsShareSupport;
    @Basic
    @Column(name = "NfsShareSupport", nullable = false)
    private boolean nfsShareSupport;
    @Basic
    @Column(name = "RepositoryEncryptionSupport", nullable = false)
    private boolean repositoryEncryptionSupport;
    @Basic
    @Column(name = "AwsS3Support", nullable = false)
    private boolean awsS3Support;
    @Basic
    @Column(name = "HpeStoreOnceCatalystSupport", nullable = false)
    private boolean hpeStoreOnceCatalystSupport;

    @Basic
    @Column(name = "WindowsGuestsRecoverySupport", nullable = false)
    private boolean windowsGuestsRecoverySupport;
    @Basic
    @Column(name = "LinuxGuestsRecoverySupport", nullable = false)
    private boolean linuxGuestsRecoverySupport;
    @Basic
    @Column(name = "FlashVmBootSupport", nullable = false)
    private boolean flashVmBootSupport;

    @Basic
    @Column(name = "SaaSRepositorySupport", nullable = false)
    private boolean saaSRepositorySupport;
    @Basic
    @Column(name = "OlrSupport", nullable = false)
    private boolean olrSupport;
    @Basic
    @Column(name = "AzureBlobSupport", nullable = false)
    private boolean azureBlobSupport;

    /**
     * The tenant value is set by cloneInstance or its setter; update does not copy it, so
     * updateItem keeps the receiving row's tenant.
     */
    @Basic
    @Column(name = "MasterTenantVid")
    private String masterTenantVid;

    @Basic
    @Column(name = "DirectConnectSupport", nullable = false)
    private boolean directConnectSupport;
    
    /**
     * The field keeps the "is" prefix, so its accessors are isFreeBsd() and setFreeBsd(boolean).
     */
    @Basic
    @Column(name = "IsFreeBsd", nullable = false)
    private boolean isFreeBsd;

    @Basic
    @Column(name = "ExecuteCommandSupport", nullable = false)
    private boolean executeCommandSupport;
    
	@Column(name = "NotBefore", nullable = true)
    @Type(type = "com.company.product.utils.hibernate.date.PersistentDateTimeAsMillisLong")
    private DateTime notBefore;
    @Column(name = "NotAfter", nullable = true)
    @Type(type = "com.company.product.utils.hibernate.date.PersistentDateTimeAsMillisLong")
    private DateTime notAfter;

    @Basic
    @Column(name = "JournalServiceSupport", nullable = false)
    private boolean journalServiceSupport;


    /**
     * Stored by ordinal, so reordering or inserting constants would change the meaning of rows
     * that already exist.
     */
    public static enum CERTIFICATE_STATUS {
        REJECTED, ACCEPTED
    }

    /////////////////////////////////////////////////////////
    /////////////////////// COMMON //////////////////////////
    /////////////////////////////////////////////////////////
    @Override
    public String getName() {
        // Always returns null, so this entity gives callers of the interface no display name.
        return null;
    }

    public String getBiosRawUuid(){
        return this.biosUuid;
    }

    public byte[] getKeyInBytes(){
        // Decodes the stored hex key string into raw bytes each time it is called; nothing is
        // cached.
        return DeployUtils.decodeHex(this.key);
    }

    public byte[] getFingerprintInBytes(){
        // A null fingerprint returns null without calling the decoder, so callers must handle a
        // null array.
        return this.fingerprint != null ? HashUtils.decodeFingerprint(this.fingerprint) : null;
    }

    public List<CommonConstants.HvType> getSupportedHvTypes() {
        // The initial capacity of 1 is only a hint; the list grows as entries are added, and
        // entries appear in the order the checks run below.
        List<CommonConstants.HvType> supportedHvTypes = new ArrayList<>(1);

        // One flag adds two types. For example, with only the vSphere and Nutanix flags set, the
        // result is [VMWARE, VCLOUD, NUTANIX, PHYSICAL].
        if (isVmwarevSphereSupport()) {
            supportedHvTypes.add(CommonConstants.HvType.VMWARE);
            supportedHvTypes.add(CommonConstants.HvType.VCLOUD);
        }

        if (isAwsEc2Support()) {
            supportedHvTypes.add(CommonConstants.HvType.AWS);
        }

        if (isMsHypervSupport()) {
            supportedHvTypes.add(CommonConstants.HvType.HYPERV);
        }

        if (isNutanixSupport()) {
            supportedHvTypes.add(CommonConstants.HvType.NUTANIX);
        }
        
        if (isSaaSRepositorySupport()) {
            supportedHvTypes.add(CommonConstants.HvType.OFFICE365);
        }

        // PHYSICAL is added unconditionally and last, so the list is never empty even when every
        // flag is false.
        supportedHvTypes.add(CommonConstants.HvType.PHYSICAL);

        return supportedHvTypes;
    }

    public RuntimeInfo applyEditChanges() {
        // Snapshots the current key and password as the previous values; right after this call,
        // areCriticalChanges returns false.
        this.keyPrevious = this.key;
        this.passwordPrevious = this.password;
        return this;
    }

    public RuntimeInfo rollbackEditChanges() {
        // Restores key and password from the last snapshot. For example, with keyPrevious "a1" and
        // key "b2", the key becomes "a1" again. If no snapshot was taken, both become whatever the
        // previous fields hold, possibly null.
        this.key = this.keyPrevious;
        this.password = this.passwordPrevious;
        return this;
    }

    public boolean areCriticalChanges() {
        // ObjectUtils.notEqual handles nulls: both null gives false, and exactly one null gives
        // true. Only the key is compared, so a password-only change is not reported as critical.
        return ObjectUtils.notEqual(key, keyPrevious);
    }
    
    public boolean isNasVersion() {
    	// Case-sensitive substring test: "2.1n" returns true, "2.1N" returns false, and a null
    	// version returns false without throwing.
    	return version != null && version.contains("n");
    }

    @Override
    public String getMasterTenantVid() {
        return this.masterTenantVid;
    }

    public RuntimeInfo setMasterTenantVid(String masterTenantVid) {
        this.masterTenantVid = masterTenantVid;
        return this;
    }

    public boolean isWindows(){
        // Lower-casing makes the match case-insensitive, so "Windows Server" and "WINDOWS 10" both
        // return true; a null os returns false.
        return this.os != null && this.os.toLowerCase().contains("windows");
    }

    @Override
    public Identifiable cloneInstance(String masterTenantVid) {
        // Creates a fresh instance carrying the target tenant, then copies values from this one.
        // The id stays null, so persisting the clone inserts a new row instead of overwriting this
        // one.
        RuntimeInfo runtimeInfo = new RuntimeInfo().setMasterTenantVid(masterTenantVid);
        runtimeInfo.update(this);
        return runtimeInfo;
    }

    @Override
    public Identifiable updateItem(Identifiable newItem) {
        // The cast throws ClassCastException if a different Identifiable type is passed. This
        // instance keeps its own id and tenant value.
        update((RuntimeInfo) newItem);
        return this;
    }

    private void update(RuntimeInfo newItem) {
        // Copies values from newItem through chained setters, each of which writes one field and
        // returns this. Key and keyPrevious are copied together, so areCriticalChanges on this
        // instance then gives the same answer as on newItem.
        this.setAwsEc2Support(newItem.isAwsEc2Support())
        				   .setAwsS3Support(newItem.isAwsS3Support())
                           .setBiosUuid(newItem.getBiosRawUuid())
                           .setCifsShareSupport(newItem.isCifsShareSupport())
                           .setFingerprint(newItem.getFingerprint())
                           .setNotBefore(newItem.getNotBefore())
                           .setNotAfter(newItem.getNotAfter())
                           .setFlashVmBootSupport(newItem.isFlashVmBootSupport())
                           .setHpeStoreOnceCatalystSupport(newItem.isHpeStoreOnceCatalystSupport())
                           .setPassword(newItem.getPassword())
                           .setKey(newItem.getKey())
                           .setKeyPrevious(newItem.getKeyPrevious())
                           .setLinuxGuestsRecoverySupport(newItem.isLinuxGuestsRecoverySupport())
                           .setMsHypervSupport(newItem.isMsHypervSupport())
                           .setNfsShareSupport(newItem.isNfsShareSupport())
		                   .setNutanixSupport(newItem.isNutanixSupport())
		                   .setOlrSupport(newItem.isOlrSupport())
		                   .setAzureBlobSupport(newItem.isAzureBlobSupport())
		                   .setOs(newItem.getOs())
		                   .setRepositoryEncryptionSupport(newItem.isRepositoryEncryptionSupport())
		                   .setRepositoryManagementSupport(newItem.isRepositoryManagementSupport())
		                   .setSaaSRepositorySupport(newItem.isSaaSRepositorySupport())
		                   .setUuid(newItem.getUuid())
		                   .setVersion(newItem.getVersion())
		                   .setVmwarevSpherePre55Support(newItem.isVmwarevSpherePre55Support())
		                   .setVmwarevSphereSupport(newItem.isVmwarevSphereSupport())
		                   .setWindowsGuestsRecoverySupport(newItem.isWindowsGuestsRecoverySupport())
		                   .setDirectConnectSupport(newItem.isDirectConnectSupport())
		                   .setJournalServiceSupport(newItem.isJournalServiceSupport())
                           .setFreeBsd(newItem.isFreeBsd())
                           .setExecuteCommandSupport(newItem.isExecuteCommandSupport());
    }


    /////////////////////////////////////////////////////////
    //////////////////////// TO STRING //////////////////////
    /////////////////////////////////////////////////////////
    @Override
    public String toString() {
        // The password, key and keyPrevious are passed through the rendering service's password
        // method instead of being concatenated raw; every other field is printed as stored.
        return "RuntimeInfo{" +
                "id=" + id +
                ", uuid='" + uuid + '\'' +
                ", fingerprint='" + fingerprint + '\'' +
                ", notBefore='" + notBefore + '\'' +
                ", notAfter='" + notAfter + '\'' +
                ", password=[" + GlobalRenderingService.obfuscatePassword(password) + ']' +
                ", key=[" + GlobalRenderingService.obfuscatePassword(key) + ']' +
                ", keyPrevious=[" + GlobalRenderingService.obfuscatePassword(keyPrevious) + ']' +
                ", biosUuid='" + biosUuid + '\'' +
                ", certificate='" + certificate + '\'' +
                ", version='" + version + '\'' +
                ", os='" + os + '\'' +
                ", vmwarevSphereSupport=" + vmwarevSphereSupport +
                ", vmwarevSpherePre55Support=" + vmwarevSpherePre55Support +
                ", msHypervSupport=" + msHypervSupport +
                ", nutanixSupport=" + nutanixSupport +
                ", awsEc2Support=" + awsEc2Support +
                ", repositoryManagementSupport=" + repositoryManagementSupport +
                ", cifsShareSupport=" + cifsShareSupport +
                ", nfsShareSupport=" + nfsShareSupport +
                ", repositoryEncryptionSupport=" + repositoryEncryptionSupport +
                ", awsS3Support=" + awsS3Support +
                ", hpeStoreOnceCatalystSupport=" + hpeStoreOnceCatalystSupport +
                ", windowsGuestsRecoverySupport=" + windowsGuestsRecoverySupport +
                ", linuxGuestsRecoverySupport=" + linuxGuestsRecoverySupport +
                ", flashVmBootSupport=" + flashVmBootSupport +
                ", saaSRepositorySupport=" + saaSRepositorySupport +
                ", olrSupport=" + olrSupport +
                ", azureBlobSupport=" + azureBlobSupport +
                ", masterTenantVid='" + masterTenantVid + '\'' +
                ", directConnectSupport='" + directConnectSupport + '\'' +
                ", journalServiceSupport='" + journalServiceSupport + '\'' +
                ", isFreeBsd='" + isFreeBsd + '\'' +
                ", executeCommandSupport='" + executeCommandSupport + '\'' + 
                '}';
    }

    ///////////////////////////////////////////////////////////////
    ////////////////// GETTERS AND SETTERS BELOW //////////////////
    ///////////////////////////////////////////////////////////////
    @Override
    public Long getId() {
        return id;
    }

    @Override
    public String getUuid() {
        return uuid;
    }

    public String getFingerprint() {
        return fingerprint;
    }

    public String getPassword() {
        return password;
    }

    public String getPasswordPrevious() {
        return passwordPrevious;
    }

    public String getKey() {
        return key;
    }

    public String getKeyPrevious() {
        return keyPrevious;
    }

    public CERTIFICATE_STATUS getCertificate() {
        return certificate;
    }

    /**
     * Returns the same field as getBiosRawUuid; the two are interchangeable here.
     */
    public String getBiosUuid() {
        return biosUuid;
    }

    public String getVersion() {
        return version;
    }

    public String getOs() {
        return os;
    }

    public boolean isVmwarevSphereSupport() {
        return vmwarevSphereSupport;
    }

    public boolean isVmwarevSpherePre55Support() {
        return vmwarevSpherePre55Support;
    }

    public boolean isMsHypervSupport() {
        return msHypervSupport;
    }

    public boolean isNutanixSupport() {
        return nutanixSupport;
    }

    public boolean isAwsEc2Support() {
        return awsEc2Support;
    }

	/**
	 * Plain accessor; the flag is false unless a setter or update set it.
	 */
	public boolean isRepositoryManagementSupport() {
		return repositoryManagementSupport;
	}

    public boolean isCifsShareSupport() {
        return cifsShareSupport;
    }

    public boolean isNfsShareSupport() {
        return nfsShareSupport;
    }

    public boolean isRepositoryEncryptionSupport() {
        return repositoryEncryptionSupport;
    }

    public boolean isAwsS3Support() {
        return awsS3Support;
    }

    public boolean isHpeStoreOnceCatalystSupport() {
        return hpeStoreOnceCatalystSupport;
    }

    public boolean isWindowsGuestsRecoverySupport() {
        return windowsGuestsRecoverySupport;
    }

    public boolean isLinuxGuestsRecoverySupport() {
        return linuxGuestsRecoverySupport;
    }

	public boolean isFlashVmBootSupport() {
        return flashVmBootSupport;
    }

    public boolean isSaaSRepositorySupport() {
		return saaSRepositorySupport;
	}

	public boolean isOlrSupport() {
		return olrSupport;
	}
	
	public boolean isAzureBlobSupport() {
		return azureBlobSupport;
	}
	
    public boolean isDirectConnectSupport() {
        return directConnectSupport;
    }

    /**
     * Returns the isFreeBsd field; with the primitive type, rows missing an explicit value still
     * read false on new instances.
     */
    public boolean isFreeBsd() {
        return isFreeBsd;
    }
    public boolean isExecuteCommandSupport() {
        return executeCommandSupport;
    }

	/**
	 * May be null, because the column is nullable and update copies a null from its source.
	 */
	public DateTime getNotBefore() {
		return notBefore;
	}

	/**
	 * May be null, for the same reason as getNotBefore; no ordering against notBefore is checked
	 * here.
	 */
	public DateTime getNotAfter() {
		return notAfter;
	}

    public boolean isJournalServiceSupport() {
        return journalServiceSupport;
    }

    /**
     * Each setter returns this so calls can be chained, as update and cloneInstance do.
     */
    public RuntimeInfo setId(Long id) {
        this.id = id;
        return this;
    }

    public RuntimeInfo setUuid(String uuid) {
        this.uuid = uuid;
        return this;
    }

    /**
     * Changing the fingerprint affects what getFingerprintInBytes decodes on its next call.
     */
    public RuntimeInfo setFingerprint(String fingerprint) {
        this.fingerprint = fingerprint;
        return this;
    }

    /**
     * Setting the password directly does not touch passwordPrevious; call applyEditChanges to make
     * it the snapshot.
     */
    public RuntimeInfo setPassword(String password) {
        this.password = password;
        return this;
    }

    public RuntimeInfo setPasswordPrevious(String passwordPrevious) {
        this.passwordPrevious = passwordPrevious;
        return this;
    }

    /**
     * After a new key is set, areCriticalChanges returns true until applyEditChanges copies it
     * into keyPrevious.
     */
    public RuntimeInfo setKey(String key) {
        this.key = key;
        return this;
    }

    /**
     * Overwriting the snapshot directly changes both what rollbackEditChanges restores and what
     * areCriticalChanges compares against.
     */
    public RuntimeInfo setKeyPrevious(String keyPrevious) {
        this.keyPrevious = keyPrevious;
        return this;
    }

    /**
     * The choice of constant decides the ordinal written to the Certificate column.
     */
    public RuntimeInfo setCertificate(CERTIFICATE_STATUS certificate) {
        this.certificate = certificate;
        return this;
    }

    public RuntimeInfo setBiosUuid(String biosUuid) {
        this.biosUuid = biosUuid;
        return this;
    }

    public RuntimeInfo setVersion(String version) {
        this.version = version;
        return this;
    }

    public RuntimeInfo setOs(String os) {
        this.os = os;
        return this;
    }

    /**
     * When this flag is true, getSupportedHvTypes contributes two entries.
     */
    public RuntimeInfo setVmwarevSphereSupport(boolean vmwarevSphereSupport) {
        this.vmwarevSphereSupport = vmwarevSphereSupport;
        return this;
    }

    public RuntimeInfo setVmwarevSpherePre55Support(boolean vmwarevSpherePre55Support) {
        this.vmwarevSpherePre55Support = vmwarevSpherePre55Support;
        return this;
    }

    public RuntimeInfo setMsHypervSupport(boolean msHypervSupport) {
        this.msHypervSupport = msHypervSupport;
        return this;
    }

    public RuntimeInfo setNutanixSupport(boolean nutanixSupport) {
        this.nutanixSupport = nutanixSupport;
        return this;
    }

    public RuntimeInfo setAwsEc2Support(boolean awsEc2Support) {
        this.awsEc2Support = awsEc2Support;
        return this;
    }

	public RuntimeInfo setRepositoryManagementSupport(boolean repositoryManagementSupport) {
		this.repositoryManagementSupport = repositoryManagementSupport;
		return this;
	}

    public RuntimeInfo setCifsShareSupport(boolean cifsShareSupport) {
        this.cifsShareSupport = cifsShareSupport;
        return this;
    }

    public RuntimeInfo setNfsShareSupport(boolean nfsShareSupport) {
        this.nfsShareSupport = nfsShareSupport;
        return this;
    }

    public RuntimeInfo setRepositoryEncryptionSupport(boolean repositoryEncryptionSupport) {
        this.repositoryEncryptionSupport = repositoryEncryptionSupport;
        return this;
    }

    public RuntimeInfo setAwsS3Support(boolean awsS3Support) {
        this.awsS3Support = awsS3Support;
        return this;
    }

    public RuntimeInfo setHpeStoreOnceCatalystSupport(boolean hpeStoreOnceCatalystSupport) {
        this.hpeStoreOnceCatalystSupport = hpeStoreOnceCatalystSupport;
        return this;
    }

    public RuntimeInfo setWindowsGuestsRecoverySupport(boolean windowsGuestsRecoverySupport) {
        this.windowsGuestsRecoverySupport = windowsGuestsRecoverySupport;
        return this;
    }

    public RuntimeInfo setLinuxGuestsRecoverySupport(boolean linuxGuestsRecoverySupport) {
        this.linuxGuestsRecoverySupport = linuxGuestsRecoverySupport;
        return this;
    }

    public RuntimeInfo setFlashVmBootSupport(boolean flashVmBootSupport) {
        this.flashVmBootSupport = flashVmBootSupport;
        return this;
    }

    /**
     * When this flag is true, getSupportedHvTypes adds an OFFICE365 entry.
     */
    public RuntimeInfo setSaaSRepositorySupport(boolean saaSRepositorySupport) {
		this.saaSRepositorySupport = saaSRepositorySupport;
		return this;
	}

	public RuntimeInfo setOlrSupport(boolean olrSupport) {
		this.olrSupport = olrSupport;
		return this;
	}

	public RuntimeInfo setAzureBlobSupport(boolean azureBlobSupport) {
		this.azureBlobSupport = azureBlobSupport;
		return this;
	}

	public RuntimeInfo setDirectConnectSupport(boolean directConnectSupport) {
		this.directConnectSupport = directConnectSupport;
		return this;
	}

	/**
	 * The parameter shadows the field, so this.isFreeBsd is needed to assign to the field.
	 */
	public RuntimeInfo setFreeBsd(boolean isFreeBsd) {
        this.isFreeBsd = isFreeBsd;
        return this;
	}

	public RuntimeInfo setExecuteCommandSupport(boolean executeCommandSupport) {
        this.executeCommandSupport = executeCommandSupport;
        return this;
	}

	/**
	 * The value is stored as given; the persisted form is the epoch-millisecond long produced by
	 * the custom type.
	 */
	public RuntimeInfo setNotBefore(DateTime notBefore) {
		this.notBefore = notBefore;
		return this;
	}

	public RuntimeInfo setNotAfter(DateTime notAfter) {
		this.notAfter = notAfter;
		return this;
	}

	/**
	 * This flag is copied by update and printed by toString, but getSupportedHvTypes does not read
	 * it.
	 */
	public RuntimeInfo setJournalServiceSupport(boolean journalServiceSupport) {
	    this.journalServiceSupport = journalServiceSupport;
	    return this;
    }
}
