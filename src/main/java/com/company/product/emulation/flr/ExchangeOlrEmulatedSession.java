/*
 * Emulates an Exchange item-level restore session over a fixed, generated tree: two mailboxes,
 * each with the same four folders, each folder holding five items. Every id is a name-based UUID
 * of the item's position key (mailbox, folder, item index), so the same ids come back on every
 * call and for every database path. list and search both walk the tree through children, which
 * resolves a path of ids back to positions. download writes one text line per requested path, and
 * recover only paces progress reports.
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
import com.company.product.api.plugin.features.olr.exchange.model.Calendar;
import com.company.product.api.plugin.features.olr.exchange.model.Contact;
import com.company.product.api.plugin.features.olr.exchange.model.Email;
import com.company.product.api.plugin.features.olr.exchange.model.Folder;
import com.company.product.api.plugin.features.olr.model.ApplicationItem;
import com.company.product.api.plugin.misc.GenericException;
import com.company.product.utils.Utils;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.UUID;

/**
 * Serves a fixed Exchange database whatever its path: two mailboxes, each with Inbox, Sent Items,
 * Contacts and Calendar folders holding a few items. Item ids follow from their place in the
 * tree, so a path built from listed ids can be listed again.
 */
public class ExchangeOlrEmulatedSession implements OlrSession {

    /**
     * The first mailbox is reported as the user's own mailbox and the rest as other mailboxes.
     * Array positions feed the id keys, so reordering changes every id.
     */
    private static final String[] MAILBOXES = {"Administrator", "Support"};
    /**
     * Folder names also pick the item kind in children: Contacts and Calendar get their own types,
     * and every other name gets emails.
     */
    private static final String[] FOLDERS = {"Inbox", "Sent Items", "Contacts", "Calendar"};
    private static final int ITEMS_PER_FOLDER = 5;
    /**
     * One day in milliseconds, used to round the clock down to the start of the UTC day and to
     * space item dates.
     */
    private static final long DAY_MS = 24L * 60 * 60 * 1000;

    /**
     * Only appears in the downloaded text; it does not change the tree.
     */
    private final String dbPath;

    public ExchangeOlrEmulatedSession(String dbPath) {
        this.dbPath = dbPath;
    }

    @Override
    public OlrOpenResult open(OlrOpenRequest request) throws GenericException {
        // The open result always carries the two mailboxes, whatever the request holds.
        return new OlrOpenResult(mailboxes());
    }

    /**
     * Paths are "/" followed by item ids: the root lists the mailboxes, a mailbox its folders, and
     * a folder its items. Containers-only listings leave the items out.
     */
    @Override
    public OlrListResult list(ListRequest request) throws GenericException {
        ApplicationItem[] items = children(request.getPath());
        // Filtering happens before paging, so start, count and the reported total all refer to the
        // filtered list. Folder listings keep everything, and item listings become empty.
        if (request.getFilter() == ListRequest.FILTER.CONTAINERS_ONLY) {
            items = Arrays.stream(items).filter(item -> item instanceof Folder).toArray(ApplicationItem[]::new);
        }
        // Both bounds are clamped to the list: with 5 items, start 3 and count 10 give items 3 and
        // 4, and start 7 gives an empty page. A missing count means to the end.
        int start = request.getStart() == null ? 0 : Math.min(request.getStart(), items.length);
        int end = request.getCount() == null ? items.length : Math.min(items.length, start + request.getCount());
        // The second value is the full count after filtering but before paging.
        return new OlrListResult(Arrays.copyOfRange(items, start, end), items.length);
    }

    /**
     * Every item below the path, up to the limit.
     */
    @Override
    public OlrSearchResult search(OlrSearchRequest request) throws GenericException {
        List<ApplicationItem> found = new ArrayList<>();
        // Gathers depth first, mailbox by mailbox and folder by folder, so the whole root yields 2
        // x 4 x 5 = 40 items in tree order.
        collectItems(request.getPath(), found);
        // A limit of zero or less means unlimited. With limit 10 on the root, 40 > 10, so the
        // first 10 are returned and hasMore is true; exactly as many items as the limit report no
        // more.
        boolean hasMore = request.getLimit() > 0 && found.size() > request.getLimit();
        List<ApplicationItem> result = hasMore ? found.subList(0, request.getLimit()) : found;
        return new OlrSearchResult(hasMore, result.toArray(new ApplicationItem[0]));
    }

    @Override
    public OlrCollectExtendedInfoResult collectExtendedInfo(OlrCollectExtendedInfoRequest request) throws GenericException {
        // no extended info provided for these items
        return new OlrCollectExtendedInfoResult(null);
    }

    /**
     * Writes the comment and one line per requested path, then closes the stream.
     */
    @Override
    public void download(OlrDownloadRequest request) throws GenericException {
        OutputStream stream = request.getStream();
        try {
            // The listener hears downloadStarted before any byte is written.
            request.getListener().downloadStarted();
            if (request.getComment() != null) {
                // The comment goes first, in UTF-8, with no separator, so it runs straight into
                // the first item line.
                stream.write(request.getComment().getBytes(StandardCharsets.UTF_8));
            }
            for (String path : request.getPaths()) {
                // Each path is echoed as given, without checking it against the tree.
                stream.write(("Emulated Exchange item " + path + " of " + dbPath + "\n").getBytes(StandardCharsets.UTF_8));
            }
            // Closing is part of a successful download; the caller gets the stream back closed.
            stream.close();
        } catch (IOException e) {
            // Any write or close failure surfaces as GenericException with the cause kept.
            throw new GenericException(e);
        }
    }

    @Override
    public void close() {
        // NOP
    }

    private static ApplicationItem[] mailboxes() {
        ApplicationItem[] items = new ApplicationItem[MAILBOXES.length];
        for (int i = 0; i < MAILBOXES.length; i++) {
            items[i] = new Folder(id("/" + i), MAILBOXES[i], i == 0 ? Folder.TYPE.USER_MAILBOX : Folder.TYPE.OTHER_MAILBOX);
        }
        return items;
    }

    private static ApplicationItem[] children(String path) {
        // Empty segments are dropped, so null, "", "/" and "//" all mean the root, and "/A/"
        // equals "/A".
        String[] parts = path == null ? new String[0] : Arrays.stream(path.split("/")).filter(p -> !p.isEmpty()).toArray(String[]::new);
        if (parts.length == 0) {
            return mailboxes();
        }
        // The first segment must be a mailbox id; an unknown id yields an empty listing rather
        // than an error.
        int mailbox = indexOf(mailboxes(), parts[0]);
        if (mailbox < 0) {
            return new ApplicationItem[0];
        }
        String mailboxKey = "/" + mailbox;
        if (parts.length == 1) {
            ApplicationItem[] folders = new ApplicationItem[FOLDERS.length];
            for (int i = 0; i < FOLDERS.length; i++) {
                folders[i] = new Folder(id(mailboxKey + "/" + i), FOLDERS[i], null);
            }
            return folders;
        }
        // Resolves the folder by listing that mailbox's folders again and matching ids. Items have
        // no children, so any third segment gives an empty result.
        int folder = indexOf(children("/" + parts[0]), parts[1]);
        if (parts.length > 2 || folder < 0) {
            return new ApplicationItem[0];
        }
        ApplicationItem[] items = new ApplicationItem[ITEMS_PER_FOLDER];
        // Integer division drops the time of day, so dates stay the same throughout a day: at
        // 10:00 UTC, now is that day's 00:00.
        long now = System.currentTimeMillis() / DAY_MS * DAY_MS;
        for (int i = 0; i < ITEMS_PER_FOLDER; i++) {
            String key = mailboxKey + "/" + folder + "/" + i;
            ApplicationItem item;
            // Calendar items start today and then one day later each. Emails are dated today and
            // then one day earlier each. Contacts carry no date.
            switch (FOLDERS[folder]) {
                case "Contacts":
                    item = new Contact();
                    item.setName("Contact " + (i + 1));
                    break;
                case "Calendar":
                    item = new Calendar().setStart(now + i * DAY_MS);
                    item.setName("Meeting " + (i + 1));
                    break;
                default:
                    item = new Email().setTimestamp(now - i * DAY_MS);
                    item.setName(FOLDERS[folder] + " message " + (i + 1));
                    break;
            }
            // The id key is mailbox/folder/item index, for example "/1/2/4" for Support's fifth
            // contact, hashed by id.
            items[i] = item.setUuid(id(key));
        }
        return items;
    }

    private static void collectItems(String path, List<ApplicationItem> found) {
        for (ApplicationItem item : children(path)) {
            if (item instanceof Folder) {
                // Builds the child path by appending the folder id with exactly one slash,
                // starting from "/" for null. Mailboxes and folders are both Folders, so recursion
                // reaches the items two levels down.
                collectItems((path == null || path.endsWith("/") ? (path == null ? "/" : path) : path + "/") + item.getUuid(), found);
            } else {
                found.add(item);
            }
        }
    }

    /**
     * Linear match of an id to its position, -1 when absent; children uses it to turn path ids
     * back into indices.
     */
    private static int indexOf(ApplicationItem[] items, String uuid) {
        for (int i = 0; i < items.length; i++) {
            if (items[i].getUuid().equals(uuid)) {
                return i;
            }
        }
        return -1;
    }

    private static String id(String key) {
        // A name-based UUID of the prefixed key, without hyphens and in upper case: the same key
        // always gives the same 32-character id.
        return UUID.nameUUIDFromBytes(("exchange" + key).getBytes(StandardCharsets.UTF_8)).toString().replace("-", "").toUpperCase();
    }

    /**
     * Nothing is written: each item counts as recovered after a short pause, until a stop.
     */
    @Override
    public void recover(SessionRecoveryRequest request) throws GenericException {
        // A null item list counts as empty, so nothing is reported.
        List<String> items = request.getItems() == null ? Collections.emptyList() : request.getItems();
        // The stop flag is checked before each item, so a stop takes effect within one 200 ms
        // pause.
        for (int i = 0; i < items.size() && !request.isStop(); i++) {
            Utils.sleepPeacefully(200);
            if (request.getProgressListener() != null) {
                // Reports the items done and an integer percentage: with 3 items, 33, 66 and then
                // 100. The size is never zero here because the loop only runs when items exist.
                request.getProgressListener().report(i + 1, (i + 1) * 100 / items.size());
            }
        }
    }
}
