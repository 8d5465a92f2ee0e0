/*
 * Persists the single setting of a repository attach or detach step: which repository it concerns.
 */
package com.company.product.services.job.management.core.model;

import javax.persistence.Access;
import javax.persistence.AccessType;
import javax.persistence.Basic;
import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.Table;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

/**
 * Details of an action that attaches or detaches a backup repository.
 */
@Entity
@Table(name = "SiteRecoveryAttachDetachRepoActionDetails")
@Access(AccessType.FIELD)
@Getter
@Setter
@Accessors(chain = true)
public class SiteRecoveryAttachDetachRepoActionDetails {

    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    @Column(name = "Id")
    private Long id;

    /**
     * Required. SiteRecoveryAction.getDetails returns this row for both ATTACH_REPOSITORY and
     * DETACH_REPOSITORY, so the action type decides which one happens.
     */
    @Basic
    @Column(name = "RepositoryVid", nullable = false)
    private String repositoryVid;
}
