/*
 * Extracts the OVF descriptor text from an OVA tar archive, read from a local file or streamed
 * from a URL, and finds the product version it declares. Both public readOvfDescriptor methods
 * wrap their source in a buffered stream, pass it to the private tar scanner and close it
 * afterwards. isValid and readOvfVersion(File) are built on the file variant.
 */
package com.company.product.utils;

import com.company.product.services.core.annotations.N;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.compress.archivers.tar.TarArchiveEntry;
import org.apache.commons.compress.archivers.tar.TarArchiveInputStream;
import org.apache.commons.io.IOUtils;

/**
 * Reading OVA packages (tar archives whose first entry is the .ovf descriptor).
 */
public class OvaFileUtils {

    /**
     * Group 1 captures a FullVersion element and group 2 a Version element. Either may carry a
     * namespace prefix, and the lazy group leaves surrounding whitespace out of the capture.
     */
    private static final Pattern VERSION = Pattern.compile("<(?:\\w+:)?FullVersion>\\s*([^<]*?)\\s*</(?:\\w+:)?FullVersion>"
            + "|<(?:\\w+:)?Version>\\s*([^<]*?)\\s*</(?:\\w+:)?Version>");

    private OvaFileUtils() {
    }

    /**
     * True when the file is a tar archive with an .ovf descriptor.
     */
    public static boolean isValid(File file) {
        try {
            return readOvfDescriptor(file) != null;
        } catch (IOException | RuntimeException e) {
            // Any read or parse failure is reported as invalid instead of reaching the caller.
            return false;
        }
    }

    /**
     * The .ovf descriptor of the package file, or null when it has none.
     */
    public static String readOvfDescriptor(File file) throws IOException {
        try (InputStream in = new BufferedInputStream(Files.newInputStream(file.toPath()))) {
            return readOvfDescriptor(in);
        }
    }

    /**
     * The .ovf descriptor of the package at the URL, read from the start of the download only.
     */
    public static String readOvfDescriptor(String url) throws IOException {
        try (InputStream in = new BufferedInputStream(new URL(url).openStream())) {
            return readOvfDescriptor(in);
        }
    }

    private static String readOvfDescriptor(InputStream in) throws IOException {
        TarArchiveInputStream tar = new TarArchiveInputStream(in);
        TarArchiveEntry entry;
        // Entries are scanned in archive order, and the first non-directory entry whose name ends
        // in .ovf (in any case) is used. Reading stops there, so the rest of the archive is never
        // read.
        while ((entry = tar.getNextEntry()) != null) {
            if (!entry.isDirectory() && entry.getName().toLowerCase().endsWith(".ovf")) {
                // Reading the tar stream at this point yields only the current entry's bytes,
                // which are decoded as UTF-8.
                return IOUtils.toString(tar, StandardCharsets.UTF_8);
            }
        }
        return null;
    }

    /**
     * The product version the descriptor declares (FullVersion, else Version), or null.
     */
    public static String readOvfVersion(@N String ovfDescriptor) {
        if (ovfDescriptor == null) {
            return null;
        }
        Matcher matcher = VERSION.matcher(ovfDescriptor);
        String version = null;
        // A FullVersion anywhere in the text beats any Version, and among Version elements the
        // first one is kept. For example, <Version>1</Version> followed by
        // <FullVersion>1.2.3</FullVersion> gives 1.2.3.
        while (matcher.find()) {
            if (matcher.group(1) != null) {
                return matcher.group(1);
            }
            if (version == null) {
                version = matcher.group(2);
            }
        }
        return version;
    }

    public static String readOvfVersion(File file) throws IOException {
        return readOvfVersion(readOvfDescriptor(file));
    }
}
