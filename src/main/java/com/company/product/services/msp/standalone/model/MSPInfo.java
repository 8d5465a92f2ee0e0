/*
 * JPA entity for the table MSPs, read and written through its fields and kept in the second-level
 * cache with read-write concurrency. It holds the connection settings (host, port, listening port,
 * login name and password), contact details and two change flags. The proxy module reads uuid,
 * stUuid and the credentials from it to build outgoing requests, and clears and saves the flags
 * after a disconnect. Setters return the instance so they can be chained, which update relies on.
 */
package com.company.product.services.msp.standalone.model;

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

/**
 * MSP information
 */
@Entity
@Table(name = "MSPs")
@Access(AccessType.FIELD)
@Cache(usage = CacheConcurrencyStrategy.READ_WRITE)
public class MSPInfo implements Identifiable {

    /**
     * Assigned by the database identity column on insert; update never copies it, so an updated
     * row keeps its own key.
     */
    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    @Column(name = "Id")
    private Long id;

    @Basic
    @Column(name = "Name", nullable = false)
    private String name;

    /**
     * Sent as the tenant UUID of every outgoing RemoteCall built by the proxy module.
     */
    @Basic
    @Column(name = "Uuid")
    private String uuid;

    /**
     * Sent inside the login request, separately from uuid.
     */
    @Basic
    @Column(name = "StUuid")
    private String stUuid;

    @Basic
    @Column(name = "Host", nullable = false)
    private String host;

    @Basic
    @Column(name = "Port", nullable = false)
    private Integer port;

    @Basic
    @Column(name = "ListeningPort", nullable = false)
    private Integer listeningPort;

    @Basic
    @Column(name = "Username", nullable = false)
    private String username;

    /**
     * Stored through a custom Hibernate type; the getter returns the value held in the entity, and
     * that value is what the login request carries.
     */
    @Basic
    @Column(name = "Password", nullable = false)
    @Type(type = "com.company.product.utils.hibernate.encryption.EncryptedString")
    private String password;

    @Basic
    @Column(name = "ContactEmail")
    private String contactEmail;

    @Basic
    @Column(name = "ContactPhone")
    private String contactPhone;

    @Basic
    @Column(name = "Website")
    private String website;

    /**
     * The disconnect handler unboxes this flag and isUserCredentialChanged in a condition, so both
     * must be non-null when a disconnect is handled there.
     */
    @Basic
    @Column(name = "IsNewSSLCertificateInstalled")
    private Boolean isNewSSLCertificateInstalled;

    @Basic
    @Column(name = "IsUserCredentialChanged")
    private Boolean isUserCredentialChanged;

    /**
     * Copies every column except id from the argument, nulls included, so a partly filled source
     * clears fields here; the change flags are copied too. The argument must be non-null. Returns
     * this for chaining.
     */
    public MSPInfo update(MSPInfo mspInfo) {
        this
            .setName(mspInfo.getName())
            .setUuid(mspInfo.getUuid())
            .setStUuid(mspInfo.getStUuid())
            .setHost(mspInfo.getHost())
            .setPort(mspInfo.getPort())
            .setListeningPort(mspInfo.getListeningPort())
            .setUsername(mspInfo.getUsername())
            .setPassword(mspInfo.getPassword())
            .setContactEmail(mspInfo.getContactEmail())
            .setContactPhone(mspInfo.getContactPhone())
            .setWebsite(mspInfo.getWebsite())
            .setIsUserCredentialChanged(mspInfo.getIsUserCredentialChanged())
            .setIsNewSSLCertificateInstalled(mspInfo.getIsNewSSLCertificateInstalled());
        return this;
    }

    /**
     * Clears both change flags in memory only; the caller must save the entity for the change to
     * reach the database, as the disconnect handler does with gr.save.
     */
    public void resetMSPInfoChanged() {
        setIsUserCredentialChanged(false).setIsNewSSLCertificateInstalled(false);
    }

    // Getters

    @Override
    public Long getId() {
        return id;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public String getUuid() {
        return uuid;
    }

    public String getStUuid() {
        return stUuid;
    }

    public String getHost() {
        return host;
    }

    public Integer getPort() {
        return port;
    }

    public Integer getListeningPort() {
        return listeningPort;
    }

    public String getUsername() {
        return username;
    }

    public String getPassword() {
        return password;
    }

    public String getContactEmail() {
        return contactEmail;
    }

    public String getContactPhone() {
        return contactPhone;
    }

    public String getWebsite() {
        return website;
    }

    public Boolean getIsNewSSLCertificateInstalled() {
        return isNewSSLCertificateInstalled;
    }

    public Boolean getIsUserCredentialChanged() {
        return isUserCredentialChanged;
    }

    // Setters

    public MSPInfo setId(Long id) {
        this.id = id;
        return this;
    }

    public MSPInfo setName(String name) {
        this.name = name;
        return this;
    }

    public MSPInfo setUuid(String uuid) {
        this.uuid = uuid;
        return this;
    }

    public MSPInfo setStUuid(String stUuid) {
        this.stUuid = stUuid;
        return this;
    }

    public MSPInfo setHost(String host) {
        this.host = host;
        return this;
    }

    public MSPInfo setPort(Integer port) {
        this.port = port;
        return this;
    }

    public MSPInfo setListeningPort(Integer listeningPort) {
        this.listeningPort = listeningPort;
        return this;
    }

    public MSPInfo setUsername(String username) {
        this.username = username;
        return this;
    }

    public MSPInfo setPassword(String password) {
        this.password = password;
        return this;
    }

    public MSPInfo setContactEmail(String contactEmail) {
        this.contactEmail = contactEmail;
        return this;
    }

    public MSPInfo setContactPhone(String contactPhone) {
        this.contactPhone = contactPhone;
        return this;
    }

    public MSPInfo setWebsite(String website) {
        this.website = website;
        return this;
    }

    public MSPInfo setIsNewSSLCertificateInstalled(Boolean isNewSSLCertificateInstalled) {
        this.isNewSSLCertificateInstalled = isNewSSLCertificateInstalled;
        return this;
    }

    public MSPInfo setIsUserCredentialChanged(Boolean isUserCredentialChanged) {
        this.isUserCredentialChanged = isUserCredentialChanged;
        return this;
    }
}
