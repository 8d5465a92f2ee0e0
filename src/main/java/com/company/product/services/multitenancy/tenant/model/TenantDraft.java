/*
 * Holds a pending tenant setup as one row: a required name plus JSON strings for inventories,
 * repositories, new usernames and new emails, each mapped through the EncryptedString Hibernate
 * type. There are no setters, so values reach an instance only when Hibernate loads a row. A draft
 * built with new therefore has every field null.
 */
package com.company.product.services.multitenancy.tenant.model;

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

import org.hibernate.annotations.Type;
import org.joda.time.DateTime;

/**
 * What a tenant being set up asks for before it is created: inventory nodes, repositories and new
 * users, as JSON. Repositories named in a draft count as taken.
 */
@Entity
@Table(name = "TenantDrafts")
@Access(AccessType.FIELD)
public class TenantDraft implements Identifiable {

    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    @Column(name = "Id")
    private Long id;

    /**
     * Non-null column, so a row without a name cannot be stored.
     */
    @Basic
    @Column(name = "Name", nullable = false)
    private String name;

    /**
     * Stored as one opaque string; this class neither parses nor checks the JSON.
     */
    @Column(name = "JsonInventories")
    @Type(type = "com.company.product.utils.hibernate.encryption.EncryptedString")
    private String jsonInventories;

    /**
     * JSON array of the repository ids.
     */
    @Column(name = "JsonRepositories")
    @Type(type = "com.company.product.utils.hibernate.encryption.EncryptedString")
    private String jsonRepositories;

    @Column(name = "JsonNewUsernames")
    @Type(type = "com.company.product.utils.hibernate.encryption.EncryptedString")
    private String jsonNewUsernames;

    @Column(name = "JsonNewEmails")
    @Type(type = "com.company.product.utils.hibernate.encryption.EncryptedString")
    private String jsonNewEmails;

    @Column(name = "Added")
    @Type(type = "com.company.product.utils.hibernate.date.PersistentDateTimeAsMillisLong")
    private DateTime added;

    /**
     * Null until the row has been inserted, because the database assigns it.
     */
    @Override
    public Long getId() {
        return id;
    }

    @Override
    public String getName() {
        return name;
    }

    public String getJsonInventories() {
        return jsonInventories;
    }

    /**
     * Returns the raw JSON text without parsing it, or null if the column is empty, so callers
     * must handle both cases.
     */
    public String getJsonRepositories() {
        return jsonRepositories;
    }
}
