/*
 * Pairs a disk volume description with a CSV file and turns the volume into a FileIndexingTask.
 * The volume is given at construction and the file is set afterwards.
 */
package com.company.product.services.indexing.core.dto;

import com.company.product.api.plugin.features.indexing.model.FileIndexingTask;

import java.io.File;

import lombok.Data;

@Data
public class FileIndexingVolumeIndex {
	private FileIndexingDiskVolumeInfoDto diskVolume;
	private File csvFile;

	public FileIndexingVolumeIndex(FileIndexingDiskVolumeInfoDto dto) {
		this.diskVolume = dto;
	}

    /**
     * Reads through to the wrapped volume, so a null diskVolume throws a NullPointerException
     * here.
     */
    public String getUuid() {
        return diskVolume.getUuid();
    }

    public FileIndexingDiskVolumeInfoDto getDiskVolume() {
        return diskVolume;
    }

    public File getCsvFile() {
        return csvFile;
    }

    public void setCsvFile(File csvFile) {
        this.csvFile = csvFile;
    }

    /**
     * Builds the task from the volume's UUID, its drive label passed as the path, and its
     * skipped-folder list.
     */
    public FileIndexingTask createFileIndexingTask() {
        String path = diskVolume.getDriveLabel() ;
		return new FileIndexingTask(diskVolume.getUuid(),path,diskVolume.getSkippedFolders());
	}

    public void setDiskVolume(FileIndexingDiskVolumeInfoDto diskVolume) {
        this.diskVolume = diskVolume;
    }
}
