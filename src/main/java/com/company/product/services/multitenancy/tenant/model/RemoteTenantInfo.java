/*
 * Persists the connection data of one remote tenant as a single row keyed by a generated id.
 * Tenant owns it through a one-to-one link with orphan removal, so this row lives and dies with
 * its tenant. The setters return this so that calls can be chained.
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


/**
 * Connection data of a remote tenant: the UUID the standalone installation is known by and the
 * address it last connected from.
 */
@Entity
@Table(name = "RemoteTenantInfo")
@Access(AccessType.FIELD)
public class RemoteTenantInfo implements Identifiable {

    /**
     * Java field name of stUuid, for attribute queries.
     */
    public static final String ST_UUID_FIELD = "stUuid";

    /**
     * The database assigns the id on insert, so it is null on a new instance until the entity is
     * persisted and flushed.
     */
    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    @Column(name = "Id")
    private Long id;

    @Basic
    @Column(name = "StUuid", nullable = true)
    private String stUuid;

    @Basic
    @Column(name = "LastUsedAddress", nullable = true)
    private String lastUsedAddress;

    /**
     * The UUID serves as the identifiable name, so getName is null whenever no UUID has been
     * stored, which the nullable column allows.
     */
    @Override
    public String getName() {
        return stUuid;
    }

    public Long getId() {
        return id;
    }

    public RemoteTenantInfo setId(Long id) {
        this.id = id;
        return this;
    }

    public String getStUuid() {
        return stUuid;
    }

    public RemoteTenantInfo setStUuid(String stUuid) {
        this.stUuid = stUuid;
        return this;
    }

    public String getLastUsedAddress() {
        return lastUsedAddress;
    }

    public RemoteTenantInfo setLastUsedAddress(String lastUsedAddress) {
        this.lastUsedAddress = lastUsedAddress;
        return this;
    }
}
