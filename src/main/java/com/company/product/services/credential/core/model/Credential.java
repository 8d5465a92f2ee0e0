/*
 * Persists a login credential as a JPA entity in the Credentials table, mapped field by field and
 * held in Hibernate's second-level cache with read-write concurrency. The password, private key
 * and key password columns, along with the Added and Updated timestamps, go through custom
 * Hibernate types named in their @Type annotations rather than default column mappings. Field
 * access is used, so Hibernate reads and writes the fields directly and the chaining setters play
 * no part in loading. Setters return this so CredentialService can build or change an instance in
 * one expression.
 */
package com.company.product.services.credential.core.model;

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

@SuppressWarnings("UnusedDeclaration")
@Entity
@Table(name = "Credentials")
@Access(AccessType.FIELD)
@Cache(usage = CacheConcurrencyStrategy.READ_WRITE)
public class Credential implements Identifiable {

    /**
     * Filled from the database identity column on insert, so a newly built instance holds null
     * here.
     */
    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    @Column(name = "Id")
    private Long                     id;

    /**
     * Declared not null; CredentialService fills it from the request's username.
     */
    @Basic
    @Column(name = "Name", nullable = false)
    private String                   name;

    @Basic
    @Column(name = "Type", nullable = false)
    private CommonConstants.CREDENTIAL_TYPE  type;

    /**
     * Declared not null, so a credential without a username cannot be written.
     */
    @Basic
    @Column(name = "Username", nullable = false)
    private String                   username;

    /**
     * Nullable, and converted by the custom type on every read and write instead of being stored
     * as a plain string.
     */
    @Basic
    @Column(name = "Password", nullable = true)
    @Type(type = "com.company.product.utils.hibernate.encryption.EncryptedString")
    private String                   password;

    /**
     * Nullable like the password, and converted by the same custom type.
     */
    @Basic
    @Column(name = "PrivateKey", nullable = true)
    @Type(type = "com.company.product.utils.hibernate.encryption.EncryptedString")
    private String                   privateKey;

    /**
     * Kept beside the key; on update it changes only when a new key is supplied.
     */
    @Basic
    @Column(name = "PrivateKeyFileName", nullable = true)
    private String                   privateKeyFileName;

    @Basic
    @Column(name = "KeyPassword", nullable = true)
    @Type(type = "com.company.product.utils.hibernate.encryption.EncryptedString")
    private String                   keyPassword;

    @Basic
    @Column(name = "Description", nullable = true)
    private String                   description;

    /**
     * Set once by CredentialService.create; update leaves it as it was.
     */
    @Column(name = "Added")
    @Type(type = "com.company.product.utils.hibernate.date.PersistentDateTimeAsMillisLong")
    private DateTime                 added;

    /**
     * Refreshed to the current time by both create and update in CredentialService.
     */
    @Column(name = "Updated")
    @Type(type = "com.company.product.utils.hibernate.date.PersistentDateTimeAsMillisLong")
    private DateTime                 updated;

    /**
     * JPA needs this no-argument constructor to instantiate the entity when it loads rows.
     */
    public Credential() {
    }

    @Override
    public Long getId() {
        return id;
    }

    public Credential setId(Long id) {
        this.id = id;
        return this;
    }

    /**
     * Satisfies Identifiable; CredentialService keeps this equal to the username.
     */
    @Override
    public String getName() {
        return name;
    }

    public Credential setName(String name) {
        this.name = name;
        return this;
    }

    public CommonConstants.CREDENTIAL_TYPE getType() {
        return type;
    }

    public Credential setType(CommonConstants.CREDENTIAL_TYPE type) {
        this.type = type;
        return this;
    }

    public String getUsername() {
        return username;
    }

    public Credential setUsername(String username) {
        this.username = username;
        return this;
    }

    public String getPassword() {
        return password;
    }

    public Credential setPassword(String password) {
        this.password = password;
        return this;
    }

    public String getPrivateKey() {
        return privateKey;
    }

    public Credential setPrivateKey(String privateKey) {
        this.privateKey = privateKey;
        return this;
    }

    public String getPrivateKeyFileName() {
        return privateKeyFileName;
    }

    public Credential setPrivateKeyFileName(String privateKeyFileName) {
        this.privateKeyFileName = privateKeyFileName;
        return this;
    }

    public String getKeyPassword() {
        return keyPassword;
    }

    public Credential setKeyPassword(String keyPassword) {
        this.keyPassword = keyPassword;
        return this;
    }

    public String getDescription() {
        return description;
    }

    public Credential setDescription(String description) {
        this.description = description;
        return this;
    }

    public DateTime getAdded() {
        return added;
    }

    public Credential setAdded(DateTime added) {
        this.added = added;
        return this;
    }

    public DateTime getUpdated() {
        return updated;
    }

    public Credential setUpdated(DateTime updated) {
        this.updated = updated;
        return this;
    }

    /**
     * Comparing from the constant side gives false rather than an exception when type is null.
     */
    public boolean isPrivateKey() {
        return CommonConstants.CREDENTIAL_TYPE.PRIVATE_KEY.equals(type);
    }

    /**
     * Prints only id, type and username; password, private key, key password and description stay
     * out of the text.
     */
    @Override
    public String toString() {
        return "Credential{" +
                "id='" + id + '\'' +
                ", type='" + type + '\'' +
                ", username='" + username + '\'' +
                '}';
    }
}
