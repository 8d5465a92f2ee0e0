/*
 * Writes files and folder trees into zip archives and reads entries back into files or as text.
 * The add methods normalise the target path with trimSlashes and walk folders recursively. Each
 * regular file goes to addEntry, which streams it into the caller's ZipOutputStream. The caller
 * opens that stream with create and must close it. The read methods either open the archive
 * themselves or use a ZipFile that the caller owns and closes.
 */
package com.company.product.utils.zip;

import com.company.product.services.core.annotations.N;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Collection;
import java.util.Enumeration;
import java.util.Locale;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

import org.apache.commons.io.IOUtils;

/**
 * Writing files into zip archives and reading them back. Entry paths use "/" and never start
 * with it.
 */
public class ZipUtils {

    /**
     * Receives each entry of an archive with a stream of its content.
     */
    @FunctionalInterface
    public interface EntryProcessor {
        /**
         * The stream is closed as soon as process returns, so it must be read before then. An
         * exception stops the walk and propagates.
         */
        void process(InputStream stream, ZipEntry entry) throws Exception;
    }

    private ZipUtils() {
    }

    public static ZipOutputStream create(File zipFile) throws IOException {
        // The caller must close the stream. Closing writes the archive's central directory,
        // without which the file cannot be read back.
        return new ZipOutputStream(new FileOutputStream(zipFile));
    }

    /**
     * Adds a file, or a folder with everything under it, below the target path (the archive's
     * root for null). A file is stored under the new name when one is given. The files of a folder
     * keep their paths relative to it, below the folder's own name when asked; files whose names
     * the filter rejects or that end with an ignored extension are left out.
     */
    public static void addFileToZip(ZipOutputStream zos, File file, @N String targetPath, @N String newName,
                                    @N FilenameFilter filter, boolean includeFolderName, String... ignoredExtensions) throws IOException {
        // Null or empty puts entries at the root. Otherwise "/docs/" becomes the base "docs/"
        // after trimSlashes.
        String base = targetPath == null || targetPath.isEmpty() ? "" : trimSlashes(targetPath) + "/";
        if (file.isDirectory()) {
            // Folder "reports" holding x.txt, added under "out", becomes "out/reports/x.txt" with
            // includeFolderName, or "out/x.txt" without it. newName replaces "reports" when given.
            String folderBase = includeFolderName ? base + (newName != null ? newName : file.getName()) + "/" : base;
            addFolder(zos, file, folderBase, filter, ignoredExtensions);
        } else {
            // A single file is added even when the filter or the ignored extensions would reject
            // its name; those checks apply only to files inside a folder.
            addEntry(zos, file, base + (newName != null ? newName : file.getName()));
        }
    }

    /**
     * Adds each file below the target path (the archive's root for null).
     */
    public static void addFilesToZip(ZipOutputStream zos, Collection<File> files, @N String targetPath, @N FilenameFilter filter,
                                     boolean includeFolderName) throws IOException {
        for (File file : files) {
            // The filter is applied to plain files here, because addFileToZip does not check it
            // for a single file. Folders always pass and are filtered file by file inside. No
            // ignored extensions are passed on.
            if (filter == null || file.isDirectory() || filter.accept(file.getParentFile(), file.getName())) {
                addFileToZip(zos, file, targetPath, null, filter, includeFolderName);
            }
        }
    }

    private static void addFolder(ZipOutputStream zos, File folder, String base, @N FilenameFilter filter, String... ignoredExtensions)
            throws IOException {
        File[] children = folder.listFiles();
        // listFiles returns null when the folder cannot be read, and nothing is then added.
        if (children == null) {
            return;
        }
        for (File child : children) {
            // Subfolders are entered regardless of the filter. Empty folders produce no entry,
            // since only files are written.
            if (child.isDirectory()) {
                addFolder(zos, child, base + child.getName() + "/", filter, ignoredExtensions);
            } else if ((filter == null || filter.accept(folder, child.getName())) && !isIgnored(child.getName(), ignoredExtensions)) {
                addEntry(zos, child, base + child.getName());
            }
        }
    }

    private static boolean isIgnored(String name, String... ignoredExtensions) {
        String lower = name.toLowerCase(Locale.ROOT);
        for (String extension : ignoredExtensions) {
            // A case-insensitive suffix test, so ".LOG" ignores both "app.log" and "x.Log".
            if (lower.endsWith(extension.toLowerCase(Locale.ROOT))) {
                return true;
            }
        }
        return false;
    }

    private static void addEntry(ZipOutputStream zos, File file, String name) throws IOException {
        // ZipOutputStream throws ZipException when a name repeats, for example for two files with
        // the same base name added at the same target path.
        zos.putNextEntry(new ZipEntry(name));
        // Copies the file's bytes into the open entry. closeEntry ends the entry before the next
        // putNextEntry.
        Files.copy(file.toPath(), zos);
        zos.closeEntry();
    }

    /**
     * Extracts the entries under the archive folder into the target folder, keeping their paths
     * relative to that archive folder.
     */
    public static void extractDirectory(ZipFile zip, String zipDirectory, File targetFolder) throws IOException {
        // With "data", entry "data/sub/a.txt" goes to targetFolder/sub/a.txt, while "data/" itself
        // and entries outside "data/" are skipped. An empty zipDirectory gives the prefix "/",
        // which matches only names that start with a slash.
        String prefix = trimSlashes(zipDirectory) + "/";
        Enumeration<? extends ZipEntry> entries = zip.entries();
        while (entries.hasMoreElements()) {
            ZipEntry entry = entries.nextElement();
            if (!entry.getName().startsWith(prefix) || entry.getName().length() == prefix.length()) {
                continue;
            }
            File target = new File(targetFolder, entry.getName().substring(prefix.length()));
            if (entry.isDirectory()) {
                // Directory entries only create folders. File entries create their own parent
                // folders in write, so archives without folder entries still extract.
                target.mkdirs();
            } else {
                write(zip, entry, target);
            }
        }
    }

    /**
     * Extracts one entry of the archive into the target file.
     */
    public static void extractFile(ZipFile zip, ZipEntry entry, File target) throws IOException {
        // The caller keeps ownership of the ZipFile and closes it.
        write(zip, entry, target);
    }

    /**
     * The UTF-8 text of the first file entry whose path contains the given name, or "".
     */
    public static String extractZipEntryContentAsString(File zipFile, String name) throws IOException {
        try (ZipFile zip = new ZipFile(zipFile)) {
            Enumeration<? extends ZipEntry> entries = zip.entries();
            while (entries.hasMoreElements()) {
                ZipEntry entry = entries.nextElement();
                // Any substring of the whole path matches, so "a.txt" also finds "dir/data.txt".
                // The first such file in archive order is used.
                if (!entry.isDirectory() && entry.getName().contains(name)) {
                    try (InputStream in = zip.getInputStream(entry)) {
                        ByteArrayOutputStream out = new ByteArrayOutputStream();
                        IOUtils.copy(in, out);
                        // The bytes are collected first and decoded once, so multi-byte characters
                        // are never split.
                        return new String(out.toByteArray(), StandardCharsets.UTF_8);
                    }
                }
            }
        }
        // No match gives an empty string rather than null, so a missing entry and an empty one
        // look the same to callers.
        return "";
    }

    /**
     * Hands every entry (folders included) with its content to the processor, in archive order.
     */
    public static void processAllEntries(File zipFile, EntryProcessor processor) throws Exception {
        try (ZipFile zip = new ZipFile(zipFile)) {
            Enumeration<? extends ZipEntry> entries = zip.entries();
            while (entries.hasMoreElements()) {
                ZipEntry entry = entries.nextElement();
                // Directory entries also get a stream, which yields no bytes.
                try (InputStream in = zip.getInputStream(entry)) {
                    processor.process(in, entry);
                }
            }
        }
    }

    private static void write(ZipFile zip, ZipEntry entry, File target) throws IOException {
        File parent = target.getParentFile();
        if (parent != null) {
            parent.mkdirs();
        }
        // FileOutputStream replaces an existing target file. Both streams close even when the copy
        // fails.
        try (InputStream in = zip.getInputStream(entry); OutputStream out = new FileOutputStream(target)) {
            IOUtils.copy(in, out);
        }
    }

    /**
     * Backslashes become "/" and all leading and trailing slashes are removed: \a\b/ gives "a/b",
     * and "/" gives "".
     */
    private static String trimSlashes(String path) {
        String result = path.replace('\\', '/');
        while (result.startsWith("/")) {
            result = result.substring(1);
        }
        while (result.endsWith("/")) {
            result = result.substring(0, result.length() - 1);
        }
        return result;
    }
}
