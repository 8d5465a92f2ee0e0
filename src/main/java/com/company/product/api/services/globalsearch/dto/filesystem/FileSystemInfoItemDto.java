/*
 * Describes one found file-system entry and makes it sortable through a single static comparator.
 * Sorted lists and sorted sets of found entries therefore share one order.
 */
package com.company.product.api.services.globalsearch.dto.filesystem;

import java.util.Comparator;

import org.joda.time.DateTime;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

/**
 * A file or folder found in a file index. Found items sort newest savepoint first, then by drive
 * and path; the same path of the same drive in the same savepoint is one item.
 */
@Getter
@Setter
@Accessors(chain = true)
public class FileSystemInfoItemDto implements Comparable<FileSystemInfoItemDto> {

    /**
     * Orders by savepoint date, later first and null last, then by ascending savepoint id, volume
     * id and path, with null paths first. For example, entries of savepoint 7 on volumes 3 and 2
     * put volume 2 first. Paths compare case-sensitively, so Z sorts before a.
     */
    private static final Comparator<FileSystemInfoItemDto> ORDER = Comparator
            .comparing(FileSystemInfoItemDto::getFileIndexingSavepointDate, Comparator.nullsLast(Comparator.reverseOrder()))
            .thenComparingLong(FileSystemInfoItemDto::getFileIndexingSavepointId)
            .thenComparingLong(FileSystemInfoItemDto::getDiskVolumeId)
            .thenComparing(FileSystemInfoItemDto::getPath, Comparator.nullsFirst(Comparator.naturalOrder()));

    private long id;
    private boolean file;
    private String name;
    private String path;
    private DateTime fileIndexingSavepointDate;
    private long fileIndexingSavepointId;
    private long diskVolumeId;
    private String driveLetter;
    private String driveUuid;

    /**
     * Returns zero whenever date, savepoint id, volume id and path all match, whatever the id,
     * name or drive fields hold, so a TreeSet keeps only one such entry.
     */
    @Override
    public int compareTo(FileSystemInfoItemDto other) {
        return ORDER.compare(this, other);
    }
}
