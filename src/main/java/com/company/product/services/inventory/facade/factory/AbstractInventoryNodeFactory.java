/*
 * Builds inventory nodes by reflection: on first use it scans the concrete factory's class
 * hierarchy for two-argument create methods whose second parameter is a boolean and keys them by
 * their first parameter class. Each public create variant walks up the object's class chain to the
 * first registered method and invokes it, with the flag telling whether extended information is
 * filled in. Exceptions thrown inside a create method reach the caller as
 * InventoryNodeFactoryException with the original cause, and an object with no matching method
 * gets a localized unsupported-type message.
 */
package com.company.product.services.inventory.facade.factory;

import com.company.product.api.services.inventory.model.BackupObjectNode;
import com.company.product.api.services.inventory.model.InventoryNode;
import com.company.product.services.authentication.user.model.User;
import com.company.product.services.backup.object.model.BackupObject;
import com.company.product.services.backup.repository.model.BackupRepository;
import com.company.product.services.certificate.core.model.Certificate;
import com.company.product.services.core.model.Identifiable;
import com.company.product.services.credential.core.model.Credential;
import com.company.product.services.group.group.model.Group;
import com.company.product.services.i18n.Lang;
import com.company.product.services.integration.IntegrationLocatorService;
import com.company.product.services.inventory.facade.integration.InventoryNodeFactory;
import com.company.product.services.job.management.core.model.ChildJobObject;
import com.company.product.services.job.management.core.model.Job;
import com.company.product.services.job.management.core.model.JobObject;
import com.company.product.services.job.management.core.model.VirtualContainer;
import com.company.product.services.multitenancy.tenant.model.Tenant;
import com.company.product.services.multitenancy.tenant.model.TenantDraft;
import com.company.product.services.savepoint.model.Disk;
import com.company.product.services.savepoint.model.Nic;
import com.company.product.services.savepoint.model.Savepoint;
import com.company.product.services.scanserver.core.model.ScanServer;
import com.company.product.services.security.ad.addomain.core.model.ADDomain;
import com.company.product.services.security.ad.adgroup.core.model.ADGroup;
import com.company.product.services.tape.cartridge.core.model.TapeCartridge;
import com.company.product.services.tape.device.drive.core.model.TapeDrive;
import com.company.product.services.tape.device.library.core.model.TapeLibrary;
import com.company.product.services.tape.location.core.model.TapeLocation;
import com.company.product.services.tape.pool.core.model.TapeMediaPool;
import com.company.product.services.transporter.transporterHost.model.TransporterHost;
import com.company.product.services.util.logging.Alerter;
import com.company.product.utils.CommonUtils;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;

/**
 * Node factory that builds a node with the {@code create(<object class>, boolean fillInExtendedInfo)}
 * method of the concrete factory that takes the object's class. The classes those methods take
 * are the managed classes. The product's own object types have their method declared here, for
 * the default factory to override.
 */
public abstract class AbstractInventoryNodeFactory implements InventoryNodeFactory {

    /**
     * Only methods with this exact name are picked up by the scan in getCreateMethods; renaming a
     * subclass method drops its type from the managed classes.
     */
    private static final String CREATE_METHOD = "create";

    @Autowired
    @Qualifier("AlerterMain")
    protected Alerter alerter;

    @Autowired
    protected IntegrationLocatorService integrationLocatorService;

    /**
     * Built lazily on first use and never rebuilt. Threads that race may each scan and assign, but
     * every scan yields the same content, and the volatile field makes a fully built map visible
     * to other threads.
     */
    private volatile Map<Class, Method> createMethods;

    @Override
    public Collection<Class> getManagedClasses() {
        // The keys are the first parameter classes of the found create methods, so calling this
        // runs the scan if it has not run yet.
        return getCreateMethods().keySet();
    }

    @Override
    public InventoryNode createExtended(Identifiable o) throws InventoryNodeFactoryException {
        // Extended and plain variants differ only in the flag passed to the matched create method.
        return create(o, true);
    }

    @Override
    public InventoryNode create(Identifiable o) throws InventoryNodeFactoryException {
        return create(o, false);
    }

    @Override
    public InventoryNode createExtendedWithChildren(Identifiable o, List<InventoryNode> children) throws InventoryNodeFactoryException {
        // The children are set on the node after the create method returns, so a create method
        // cannot rely on them.
        return create(o, true).setChildren(children);
    }

    @Override
    public InventoryNode createWithChildren(Identifiable o, List<InventoryNode> children) throws InventoryNodeFactoryException {
        return create(o, false).setChildren(children);
    }

    @Override
    public String createNameWithDescription(BackupObjectNode node) {
        // By default the description is left out and only the node name is returned.
        return node.getName();
    }

    private InventoryNode create(Identifiable o, boolean fillInExtendedInfo) throws InventoryNodeFactoryException {
        Map<Class, Method> methods = getCreateMethods();
        // Lookup is by exact class, walking from the object's resolved class up its superclasses
        // and ignoring interfaces: for a subclass of JobObject with no method of its own, the
        // JobObject entry is used, while a type reachable only through an interface is never
        // matched.
        for (Class clazz = CommonUtils.resolveClass(o); clazz != null; clazz = clazz.getSuperclass()) {
            Method method = methods.get(clazz);
            if (method != null) {
                try {
                    // Invoked on this factory with the object and flag as the two arguments; the
                    // call is virtual, so an override in a subclass is the one that runs.
                    return (InventoryNode) method.invoke(this, o, fillInExtendedInfo);
                } catch (InvocationTargetException e) {
                    // Unwraps the reflective wrapper so the exception thrown inside the create
                    // method, for example the UnsupportedOperationException of a default below,
                    // becomes the cause.
                    throw new InventoryNodeFactoryException(e.getCause());
                } catch (Throwable t) {
                    // Anything else, such as an access or argument failure of the reflective call
                    // itself, is wrapped as it is.
                    throw new InventoryNodeFactoryException(t);
                }
            }
        }
        // Reached when no class in the chain up to Object has a registered method.
        throw new InventoryNodeFactoryException(Lang.get("services.inventory.node.unsupported.type", CommonUtils.resolveClass(o).getSimpleName()));
    }

    /**
     * The create methods declared by the concrete factory and its superclasses below this one.
     */
    private Map<Class, Method> getCreateMethods() {
        if (createMethods == null) {
            Map<Class, Method> methods = new HashMap<>();
            // Scans from the concrete class up to, but not including, this class, so the defaults
            // declared below never enter the map: a type is managed only when a subclass declares
            // its own create for it.
            for (Class clazz = CommonUtils.resolveClass(this); clazz != AbstractInventoryNodeFactory.class; clazz = clazz.getSuperclass()) {
                for (Method method : clazz.getDeclaredMethods()) {
                    Class<?>[] types = method.getParameterTypes();
                    // A method qualifies only with two parameters, a primitive boolean second, a
                    // return type of InventoryNode or a subtype, and no bridge flag; bridge
                    // methods are synthetic copies with erased parameter types and would register
                    // the wrong keys.
                    if (CREATE_METHOD.equals(method.getName()) && types.length == 2 && types[1] == boolean.class
                            && InventoryNode.class.isAssignableFrom(method.getReturnType()) && !method.isBridge()) {
                        // Needed because these methods are protected or may be private in a
                        // subclass, while the invocation runs from this class.
                        method.setAccessible(true);
                        // Subclasses are scanned before their superclasses, so the most-derived
                        // declaration for a parameter class is kept and later ones are ignored.
                        methods.putIfAbsent(types[0], method);
                    }
                }
            }
            // Assigned only once the map is complete, so readers never see a partly filled map.
            createMethods = methods;
        }
        return createMethods;
    }

    /**
     * Every default here throws; a subclass overrides the ones it supports, and declaring the
     * override is also what makes that type managed.
     */
    protected InventoryNode create(Tenant tenant, boolean fillInExtendedInfo) {
        throw unsupported(tenant);
    }

    protected InventoryNode create(TenantDraft tenantDraft, boolean fillInExtendedInfo) {
        throw unsupported(tenantDraft);
    }

    protected InventoryNode create(Job job, boolean fillInExtendedInfo) {
        throw unsupported(job);
    }

    protected InventoryNode create(ADDomain adDomain, boolean fillInExtendedInfo) {
        throw unsupported(adDomain);
    }

    protected InventoryNode create(ADGroup adGroup, boolean fillInExtendedInfo) {
        throw unsupported(adGroup);
    }

    protected InventoryNode create(User user, boolean fillInExtendedInfo) {
        throw unsupported(user);
    }

    protected InventoryNode create(JobObject jobObject, boolean fillInExtendedInfo) {
        throw unsupported(jobObject);
    }

    protected InventoryNode create(ChildJobObject childJobObject, boolean fillInExtendedInfo) {
        throw unsupported(childJobObject);
    }

    protected InventoryNode create(Group group, boolean fillInExtendedInfo) {
        throw unsupported(group);
    }

    protected InventoryNode create(TransporterHost th, boolean fillInExtendedInfo) {
        throw unsupported(th);
    }

    protected InventoryNode create(BackupRepository br, boolean fillInExtendedInfo) {
        throw unsupported(br);
    }

    protected InventoryNode create(TapeDrive drive, boolean fillInExtendedInfo) {
        throw unsupported(drive);
    }

    protected InventoryNode create(TapeLibrary tapeLibrary, boolean fillInExtendedInfo) {
        throw unsupported(tapeLibrary);
    }

    protected InventoryNode create(TapeLocation tapeLocation, boolean fillInExtendedInfo) {
        throw unsupported(tapeLocation);
    }

    protected InventoryNode create(TapeMediaPool tapeMediaPool, boolean fillInExtendedInfo) {
        throw unsupported(tapeMediaPool);
    }

    protected InventoryNode create(TapeCartridge tapeCartridge, boolean fillInExtendedInfo) {
        throw unsupported(tapeCartridge);
    }

    protected InventoryNode create(BackupObject bo, boolean fillInExtendedInfo) {
        throw unsupported(bo);
    }

    protected InventoryNode create(Savepoint sp, boolean fillInExtendedInfo) {
        throw unsupported(sp);
    }

    protected InventoryNode create(Disk disk, boolean fillInExtendedInfo) {
        throw unsupported(disk);
    }

    protected InventoryNode create(Nic nic, boolean fillInExtendedInfo) {
        throw unsupported(nic);
    }

    protected InventoryNode create(Credential credential, boolean fillInExtendedInfo) {
        throw unsupported(credential);
    }

    protected InventoryNode create(Certificate certificate, boolean fillInExtendedInfo) {
        throw unsupported(certificate);
    }

    protected InventoryNode create(VirtualContainer virtualContainer, boolean fillInExtendedInfo) {
        throw unsupported(virtualContainer);
    }

    protected InventoryNode create(ScanServer scanServer, boolean fillInExtendedInfo) {
        throw unsupported(scanServer);
    }

    /**
     * Returns rather than throws the exception, so callers write throw unsupported(x) and the
     * method visibly ends there; the message names the object's runtime class.
     */
    private static UnsupportedOperationException unsupported(Object o) {
        return new UnsupportedOperationException(Lang.get("services.inventory.node.unsupported.type", o.getClass().getSimpleName()));
    }
}
