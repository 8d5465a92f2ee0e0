/*
 * JPA entity for one row of ScanServers. It holds a name, platform, host, credential type, either
 * a stored credential id or an inline username and password, a load factor, and added and updated
 * timestamps. Hibernate reads and writes the fields directly (field access) and keeps entries in a
 * read-write second-level cache. Setters return this so a server can be built by chaining, and
 * toString lists every field except the password.
 */
package com.company.product.services.scanserver.core.model;

import com.company.product.constants.CommonConstants;
import com.company.product.services.core.model.Identifiable;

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
import org.joda.time.DateTime;

@Entity
@Table(name = "ScanServers")
@Access(AccessType.FIELD)
@Cache(usage = CacheConcurrencyStrategy.READ_WRITE)
public class ScanServer implements Identifiable {

    /**
     * Holds the name of the credentialId field, for places that refer to that property by name.
     */
    public static final String COLUMN_CREDENTIAL_ID = "credentialId";

    /**
     * Assigned by the database identity column on insert, so it is null on a new, unsaved
     * instance.
     */
    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    @Column(name = "Id")
    private Long      id;

    @Basic
    @Column(name = "Name", nullable = false)
    private String    name;

    @Basic
    @Column(name = "Platform", nullable = false)
    private CommonConstants.PLATFORM platform;

    @Basic
    @Column(name = "Host", nullable = false)
    private String    host;

    @Basic
    @Column(name = "Type", nullable = false)
    private CommonConstants.CREDENTIAL_TYPE type;

    /**
     * Nullable, unlike the columns above; username and password are nullable too.
     */
    @Basic
    @Column(name = "CredentialId")
    private Long credentialId;

    @Basic
    @Column(name = "Username")
    private String username;

    /**
     * Converted by the named custom Hibernate type on every read and write. The getter and setter
     * work with the value as held in the entity.
     */
    @Basic
    @Column(name = "Password")
    @Type(type = "com.company.product.utils.hibernate.encryption.EncryptedString")
    private String password;

    /**
     * Required, unlike the credential columns.
     */
    @Basic
    @Column(name = "LoadFactor", nullable = false)
    private Integer   loadFactor;

    /**
     * Both timestamps go through the named custom Hibernate type, and nothing in this class sets
     * them by itself.
     */
    @Column(name = "Added")
    @Type(type = "com.company.product.utils.hibernate.date.PersistentDateTimeAsMillisLong")
    private DateTime  added;

    @Column(name = "Updated")
    @Type(type = "com.company.product.utils.hibernate.date.PersistentDateTimeAsMillisLong")
    private DateTime  updated;

    @Override
    public Long getId() {
        return id;
    }

    @Override
    public String getName() {
        return name;
    }

    /**
     * Leaves out the password, so it does not appear wherever the object is printed.
     */
    @Override
    public String toString() {
        return "ScanServer(" +
                        "id=" + getId() +
                        ", name=" + getName() +
                        ", platform=" + getPlatform() +
                        ", host=" + getHost() +
                        ", type=" + getType() +
                        ", credentialId=" + getCredentialId() +
                        ", username=" + getUsername() +
                        ", loadFactor=" + getLoadFactor() +
                        ", added=" + getAdded() +
                        ", updated=" + getUpdated() +
                        ")";
    }

    public CommonConstants.PLATFORM getPlatform() {
        return platform;
    }

    public String getHost() {
        return host;
    }

    public CommonConstants.CREDENTIAL_TYPE getType() {
        return type;
    }

    public Long getCredentialId() {
        return credentialId;
    }

    public String getUsername() {
        return username;
    }

    public String getPassword() {
        return password;
    }

    public Integer getLoadFactor() {
        return loadFactor;
    }

    public DateTime getAdded() {
        return added;
    }

    public DateTime getUpdated() {
        return updated;
    }

    /**
     * No setter validates its argument, so the not-null columns are enforced only when the entity
     * is persisted.
     */
    public ScanServer setId(Long id) {
        this.id = id;
        return this;
    }

    public ScanServer setName(String name) {
        this.name = name;
        return this;
    }

    public ScanServer setPlatform(CommonConstants.PLATFORM platform) {
        this.platform = platform;
        return this;
    }

    public ScanServer setHost(String host) {
        this.host = host;
        return this;
    }

    public ScanServer setType(CommonConstants.CREDENTIAL_TYPE type) {
        this.type = type;
        return this;
    }

    public ScanServer setCredentialId(Long credentialId) {
        this.credentialId = credentialId;
        return this;
    }

    public ScanServer setUsername(String username) {
        this.username = username;
        return this;
    }

    public ScanServer setPassword(String password) {
        this.password = password;
        return this;
    }

    public ScanServer setLoadFactor(Integer loadFactor) {
        this.loadFactor = loadFactor;
        return this;
    }

    public ScanServer setAdded(DateTime added) {
        this.added = added;
        return this;
    }

    public ScanServer setUpdated(DateTime updated) {
        this.updated = updated;
        return this;
    }
}
