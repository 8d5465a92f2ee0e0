/*
 * Stand-in for the maker's controller library, the production plugin implementation that commands
 * other machines. It is not rebuilt here: only the members this project calls, so that the
 * production factory and its users compile and run; what needs the library's remote work is
 * refused.
 */
package com.nakivo.nbr.controller.remote.protocol;

/**
 * Part of the library's transporter protocol; only the Microsoft 365 entry types are used here.
 */
public class JavaProtocolExtender {

    public enum EntryType {
        USER_MAILBOX(1),
        OTHER_MAILBOX(2),
        GROUP_MAILBOX(3),
        USER_ONE_DRIVE(4),
        SHARE_POINT_NON_PERSONAL(5),
        SHARE_POINT_PERSONAL(6),
        SHARE_POINT_GROUP(7),
        TEAMS(8);

        private final Integer id;

        EntryType(Integer id) {
            this.id = id;
        }

        public Integer getId() {
            return id;
        }
    }
}
