/*
 * Reads a gzip-compressed tar archive as one forward stream from its start and returns the text of
 * the first matching regular-file entry. Nothing is unpacked to disk, and reading stops at the
 * first match, so a later entry with the same name is never seen.
 */
package com.company.product.utils;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.apache.commons.compress.archivers.tar.TarArchiveEntry;
import org.apache.commons.compress.archivers.tar.TarArchiveInputStream;
import org.apache.commons.compress.compressors.gzip.GzipCompressorInputStream;
import org.apache.commons.io.IOUtils;

/**
 * Reading entries of tar.gz packages.
 */
public class ArchiveUtils {

    private ArchiveUtils() {
    }

    /**
     * The UTF-8 text of the entry with the given name (the base name only when asked), trimmed, or
     * null when the package has none.
     */
    public static String extractTarGzEntryContentAsString(File file, String entryName, boolean matchBaseName) throws IOException {
        // Try-with-resources closes both streams, also on the early return inside the loop;
        // closing the tar stream also closes the gzip and file streams under it.
        try (InputStream in = new BufferedInputStream(Files.newInputStream(file.toPath()));
             TarArchiveInputStream tar = new TarArchiveInputStream(new GzipCompressorInputStream(in))) {
            TarArchiveEntry entry;
            while ((entry = tar.getNextEntry()) != null) {
                // With matchBaseName, the entry "pkg/conf/VERSION" is compared as "VERSION";
                // otherwise the full stored path must match exactly.
                String name = matchBaseName ? new File(entry.getName()).getName() : entry.getName();
                if (!entry.isDirectory() && name.equals(entryName)) {
                    // The tar stream reports end of data at the end of the current entry, so only
                    // this entry's bytes are read.
                    return IOUtils.toString(tar, StandardCharsets.UTF_8).trim();
                }
            }
        }
        // Reached when no regular file matched; a folder with the wanted name is skipped, so it
        // also ends here.
        return null;
    }
}
