/*
 * Collects the constants for scan server handling: the display names of the antivirus products,
 * and the id and name of the default scan server. It also holds a registration timeout, the agent
 * and transporter folders, and the localized link texts. REASON maps each scan server failure to a
 * localized description, built once when the enum is initialised.
 */
package com.company.product.services.scanserver;

import com.company.product.services.i18n.Lang;

public final class ScanServerServiceConstants {

    public static final String AV_WINDOWS_DEFENDER = "Windows Defender";
    public static final String AV_KASPERSKY = "Kaspersky Internet Security";
    public static final String AV_SOPHOS_ENDPOINT = "Sophos Endpoint";
    public static final String AV_ESET = "ESET Antivirus";
    public static final String AV_CLAM_AV = "Clam AV";
    public static final String AV_SOPHOS_PROTECTION = "Sophos Protection";

    /**
     * Id 0 denotes the default scan server, whose display name is SCAN_SERVER_DEFAULT_NAME.
     */
    public static final Long SCAN_SERVER_DEFAULT = 0L;
    public static final String SCAN_SERVER_DEFAULT_NAME = "Default";

    /**
     * In milliseconds: 20 * 60 * 1000 = 1,200,000, which is twenty minutes.
     */
    public static final int REGISTER_SCAN_SERVER_TIMEOUT = 20 * 60 * 1000;

    public static final String AGENT_FOLDER = "/opt/company/agent";
    public static final String TRANSPORTER_FOLDER = "/opt/company/transporter";

    private ScanServerServiceConstants() {
        // private constructor to prevent object instantiation
    }

    /**
     * Resolved through Lang once, when the class is initialised, so the text keeps the language
     * Lang returned at that moment. REASON descriptions read these fields, which forces this class
     * to initialise first.
     */
    public static final String LINK_REQUIREMENTS = Lang.get("services.scanserver.link.requirements");
    public static final String LINK_SCAN_LOG = Lang.get("services.scanserver.link.scan.log");

    /**
     * Each constant builds its description when the enum is first used, filling in extra arguments
     * such as the requirements link, a service or firewall name, a port or the agent folder.
     */
    public enum REASON {
        UNSUPPORTED_OS(Lang.get("services.scanserver.error.os.not.supported", LINK_REQUIREMENTS)),
        ANTIVIRUS_NOT_RUN(Lang.get("services.scanserver.error.av.not.run", LINK_REQUIREMENTS)),
        CONNECTION_TIMEOUT(Lang.get("services.scanserver.error.connection.timeout", LINK_REQUIREMENTS)),
        DISPLAY_NAME_EXITS(Lang.get("services.scanserver.error.display.name.exits")),
        HOST_EXITS(Lang.get("services.scanserver.error.host.exits")),
        GENERIC(Lang.get("services.rts.error.generic")),
        MASTER_PASSWORD_REQUIRED(Lang.get("services.scanserver.error.master.password.required")),
        INCORRECT_PLATFORM(Lang.get("services.scanserver.error.incorrect.platform")),
        PASSWORD_EXPIRED(Lang.get("services.scanserver.error.password.expired", LINK_REQUIREMENTS)),
        /**
         * Several constants share a message key. ALREADY_EXISTS and VMAGENT_ALREADY_EXISTS give
         * identical text, as does each service's NOT_RUN and DETECTION_ERROR pair. The three
         * firewall cases differ only in the product name passed in.
         */
        ALREADY_EXISTS(Lang.get("services.scanserver.error.agent.exists")),
        VMAGENT_ALREADY_EXISTS(Lang.get("services.scanserver.error.agent.exists")),
        AGENT_EXISTS_BHSVC_ID_NOT_EXISTS(Lang.get("services.scanserver.error.agent.exists.bhsvc.id.not.exists", AGENT_FOLDER)),
        SSH_DISABLED(Lang.get("services.scanserver.error.ssh.disabled", LINK_REQUIREMENTS)),
        ISCSI_NOT_RUN(Lang.get("services.scanserver.error.service.not.run", "iscsi", LINK_REQUIREMENTS)),
        FIREWALLD_ENABLED(Lang.get("services.scanserver.error.firewall.running", "FirewallD", LINK_REQUIREMENTS)),
        SELINUX_ENABLED(Lang.get("services.scanserver.error.firewall.running", "SELinux", LINK_REQUIREMENTS)),
        TCP9445_BLOCKED(Lang.get("services.scanserver.error.port.closed", "TCP:9445", LINK_REQUIREMENTS)),
        PASSWORD_AUTHENTICATION_FAILED(Lang.get("services.scanserver.error.password.required", LINK_REQUIREMENTS)),
        FIREWALL_ENABLED(Lang.get("services.scanserver.error.firewall.running", "Window Firewall", LINK_REQUIREMENTS)),
        MSISCSI_NOT_RUN(Lang.get("services.scanserver.error.service.not.run", "ISCSI Initiator", LINK_REQUIREMENTS)),
        MSISCSI_DETECTION_ERROR(Lang.get("services.scanserver.error.service.not.run", "ISCSI Initiator", LINK_REQUIREMENTS)),
        MSADWS_NOT_RUN(Lang.get("services.scanserver.error.service.not.run", "AD Web Service", LINK_REQUIREMENTS)),
        MSADWS_DETECTION_ERROR(Lang.get("services.scanserver.error.service.not.run", "AD Web Service", LINK_REQUIREMENTS)),
        /**
         * The inner Lang.get resolves the permissions link text first, then passes it as the
         * argument of the outer message.
         */
        PAM_REQUIRED(Lang.get("services.scanserver.error.insufficient.permissions", Lang.get("services.rts.link.permissions")));
        private final String description;

        REASON(String description) {
            this.description = description;
        }

        public String getDescription() {
            return description;
        }
    }
}
