/*
 * Export source built with chained setters. All three references are vid strings, and nothing here
 * checks that they belong together.
 */
package com.company.product.api.services.exportbackup.dto;

import java.util.List;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

/**
 * One backup to export: the backup object, its savepoint and the savepoint disks, all as vids.
 */
@Getter
@Setter
@Accessors(chain = true)
public class ExportSourceDto {
    private String boVid;
    private String spVid;
    private List<String> spDiskVids;
}
