/*
 * Persists a lead button record with a database-generated numeric id, an optional uuid string and
 * an added timestamp. It is mapped by field access to the ProductQualifiedLeadButtons table and
 * kept in Hibernate's read-write second-level cache. Setters return the same instance so calls can
 * be chained.
 */
package com.company.product.services.home.pql.core.model;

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

@Entity
@Table(name = "ProductQualifiedLeadButtons")
@Access(AccessType.FIELD)
@Cache(usage = CacheConcurrencyStrategy.READ_WRITE)
public class ProductQualifiedLeadButton implements Identifiable {

   public ProductQualifiedLeadButton() {
      // no-op
   }

   /**
    * Holds the Java field name of uuid as a string, which is also its column name.
    */
   public static final String UUID_FIELD = "uuid";


   @Override
   public Long getId() {
      return id;
   }

   @Override
   public String getName() {
      // Uses the generated id as the name, so id must already be assigned; id 42 yields "42".
      return this.id.toString();
   }

   @Override
   public String getUuid() {
      return this.uuid;
   }

   public ProductQualifiedLeadButton setUuid(String uuid) {
      this.uuid = uuid;
      return this;
   }

   public DateTime getAdded() {
      return this.added;
   }

   public ProductQualifiedLeadButton setAdded(DateTime added) {
      this.added = added;
      return this;
   }

   //--- JPA Fields & Data Member Variables -----------

   @Id @GeneratedValue(strategy=GenerationType.IDENTITY) @Column(name="Id") private Long id;

   @Basic @Column(name="uuid", nullable=true) private String uuid;

   /**
    * Stored through the custom Hibernate type named here rather than a default date mapping.
    */
   @Column(name="Added") @Type(type = "com.company.product.utils.hibernate.date.PersistentDateTimeAsMillisLong") private DateTime added;
}
