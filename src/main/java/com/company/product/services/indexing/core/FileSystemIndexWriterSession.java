/*
 * Keeps the on-disk files of file indexing under a base folder: per-disk CSV files and a
 * metadata.txt in temp/<indexUuid>, a zip archive per index in a backup object's data folder, and
 * copies of that archive. CSV records are appended by write, and moveFileIndexingDataToArchive
 * zips whatever files the request lists. The temp path helper ties createEmptyFiles,
 * createFileIndexingMetadataFile and deleteFileIndexingTempFiles to the same folder. Archive and
 * clone requests bring their own folders rather than using the base folder field. Failures either
 * become FileIndexingServiceException or are only logged through the alerter, depending on the
 * method.
 */
package com.company.product.services.indexing.core;

import com.company.product.api.plugin.features.indexing.model.FileIndexingObject;
import com.company.product.services.indexing.core.call.FileIndexingArchiveCloneRequest;
import com.company.product.services.indexing.core.call.FileIndexingArchiveDataRequest;
import com.company.product.services.util.logging.Alerter;
import com.company.product.utils.zip.ZipUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintWriter;
import java.nio.charset.StandardCharsets;
import java.nio.file.FileSystem;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.LinkedList;
import java.util.List;
import java.util.zip.ZipOutputStream;

import org.apache.commons.csv.CSVFormat;
import org.apache.commons.csv.CSVPrinter;
import org.apache.commons.io.FileUtils;

public class FileSystemIndexWriterSession implements AutoCloseable {

    public static final String CSV_SUFFIX = ".csv";
    /**
     * Status markers for the first CSV column: added or removed.
     */
    private static final char FILE_ADDED = '+';
    private static final char FILE_REMOVED = '-';
    /**
     * Type markers for the last CSV column: file or folder.
     */
    public static final char TYPE_FILE = '1';
    private static final char TYPE_FOLDER = '0';
    private final Alerter alerter;
    private final File fileIndexingFolder;

    public FileSystemIndexWriterSession(Alerter alerter, File fileIndexingFolder) {
        this.alerter = alerter;
        this.fileIndexingFolder = fileIndexingFolder;
    }
    
    /**
     * Only the directory is made on disk; the returned File objects point to CSV files that appear
     * when write first appends to them. For index "abc" and disk "d1", the path is
     * <base>/temp/abc/d1.csv. An empty disk list still creates the directory and returns an empty
     * list.
     */
    public List<File> createEmptyFiles(String indexUuid, List<String> diskUuids) {
        LinkedList<File> result = new LinkedList<>();
        
        File targetDir = new File(fileIndexingFolder, generateFileIndexingTempFilePath(indexUuid));
        if (!targetDir.exists()) {
            targetDir.mkdirs();
        }
        
        for (String diskUuid : diskUuids) {
            File csvFile = new File(targetDir, diskUuid + CSV_SUFFIX);
            alerter.l7info("services.job.indexing.result.create.temp.file", csvFile.getAbsolutePath());

            result.add(csvFile);
        }

        return result;
    }

    /**
     * Opens the file in append mode, so repeated calls add rows and a missing file is created. An
     * added file yields a row like "+,<fullName>,<modified>,<size>,1". Closing the printer flushes
     * the rows.
     */
    public void write(File csvFile, List<FileIndexingObject> fileIndexingData) throws IOException {
        try (PrintWriter out = new PrintWriter(new FileOutputStream(csvFile, true));
             CSVPrinter printer = new CSVPrinter(out, CSVFormat.DEFAULT)) {
            for (FileIndexingObject rec : fileIndexingData) {

                printer.printRecord(
                        getIndexingObjectStatus(rec),
                        rec.getFullName(),
                        rec.getModified(),
                        rec.getSize(),
                        getIndexingObjectType(rec)
                );
            }
        }
    }

    /**
     * Overwrites any metadata.txt already in the index's temp folder and wraps any failure,
     * including errors, in FileIndexingServiceException.
     */
    public File createFileIndexingMetadataFile(String indexUuid, String metadataString) throws FileIndexingServiceException {
        try {
            File targetDir = new File(fileIndexingFolder, generateFileIndexingTempFilePath(indexUuid));
            if (!targetDir.exists()) {
                targetDir.mkdirs();
            }

            File targetFile = new File(targetDir, "metadata.txt");
            FileUtils.writeStringToFile(targetFile, metadataString, StandardCharsets.UTF_8);
            return targetFile;

        } catch (Throwable t) {
            throw new FileIndexingServiceException(t);
        }
    }

    /**
     * Returns the size in bytes of the written archive; the data folder comes from the request,
     * not from this session's base folder.
     */
    public long moveFileIndexingDataToArchive(FileIndexingArchiveDataRequest request) throws FileIndexingServiceException {
        try {
            File targetDir = FileIndexingUtils.getDataFolderForBackupObject(request.getFileIndexingFolder(), request.getBackupRepositoryUuid(), request.getBackupObjectUuid());
            if (!targetDir.exists()) {
                targetDir.mkdirs();
            }

            return putToArchiveFileIndexingFile(targetDir, request.getFiles(), request.getIndexUuid());
        } catch (Throwable t) {
            throw new FileIndexingServiceException(t);
        }
    }

    /**
     * Deletes the archive of one index, and removes the whole backup object folder only when the
     * archive's parent is left empty. Failures are logged, not thrown.
     */
    public void deleteFileIndexingArchiveFiles(File fileIndexingFolder, String indexUuid, String backupRepositoryUuid,
                                               String backupObjectUuid) {
        try {
            File indexDir = FileIndexingUtils.getDataFolderForBackupObject(fileIndexingFolder,  backupRepositoryUuid, backupObjectUuid);
            if (indexDir.exists()) {
                alerter.l7info("services.job.indexing.delete.folder", indexDir.getAbsolutePath());

                File archiveFile = FileIndexingUtils.generateFileIndexingIndexArchiveFile(indexDir, indexUuid);
                if (archiveFile.exists()) {
                    File parent = archiveFile.getParentFile();
                    FileUtils.delete(archiveFile);

                    File[] itemContent = parent.listFiles();
                    // listFiles gives null when the parent is not a readable directory; null
                    // counts as non-empty, so the folder is kept.
                    if (itemContent != null && itemContent.length == 0) {
                        // Emptiness is checked on the archive's parent, but the folder removed is
                        // indexDir.
                        FileUtils.deleteDirectory(indexDir);
                    }
                }

            }
        } catch (Throwable t) {
            alerter.error(t);
        }
    }

    /**
     * Recursively removes the repository's whole data folder, including every backup object's
     * archives under it.
     */
    public void deleteFileIndexingArchiveFiles(File fileIndexingFolder, String backupRepositoryUuid) {
        try {
            File indexDir = FileIndexingUtils.getDataFolderForBackupRepository(fileIndexingFolder, backupRepositoryUuid);

            if (indexDir.exists()) {
                alerter.l7info("services.job.indexing.delete.repository.folder", indexDir.getAbsolutePath());

                FileUtils.deleteDirectory(indexDir);
            }
        } catch (Throwable t) {
            alerter.error(t);
        }
    }

    /**
     * parent only serves as a flag: it is set when any CSV file is passed or metadata.txt exists,
     * and then all of temp/<indexUuid> is removed. With an empty list and no metadata, the folder
     * is left in place.
     */
    public void deleteFileIndexingTempFiles(String indexUuid, List<File> csvFiles) {
        try {
            String fileIndexingFilePath = generateFileIndexingTempFilePath(indexUuid);

            File tempFileIndexingDir = new File(fileIndexingFolder, fileIndexingFilePath);
            File parent = null;
            for (File csvFile : csvFiles) {
                if (parent == null) {
                    parent = csvFile.getParentFile();
                }
                if (csvFile.exists()) {
                    csvFile.delete();
                }
            }

            File metadataFile = new File(tempFileIndexingDir, "metadata.txt");
            if (metadataFile.exists()) {
                parent = metadataFile.getParentFile();
                metadataFile.delete();
            }

            if (parent != null) {
                FileUtils.deleteDirectory(tempFileIndexingDir);
            }
        } catch (Throwable allE) {
            alerter.error(allE);
        }
    }

    /**
     * Removes the temp folder of every index at once, not only one.
     */
    public void deleteFileIndexingTempFolder() {
        try {
            File tempDir = new File(fileIndexingFolder, "temp");
            FileUtils.deleteDirectory(tempDir);
        } catch (Throwable t) {
            alerter.error(t);
        }
    }

    /**
     * Zip errors are logged and rethrown unchecked, so the caller sees them. Otherwise the
     * returned length is that of the written archive.
     */
    private long putToArchiveFileIndexingFile(File indexDir, List<File> files, String indexUuid)  {
        File targetZipFile = FileIndexingUtils.generateFileIndexingIndexArchiveFile(indexDir, indexUuid);
        try (ZipOutputStream zos = ZipUtils.create(targetZipFile)) {
            // finish completes the zip's entries; the try block then closes the stream before the
            // length is read.
            ZipUtils.addFilesToZip(zos, files, "", null, true);
            zos.finish();
        } catch (Throwable t) {
            // Logged here and rethrown unchecked; the public caller then wraps it in
            // FileIndexingServiceException.
            alerter.error(t);
            throw new RuntimeException(t);
        }

        // Read after the stream is closed, so it reflects the complete archive.
        return targetZipFile.length();
    }

    /**
     * Copies the source archive to the target path, then replaces /metadata.txt inside the copy
     * with the request's metadata file. On any failure the partly made target archive is deleted
     * before the exception is wrapped.
     */
    public void cloneFileIndexingArchive(FileIndexingArchiveCloneRequest request) throws FileIndexingServiceException {

        File targetIndexFile = null;
        try {
            File targetFileIndexingDataFolder = request.getTargetFileIndexingDataFolder();
            if (!targetFileIndexingDataFolder.exists()) {
                targetFileIndexingDataFolder.mkdirs();
            }
            File sourceIndexFile = FileIndexingUtils.generateFileIndexingIndexArchiveFile(request.getSourceFileIndexingDataFolder(), request.getSourceIndexUuid());
            targetIndexFile = FileIndexingUtils.generateFileIndexingIndexArchiveFile(targetFileIndexingDataFolder, request.getTargetIndexUuid());
            FileUtils.copyFile(sourceIndexFile, targetIndexFile);

            Path newMetadataFilePath = Paths.get(request.getMetadata().getPath());
            Path targetZipFilePath = Paths.get(targetIndexFile.getPath());
            // Opens the copied zip as a file system; the replacement is written back into the
            // archive when this file system closes at the end of the try.
            try (FileSystem fs = FileSystems.newFileSystem(targetZipFilePath, (ClassLoader) null)) {
                Path metadataFileInsideZipPath = fs.getPath("/metadata.txt");
                Files.copy(newMetadataFilePath, metadataFileInsideZipPath, StandardCopyOption.REPLACE_EXISTING);
            }
        } catch (Throwable t) {
            // Still null if the failure came before the target path was computed, so there is
            // nothing to delete.
            if (targetIndexFile != null) {
                targetIndexFile.delete();
            }
            throw new FileIndexingServiceException(t);
        }
    }

    /**
     * Relative to the base folder: index "abc" gives "temp/abc".
     */
    private static String generateFileIndexingTempFilePath(String indexUuid) {
        return "temp/" + indexUuid;
    }
    
    private char getIndexingObjectStatus(FileIndexingObject object) {
        return object.isAdded() ? FILE_ADDED : FILE_REMOVED;
    }

    private char getIndexingObjectType(FileIndexingObject object) {
        return object.isFile() ? TYPE_FILE : TYPE_FOLDER;
    }

    /**
     * Holds no open resources between calls, so closing does nothing.
     */
    @Override
    public void close() throws Exception {
        
    }
}
