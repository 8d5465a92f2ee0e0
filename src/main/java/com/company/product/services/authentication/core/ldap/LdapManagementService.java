/*
 * Finds a domain controller that answers, binds to it as a user and looks up groups over the open
 * connection. getLdapServer probes the hosts with a plain socket and builds the URL that
 * authenticate puts into the JNDI environment, together with the referral mode from
 * getFollowReferralsModeOption. The resulting LdapConnection holds the context that
 * getNonExistingGroups searches under baseDn. Timeouts are read from the settings on every call,
 * and failures are logged through the alerter rather than thrown.
 */
package com.company.product.services.authentication.core.ldap;

import com.company.product.services.authentication.core.call.LdapAuthenticateResponse;
import com.company.product.services.authentication.core.ldap.dto.LdapConnection;
import com.company.product.services.authentication.core.ldap.dto.LdapConnectionInfo;
import com.company.product.services.i18n.Lang;
import com.company.product.services.settings.core.SettingsConstants;
import com.company.product.services.settings.core.SettingsService;
import com.company.product.services.util.logging.Alerter;

import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Hashtable;
import java.util.List;

import javax.naming.AuthenticationException;
import javax.naming.CommunicationException;
import javax.naming.Context;
import javax.naming.NamingEnumeration;
import javax.naming.NamingException;
import javax.naming.directory.SearchControls;
import javax.naming.directory.SearchResult;
import javax.naming.ldap.InitialLdapContext;
import javax.naming.ldap.LdapContext;

import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Service;

/**
 * Connects to Active Directory domain controllers over LDAP (JNDI). The controller is the
 * preferred one of the domain or the domain name itself; timeouts and referral handling come from
 * the settings.
 */
@Service
public class LdapManagementService {

    /**
     * Domain controllers answer a search without paging with at most this many entries.
     */
    public static final int MAX_SEARCH_RESULTS = 1000;

    @Autowired
    @Qualifier("SettingsService")
    private SettingsService settingsService;

    @Autowired
    @Qualifier("AlerterUsersRoles")
    private Alerter alerter;

    /**
     * The integrated groups of a domain are stored comma separated.
     */
    public static List<String> extractGroupsAsList(String integratedGroups) {
        // Splits on commas, trims each part and drops empty parts, so " A, ,B ," gives [A, B].
        // Null gives an empty list, and duplicates are kept.
        List<String> groups = new ArrayList<>();
        if (integratedGroups != null) {
            for (String group : integratedGroups.split(",")) {
                if (!group.trim().isEmpty()) {
                    groups.add(group.trim());
                }
            }
        }
        return groups;
    }

    /**
     * The LDAP URL of a reachable controller of the domain, or null when none answers.
     */
    public String getLdapServer(String domainName, String preferredDc, boolean useLdaps) {
        int port = useLdaps ? 636 : 389;
        int timeout = milliseconds(SettingsConstants.SYSTEM_AUTH_AD_INTEGRATION_CONNECT_TIMEOUT, 2000);
        // The preferred controller is tried before the domain name. A null or blank entry is
        // skipped, so with no preferred controller only the domain name is probed.
        for (String host : Arrays.asList(preferredDc, domainName)) {
            if (StringUtils.isBlank(host)) {
                continue;
            }
            try (Socket socket = new Socket()) {
                socket.connect(new InetSocketAddress(host.trim(), port), timeout);
                return (useLdaps ? "ldaps://" : "ldap://") + host.trim() + ":" + port;
            } catch (Exception e) {
                alerter.l7info("services.auth.ad.login.domain.controller.not.answering", host, port, e.getMessage());
            }
        }
        return null;
    }

    public LdapConnectionInfo.FOLLOW_REFERRALS_MODE getFollowReferralsModeOption() {
        // A failure to read the setting is logged and leaves the value null, which counts as
        // FOLLOW. Only a value other than follow, in any letter case, gives IGNORE.
        String value = null;
        try {
            value = settingsService.getValue(SettingsConstants.SYSTEM_AUTH_AD_INTEGRATION_FOLLOW_REFERRALS);
        } catch (Exception e) {
            alerter.error(e);
        }
        return value == null || "follow".equalsIgnoreCase(value)
               ? LdapConnectionInfo.FOLLOW_REFERRALS_MODE.FOLLOW : LdapConnectionInfo.FOLLOW_REFERRALS_MODE.IGNORE;
    }

    /**
     * Binds as the user; a user name without a domain is taken as user@domain.
     */
    public LdapAuthenticateResponse authenticate(LdapConnectionInfo info) {
        String principal = info.getUsername().contains("@") || info.getUsername().contains("\\")
                           ? info.getUsername() : info.getUsername() + "@" + info.getDomainName();
        // Hashtable rejects null values, which is why a null password is replaced by an empty
        // string below. For the same reason the server URL must not be null, and getLdapServer
        // returns null when no controller answers.
        Hashtable<String, String> env = new Hashtable<>();
        env.put(Context.INITIAL_CONTEXT_FACTORY, "com.sun.jndi.ldap.LdapCtxFactory");
        env.put(Context.PROVIDER_URL, info.getLdapServerUrl());
        env.put(Context.SECURITY_AUTHENTICATION, "simple");
        env.put(Context.SECURITY_PRINCIPAL, principal);
        env.put(Context.SECURITY_CREDENTIALS, info.getPassword() == null ? "" : info.getPassword());
        env.put(Context.REFERRAL, LdapConnectionInfo.FOLLOW_REFERRALS_MODE.FOLLOW.equals(info.getFollowReferralsMode()) ? "follow" : "ignore");
        env.put("com.sun.jndi.ldap.connect.timeout", String.valueOf(milliseconds(SettingsConstants.SYSTEM_AUTH_AD_INTEGRATION_CONNECT_TIMEOUT, 2000)));
        env.put("com.sun.jndi.ldap.read.timeout", String.valueOf(milliseconds(SettingsConstants.SYSTEM_AUTH_AD_INTEGRATION_READ_TIMEOUT, 10000)));
        // Makes JNDI return objectSid as a byte array rather than as a string.
        env.put("java.naming.ldap.attributes.binary", "objectSid");
        try {
            // The bind happens while the context is created. The open context goes to the caller
            // inside the LdapConnection, and nothing here closes it.
            LdapContext context = new InitialLdapContext(env, null);
            return LdapAuthenticateResponse.success(new LdapConnection(info.getDomainName(), info.getUsername(), info.getLdapServerUrl(), context));
        } catch (AuthenticationException e) {
            return LdapAuthenticateResponse.failInvalidUsernameOrPassword(Lang.get("services.auth.ad.login.domain.invalid.credentials"));
        } catch (CommunicationException e) {
            return LdapAuthenticateResponse.failDcNotReachable(Lang.get("services.auth.ad.login.domain.controller.not.reachable"));
        } catch (NamingException e) {
            return LdapAuthenticateResponse.failOther(e.getMessage());
        }
    }

    /**
     * A timeout setting in milliseconds.
     */
    private int milliseconds(String setting, int defaultValue) {
        // The value must be all digits, or else the default is used: "abc", "-1" and null all give
        // the default. A number too big for an int makes parseInt throw, which is logged and also
        // gives the default.
        try {
            String value = settingsService.getValue(setting);
            return StringUtils.isNumeric(value) ? Integer.parseInt(value) : defaultValue;
        } catch (Exception e) {
            alerter.error(e);
            return defaultValue;
        }
    }

    /**
     * Reaching the limit counts as over, since a result of exactly 1000 entries may have been cut
     * off. So 999 gives false and 1000 gives true.
     */
    public boolean isOverMaximum(int count) {
        return count >= MAX_SEARCH_RESULTS;
    }

    /**
     * The integrated groups that the domain does not have (any more).
     */
    public List<String> getNonExistingGroups(LdapConnection connection, String integratedGroups) {
        List<String> missing = new ArrayList<>();
        for (String group : extractGroupsAsList(integratedGroups)) {
            try {
                SearchControls controls = new SearchControls();
                controls.setSearchScope(SearchControls.SUBTREE_SCOPE);
                controls.setReturningAttributes(new String[]{"cn"});
                controls.setCountLimit(1);
                // The group name goes in as filter argument {0}, which JNDI encodes, rather than
                // being written into the filter text.
                NamingEnumeration<SearchResult> results = connection.getContext().search(baseDn(connection.getDomainName()),
                        "(&(objectClass=group)(cn={0}))", new Object[]{group}, controls);
                if (!results.hasMore()) {
                    missing.add(group);
                }
                results.close();
            } catch (NamingException e) {
                alerter.error(e);
            }
        }
        return missing;
    }

    /**
     * The search base of a domain: example.com gives DC=example,DC=com.
     */
    public static String baseDn(String domainName) {
        StringBuilder dn = new StringBuilder();
        // Each dot-separated label becomes one DC component, in order. domainName must not be
        // null.
        for (String part : domainName.split("\\.")) {
            if (dn.length() > 0) {
                dn.append(',');
            }
            dn.append("DC=").append(part);
        }
        return dn.toString();
    }
}
