/*
 * Serves a fixed, in-memory Active Directory tree for object-level restore emulation. open returns
 * the single domain root, and list walks down the tree by matching the last segment of the request
 * path against the item IDs: the domain lists one OU, that OU lists five OUs plus three users, and
 * each of those five OUs lists eleven users. Search always answers with the same three users and
 * reports no further results. Extended info and download both draw on one static property list,
 * built once when the class loads with a random tail, so every session in the JVM sees the same
 * properties. Recovery is refused.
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
import com.company.product.api.plugin.features.olr.msad.model.ItemExtendedInfo;
import com.company.product.api.plugin.features.olr.msad.model.MsAdItem;
import com.company.product.api.plugin.features.olr.msad.model.Property;
import com.company.product.api.plugin.misc.GenericException;
import com.company.product.services.core.exceptions.FeatureNotSupportedException;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import org.apache.commons.lang3.RandomStringUtils;

public class MsAdOlrEmulatedSession implements OlrSession {

    /**
     * These IDs serve as the MsAdItem identifiers and as the keys that list matches. The 2_x IDs
     * are the OUs whose listing yields the end users, and list never expands the 3_x user IDs.
     */
    private static final String ITEM_1 = "8A9E9EB34734AE4C014734AF7BEF0001";
    private static final String ITEM_1_1 = "8A9E9EB34734AE4C014734AF83480002";
    private static final String ITEM_2_1 = "8A9E9EB34734AE4C014734AF8A100003";
    private static final String ITEM_2_2 = "8A9E9EB34734AE4C014734AF91610004";
    private static final String ITEM_2_3 = "8A9E9EB34734AE4C014734AF982B0005";
    private static final String ITEM_2_4 = "8A9E9EB34734AE4C014734AF9F910006";
    private static final String ITEM_2_5 = "8A9E9EB34734AE4C014734AFA6100007";

    private static final String ITEM_3_1 = "8A9E9EB34734AE4C01473A85E7D80008";
    private static final String ITEM_3_2 = "8A9E9EB34734AE4C01473A85F3590009";
    private static final String ITEM_3_3 = "8A9E9EB34734AE4C01473A85FDDE000A";
    private static final String ITEM_3_4 = "8A9E9EB34734AE4C01473A8606C5000B";
    private static final String ITEM_3_5 = "8A9E9EB34734AE4C01473A860F64000C";

    private static final String ITEM_3_6 = "8A9E9EB3475E4C1701475E4C17950000";
    private static final String ITEM_3_7 = "8A9E9EB3475E4C1701475E4C2DD80001";
    private static final String ITEM_3_8 = "8A9E9EB3475E4C1701475E4C38E70002";
    private static final String ITEM_3_9 = "8A9E9EB3475E4C1701475E4C404E0003";
    private static final String ITEM_3_10 = "8A9E9EB3475E4C1701475E4C49BB0004";
    private static final String ITEM_3_11 = "8A9E9EB3475E4C1701475E4C511B0005";

    /**
     * This is the single top-level entry, returned by open and by list for an empty or "/" path.
     */
    private static final ApplicationItem[] ROOT_ITEMS = {
            new MsAdItem(ITEM_1, MsAdItem.TYPE.DOMAIN, "type", "contoso.com", ""),
    };

    private static final ApplicationItem[] USERS_ITEMS = {
            new MsAdItem(ITEM_1_1, MsAdItem.TYPE.OU, "type", "Users", "")
    };

    /**
     * These are the children of the Users OU: five OUs followed by three users. The users' IDs
     * also appear in ENDUSER_ITEMS, so those users show up at two levels of the tree.
     */
    private static final ApplicationItem[] UNIT_ITEMS = {
            new MsAdItem(ITEM_2_1, MsAdItem.TYPE.OU, "type", "Marketing", ""),
            new MsAdItem(ITEM_2_2, MsAdItem.TYPE.OU, "type", "Sales", ""),
            new MsAdItem(ITEM_2_3, MsAdItem.TYPE.OU, "type", "Support", ""),
            new MsAdItem(ITEM_2_4, MsAdItem.TYPE.OU, "type", "It", ""),
            new MsAdItem(ITEM_2_5, MsAdItem.TYPE.OU, "type", "Development", ""),
            new MsAdItem(ITEM_3_5, MsAdItem.TYPE.USER, "type", "Bruce Lee", "Administrator Account"),
            new MsAdItem(ITEM_3_6, MsAdItem.TYPE.USER, "type", "Trevor Smith", "Administrator Account"),
            new MsAdItem(ITEM_3_7, MsAdItem.TYPE.USER, "type", "Jason Harris", "Administrator Account"),
    };

    /**
     * search returns these whatever the query; the three IDs match the first three entries of
     * ENDUSER_ITEMS.
     */
    private static final ApplicationItem[] SEARCH_RESULTS = {
            new MsAdItem(ITEM_3_1, MsAdItem.TYPE.USER, "type", "Alex Sample", "Administrator Account"),
            new MsAdItem(ITEM_3_2, MsAdItem.TYPE.USER, "type", "Andy Example", "Administrator Account"),
            new MsAdItem(ITEM_3_3, MsAdItem.TYPE.USER, "type", "Arthur Demo", "Administrator Account"),
    };

    /**
     * All five OUs share this listing, so each OU shows the same eleven users; the last entry
     * carries a very long description.
     */
    private static final ApplicationItem[] ENDUSER_ITEMS = {
            new MsAdItem(ITEM_3_1, MsAdItem.TYPE.USER, "type", "alex Sample", "Administrator Account"),
            new MsAdItem(ITEM_3_2, MsAdItem.TYPE.USER, "type", "Andy Example", "Administrator Account"),
            new MsAdItem(ITEM_3_3, MsAdItem.TYPE.USER, "type", "Arthur Demo", "Administrator Account"),
            new MsAdItem(ITEM_3_4, MsAdItem.TYPE.USER, "type", "Bob Marley", "Administrator Account"),
            new MsAdItem(ITEM_3_5, MsAdItem.TYPE.USER, "type", "Bruce Lee", "Administrator Account"),
            new MsAdItem(ITEM_3_6, MsAdItem.TYPE.USER, "type", "Trevor Smith", "Administrator Account"),
            new MsAdItem(ITEM_3_7, MsAdItem.TYPE.USER, "type", "Jason Harris", "Administrator Account"),
            new MsAdItem(ITEM_3_8, MsAdItem.TYPE.USER, "type", "Erin Sample", "Administrator Account"),
            new MsAdItem(ITEM_3_9, MsAdItem.TYPE.USER, "type", "Noel Demo", "Administrator Account"),
            new MsAdItem(ITEM_3_10, MsAdItem.TYPE.USER, "type", "Vera Sample", "Administrator Account"),
            new MsAdItem(ITEM_3_11, MsAdItem.TYPE.USER, "type", "Nora Example", "AdministratorAccountajslhdhaljskdhasljkasdasdasdskkjaskdasdkasjdkasdjskdjaskjdqioeuqiwueqipoueqiowuyeiuqtweqiuyetwquywteqiywuteqiuywetqiwuyteqiwyetqiwuyetqiwuyetqwuetqwuyeuqtweyiuwteiuqwedjalhskdasjd"),
    };

    /**
     * The initializer below fills this once and every session shares it. Index 0 is the fixed
     * distinguished-name entry that download writes.
     */
    private static List<Property> properties = null;

    static {
        final Random random = new Random();
        // nextInt(200) adds 0 to 199 random properties, so the list holds 7 to 206 entries;
        // capacity count + 10 covers the seven fixed ones without growing.
        final int count = random.nextInt(200);

        properties = new ArrayList<Property>(count + 10);
        properties.add(new Property("distinguishedname", "CN=Palo Alto,CN=Users,DC=contoso.com"));
        properties.add(new Property("memberof", "CN=Administrator,CN=Users,CN=Domain Administrator"));
        properties.add(new Property("countrycode", "0"));
        properties.add(new Property("phone", "+1234456890"));
        properties.add(new Property("firstname", "CN=John"));
        properties.add(new Property("lastnamem", "CN=Smith"));
        properties.add(new Property("html", "<b>bold font</b>"));

        for (int i = 0; i < count; i++) {
            // Values are 5 to 1004 letters and names 2 to 41 letters, so names may repeat and
            // extended info can carry duplicate keys of widely varying size.
            String value = RandomStringUtils.randomAlphabetic(5 + random.nextInt(1000));
            String propName = RandomStringUtils.randomAlphabetic(2 + random.nextInt(40));
            properties.add(new Property(propName, value));
        }
    }

    private final String path;

    public MsAdOlrEmulatedSession(String path) {
        this.path = path;
    }

    @Override
    public void close() {
        // NOP
    }

    @Override
    public OlrOpenResult open(OlrOpenRequest request) throws GenericException {
        // The request is ignored; every open sees the same single domain root.
        return new OlrOpenResult(ROOT_ITEMS);
    }

    @Override
    public OlrListResult list(ListRequest request) throws GenericException {
        String path = request.getPath();
        // Only the final segment decides the listing, so "/a/" + ITEM_1 lists the same children as
        // ITEM_1 alone. For "/" split returns an empty array, and for "" it returns one empty
        // string; both leave uuid empty and fall to the default branch.
        String[] pathParts = path.split("/");
        String uuid = pathParts.length == 0 ? "" : pathParts[pathParts.length - 1];

        switch (uuid) {
            case MsAdOlrEmulatedSession.ITEM_1:
                return new OlrListResult(USERS_ITEMS, USERS_ITEMS.length);

            case MsAdOlrEmulatedSession.ITEM_1_1:
                return new OlrListResult(UNIT_ITEMS, UNIT_ITEMS.length);

            case MsAdOlrEmulatedSession.ITEM_2_1:
            case MsAdOlrEmulatedSession.ITEM_2_2:
            case MsAdOlrEmulatedSession.ITEM_2_3:
            case MsAdOlrEmulatedSession.ITEM_2_4:
            case MsAdOlrEmulatedSession.ITEM_2_5:
                return new OlrListResult(ENDUSER_ITEMS, ENDUSER_ITEMS.length);

            default:
                // Unknown IDs also land here. A root path returns the domain; any other path,
                // including one ending in a user ID such as ITEM_3_1, returns a result built with
                // null items.
                if (path == null || path.isEmpty() || (path.length() == 1 && "/".equals(path))) {
                    return new OlrListResult(ROOT_ITEMS, ROOT_ITEMS.length);
                } else {
                    return new OlrListResult(null);
                }
        }
    }

    @Override
    public OlrSearchResult search(OlrSearchRequest request) throws GenericException {
        // false tells the caller no further results follow; neither the query nor the path is
        // consulted.
        return new OlrSearchResult(false, SEARCH_RESULTS);
    }

    @Override
    public OlrCollectExtendedInfoResult collectExtendedInfo(
            OlrCollectExtendedInfoRequest request) throws GenericException {
        // Every item gets the same shared property list, whatever the request names.
        return new OlrCollectExtendedInfoResult(new ItemExtendedInfo(properties));
    }

    @Override
    public void download(OlrDownloadRequest request) throws GenericException {
        String[] paths = request.getPaths();
        OutputStream stream = request.getStream();

        try {
            // The listener is notified before any bytes are written.
            request.getListener().downloadStarted();

            if (request.getComment() != null) {
                stream.write(request.getComment().getBytes(StandardCharsets.UTF_8));
            }

            // Each requested path adds the first property as "name: value" with no separator
            // between repeats. Two paths give that same text twice, back to back, after any
            // comment.
            for (int i = 0; i < paths.length; i++) {
                stream.write((properties.get(0).getName() + ": " + properties.get(0).getValue()).getBytes(StandardCharsets.UTF_8));
                stream.flush();
            }

            // The caller's stream is closed here, so nothing more can be written to it after
            // download returns.
            stream.close();

        } catch (IOException e) {
            // Write, flush and close failures surface as a GenericException wrapping the
            // IOException.
            throw new GenericException(e);
        }
    }

    @Override
    public void recover(SessionRecoveryRequest request) throws GenericException {
        throw new FeatureNotSupportedException("Active Directory recovery is not implemented for emulation");
    }
}
