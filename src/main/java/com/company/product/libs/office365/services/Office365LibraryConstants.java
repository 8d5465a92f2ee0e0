/*
 * Collects the Graph and sign-in base URLs and the permission names the library works with. Both
 * URLs are read from system properties once, when the class loads, so setting the properties later
 * has no effect. All permission lists are unmodifiable.
 */
package com.company.product.libs.office365.services;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * Endpoints of the Microsoft cloud and the application permissions each backed-up service needs.
 * The endpoints can be pointed elsewhere with the system properties office365.graph.url and
 * office365.login.url.
 */
public class Office365LibraryConstants {

    public static final String GRAPH_SERVICE_ROOT = System.getProperty("office365.graph.url", "https://graph.microsoft.com/v1.0");
    /**
     * Must end with a slash, because the tenant id and the token path are appended to it directly.
     */
    public static final String LOGIN_URL = System.getProperty("office365.login.url", "https://login.microsoftonline.com/");
    /**
     * The .default scope asks for the application permissions already granted to the application,
     * not for named ones.
     */
    public static final String GRAPH_SCOPE = "https://graph.microsoft.com/.default";

    public static final List<String> USER_MAILBOX_PERMISSIONS = list("User.Read.All", "Mail.ReadWrite", "MailboxSettings.ReadWrite",
            "Contacts.ReadWrite", "Calendars.ReadWrite");
    public static final List<String> GROUP_MAILBOX_PERMISSIONS = list("Group.Read.All", "Mail.ReadWrite", "Calendars.ReadWrite");
    public static final List<String> OPTIONAL_MAILBOX_PERMISSIONS = list("Tasks.ReadWrite.All", "Notes.ReadWrite.All");
    public static final List<String> ONE_DRIVE_PERMISSIONS = list("User.Read.All", "Files.ReadWrite.All");
    public static final List<String> SHARE_POINT_PERMISSIONS = list("Sites.FullControl.All", "Group.Read.All");
    public static final List<String> TEAM_PERMISSIONS = list("Team.ReadBasic.All", "Channel.ReadBasic.All", "ChannelMessage.Read.All",
            "TeamMember.Read.All", "Group.ReadWrite.All");
    public static final List<String> OPTIONAL_EXCHANGE_ONLINE_PERMISSIONS = list("full_access_as_app");
    public static final List<String> OPTIONAL_SHAREPOINT_ONLINE_PERMISSIONS = list("Sites.FullControl.All");

    private static List<String> list(String... permissions) {
        return Collections.unmodifiableList(Arrays.asList(permissions));
    }
}
