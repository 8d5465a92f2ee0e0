/*
 * Holds the persisted licensing state as a JPA entity on the LicensingStatus table: the last
 * license UUID, a work time and the last install date, which a custom Hibernate type stores as a
 * long of milliseconds. The persistence provider reads the fields directly (field access), and
 * instances sit in Hibernate's second-level cache with read-write concurrency. A new instance
 * starts with its id set to ITEM_ID, which is 1.
 */
package com.company.product.services.licensing.status.model;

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

/**
 * Contains DB-backed information about current licensing status.
 */
@Entity
@Table(name = "LicensingStatus")
@Access(AccessType.FIELD)
@Cache(usage = CacheConcurrencyStrategy.READ_WRITE)
public class LicensingStatus
{
   /**
    * Unique ID of the item.
    */
   public static final Long ITEM_ID = 1L;

   /**
    * Unique ID of the object in database.
    */
   @Id
   @GeneratedValue(strategy = GenerationType.IDENTITY)
   @Column(name = "Id")
   private Long id = ITEM_ID;

   /**
    * Last install UUID.
    */
   @Basic
   @Column(name = "licenseUuid",
      nullable = true)
   private String licenseUuid;

   /**
    * Work time prior to first activation (install date).
    */
   @Basic
   @Column(name = "workTime",
      nullable = false)
   private Long workTime;

   /**
    * Date of last license install, persisted as milliseconds.
    */
   @Column(name = "installDate")
   @Type(type = "com.company.product.utils.hibernate.date.PersistentDateTimeAsMillisLong")
   private DateTime licenseInstallDate;

   public Long getId()
   {
      return id;
   }

   /**
    * Unlike the other setters this returns void, so it cannot be part of a chain of setter calls.
    */
   public void setId( Long id )
   {
      this.id = id;
   }

   public String getLicenseUuid()
   {
      return licenseUuid;
   }

   /**
    * Returns this so calls can be chained, e.g. new
    * LicensingStatus().setLicenseUuid(u).setWorkTime(0L); null is accepted, matching the nullable
    * column.
    */
   public LicensingStatus setLicenseUuid( String licenseUuid )
   {
      this.licenseUuid = licenseUuid;
      return this;
   }

   public Long getWorkTime()
   {
      return workTime;
   }

   /**
    * workTime maps to a column declared not-null, so a null set here has to be replaced before the
    * entity is written.
    */
   public LicensingStatus setWorkTime( Long workTime )
   {
      this.workTime = workTime;
      return this;
   }

   public DateTime getLicenseInstallDate()
   {
      return licenseInstallDate;
   }

   public LicensingStatus setLicenseInstallDate( DateTime licenseInstallDate )
   {
      this.licenseInstallDate = licenseInstallDate;
      return this;
   }
}
