/*
 * JPA entity for a named certificate blob with an optional description, a password mapped through
 * an encrypting custom type, and added and updated times. Setters return the entity so that calls
 * can chain. There is no id setter because the database assigns the id, and added and updated have
 * setters but no getters here.
 */
package com.company.product.services.certificate.core.model;

import com.company.product.services.core.model.Identifiable;

import javax.persistence.Access;
import javax.persistence.AccessType;
import javax.persistence.Basic;
import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.Lob;
import javax.persistence.Table;

import org.hibernate.annotations.Cache;
import org.hibernate.annotations.CacheConcurrencyStrategy;
import org.hibernate.annotations.Type;
import org.joda.time.DateTime;

/**
 * A stored client certificate (PKCS#12 bytes) with the password that opens it.
 */
@Entity
@Table(name = "Certificates")
@Access(AccessType.FIELD)
@Cache(usage = CacheConcurrencyStrategy.READ_WRITE)
public class Certificate implements Identifiable {

    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    @Column(name = "Id")
    private Long id;

    @Basic
    @Column(name = "Name", nullable = false)
    private String name;

    @Basic
    @Column(name = "Description", nullable = true)
    private String description;

    @Basic
    @Column(name = "Password", nullable = true)
    @Type(type = "com.company.product.utils.hibernate.encryption.EncryptedString")
    private String password;

    /**
     * A lazy basic field is only loaded lazily when Hibernate bytecode enhancement is in use;
     * otherwise the bytes load with the row. The length sets the column size when the schema is
     * generated from these mappings.
     */
    @Lob
    @Basic(fetch = FetchType.LAZY)
    @Type(type = "binary")
    @Column(name = "Certificate", nullable = false, length = 1_000_000)
    private byte[] certificate;

    /**
     * Neither time column sets nullable, so both default to nullable and a row may lack either
     * time.
     */
    @Column(name = "Added")
    @Type(type = "com.company.product.utils.hibernate.date.PersistentDateTimeAsMillisLong")
    private DateTime added;

    @Column(name = "Updated")
    @Type(type = "com.company.product.utils.hibernate.date.PersistentDateTimeAsMillisLong")
    private DateTime updated;

    @Override
    public Long getId() {
        return id;
    }

    @Override
    public String getName() {
        return name;
    }

    public Certificate setName(String name) {
        this.name = name;
        return this;
    }

    public String getDescription() {
        return description;
    }

    public Certificate setDescription(String description) {
        this.description = description;
        return this;
    }

    public String getPassword() {
        return password;
    }

    public Certificate setPassword(String password) {
        this.password = password;
        return this;
    }

    /**
     * Returns the stored array itself, so a caller that changes it changes the entity's bytes.
     */
    public byte[] getCertificate() {
        return certificate;
    }

    /**
     * Keeps the caller's array without copying it.
     */
    public Certificate setCertificate(byte[] certificate) {
        this.certificate = certificate;
        return this;
    }

    public Certificate setAdded(DateTime added) {
        this.added = added;
        return this;
    }

    public Certificate setUpdated(DateTime updated) {
        this.updated = updated;
        return this;
    }
}
