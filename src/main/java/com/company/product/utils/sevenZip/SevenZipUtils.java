/*
 * Recognises 7z archives by their leading signature bytes and reads one text entry out of them
 * with Commons Compress.
 */
package com.company.product.utils.sevenZip;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;

import org.apache.commons.compress.archivers.sevenz.SevenZArchiveEntry;
import org.apache.commons.compress.archivers.sevenz.SevenZFile;
import org.apache.commons.io.IOUtils;

/**
 * Reading entries of 7z packages.
 */
public class SevenZipUtils {

    private static final byte[] SIGNATURE = {'7', 'z', (byte) 0xBC, (byte) 0xAF, 0x27, 0x1C};

    private SevenZipUtils() {
    }

    /**
     * True when the file starts with the 7z signature.
     */
    public static boolean is7Zip(File file) throws IOException {
        byte[] header = new byte[SIGNATURE.length];
        try (InputStream in = Files.newInputStream(file.toPath())) {
            // IOUtils.read keeps reading until the header is full or the stream ends. A file
            // shorter than the signature therefore fails the length test instead of being compared
            // half-filled.
            return IOUtils.read(in, header) == header.length && Arrays.equals(header, SIGNATURE);
        }
    }

    /**
     * The UTF-8 text, trimmed, of the first entry whose base name is one of the given names, or null.
     */
    public static String extractEntryContentAsString(File file, String[] entryNames) throws IOException {
        List<String> names = Arrays.asList(entryNames);
        try (SevenZFile archive = SevenZFile.builder().setFile(file).get()) {
            SevenZArchiveEntry entry;
            while ((entry = archive.getNextEntry()) != null) {
                // Only the base name counts, so "docs/readme.txt" matches "readme.txt". The first
                // match in archive order wins, whatever the order of entryNames.
                if (!entry.isDirectory() && names.contains(new File(entry.getName()).getName())) {
                    try (InputStream in = archive.getInputStream(entry)) {
                        // Returning here closes the entry stream and then the archive through both
                        // try blocks.
                        return IOUtils.toString(in, StandardCharsets.UTF_8).trim();
                    }
                }
            }
        }
        // Reached when no non-directory entry matched, including for an empty archive.
        return null;
    }
}
