/*
 * Lists the applications that FlrOpenRequest can ask a session to look for when it scans for
 * application databases.
 */
package com.company.product.api.plugin.features.flr;

public class FlrConstants {

    /**
     * The application whose databases a file level session looks for.
     */
    public enum APP_TYPE {
        EXCHANGE,
        MS_AD,
        MS_SQL,
        ONE_DRIVE,
        SHARE_POINT,
        O365_GROUP,
        O365_TEAMS
    }
}
