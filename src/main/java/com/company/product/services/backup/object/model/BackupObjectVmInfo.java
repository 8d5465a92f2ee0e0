/*
 * JPA entity that holds only a generated identity key, mapped to table BackupObjectVmInfo and kept
 * in Hibernate's second-level cache with read-write concurrency.
 */
package com.company.product.services.backup.object.model;

import com.company.product.services.core.model.Identifiable;

import javax.persistence.Access;
import javax.persistence.AccessType;
import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.Table;

import org.hibernate.annotations.Cache;
import org.hibernate.annotations.CacheConcurrencyStrategy;

/**
 * Row a backup object keeps for the machine it backs up; the machine's details live on its
 * savepoints.
 */
@Entity
@Table(name = "BackupObjectVmInfo")
@Access(AccessType.FIELD)
@Cache(usage = CacheConcurrencyStrategy.READ_WRITE)
public class BackupObjectVmInfo implements Identifiable {

    /**
     * Assigned by the database's identity column on insert, so it stays null until the row is
     * first saved.
     */
    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    @Column(name = "Id")
    private Long id;

    @Override
    public Long getId() {
        return id;
    }

    /**
     * No name is stored, so Identifiable callers always get null here.
     */
    @Override
    public String getName() {
        return null;
    }
}
