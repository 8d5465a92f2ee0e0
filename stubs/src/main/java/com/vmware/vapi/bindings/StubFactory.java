/* Stand-in for the vSphere Automation SDK (vAPI runtime and CIS bindings, not served by Maven Central): only the members this project calls. */
package com.vmware.vapi.bindings;

import com.vmware.cis.Session;
import com.vmware.cis.tagging.Tag;
import com.vmware.cis.tagging.TagAssociation;
import com.vmware.cis.tagging.TagModel;
import com.vmware.vapi.cis.authn.SecurityContextFactory;
import com.vmware.vapi.core.ApiProvider;
import com.vmware.vapi.security.SessionSecurityContext;
import com.vmware.vapi.std.DynamicID;
import com.vmware.vim25.ManagedObjectReference;
import com.vmware.vim25.mo.Inventory;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

/**
 * Makes the stubs of the services of one server. The services answer from the inventory of the
 * server's vim25 stand-in, so the two APIs see the same objects, tags and accounts.
 */
public class StubFactory {

    private final ApiProvider provider;

    public StubFactory(ApiProvider provider) {
        this.provider = provider;
    }

    /**
     * Only Session, Tag and TagAssociation are served, and any other service class throws
     * IllegalArgumentException. The SDK's factory makes a stub for any generated service
     * interface.
     */
    public <T extends Service> T createStub(Class<T> serviceClass, StubConfiguration config) {
        Object stub;
        if (serviceClass == Session.class) {
            stub = new SessionStub(config);
        } else if (serviceClass == Tag.class) {
            stub = new TagStub(config);
        } else if (serviceClass == TagAssociation.class) {
            stub = new TagAssociationStub(config);
        } else {
            throw new IllegalArgumentException("No such service: " + serviceClass.getName());
        }
        return serviceClass.cast(stub);
    }

    private Inventory inventory() {
        return Inventory.of(provider.getHost());
    }

    /**
     * A call with a session that a login opened and no logout ended.
     */
    private void checkSession(StubConfiguration config) {
        // A missing or ended session throws IllegalStateException here, while the SDK throws its
        // Unauthenticated error.
        if (!(config.getSecurityContext() instanceof SessionSecurityContext)
                || !provider.getSessions().contains(new String(((SessionSecurityContext) config.getSecurityContext()).getSessionId()))) {
            throw new IllegalStateException("Unauthenticated: the call has no valid session");
        }
    }

    private class SessionStub implements Session {
        private final StubConfiguration config;

        SessionStub(StubConfiguration config) {
            this.config = config;
        }

        @Override
        public char[] create() {
            if (!(config.getSecurityContext() instanceof SecurityContextFactory.UserPassSecurityContext)) {
                throw new IllegalStateException("Unauthenticated: a login needs a user name and password");
            }
            SecurityContextFactory.UserPassSecurityContext login = (SecurityContextFactory.UserPassSecurityContext) config.getSecurityContext();
            try {
                inventory().login(login.getUsername(), new String(login.getPassword()));
            } catch (Exception e) {
                throw new IllegalStateException("Unauthenticated: " + e.getMessage(), e);
            }
            String sessionId = UUID.randomUUID().toString();
            provider.getSessions().add(sessionId);
            return sessionId.toCharArray();
        }

        @Override
        public void delete() {
            checkSession(config);
            provider.getSessions().remove(new String(((SessionSecurityContext) config.getSecurityContext()).getSessionId()));
        }
    }

    private class TagStub implements Tag {
        private final StubConfiguration config;

        TagStub(StubConfiguration config) {
            this.config = config;
        }

        @Override
        public List<String> list() {
            checkSession(config);
            return new ArrayList<>(inventory().getTags().keySet());
        }

        @Override
        public TagModel get(String tagId) {
            checkSession(config);
            String name = inventory().getTags().get(tagId);
            if (name == null) {
                // An unknown tag id throws IllegalArgumentException here, while the SDK throws its
                // NotFound error.
                throw new IllegalArgumentException("NotFound: no tag " + tagId);
            }
            return new TagModel(tagId, name);
        }
    }

    private class TagAssociationStub implements TagAssociation {
        private final StubConfiguration config;

        TagAssociationStub(StubConfiguration config) {
            this.config = config;
        }

        @Override
        public List<String> listAttachedTags(DynamicID objectId) {
            checkSession(config);
            ManagedObjectReference mor = inventory().find(objectId.getId());
            Object tags = mor == null ? null : inventory().get(mor, "tags");
            return tags == null ? new ArrayList<>() : new ArrayList<>(List.of((String[]) tags));
        }
    }
}
