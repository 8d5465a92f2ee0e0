/*
 * Persistent two-factor settings for a user, stored in their own table and held in the
 * second-level cache. The secret key, QR code and backup codes are stored through an encrypting
 * column type. Calling setEnabled(false) wipes those fields and the method type, so a disabled
 * record never reports as configured. Setters return this so calls can be chained.
 */
package com.company.product.services.authentication.user.model;

import javax.persistence.Access;
import javax.persistence.AccessType;
import javax.persistence.Basic;
import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.Table;

import org.hibernate.annotations.Cache;
import org.hibernate.annotations.CacheConcurrencyStrategy;
import org.hibernate.annotations.Type;

@Entity
@Table(name = "UserTwoFaInfo")
@Access(AccessType.FIELD)
@Cache(usage = CacheConcurrencyStrategy.READ_WRITE)
public class TwoFaInfo {

    public enum TWO_FA_METHOD_TYPE {
        GOOGLE_AUTHENTICATION, EMAIL
    }

    public enum TWO_FA_EMAIL_STATUS {
        VERIFIED, UN_VERIFIED
    }

    /**
     * Hold the Java field names, for building queries against this entity by property name.
     */
    public static final String ENABLED_FIELD = "enabled";
    public static final String SECRET_KEY_FIELD = "secretKey";

    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    @Column(name = "ID")
    private Long id;

    @Basic
    @Column(name = "Enabled", nullable = false)
    private Boolean enabled;

    @Basic
    @Column(name = "SecretKey")
    @Type(type = "com.company.product.utils.hibernate.encryption.EncryptedString")
    private String secretKey;

    @Basic
    @Column(name = "QrCode")
    @Type(type = "com.company.product.utils.hibernate.encryption.EncryptedString")
    private String qrCode;

    @Basic
    @Column(name = "BackupCodes")
    @Type(type = "com.company.product.utils.hibernate.encryption.EncryptedString")
    private String backupCodes;

    @Basic
    @Column(name = "EmailStatus")
    private TWO_FA_EMAIL_STATUS emailStatus;

    @Basic
    @Column(name = "MethodType")
    private TWO_FA_METHOD_TYPE methodType;

    /**
     * A record counts as configured when it has a non-empty secret key, whatever the enabled value
     * is. After setEnabled(false) the key is null, so this returns false.
     */
    public boolean isTwoFaConfigured() {
        return this.secretKey != null && !this.secretKey.isEmpty();
    }

    public Boolean isEnabled() {
        return this.enabled;
    }

    public Long getId() {
        return id;
    }

    public TwoFaInfo setId(Long id) {
        this.id = id;
        return this;
    }

    public Boolean getEnabled() {
        return enabled;
    }

    /**
     * val must not be null, because the check unboxes it. Passing false clears secretKey, qrCode,
     * backupCodes and methodType, and keeps emailStatus and id. Passing true changes nothing else,
     * so a new secret has to be set separately.
     */
    public TwoFaInfo setEnabled(Boolean val) {
        enabled = val;
        if (!val) {
            resetOnDisabled();
        }
        return this;
    }

    public String getSecretKey() {
        return secretKey;
    }

    public TwoFaInfo setSecretKey(String secretKey) {
        this.secretKey = secretKey;
        return this;
    }

    public String getQrCode() {
        return qrCode;
    }

    public TwoFaInfo setQrCode(String qrCode) {
        this.qrCode = qrCode;
        return this;
    }

    public String getBackupCodes() {
        return backupCodes;
    }

    public TwoFaInfo setBackupCodes(String backupCodes) {
        this.backupCodes = backupCodes;
        return this;
    }

    public TWO_FA_EMAIL_STATUS getEmailStatus() {
        return emailStatus;
    }

    public TwoFaInfo setEmailStatus(TWO_FA_EMAIL_STATUS emailStatus) {
        this.emailStatus = emailStatus;
        return this;
    }

    public TWO_FA_METHOD_TYPE getMethodType() {
        return methodType;
    }

    public TwoFaInfo setMethodType(TWO_FA_METHOD_TYPE methodType) {
        this.methodType = methodType;
        return this;
    }

    /**
     * Goes through the chaining setters, and each returns this, so one expression clears all four
     * fields.
     */
    private void resetOnDisabled() {
        this.setSecretKey(null)
                .setQrCode(null)
                .setBackupCodes(null)
                .setMethodType(null);
    }

    @Override
    public String toString() {
        // Leaves out secretKey, qrCode and backupCodes, so printing or logging the object does not
        // include them.
        return "TwoFaInfo{" +
                "id=" + id +
                ", twoFaEnabled=" + enabled +
                ", emailStatus=" + emailStatus +
                ", methodType=" + methodType +
                '}';
    }
}
