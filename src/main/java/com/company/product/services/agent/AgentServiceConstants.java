/*
 * Holds fixed names used when deploying the agent and the REASON catalogue of failure causes, each
 * carrying a localized message. Every REASON message and SERVICE_NAME are computed once, when the
 * class and enum are initialized, from Lang and VersionService. getDescription then either returns
 * the stored text or, for a few reasons, fills it with the user name and a utility name through
 * MessageFormat. This is how reasons that share one message key still produce different text.
 */
package com.company.product.services.agent;

import com.company.product.services.i18n.Lang;
import com.company.product.services.util.version.VersionService;

import java.text.MessageFormat;
import java.util.Objects;

public class AgentServiceConstants {

    public static final String BHSVC_ID = "bhsvc.id";
    public static final String BHSVC_EXE = "bhsvc.exe";
    public static final String PORT_3260 = "3260";
    public static final String CERTIFICATE = "certificate.pem";
    /**
     * Evaluated at class load, with the company string from VersionService put into the {0} slot,
     * so an exception here stops the class from initializing.
     */
    public static final String SERVICE_NAME = MessageFormat.format("{0} Configuration Service", VersionService.getProductVersion().getCompany());
    public static final String VM_AGENT_SERVICE_NAME = "bhsvc";

    /**
     * Read by many REASON constants when the enum initializes, as the last argument of their
     * messages.
     */
    private static final String LINK_REQUIREMENTS = Lang.get("services.rts.link.requirements");

    public enum REASON {
        STOPPED(Lang.get("services.rts.error.stopped")),
        INVALID_CREDENTIAL(Lang.get("services.rts.recovery.server.credentials")),
        SERVICE_TIMEOUT(Lang.get("services.rts.error.service.start")),
        FREE_SPACE(Lang.get("services.rts.error.free.space")),
        CONNECTION_TIMEOUT(Lang.get("services.rts.recovery.server.connection.timeout", LINK_REQUIREMENTS)),
        /**
         * Uses the same message key as SSH_DISABLED; getDescription returns this text for
         * CONNECTION_TIMEOUT when a port is given.
         */
        CONNECTION_TIMEOUT_WITH_PORT(Lang.get("services.rts.recovery.server.ssh.disabled", LINK_REQUIREMENTS)),
        SSH_DISABLED(Lang.get("services.rts.recovery.server.ssh.disabled", LINK_REQUIREMENTS)),
        ALREADY_EXISTS(Lang.get("services.rts.error.agent.exists")),
        AGENT_EXISTS_BHSVC_ID_NOT_EXISTS(Lang.get("services.rts.error.agent.exists.bhsvc.id.not.exists", "/opt/acmesoft/agent")),
        VMAGENT_ALREADY_EXISTS(Lang.get("services.rts.error.vm.agent.exists")),
        GENERIC(Lang.get("services.rts.error.generic")),
        UNSUPPORTED_OS(Lang.get("services.rts.error.os.not.supported", LINK_REQUIREMENTS)),
        PASSWORD_EXPIRED(Lang.get("services.rts.error.password.expired", LINK_REQUIREMENTS)),
        USER_NOT_SUDO(Lang.get("services.rts.error.user.not.sudo")),
        SUDO_NOT_INSTALLED(Lang.get("services.rts.error.sudo.not.installed")),
        FIREWALLD_ENABLED(Lang.get("services.rts.error.firewall.running", "FirewallD", LINK_REQUIREMENTS)),
        PAM_REQUIRED(Lang.get("services.rts.error.insufficient.permissions", Lang.get("services.rts.link.permissions"))),
        PARTED_NOT_INSTALLED(Lang.get("services.rts.error.utility.not.installed", "parted", LINK_REQUIREMENTS)),
        /**
         * PARTED_PERM_REQUIRED, FDISK_PERM_REQUIRED, ISCSID_PERM_REQUIRED, ISCSIADM_PERM_REQUIRED
         * and NET_ACCESS_DENIED share one message, and only getDescription tells them apart by
         * inserting the utility name.
         */
        PARTED_PERM_REQUIRED(Lang.get("services.rts.error.utility.permissions")),
        FDISK_NOT_INSTALLED(Lang.get("services.rts.error.utility.not.installed", "fdisk", LINK_REQUIREMENTS)),
        FDISK_PERM_REQUIRED(Lang.get("services.rts.error.utility.permissions")),
        ISCSI_NOT_INSTALLED(Lang.get("services.rts.error.utility.not.installed", "iSCSI Initiator", LINK_REQUIREMENTS)),
        ISCSI_NOT_RUN(Lang.get("services.rts.error.service.not.run", "iscsi", LINK_REQUIREMENTS)),
        ISCSID_PERM_REQUIRED(Lang.get("services.rts.error.utility.permissions")),
        ISCSIADM_PERM_REQUIRED(Lang.get("services.rts.error.utility.permissions")),
        SELINUX_ENABLED(Lang.get("services.rts.error.firewall.running", "SELinux", LINK_REQUIREMENTS)),
        /**
         * Carries the same message as GENERIC, so only the constant itself distinguishes the two.
         */
        SERVICE_NOT_STARTED(Lang.get("services.rts.error.generic")),
        TCP9445_BLOCKED(Lang.get("services.rts.error.port.closed", "TCP:9445", LINK_REQUIREMENTS)),
        PASSWORD_AUTHENTICATION_FAILED(Lang.get("services.rts.error.password.required", LINK_REQUIREMENTS)),
        MSISCSI_NOT_INSTALLED(Lang.get("services.rts.error.utility.not.installed", "ISCSI Initiator", LINK_REQUIREMENTS)),
        MSISCSI_NOT_RUN(Lang.get("services.rts.error.service.not.run", "ISCSI Initiator", LINK_REQUIREMENTS)),
        /**
         * Detection errors reuse the not-running message of their service, so their text matches
         * MSISCSI_NOT_RUN; callers can still compare the constant.
         */
        MSISCSI_DETECTION_ERROR(Lang.get("services.rts.error.service.not.run", "ISCSI Initiator", LINK_REQUIREMENTS)),
        NET_NOT_FOUND(Lang.get("services.rts.error.utility.not.installed", "net.exe", LINK_REQUIREMENTS)),
        NET_DETECTION_ERROR(Lang.get("services.rts.error.utility.not.installed", "net.exe", LINK_REQUIREMENTS)),
        USER_NOT_ADMIN(Lang.get("services.rts.error.insufficient.permissions", Lang.get("services.rts.link.permissions"))),
        FIREWALL_ENABLED(Lang.get("services.rts.error.firewall.running", "Window Firewall", LINK_REQUIREMENTS)),
        POWERSHELL_2_REQUIRED(Lang.get("services.rts.error.powershell.version")),
        SMB2_REQUIRED(Lang.get("services.rts.error.smb2.required", LINK_REQUIREMENTS)),
        SHARES_DISABLED(Lang.get("services.rts.error.administrative.shares.required", LINK_REQUIREMENTS)),
        ACCESS_DENIED(Lang.get("services.rts.error.access.denied")),
        NET_ACCESS_DENIED(Lang.get("services.rts.error.utility.permissions")),
        LOGON_TYPE_NOT_GRANTED(Lang.get("services.rts.error.logon.not.granted")),
        MSADWS_NOT_INSTALLED(Lang.get("services.rts.error.utility.not.installed", "AD Web Service", LINK_REQUIREMENTS)),
        MSADWS_NOT_RUN(Lang.get("services.rts.error.service.not.run", "AD Web Service", LINK_REQUIREMENTS)),
        MSADWS_DETECTION_ERROR(Lang.get("services.rts.error.service.not.run", "AD Web Service", LINK_REQUIREMENTS)),
        WINDOWS_ERROR_1330(Lang.get("services.rts.win.error.1330"));

        private final String description;

        REASON(String description) {
            this.description = description;
        }

        /**
         * username and port are read only by some cases and ignored by the rest. Example:
         * ISCSID_PERM_REQUIRED with user "ops" formats the stored text with {0}="ops",
         * {1}="iscsid" and {2}=the requirements link; a null username is formatted as the text
         * null.
         */
        public String getDescription(String username, final Integer port) {
            switch (this) {
                case STOPPED:
                    return description;
                // Example: with port 22 this returns the SSH-disabled text; with a null port it
                // returns its own timeout text.
                case CONNECTION_TIMEOUT:
                    if (Objects.nonNull(port)) {
                        return CONNECTION_TIMEOUT_WITH_PORT.description;
                    }
                    return description;
                case ACCESS_DENIED:
                    // The stored text goes through MessageFormat a second time, so it must be a
                    // valid pattern: single quotes act as quoting and braces as placeholders.
                    return MessageFormat.format(description, username, LINK_REQUIREMENTS);
                case NET_ACCESS_DENIED:
                    return MessageFormat.format(description, username, "Net.exe", LINK_REQUIREMENTS);
                case PARTED_PERM_REQUIRED:
                    return MessageFormat.format(description, username, "parted", LINK_REQUIREMENTS);
                case FDISK_PERM_REQUIRED:
                    return MessageFormat.format(description, username, "fdisk", LINK_REQUIREMENTS);
                case ISCSID_PERM_REQUIRED:
                    return MessageFormat.format(description, username, "iscsid", LINK_REQUIREMENTS);
                case ISCSIADM_PERM_REQUIRED:
                    return MessageFormat.format(description, username, "iscsiadm", LINK_REQUIREMENTS);
                // Takes the same arguments as ACCESS_DENIED: the user name, then the link.
                case USER_NOT_SUDO:
                    return MessageFormat.format(description, username, LINK_REQUIREMENTS);
                default:
                    return description;
            }
        }
    }
}
