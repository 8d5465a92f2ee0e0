/*
 * Maps one row of SETTINGS: a name, a text value and an optional user, with an id the database
 * generates. AbstractSettingsService finds rows through the FIELD_NAME and FIELD_USER attribute
 * names, and it writes values that are already encrypted for password settings. Setters return the
 * entity so they can be chained.
 */
package com.company.product.services.settings.core.model;

import com.company.product.services.authentication.user.model.User;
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
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.Table;

/**
 * One stored setting value. Settings of the installation have no user; user settings name theirs.
 * Password values are stored encrypted.
 */
@Entity
@Table(name = "SETTINGS")
@Access(AccessType.FIELD)
public class Setting implements Identifiable {

    /**
     * These strings are used as attribute names in lookups, so they must stay equal to the field
     * names below.
     */
    public static final String FIELD_NAME = "name";
    public static final String FIELD_USER = "user";

    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    @Column(name = "ID")
    private Long id;

    @Basic
    @Column(name = "NAME", nullable = false)
    private String name;

    /**
     * TEXT allows long values, such as Base64 text of encrypted passwords.
     */
    @Basic
    @Column(name = "VALUE", nullable = true, columnDefinition = "TEXT")
    private String value;

    /**
     * Loaded lazily, so reading a setting does not load its user; null for installation settings.
     */
    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "USERID", nullable = true)
    private User user;

    @Override
    public Long getId() {
        return id;
    }

    @Override
    public String getName() {
        return name;
    }

    public Setting setName(String name) {
        this.name = name;
        return this;
    }

    public String getValue() {
        return value;
    }

    public Setting setValue(String value) {
        this.value = value;
        return this;
    }

    public Setting setUser(User user) {
        this.user = user;
        return this;
    }
}
