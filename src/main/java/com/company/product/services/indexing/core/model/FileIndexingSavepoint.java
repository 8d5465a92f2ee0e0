/*
 * Maps a row of the FileIndexingSavepoints table: a savepoint of a job, tied to a backup object
 * and a repository, with its creation time and size. Hibernate accesses the fields directly and
 * caches rows read-write. Lombok gives getters only, and the setters return this so a row can be
 * built by chaining. Disk volumes in FileIndexingDiskVolumeInfo refer to these rows by id.
 */
package com.company.product.services.indexing.core.model;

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

import lombok.Getter;
import lombok.ToString;

import org.hibernate.annotations.Cache;
import org.hibernate.annotations.CacheConcurrencyStrategy;
import org.hibernate.annotations.Type;
import org.joda.time.DateTime;

@Entity
@Table(name="FileIndexingSavepoints")
@Access(AccessType.FIELD)
@Cache(usage = CacheConcurrencyStrategy.READ_WRITE)
@ToString
public class FileIndexingSavepoint implements Identifiable {
	/**
	 *  --------------- Field names ----------------
	 */
	public static final String FIELD_UUID = "uuid";
	/**
	 * Each FIELD_ value is both the column name it is used for below and the Java field name, so
	 * one string serves in the mapping and in property-based queries.
	 */
	public static final String FIELD_CREATED = "created";
	public static final String FIELD_SAVE_POINT_ID = "savepointId";
	
	@Id
	@GeneratedValue(strategy = GenerationType.IDENTITY)
	@Column(name="Id")
	@Getter
	private Long id;

    @Column(name = FIELD_UUID, nullable = false)
    @Basic
	@Getter
	private String uuid;

    /**
     * Stored through the custom Hibernate type named here, which converts the Joda DateTime for
     * the column. Like the other nullable=false columns, it must be set before the row is written.
     */
    @Column(name = FIELD_CREATED, nullable = false)
    @Getter
    @Type(type = "com.company.product.utils.hibernate.date.PersistentDateTimeAsMillisLong")
    private DateTime created;

	/**
	 * The column accepts null, but this primitive field always writes a number, 0 if it was never
	 * set.
	 */
	@Column(name="JobId")
	@Basic
	@Getter
	private long jobId;

	@Column(name="JobName")
	@Basic
	@Getter
	private String jobName;

    @Column(name = FIELD_SAVE_POINT_ID, nullable = false)
    @Getter
	private long savepointId;

    @Column(name="BackupObjectUuid", nullable = false)
	@Getter
	private String backupObjectUuid;

	@Column(name="BackupRepositoryUuid", nullable = false)
	@Getter
	private String backupRepositoryUuid;


    @Column(name="Size", nullable = false)
    @Getter
    private long size;

	@Override
	public String getName() {
		return null;
	}

    public FileIndexingSavepoint setId(Long id) {
        this.id = id;
        return this;
    }

    public FileIndexingSavepoint setUuid(String uuid) {
        this.uuid = uuid;
        return this;
    }

    public FileIndexingSavepoint setCreated(DateTime created) {
        this.created = created;
        return this;
    }

    public FileIndexingSavepoint setJobId(long jobId) {
        this.jobId = jobId;
        return this;
    }

    public FileIndexingSavepoint setJobName(String jobName) {
        this.jobName = jobName;
        return this;
    }

    public FileIndexingSavepoint setSavepointId(long savepointId) {
        this.savepointId = savepointId;
        return this;
    }

    public FileIndexingSavepoint setBackupObjectUuid(String backupObjectUuid) {
        this.backupObjectUuid = backupObjectUuid;
        return this;
    }

    public FileIndexingSavepoint setBackupRepositoryUuid(String backupRepositoryUuid) {
        this.backupRepositoryUuid = backupRepositoryUuid;
        return this;
    }

    public FileIndexingSavepoint setSize(long size) {
        this.size = size;
        return this;
    }
}
