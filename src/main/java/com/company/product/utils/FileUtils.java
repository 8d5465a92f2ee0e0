/*
 * File helpers built on java.io and java.nio: listing and sorting files under a folder given as a
 * URL, picking the first file with an extension, summing folder sizes with excluded extensions,
 * copying, reading, and deleting without throwing. listFiles and sizeOfDirectory recurse through
 * the folders, and each skips a folder whose contents cannot be listed instead of failing.
 */
package com.company.product.utils;

import com.company.product.services.core.annotations.N;

import java.io.File;
import java.io.FilenameFilter;
import java.io.IOException;
import java.math.BigInteger;
import java.net.URISyntaxException;
import java.net.URL;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

/**
 * File helpers beside commons-io.
 */
public class FileUtils {

    private FileUtils() {
    }

    /**
     * A file found by {@link #listFiles}.
     */
    public static class ResultingFile {
        /**
         * Only the absolute path is kept; the file is not read again after construction.
         */
        private final String absPath;

        public ResultingFile(String absPath) {
            this.absPath = absPath;
        }

        public String getAbsPath() {
            return absPath;
        }

        @Override
        public String toString() {
            return absPath;
        }
    }

    /**
     * The files (not folders) of the folder a file: URL names whose names the filter accepts,
     * sorted by path, with those of the subfolders when recursive. A missing folder gives none.
     */
    public static List<ResultingFile> listFiles(URL folder, FilenameFilter filter, boolean recursive) throws IOException {
        File root;
        try {
            // A URL that is not a file: URL, for example a jar: URL, makes File(URI) throw
            // IllegalArgumentException, which is reported as an IOException like a malformed URI.
            root = new File(folder.toURI());
        } catch (URISyntaxException | IllegalArgumentException e) {
            throw new IOException("not a folder: " + folder, e);
        }
        List<File> found = new ArrayList<>();
        collect(root, filter, recursive, found);
        // Sorting runs once over the whole result, so files of subfolders mix into one order by
        // full path string, for example "a/b.txt" before "a/c/d.txt".
        found.sort(Comparator.comparing(File::getPath));
        List<ResultingFile> result = new ArrayList<>();
        for (File file : found) {
            result.add(new ResultingFile(file.getAbsolutePath()));
        }
        return result;
    }

    private static void collect(File folder, FilenameFilter filter, boolean recursive, List<File> found) {
        File[] children = folder.listFiles();
        // listFiles gives null for a missing path, a plain file or a read error, so such a folder
        // adds nothing.
        if (children == null) {
            return;
        }
        for (File child : children) {
            if (child.isDirectory()) {
                if (recursive) {
                    // Folders are always entered when recursive, whatever the filter says; the
                    // filter is asked only about files, with their own folder as dir.
                    collect(child, filter, true, found);
                }
            } else if (filter == null || filter.accept(folder, child.getName())) {
                found.add(child);
            }
        }
    }

    /**
     * The first file of the folder (by name) with the given extension, or null.
     */
    public static File getFirstFile(File folder, String extension) {
        // The extension is given without a dot and compared case-insensitively, so "CSV" finds
        // "data.csv".
        String suffix = "." + extension.toLowerCase(Locale.ROOT);
        File[] files = folder.listFiles((dir, name) -> name.toLowerCase(Locale.ROOT).endsWith(suffix));
        // A missing or unreadable folder gives null, like a folder without matches.
        if (files == null || files.length == 0) {
            return null;
        }
        // Names are sorted as case-sensitive strings, so "B.txt" comes before "a.txt".
        Arrays.sort(files, Comparator.comparing(File::getName));
        // Only the first name in the order is tried: if it is a folder whose name ends with the
        // suffix, the result is null even when a later entry is a file.
        return files[0].isFile() ? files[0] : null;
    }

    /**
     * The bytes of all files under the folder, leaving out files with the given extensions.
     */
    public static BigInteger sizeOfDirectory(File folder, String... ignoredExtensions) {
        BigInteger size = BigInteger.ZERO;
        // A folder that cannot be listed counts as 0 bytes.
        File[] children = folder.listFiles();
        if (children == null) {
            return size;
        }
        for (File child : children) {
            if (child.isDirectory()) {
                // BigInteger keeps the running total from overflowing on very large trees.
                size = size.add(sizeOfDirectory(child, ignoredExtensions));
            } else if (!hasExtension(child.getName(), ignoredExtensions)) {
                size = size.add(BigInteger.valueOf(child.length()));
            }
        }
        return size;
    }

    private static boolean hasExtension(String name, String... extensions) {
        String lower = name.toLowerCase(Locale.ROOT);
        for (String extension : extensions) {
            // The extension is matched as a case-insensitive suffix of the whole name, so "log"
            // also leaves out "catalog", and ".log" is the stricter form.
            if (lower.endsWith(extension.toLowerCase(Locale.ROOT))) {
                return true;
            }
        }
        return false;
    }

    public static void copyFileWithNio(File source, File target) throws IOException {
        // An existing target is replaced; a missing source throws.
        Files.copy(source.toPath(), target.toPath(), StandardCopyOption.REPLACE_EXISTING);
    }

    public static String readFileToString(File file, Charset charset) throws IOException {
        // Loads the whole file into memory before decoding it.
        return new String(Files.readAllBytes(file.toPath()), charset);
    }

    /**
     * Deletes the file or folder (with its contents); true when it is gone.
     */
    public static boolean deleteQuietly(@N File file) {
        // The fallback also returns true for null or for a file that was already absent, since
        // commons-io reports false in both cases.
        return org.apache.commons.io.FileUtils.deleteQuietly(file) || file == null || !file.exists();
    }

    public static void deleteFiles(Collection<File> files) {
        for (File file : files) {
            // Failures are ignored, so every file in the collection is still tried.
            deleteQuietly(file);
        }
    }
}
