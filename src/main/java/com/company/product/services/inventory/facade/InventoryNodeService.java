/*
 * Builds inventory nodes for objects using the node factory that manages the object's class. The
 * factory is found by walking the unproxied class and its superclasses over the
 * InventoryNodeFactory integrations, then cached per resolved class. After a factory builds a
 * node, its type name is filled in from InventoryTypeService if the factory left it empty. The two
 * get methods first load objects by VID or reattach given ones, then build nodes in input order.
 * They turn any failure into an InventoryCollectorException.
 */
package com.company.product.services.inventory.facade;

import com.company.product.api.services.inventory.model.InventoryNode;
import com.company.product.api.services.inventory.model.InventoryNodeImpl;
import com.company.product.services.core.dao.GenericResolver;
import com.company.product.services.core.model.Identifiable;
import com.company.product.services.i18n.Lang;
import com.company.product.services.integration.IntegrationLocatorService;
import com.company.product.services.inventory.core.InventoryUtils;
import com.company.product.services.inventory.core.type.InventoryTypeService;
import com.company.product.services.inventory.core.type.TypeInfo;
import com.company.product.services.inventory.facade.collector.InventoryCollectorException;
import com.company.product.services.inventory.facade.factory.InventoryNodeFactoryException;
import com.company.product.services.inventory.facade.integration.InventoryNodeFactory;
import com.company.product.utils.CommonUtils;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * Builds the inventory nodes of objects with the node factory that manages their class.
 */
@Service
public class InventoryNodeService {

    @Autowired
    private GenericResolver gr;

    @Autowired
    private IntegrationLocatorService integrationLocatorService;

    /**
     * The key is the resolved class of the object, not the class where the match was found.
     * Entries are never removed, so a factory cached for a class keeps being used even if other
     * integrations appear later.
     */
    private final Map<Class, InventoryNodeFactory> factories = new ConcurrentHashMap<>();

    public InventoryNode create(Identifiable o) throws InventoryNodeFactoryException {
        // create and createExtended share the same factory choice and type fill-in, and differ
        // only in the factory method they call.
        return typed(getFactory(o).create(o), o);
    }

    public InventoryNode createExtended(Identifiable o) throws InventoryNodeFactoryException {
        return typed(getFactory(o).createExtended(o), o);
    }

    /**
     * The nodes of the objects with the given VIDs, in their order. An object that no longer
     * exists fails the call.
     */
    @Transactional(readOnly = true, noRollbackFor = Throwable.class)
    public InventoryNode[] get(boolean fillInExtendedInfo, String... vids) throws InventoryCollectorException {
        try {
            // Any failure aborts the whole call; a partly filled array is never returned.
            InventoryNode[] nodes = new InventoryNode[vids.length];
            for (int i = 0; i < vids.length; i++) {
                Identifiable item = InventoryUtils.getExisting(gr, vids[i]);
                nodes[i] = fillInExtendedInfo ? createExtended(item) : create(item);
            }
            return nodes;
        } catch (Throwable t) {
            // Every Throwable, Errors included, is wrapped. Because of noRollbackFor, the
            // transaction is not marked for rollback by the failure.
            throw new InventoryCollectorException(t);
        }
    }

    @Transactional(readOnly = true, noRollbackFor = Throwable.class)
    public InventoryNode[] get(boolean fillInExtendedInfo, List<? extends Identifiable> items) throws InventoryCollectorException {
        try {
            InventoryNode[] nodes = new InventoryNode[items.size()];
            for (int i = 0; i < nodes.length; i++) {
                // The node is built from the object that gr.reattach returns, not from the list
                // element itself.
                Identifiable item = gr.reattach(items.get(i));
                nodes[i] = fillInExtendedInfo ? createExtended(item) : create(item);
            }
            return nodes;
        } catch (Throwable t) {
            throw new InventoryCollectorException(t);
        }
    }

    /**
     * Nodes carry the type name of their object, which the collectors compare with the type of the
     * objects they place under them.
     */
    private InventoryNode typed(InventoryNode node, Identifiable o) {
        // Only an InventoryNodeImpl with no type yet is changed, so a type set by the factory is
        // kept. An object of an unknown type leaves the type null.
        if (node instanceof InventoryNodeImpl && ((InventoryNodeImpl) node).getType() == null) {
            TypeInfo typeInfo = InventoryTypeService.getTypeInfoFromInstance(o);
            ((InventoryNodeImpl) node).setType(typeInfo == null ? null : typeInfo.getTypeName());
        }
        return node;
    }

    private InventoryNodeFactory getFactory(Identifiable o) throws InventoryNodeFactoryException {
        // The cache is checked with the exact resolved class first, so a repeated class skips the
        // walk.
        Class resolved = CommonUtils.resolveClass(o);
        InventoryNodeFactory factory = factories.get(resolved);
        if (factory == null) {
            // Class levels are the outer loop and factories the inner one. A factory managing the
            // exact class beats one managing a superclass, whatever their integration order, and
            // within one level the first listed factory wins.
            for (Class clazz = resolved; clazz != null && factory == null; clazz = clazz.getSuperclass()) {
                for (InventoryNodeFactory candidate : integrationLocatorService.getIntegrations(InventoryNodeFactory.class).getIntegrations()) {
                    if (candidate.getManagedClasses().contains(clazz)) {
                        factory = candidate;
                        break;
                    }
                }
            }
            if (factory == null) {
                // The message names the resolved class. Failures are not cached, so the next
                // object of that class searches again.
                throw new InventoryNodeFactoryException(Lang.get("services.inventory.node.unsupported.type", resolved.getSimpleName()));
            }
            // The factory is stored under the resolved class even when it matched on a superclass,
            // so later objects of the same class reuse it directly.
            factories.put(resolved, factory);
        }
        return factory;
    }
}
