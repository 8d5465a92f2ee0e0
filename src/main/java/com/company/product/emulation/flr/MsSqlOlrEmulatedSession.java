/*
 * Emulates object-level restore of a SQL Server database. open and root listings return four fixed
 * tables. Listing a table path produces a random number of synthetic records, kept per session in
 * a map, and then slices them by start and count to mimic server-side paging. Search makes 10 to
 * 19 fresh records for the last path segment, with a random more-results flag. Download streams a
 * fixed filler text in a hundred flushed chunks, extended info is empty, and recovery is refused.
 */
package com.company.product.emulation.flr;

import com.company.product.api.plugin.features.itemrestore.call.ListRequest;
import com.company.product.api.plugin.features.itemrestore.call.SessionRecoveryRequest;
import com.company.product.api.plugin.features.olr.OlrSession;
import com.company.product.api.plugin.features.olr.call.OlrCollectExtendedInfoRequest;
import com.company.product.api.plugin.features.olr.call.OlrCollectExtendedInfoResult;
import com.company.product.api.plugin.features.olr.call.OlrDownloadRequest;
import com.company.product.api.plugin.features.olr.call.OlrListResult;
import com.company.product.api.plugin.features.olr.call.OlrOpenRequest;
import com.company.product.api.plugin.features.olr.call.OlrOpenResult;
import com.company.product.api.plugin.features.olr.call.OlrSearchRequest;
import com.company.product.api.plugin.features.olr.call.OlrSearchResult;
import com.company.product.api.plugin.features.olr.model.ApplicationItem;
import com.company.product.api.plugin.features.olr.mssql.model.MsSqlItem;
import com.company.product.api.plugin.features.olr.mssql.model.Record;
import com.company.product.api.plugin.features.olr.mssql.model.Table;
import com.company.product.api.plugin.misc.GenericException;
import com.company.product.services.core.exceptions.FeatureNotSupportedException;
import com.company.product.utils.Utils;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.text.MessageFormat;
import java.util.HashMap;
import java.util.Map;
import java.util.Random;

/**
 * Tables hold random numbers of records. The records are cached per path and filter, so paging
 * through one listing sees a stable total.
 */
public class MsSqlOlrEmulatedSession implements OlrSession {

    /**
     * This is the exclusive upper bound for the random record count of a table listing, so a table
     * holds 0 to 14,999 records.
     */
    private final static int MAX_FOLDER_ITEM_COUNT = 15000;
    private final static int MAX_COLUMN_COUNT = 20;
    private final static boolean EMULATE_OPEN_HARD_FAIL = false;
    private final static boolean EMULATE_OPEN_SOFT_FAIL = false;
    private final static boolean EMULATE_SEARCH_LONG = false;
    private final static boolean EMULATE_DOWNLOAD_LONG = true;

    public static final String TABLE_1 = "2C90509E574325660157432566FD0003";
    public static final String TABLE_2 = "2C90509E574325660157432566FD0004";
    public static final String TABLE_3 = "2C90509E574325660157432566FD0005";
    public static final String TABLE_4 = "2C90509E574325660157432566FD0006";

    /**
     * These are static instances, so every session's open and root listing return the same Table
     * objects.
     */
    public static final Table TABLE_1_INSTANCE = new Table(TABLE_1, "Table 1");
    public static final Table TABLE_2_INSTANCE = new Table(TABLE_2, "Table 2");
    public static final Table TABLE_3_INSTANCE = new Table(TABLE_3, "Table 3");
    public static final Table TABLE_4_INSTANCE = new Table(TABLE_4, "Table 4");

    public static final MsSqlItem[] ROOT_APPLICATION_ITEMS = {
            TABLE_1_INSTANCE,
            TABLE_2_INSTANCE,
            TABLE_3_INSTANCE,
            TABLE_4_INSTANCE
    };

    private final String dbPath;
    // listed items per path and filter
    private Map<String, Record[]> cache = new HashMap<>(100);

    public MsSqlOlrEmulatedSession(String path) {
        this.dbPath = path;
    }

    @Override
    public void close() {
        // NOP
    }

    @Override
    public OlrOpenResult open(OlrOpenRequest request) throws GenericException {
        return new OlrOpenResult(ROOT_APPLICATION_ITEMS);
    }

    @Override
    public OlrListResult list(ListRequest request) throws GenericException {
        String path = request.getPath();
        OlrListResult result;

        // "/" and "" both count as the root; any other path is read as a table path.
        if (path == null || path.isEmpty() || (path.length() == 1 && "/".equals(path))) {
            result = new OlrListResult(ROOT_APPLICATION_ITEMS, ROOT_APPLICATION_ITEMS.length);

        } else {
            String[] pathParts = path.split("/");
            String uuid = pathParts[1];
            Random random = new Random();

            // The last segment names the table and prefixes every generated record ID; for example
            // "/x/T" gives IDs "T-1", "T-2", and so on.
            String collectionUuid = pathParts[pathParts.length - 1];
            
            // A missing start means the first record.
            Integer start = request.getStart() == null ? 0 : request.getStart();
            Integer count = request.getCount();

            int total;
            Object[] items;

            try {
                Record[] rawItems;
                // The path is concatenated with the filter's string form, so the same path listed
                // under different filters gets separate entries; a null filter contributes "null".
                String cacheKey = request.getPath() + request.getFilter();
                rawItems = cache.get(cacheKey);

                if (rawItems == null) {
                    // Containers-only listings come out empty and are not stored; records are
                    // generated and cached only for other filters.
                    if (request.getFilter() == ListRequest.FILTER.CONTAINERS_ONLY) {
                        rawItems = new Record[0];
                    } else {
                        // The count is drawn once per key, so later pages of the same path and
                        // filter reuse this array and see the same total.
                        rawItems = records(collectionUuid, random.nextInt(MAX_FOLDER_ITEM_COUNT));
                        cache.put(cacheKey, rawItems);
                    }
                }

                total = rawItems.length;

                // Example: with 120 records, start 100 and count 50, count is cut to 20 and
                // records 100 to 119 are copied. A null count is set to the full total.
                if (rawItems.length > 0) {
                    // emulation of server-side chunked listing
                    if (count == null) {
                        count = rawItems.length;
                    } else if (start + count > rawItems.length) {
                        count = rawItems.length - start;
                    }

                    items = new MsSqlItem[count];
                    // Each page served is logged to standard error.
                    System.err.println(MessageFormat.format("OLR emulator: start={0}, count={1}, total={2}", start, count, rawItems.length));
                    System.arraycopy(rawItems, start, items, 0, count);
                } else {
                    items = rawItems;
                }

            } catch (Throwable e) {
                // Any Throwable raised while building the page is rethrown as a GenericException.
                throw new GenericException(e);
            }

            // total is the full length of the cached array, not the page size, which lets callers
            // keep paging.
            result = new OlrListResult((ApplicationItem[]) items, total);
        }

        return result;
    }

    @Override
    public OlrSearchResult search(OlrSearchRequest request) throws GenericException {
        // Unlike list, a "/" path gives an empty array here, which leaves an empty prefix on the
        // record IDs.
        String[] pathParts = request.getPath().split("/");

        String collectionUuid = pathParts.length == 0 ? "" : pathParts[pathParts.length - 1];

        Random random = new Random();
        
        // 10 + nextInt(10) gives 10..19 records, with hasMore chosen at random.
        int itemsFound = 10 + random.nextInt(10);
        // IDs are regenerated from 1 upward on each call. A search that finds 12 in table T gives
        // "T-1" to "T-12", the same IDs as the first twelve listed records.
        Record[] items = records(collectionUuid, itemsFound);
        boolean hasMore = random.nextBoolean();

        return new OlrSearchResult(hasMore, items);
    }

    /**
     * The records of a table, named by their place in it.
     */
    private static Record[] records(String tableUuid, int count) {
        // IDs and names are 1-based: count 3 yields "T-1" to "T-3" and "Record 1" to "Record 3",
        // and count 0 yields an empty array.
        Record[] records = new Record[count];
        for (int i = 0; i < count; i++) {
            records[i] = (Record) new Record().setUuid(tableUuid + "-" + (i + 1)).setName("Record " + (i + 1));
        }
        return records;
    }

    @Override
    public OlrCollectExtendedInfoResult collectExtendedInfo(
            OlrCollectExtendedInfoRequest request) throws GenericException {
        // no extended info provided for these items
        return new OlrCollectExtendedInfoResult(null);
    }

    @Override
    public void download(OlrDownloadRequest request) throws GenericException {

        String[] paths = request.getPaths();
        OutputStream stream = request.getStream();

        try {
            request.getListener().downloadStarted();

            if (request.getComment() != null) {
                stream.write(request.getComment().getBytes(StandardCharsets.UTF_8));
            }

            // Each chunk is 1,000 copies of the 11-byte "test string", so 11,000 bytes, and 100
            // chunks give 1,100,000 bytes after any comment. Every chunk is flushed and followed
            // by a Utils.sleepPeacefully(300) call.
            for (int k = 0; k < 100; k++) {
                for (int i = 0; i < 1_000; i++) {
                    stream.write("test string".getBytes(StandardCharsets.UTF_8));
                }
                stream.flush();
                Utils.sleepPeacefully(300);
            }

            // The caller's stream is closed once all chunks are written.
            stream.close();

        } catch (IOException e) {
            // I/O failures are wrapped in a GenericException.
            throw new GenericException(e);
        }
    }

    @Override
    public void recover(SessionRecoveryRequest request) throws GenericException {
        throw new FeatureNotSupportedException("SQL Server recovery is not implemented for emulation");
    }
}
