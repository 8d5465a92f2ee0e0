/*
 * Maps a row of the FileIndexingDiskVolumeInfo table: one disk volume, identified by a UUID and
 * drive details, that belongs to a savepoint. Hibernate reads and writes the fields directly and
 * may keep copies in its second-level cache under a read-write strategy. Lombok supplies getters
 * only, and the hand-written setters return this so a new row can be filled in one chained
 * expression before it is saved.
 */
package com.company.product.services.indexing.core.model;

import com.company.product.services.core.model.Identifiable;

import javax.persistence.Access;
import javax.persistence.AccessType;
import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.Table;

import lombok.Getter;
import lombok.ToString;

import org.hibernate.annotations.Cache;
import org.hibernate.annotations.CacheConcurrencyStrategy;

@Entity
@Table(name="FileIndexingDiskVolumeInfo")
@Access(AccessType.FIELD)
@Cache(usage = CacheConcurrencyStrategy.READ_WRITE)
@ToString
public class FileIndexingDiskVolumeInfo implements Identifiable {
	
	/**
	 *  --------------- Column names ----------------
	 */
	public static final String COLUMN_FILE_INDEXING_SAVEPOINT = "fileIndexingSavepoint";
	
	/**
	 * The database identity column assigns this when the row is inserted, so it stays null on a
	 * new, unsaved object.
	 */
	@Id @GeneratedValue(strategy = GenerationType.IDENTITY)
	@Column(name="Id")
	@Getter
	private Long id;

	@Column(name="Uuid")
	@Getter
	private String uuid;

	/**
	 * Many volumes point at one savepoint through the FileIndexingSavepointId column, and the
	 * savepoint is loaded lazily on first access, not together with the volume.
	 */
	@ManyToOne(fetch = FetchType.LAZY)
	@JoinColumn(name = "FileIndexingSavepointId")
	@Getter
	private FileIndexingSavepoint fileIndexingSavepoint;

	@Getter
    @Column(name = "DriveLabel")
	private String driveLabel;
    @Getter
	@Column(name = "DriveLetter")
	private String driveLetter; // Windows
    @Getter
	@Column(name = "DriveUuid")
	private String driveUuid;

	@Override
	public String getName() {
		return null;
	}

    public FileIndexingDiskVolumeInfo setId(Long id) {
        this.id = id;
        return this;
    }

    public FileIndexingDiskVolumeInfo setUuid(String uuid) {
        this.uuid = uuid;
        return this;
    }

    public FileIndexingDiskVolumeInfo setFileIndexingSavepoint(FileIndexingSavepoint fileIndexingSavepoint) {
        this.fileIndexingSavepoint = fileIndexingSavepoint;
        return this;
    }

    public FileIndexingDiskVolumeInfo setDriveLabel(String driveLabel) {
        this.driveLabel = driveLabel;
        return this;
    }

    public FileIndexingDiskVolumeInfo setDriveLetter(String driveLetter) {
        this.driveLetter = driveLetter;
        return this;
    }

    public FileIndexingDiskVolumeInfo setDriveUuid(String driveUuid) {
        this.driveUuid = driveUuid;
        return this;
    }
}
