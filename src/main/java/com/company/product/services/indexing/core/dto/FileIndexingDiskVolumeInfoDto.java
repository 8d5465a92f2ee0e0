/*
 * Describes one disk volume for indexing: its own UUID, its drive label, letter and UUID, and the
 * folders to leave out. Lombok adds getters, equality and toString, and the setters return this
 * for chaining.
 */
package com.company.product.services.indexing.core.dto;

import java.util.ArrayList;
import java.util.List;

import lombok.Data;

@Data
public class FileIndexingDiskVolumeInfoDto {
	private String uuid;
	private String driveLabel;
	private String driveLetter;
	private String driveUuid;

	/**
	 * Starts empty, so the getter returns an empty list rather than null unless the setter is
	 * passed null.
	 */
	private List<String> skippedFolders = new ArrayList<>();

	public FileIndexingDiskVolumeInfoDto setUuid(String uuid) {
		this.uuid = uuid;
		return this;
	}

	public FileIndexingDiskVolumeInfoDto setDriveLabel(String driveLabel) {
		this.driveLabel = driveLabel;
		return this;
	}

	public FileIndexingDiskVolumeInfoDto setDriveLetter(String driveLetter) {
		this.driveLetter = driveLetter;
		return this;
	}

	public FileIndexingDiskVolumeInfoDto setDriveUuid(String driveUuid) {
		this.driveUuid = driveUuid;
		return this;
	}

	public FileIndexingDiskVolumeInfoDto setSkippedFolders(List<String> skippedFolders) {
		this.skippedFolders = skippedFolders;
		return this;
	}
}
