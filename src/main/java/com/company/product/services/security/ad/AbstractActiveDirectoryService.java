/*
 * Reads groups and users from an Active Directory domain over an LdapConnection and prepares local
 * ADGroup records from them. fetchGroups looks up each integrated group by cn and walks down
 * through groups whose memberOf names it, keyed by SID. extractParentGroups and
 * getMapGroupNameAndSid turn that list into lookups by name. fetchUsers reads person accounts with
 * login, names, group DNs, enabled flag and SID. All searches use one method that scans the whole
 * subtree under the domain's base DN for a fixed attribute set; the injected services are
 * protected for subclasses.
 */
package com.company.product.services.security.ad;

import com.company.product.services.authentication.core.ldap.LdapManagementService;
import com.company.product.services.authentication.core.ldap.dto.LdapConnection;
import com.company.product.services.authentication.core.ldap.dto.LdapGroup;
import com.company.product.services.authentication.core.ldap.dto.LdapUserAccount;
import com.company.product.services.core.annotations.N;
import com.company.product.services.core.dao.GenericResolver;
import com.company.product.services.security.ad.addomain.core.model.ADDomain;
import com.company.product.services.security.ad.adgroup.core.model.ADGroup;
import com.company.product.services.util.lock.LockService;
import com.company.product.services.util.lock.LockServiceException;
import com.company.product.services.util.lock.LockUtils;
import com.company.product.services.util.lock.LockingConstants;
import com.company.product.services.util.lock.model.LockOwner;
import com.company.product.services.util.lock.model.LockRequest;
import com.company.product.services.util.lock.model.LockResult;
import com.company.product.services.util.logging.Alerter;
import com.company.product.utils.DatetimeUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.naming.NamingEnumeration;
import javax.naming.NamingException;
import javax.naming.directory.Attribute;
import javax.naming.directory.Attributes;
import javax.naming.directory.SearchControls;
import javax.naming.directory.SearchResult;

import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;

/**
 * Reading groups and users of an Active Directory domain and keeping their local copies.
 */
public abstract class AbstractActiveDirectoryService {

    /**
     * Bit of userAccountControl set for a disabled account.
     */
    private static final int ACCOUNT_DISABLED = 0x2;

    @Autowired
    protected LdapManagementService ldapManagementService;

    @Autowired
    protected GenericResolver gr;

    @Autowired
    protected LockService lockService;

    /**
     * Receives the NamingExceptions of fetchUsers and the failures of
     * updateAdDomainConnectionStateAndAlert, which both swallow them.
     */
    @Autowired
    @Qualifier("AlerterUsersRoles")
    protected Alerter alerter;

    /**
     * The integrated groups with every group nested in them; each nested group names its parent.
     */
    protected List<LdapGroup> fetchGroups(LdapConnection connection, List<String> integratedGroups) throws NamingException {
        // The map is keyed by SID in insertion order, so each integrated group is listed before
        // the groups nested in it, and a group reached twice is kept once.
        Map<String, LdapGroup> found = new LinkedHashMap<>();
        for (String name : integratedGroups) {
            // The name is passed as a filter argument, which JNDI escapes, rather than being
            // concatenated into the filter; a name with no match is skipped.
            SearchResult group = findOne(connection, "(&(objectClass=group)(cn={0}))", name);
            if (group != null) {
                addGroupTree(connection, group, null, found);
            }
        }
        return new ArrayList<>(found.values());
    }

    private void addGroupTree(LdapConnection connection, SearchResult group, @N String parent, Map<String, LdapGroup> found) throws NamingException {
        // The cn attribute is read without a null check, so every group found must have one.
        String name = (String) group.getAttributes().get("cn").get();
        String sid = sid(group.getAttributes());
        // A group without a SID is dropped together with everything below it. The seen check ends
        // the recursion when groups nest in a cycle, and it makes the first parent reached the one
        // that is recorded.
        if (sid == null || found.containsKey(sid)) {
            return;
        }
        found.put(sid, new LdapGroup(name, sid, parent));
        // A count limit of 0 means no limit in SearchControls, so all direct child groups are
        // followed; this group's DN is the memberOf value searched.
        NamingEnumeration<SearchResult> members = search(connection, "(&(objectClass=group)(memberOf={0}))", group.getNameInNamespace(), 0);
        while (members.hasMore()) {
            addGroupTree(connection, members.next(), name, found);
        }
        members.close();
    }

    /**
     * Child group name to parent group name.
     */
    protected Map<String, String> extractParentGroups(List<LdapGroup> groups) {
        // Root groups with a null parent are left out; if two groups share a name, the later one
        // in the list wins.
        Map<String, String> childParents = new HashMap<>();
        for (LdapGroup group : groups) {
            if (group.getParentGroup() != null) {
                childParents.put(group.getName(), group.getParentGroup());
            }
        }
        return childParents;
    }

    protected Map<String, String> getMapGroupNameAndSid(List<LdapGroup> groups) {
        Map<String, String> map = new HashMap<>();
        for (LdapGroup group : groups) {
            // The same name rule applies: a later group with an equal name replaces the earlier
            // SID.
            map.put(group.getName(), group.getSid());
        }
        return map;
    }

    /**
     * User accounts of the domain, all of them or those with the given logins.
     */
    protected List<LdapUserAccount> fetchUsers(LdapConnection connection, @N List<String> logins) {
        List<LdapUserAccount> accounts = new ArrayList<>();
        try {
            // Each login gets its own filter, whose placeholder index is its position in
            // arguments; for example, logins [a, b] give {0} and {1}. The whole argument array
            // goes to every search, and each filter picks its own value. A null list means one
            // filter for all persons, and an empty list runs no search.
            List<String> filters = new ArrayList<>();
            List<Object> arguments = new ArrayList<>();
            if (logins == null) {
                filters.add("(&(objectCategory=person)(objectClass=user))");
            } else {
                for (String login : logins) {
                    filters.add("(&(objectCategory=person)(objectClass=user)(sAMAccountName={" + arguments.size() + "}))");
                    arguments.add(login);
                }
            }
            for (String filter : filters) {
                // Each search is capped at MAX_SEARCH_RESULTS entries.
                NamingEnumeration<SearchResult> results = search(connection, filter, arguments.toArray(), LdapManagementService.MAX_SEARCH_RESULTS);
                while (results.hasMore()) {
                    Attributes attributes = results.next().getAttributes();
                    List<String> memberOf = new ArrayList<>();
                    Attribute groups = attributes.get("memberOf");
                    if (groups != null) {
                        for (int i = 0; i < groups.size(); i++) {
                            memberOf.add((String) groups.get(i));
                        }
                    }
                    // A missing userAccountControl counts as enabled; otherwise the account is
                    // enabled when bit 0x2 is clear, e.g. 514 & 2 = 2 is disabled and 512 & 2 = 0
                    // is enabled. The login becomes sAMAccountName@domain.
                    String control = text(attributes, "userAccountControl");
                    accounts.add(new LdapUserAccount(text(attributes, "sAMAccountName") + "@" + connection.getDomainName(),
                            text(attributes, "displayName"), text(attributes, "mail"), memberOf,
                            control == null || (Integer.parseInt(control) & ACCOUNT_DISABLED) == 0, sid(attributes), null));
                }
                results.close();
            }
        } catch (NamingException e) {
            // A directory error ends the reading, and the accounts read so far are still returned.
            alerter.error(e);
        }
        return accounts;
    }

    protected ADGroup createAdGroup(ADDomain adDomain, LdapGroup group) {
        // The group name doubles as the descriptive name, and the group starts enabled and not
        // deleted.
        return new ADGroup()
                .setName(group.getName())
                .setDescriptiveName(group.getName())
                .setSid(group.getSid())
                .setAdDomain(adDomain)
                .setState(ADGroup.STATE.ENABLED)
                .setDeleted(false)
                .setAdded(DatetimeUtils.getCurrentDatetime())
                .setUpdated(DatetimeUtils.getCurrentDatetime());
    }

    /**
     * A group back on the controller after it was deleted is enabled again.
     */
    protected ADGroup removeStateDeleted(ADDomain adDomain, ADGroup localGroup, LdapGroup group) {
        // The SID and the added time of the local record are kept; name, domain and state are
        // taken from the directory.
        return localGroup.setName(group.getName())
                .setDescriptiveName(group.getName())
                .setAdDomain(adDomain)
                .setState(ADGroup.STATE.ENABLED)
                .setDeleted(false)
                .setUpdated(DatetimeUtils.getCurrentDatetime());
    }

    /**
     * Records whether the domain's controller could be used; an empty description means it could.
     */
    protected void updateAdDomainConnectionStateAndAlert(ADDomain adDomain, @N String alertDescription) {
        try {
            // A null or empty description means connected; only a disconnection raises a warning.
            boolean connected = StringUtils.isEmpty(alertDescription);
            adDomain.setConnectionState(connected ? ADDomain.CONNECTION_STATE.CONNECTED : ADDomain.CONNECTION_STATE.DISCONNECTED)
                    .setUpdated(DatetimeUtils.getCurrentDatetime());
            gr.save(adDomain);
            if (!connected) {
                alerter.l7warn("services.ad.domain.disconnected", adDomain.getDomainName(), alertDescription);
            }
        } catch (Throwable t) {
            // Failures while saving the domain or raising the alert are logged and never thrown.
            alerter.error(t);
        }
    }

    protected LockResult lockExclusively(ADDomain adDomain, LockOwner owner, LockingConstants.LOCK_REASON lockReason) throws LockServiceException {
        // The domain is locked exclusively for the given owner and reason, and the lock result is
        // passed through LockUtils.assertLocked before it is returned.
        return LockUtils.assertLocked(lockService.lock(LockRequest.exclusive(adDomain, owner, true, lockReason)));
    }

    private SearchResult findOne(LdapConnection connection, String filter, Object argument) throws NamingException {
        // A limit of 1 asks for at most one match; the enumeration is closed even when reading it
        // fails.
        NamingEnumeration<SearchResult> results = search(connection, filter, new Object[]{argument}, 1);
        try {
            return results.hasMore() ? results.next() : null;
        } finally {
            results.close();
        }
    }

    private NamingEnumeration<SearchResult> search(LdapConnection connection, String filter, Object argument, int limit) throws NamingException {
        return search(connection, filter, new Object[]{argument}, limit);
    }

    private NamingEnumeration<SearchResult> search(LdapConnection connection, String filter, Object[] arguments, int limit) throws NamingException {
        SearchControls controls = new SearchControls();
        // Subtree scope from the domain's base DN finds objects in any container below it, and the
        // attribute list covers both the group and the user reads.
        controls.setSearchScope(SearchControls.SUBTREE_SCOPE);
        controls.setCountLimit(limit);
        controls.setReturningAttributes(new String[]{"cn", "objectSid", "sAMAccountName", "displayName", "mail", "memberOf", "userAccountControl"});
        return connection.getContext().search(LdapManagementService.baseDn(connection.getDomainName()), filter, arguments, controls);
    }

    private static String text(Attributes attributes, String name) throws NamingException {
        Attribute attribute = attributes.get(name);
        // Only the first value is read, so a multi-valued attribute yields just its first entry; a
        // missing attribute gives null.
        return attribute == null ? null : String.valueOf(attribute.get());
    }

    /**
     * The binary objectSid as text, S-1-5-21-... .
     */
    private static String sid(Attributes attributes) throws NamingException {
        Attribute attribute = attributes.get("objectSid");
        // A missing attribute, or a value that is not a byte array, gives null, so the caller
        // skips or stores no SID.
        if (attribute == null || !(attribute.get() instanceof byte[])) {
            return null;
        }
        byte[] sid = (byte[]) attribute.get();
        // Byte 0 holds the revision and byte 1 the number of sub-authorities; bytes 2 to 7 form a
        // big-endian 48-bit authority.
        StringBuilder text = new StringBuilder("S-").append(sid[0] & 0xFF);
        long authority = 0;
        for (int i = 2; i < 8; i++) {
            authority = (authority << 8) | (sid[i] & 0xFF);
        }
        text.append('-').append(authority);
        // Each sub-authority is four little-endian bytes starting at offset 8; for example, bytes
        // 15 00 00 00 give 21, so revision 1, authority 5 and a first sub-authority of 21 begin
        // the text as S-1-5-21.
        for (int i = 0; i < (sid[1] & 0xFF); i++) {
            int offset = 8 + 4 * i;
            long sub = (sid[offset] & 0xFFL) | (sid[offset + 1] & 0xFFL) << 8 | (sid[offset + 2] & 0xFFL) << 16 | (sid[offset + 3] & 0xFFL) << 24;
            text.append('-').append(sub);
        }
        return text.toString();
    }
}
