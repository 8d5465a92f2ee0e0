/*
 * runSearch walks the savepoints in the given order, opens each one's index archive and scans its
 * CSV entries. Each matching row becomes a FileSystemInfoItemDto handed to the service, and after
 * each savepoint the service's processed count goes up by one. The search ends early when the
 * service refuses a result, when stop is called or when the thread is interrupted. Only a full
 * pass reports ENDED.
 */
package com.company.product.services.globalsearch.facade.filesystem;

import com.company.product.api.services.globalsearch.dto.filesystem.FileSystemInfoItemDto;
import com.company.product.services.globalsearch.facade.filesystem.call.GlobalSearchFileIndexingData;
import com.company.product.services.globalsearch.facade.filesystem.dto.FileIndexingDriveInfoDto;
import com.company.product.services.globalsearch.facade.filesystem.dto.FileIndexingSavepointDto;
import com.company.product.services.indexing.core.FileIndexingUtils;
import com.company.product.services.indexing.core.FileSystemIndexWriterSession;
import com.company.product.services.util.logging.Alerter;

import java.io.File;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.util.Enumeration;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import org.apache.commons.csv.CSVFormat;
import org.apache.commons.csv.CSVRecord;
import org.apache.commons.io.FilenameUtils;
import org.joda.time.DateTime;

/**
 * Searches the file index archives of the savepoints: each archive holds one CSV file per disk,
 * with a row per file or folder (status, full name, modified, size, type). The files and folders
 * present in the savepoint (status '+') whose full name contains the search text are found.
 */
public class GlobalSearchFileIndexingTaskImpl extends GlobalSearchFileIndexingTask {

    /**
     * Only columns 0, 1 and 4 are read; the modified and size columns are not used here.
     */
    private static final String FILE_PRESENT = "+";
    private static final int COLUMN_STATUS = 0;
    private static final int COLUMN_FULL_NAME = 1;
    private static final int COLUMN_TYPE = 4;

    private final GlobalSearchFileSystemService globalSearchFileSystemService;
    private final GlobalSearchFileIndexingData data;
    private final File fileIndexingFolder;
    private final List<FileIndexingSavepointDto> savepoints;
    private final Map<Long, List<FileIndexingDriveInfoDto>> drives;
    private final String searchText;

    public GlobalSearchFileIndexingTaskImpl(GlobalSearchFileSystemService globalSearchFileSystemService, Alerter alerter,
            GlobalSearchFileIndexingData data, File fileIndexingFolder, List<FileIndexingSavepointDto> savepoints,
            Map<Long, List<FileIndexingDriveInfoDto>> drives) {
        super(alerter);
        this.globalSearchFileSystemService = globalSearchFileSystemService;
        this.data = data;
        this.fileIndexingFolder = fileIndexingFolder;
        this.savepoints = savepoints;
        this.drives = drives;
        // Lower-cased once with Locale.ROOT, as every full name is, so matching ignores case the
        // same way under any default locale. An empty text matches every present row.
        this.searchText = data.getSearchParamDto().getSearchText().toLowerCase(Locale.ROOT);
    }

    @Override
    protected void runSearch() {
        for (FileIndexingSavepointDto savepoint : savepoints) {
            if (!needToContinueSearch()) {
                return;
            }
            // A failing savepoint is reported and the next one is tried. It is still counted as
            // processed, as is a missing archive, so the progress can reach the total.
            try {
                searchSavepoint(savepoint);
            } catch (Throwable t) {
                alerter.error(t);
            }
            globalSearchFileSystemService.increaseProcessedFileCount(data);
        }
        // Reached only when the loop visited every savepoint; a task stopped by addResults or by
        // the service's finish does not report ENDED.
        if (!isStopped) {
            globalSearchFileSystemService.finishSearch(GlobalSearchFileSystemService.SEARCH_FINISH_REASON.ENDED);
        }
    }

    private void searchSavepoint(FileIndexingSavepointDto savepoint) throws Exception {
        File archive = FileIndexingUtils.generateFileIndexingIndexArchiveFile(FileIndexingUtils.getDataFolderForBackupObject(
                fileIndexingFolder, savepoint.getBackupRepositoryUuid(), savepoint.getBackupObjectUuid()), savepoint.getIndexUuid());
        // A missing archive file is logged with its path and skipped.
        if (!archive.isFile()) {
            alerter.l7warn("services.globalsearch.file.index.not.found", archive.getAbsolutePath());
            return;
        }
        try (ZipFile zip = new ZipFile(archive)) {
            Enumeration<? extends ZipEntry> entries = zip.entries();
            // Stop is checked between entries and between rows, so a stop takes effect within one
            // row.
            while (entries.hasMoreElements() && needToContinueSearch()) {
                ZipEntry entry = entries.nextElement();
                String entryName = FilenameUtils.getName(entry.getName());
                if (entry.isDirectory() || !entryName.endsWith(FileSystemIndexWriterSession.CSV_SUFFIX)) {
                    continue;
                }
                // The entry's file name, with folders dropped and the CSV suffix removed, is the
                // disk uuid looked up in the savepoint's drives.
                FileIndexingDriveInfoDto drive = getDrive(savepoint, entryName.substring(0, entryName.length() - FileSystemIndexWriterSession.CSV_SUFFIX.length()));
                try (Reader reader = new InputStreamReader(zip.getInputStream(entry), StandardCharsets.UTF_8)) {
                    // The default format has no header handling, so every line is treated as a
                    // row.
                    for (CSVRecord record : CSVFormat.DEFAULT.parse(reader)) {
                        if (!needToContinueSearch()) {
                            return;
                        }
                        // A row with too few columns makes get throw; the savepoint then ends in
                        // the runSearch catch, and the rest of that archive is skipped.
                        String fullName = record.get(COLUMN_FULL_NAME);
                        if (FILE_PRESENT.equals(record.get(COLUMN_STATUS)) && fullName.toLowerCase(Locale.ROOT).contains(searchText)) {
                            // Ids run 0, 1, 2 and so on over the whole task, across savepoints.
                            FileSystemInfoItemDto item = new FileSystemInfoItemDto().setId(countFoundItems++)
                                    .setFile(record.get(COLUMN_TYPE).charAt(0) == FileSystemIndexWriterSession.TYPE_FILE)
                                    .setName(FilenameUtils.getName(FilenameUtils.normalizeNoEndSeparator(fullName)))
                                    .setPath(fullName)
                                    .setFileIndexingSavepointDate(new DateTime(savepoint.getFileIndexingSavepointCreated()))
                                    .setFileIndexingSavepointId(savepoint.getFileIndexingSavepointId())
                                    .setDiskVolumeId(drive == null ? 0 : drive.getDiskId())
                                    .setDriveLetter(drive == null ? null : drive.getDriveLetter())
                                    .setDriveUuid(drive == null ? null : drive.getDriveUuid());
                            // Null means this search is no longer current or the limit was hit;
                            // calling stop also keeps runSearch from reporting ENDED.
                            if (globalSearchFileSystemService.addResults(data.getTimeStartSearch(), item, data) == null) {
                                stop();
                                return;
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Scans the drives collected for this savepoint id linearly; returns null when none has the
     * disk uuid.
     */
    private FileIndexingDriveInfoDto getDrive(FileIndexingSavepointDto savepoint, String diskUuid) {
        List<FileIndexingDriveInfoDto> savepointDrives = drives.get(savepoint.getFileIndexingSavepointId());
        if (savepointDrives != null) {
            for (FileIndexingDriveInfoDto drive : savepointDrives) {
                if (diskUuid.equals(drive.getDiskUuid())) {
                    return drive;
                }
            }
        }
        return null;
    }
}
