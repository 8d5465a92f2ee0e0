/*
 * JPA entity for one row of the Alerts table, with field access. Its error code, title and
 * description can be changed in place through setters that return the alert for chaining.
 */
package com.company.product.services.core.state;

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
 * A problem shown on an item's state (a transporter, tenant or discovery item) until the item's
 * owner replaces or clears it.
 */
@Entity
@Access(AccessType.FIELD)
@Table(name = "Alerts")
public class Alert {

    /**
     * Filled in by the database's identity column, so it stays null until the alert is persisted.
     */
    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    @Column(name = "Id")
    private Long id;

    @Basic
    @Column(name = "ErrorCode")
    private Long errorCode;

    @Basic
    @Column(name = "Title", length = 1024)
    private String title;

    @Basic
    @Column(name = "Description")
    private String description;

    /**
     * No-argument constructor for JPA when it loads rows; code builds alerts with the
     * three-argument one.
     */
    protected Alert() {
    }

    public Alert(Long errorCode, String title, String description) {
        this.errorCode = errorCode;
        this.title = title;
        this.description = description;
    }

    public Long getId() {
        return id;
    }

    public Long getErrorCode() {
        return errorCode;
    }

    public Alert setErrorCode(Long errorCode) {
        this.errorCode = errorCode;
        return this;
    }

    public String getTitle() {
        return title;
    }

    public Alert setTitle(String title) {
        this.title = title;
        return this;
    }

    public String getDescription() {
        return description;
    }

    public Alert setDescription(String description) {
        this.description = description;
        return this;
    }

    @Override
    public String toString() {
        // Leaves out the id, so an unsaved and a saved alert with the same content print alike.
        return "Alert{errorCode=" + errorCode + ", title='" + title + "', description='" + description + "'}";
    }
}
