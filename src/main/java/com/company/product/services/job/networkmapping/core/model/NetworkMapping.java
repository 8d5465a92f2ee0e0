/*
 * JPA entity for one row of the NetworkMappings table. Each row links a source network vid to a
 * target network and a test network, each chosen by type, and also stores hvType and its creation
 * and update times. The persistence layer reads and writes fields directly, and rows sit in a
 * read-write second-level cache. The fluent setters return this so the service can chain them.
 */
package com.company.product.services.job.networkmapping.core.model;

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

@Entity
@Table(name = "NetworkMappings")
@Access(AccessType.FIELD)
@Cache(usage = CacheConcurrencyStrategy.READ_WRITE)
public class NetworkMapping implements Identifiable
{
    public enum NETWORK_TYPE
    {
        NETWORK,
        ISOLATED_NETWORK,
        NOT_CONNECT
    }

    /**
     * Assigned by the database identity column on insert; a newly constructed object has null here
     * until it is persisted.
     */
    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    @Column(name = "Id")
    private Long id;

    @Basic
    @Column(name = "HvType", nullable = false)
    private CommonConstants.HvType hvType;

    @Basic
    @Column(name = "TargetNetworkType", nullable = false)
    private NETWORK_TYPE targetNetworkType;

    @Basic
    @Column(name = "SourceNetworkVid", nullable = false)
    private String sourceNetworkVid;

    /**
     * Nullable because save fills it only when targetNetworkType is NETWORK; testNetworkVid
     * follows the same rule against testNetworkType.
     */
    @Basic
    @Column(name = "TargetNetworkVid")
    private String targetNetworkVid;

    @Column(name = "Added")
    @Type(type = "com.company.product.utils.hibernate.date.PersistentDateTimeAsMillisLong")
    private DateTime added;

    @Column(name = "Updated")
    @Type(type = "com.company.product.utils.hibernate.date.PersistentDateTimeAsMillisLong")
    private DateTime updated;

    @Basic
    @Column(name = "TestNetworkType", nullable = false)
    private NETWORK_TYPE testNetworkType;

    @Basic
    @Column(name = "TestNetworkVid")
    private String testNetworkVid;

    /**
     * Property names passed to gr attribute queries and deletes. They match the Java field names,
     * not the column names, so renaming a field means changing these too.
     */
    public static final String FIELD_SOURCE_NETWORK_VID = "sourceNetworkVid";
    public static final String FIELD_TARGET_NETWORK_VID = "targetNetworkVid";
    public static final String FIELD_TEST_NETWORK_VID = "testNetworkVid";

    @Override
    public Long getId()
    {
        return id;
    }

    @Override
    public String getName()
    {
        // Uses the id as the name; for an unsaved mapping this is the string "null".
        return String.valueOf(id);
    }

    public NetworkMapping setId(Long id)
    {
        this.id = id;
        return this;
    }

    public String getSourceNetworkVid()
    {
        return sourceNetworkVid;
    }

    public NetworkMapping setSourceNetworkVid(String sourceNetworkVid)
    {
        this.sourceNetworkVid = sourceNetworkVid;
        return this;
    }

    public String getTargetNetworkVid()
    {
        return targetNetworkVid;
    }

    public NetworkMapping setTargetNetworkVid(String targetNetworkVid)
    {
        this.targetNetworkVid = targetNetworkVid;
        return this;
    }

    public NETWORK_TYPE getTargetNetworkType()
    {
        return targetNetworkType;
    }

    public NetworkMapping setTargetNetworkType(NETWORK_TYPE targetNetworkType)
    {
        this.targetNetworkType = targetNetworkType;
        return this;
    }

    public NETWORK_TYPE getTestNetworkType()
    {
        return testNetworkType;
    }

    public NetworkMapping setTestNetworkType(NETWORK_TYPE testNetworkType)
    {
        this.testNetworkType = testNetworkType;
        return this;
    }

    public String getTestNetworkVid()
    {
        return testNetworkVid;
    }

    public NetworkMapping setTestNetworkVid(String testNetworkVid)
    {
        this.testNetworkVid = testNetworkVid;
        return this;
    }

    public DateTime getAdded()
    {
        return added;
    }

    public NetworkMapping setAdded(DateTime added)
    {
        this.added = added;
        return this;
    }

    public DateTime getUpdated()
    {
        return updated;
    }

    public NetworkMapping setUpdated(DateTime updated)
    {
        this.updated = updated;
        return this;
    }

    public CommonConstants.HvType getHvType()
    {
        return hvType;
    }

    public NetworkMapping setHvType(CommonConstants.HvType hvType)
    {
        this.hvType = hvType;
        return this;
    }

    @Override
    public String toString()
    {
        // Multi-line form with one field per line.
        return "NetworkMapping{" +
                "\nid=" + id +
                ",\n hvType=" + hvType +
                ",\n targetNetworkType=" + targetNetworkType +
                ",\n sourceNetworkVid='" + sourceNetworkVid + '\'' +
                ",\n targetNetworkVid='" + targetNetworkVid + '\'' +
                ",\n testNetworkType='" + testNetworkType + '\'' +
                ",\n testNetworkVid='" + testNetworkVid + '\'' +
                ",\n added=" + added +
                ",\n updated=" + updated +
                "\n}";
    }
}
