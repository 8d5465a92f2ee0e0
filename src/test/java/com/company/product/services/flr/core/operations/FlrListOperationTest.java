/*
 * Tests FlrListOperation against a proxy FlrSession whose list call records the requested path and
 * returns a fixed three-entry listing, or throws when failList is set. The proxy lives inside a
 * session context that already holds a succeeded open operation with one disk d1 and one partition
 * p1. The operation's collaborators are injected by reflection, and the ephemeral data service
 * proxy hands back the shared context for the uuid "session". Each list call runs the operation
 * and reads its result back from the context's operations map by the returned id. listedPaths then
 * shows which paths actually reached the session.
 */
package com.company.product.services.flr.core.operations;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.company.product.api.plugin.features.flr.FlrSession;
import com.company.product.api.plugin.features.flr.call.FlrListResult;
import com.company.product.api.plugin.features.flr.call.FlrOpenRequest;
import com.company.product.api.plugin.features.flr.call.FlrOpenResult;
import com.company.product.api.plugin.features.flr.model.FlrDisk;
import com.company.product.api.plugin.features.flr.model.FlrFile;
import com.company.product.api.plugin.features.flr.model.FlrFolder;
import com.company.product.api.plugin.features.flr.model.FlrPartition;
import com.company.product.api.plugin.features.itemrestore.call.ListRequest;
import com.company.product.api.plugin.features.itemrestore.model.NamedRestorableItem;
import com.company.product.api.plugin.features.itemrestore.model.RestorableItem;
import com.company.product.api.plugin.misc.GenericException;
import com.company.product.services.flr.FlrConstants;
import com.company.product.services.flr.core.ItemRecoveryResolverService;
import com.company.product.services.flr.core.ItemRecoveryServiceException;
import com.company.product.services.flr.core.call.ListPathRequest;
import com.company.product.services.flr.core.model.AbstractSessionContext;
import com.company.product.services.flr.core.model.FlrSessionContext;
import com.company.product.services.flr.core.model.FlrSessionListResult;
import com.company.product.services.flr.core.model.ItemRecoveryOperation;
import com.company.product.services.util.ephemeral.EphemeralDataService;
import com.company.product.services.util.logging.Alerter;

import java.lang.reflect.Field;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Set;

import org.junit.Before;
import org.junit.Test;

/**
 * Listing a file level recovery session: what the session's own list returns, sorted and kept in
 * the session's cache, and the disks from the result of the open.
 */
public class FlrListOperationTest {

    /**
     * Every path the proxy session was asked to list, in call order; it stays empty when a listing
     * is answered without calling the session.
     */
    private final List<String> listedPaths = new ArrayList<>();
    private FlrListOperation operation;
    private FlrSessionContext context;
    /**
     * When true the proxy throws only after recording the path, so a failed listing still shows up
     * in listedPaths.
     */
    private boolean failList;

    @Before
    public void setUp() throws Exception {
        operation = new FlrListOperation();
        // The proxy answers only "list"; every other FlrSession method returns null.
        FlrSession session = (FlrSession) Proxy.newProxyInstance(FlrSession.class.getClassLoader(), new Class[]{FlrSession.class},
                (proxy, method, args) -> {
                    if (!"list".equals(method.getName())) {
                        return null;
                    }
                    listedPaths.add(((ListRequest) args[0]).getPath());
                    if (failList) {
                        throw new GenericException("disk cannot be read");
                    }
                    // Deliberately unsorted (file b.txt, folder Zeta, file A.txt) so the expected
                    // order in the first test, Zeta then A.txt then b.txt, shows the folder placed
                    // ahead of the files.
                    return new FlrListResult(new FlrFile[]{new FlrFile("b.txt", 1L, 1L), new FlrFolder("Zeta", 0, 1, null),
                            new FlrFile("A.txt", 1L, 1L)}, 3);
                });
        context = new FlrSessionContext().setUuid("session").setState(AbstractSessionContext.RECOVERY_SESSION_STATE.ACTIVE).setSession(session);
        // A succeeded open whose result holds disk d1 with partition p1; listings of "/" and "/d1"
        // are expected to be answered from this result.
        ItemRecoveryOperation open = new ItemRecoveryOperation(new FlrOpenRequest(false, null, 900, null, null), true)
                .setResult(new FlrOpenResult(new FlrDisk[]{new FlrDisk("d1", 10L, new FlrPartition[]{new FlrPartition("p1", "NTFS", true, 10L)})}, null)).setSucceeded();
        // Stored under its own id in the same operations map the list operations are added to, so
        // the open result is found through this context.
        context.getOperations().put(open.getId(), open);

        ItemRecoveryResolverService resolverService = new ItemRecoveryResolverService();
        // The resolver's containers set is private, so FlrFolder is added to it by reflection.
        Field containers = ItemRecoveryResolverService.class.getDeclaredField("containers");
        containers.setAccessible(true);
        ((Set<Class>) containers.get(resolverService)).add(FlrFolder.class);
        set("itemRecoveryResolverService", resolverService);
        set("alerter", Proxy.newProxyInstance(Alerter.class.getClassLoader(), new Class[]{Alerter.class}, (proxy, method, args) -> null));
        set("ephemeralDataService", Proxy.newProxyInstance(EphemeralDataService.class.getClassLoader(), new Class[]{EphemeralDataService.class},
                (proxy, method, args) -> "get".equals(method.getName()) && "session".equals(args[1]) ? context : null));
    }

    /**
     * The injected fields are declared on AbstractItemRecoveryOperation, and getDeclaredField does
     * not search superclasses, so the lookup must name that class rather than FlrListOperation.
     */
    private void set(String name, Object value) throws Exception {
        Field field = AbstractItemRecoveryOperation.class.getDeclaredField(name);
        field.setAccessible(true);
        field.set(operation, value);
    }

    /**
     * run returns only an operation id; the result is read back from the context, where the
     * operation was registered under that id.
     */
    private FlrSessionListResult list(String path, FlrConstants.LIST_MODE mode) throws ItemRecoveryServiceException {
        String operationId = operation.run(new ListPathRequest().setUuid("session").setPath(path).setListMode(mode));
        return (FlrSessionListResult) context.getOperations().get(operationId).getResult();
    }

    /**
     * Casts every item to NamedRestorableItem, so it suits only listings of files and folders, not
     * disks or partitions.
     */
    private static List<String> names(FlrSessionListResult result) {
        List<String> names = new ArrayList<>();
        for (RestorableItem item : result.getObjects()) {
            names.add(((NamedRestorableItem) item).getName());
        }
        return names;
    }

    @Test
    public void aPathIsListedOnceAndThenFromTheCache() throws Exception {
        FlrSessionListResult first = list("/d1/p1/Users", FlrConstants.LIST_MODE.NORMAL);
        FlrSessionListResult second = list("/d1/p1/Users", FlrConstants.LIST_MODE.NORMAL);

        assertEquals(Arrays.asList("Zeta", "A.txt", "b.txt"), names(first));
        assertEquals(names(first), names(second));
        // One recorded path after two identical listings: the second answer came from the
        // session's cache, yet matched the first.
        assertEquals(Arrays.asList("/d1/p1/Users"), listedPaths);
    }

    @Test
    public void theDisksAndTheirPartitionsComeFromTheResultOfTheOpen() throws Exception {
        // FS_ROOT at "/" lists the disks and "/d1" lists d1's partitions; both are expected to
        // come from the open result, which is why listedPaths stays empty.
        FlrSessionListResult disks = list("/", FlrConstants.LIST_MODE.FS_ROOT);
        FlrSessionListResult partitions = list("/d1", FlrConstants.LIST_MODE.NORMAL);

        assertEquals(1, disks.getObjects().length);
        assertEquals("d1", ((FlrDisk) disks.getObjects()[0]).getUuid());
        assertEquals("p1", ((FlrPartition) partitions.getObjects()[0]).getUuid());
        assertTrue(listedPaths.isEmpty());
    }

    @Test
    public void aFailedListingFailsItsOperationAndIsNotCached() throws Exception {
        failList = true;
        try {
            list("/d1/p1/Users", FlrConstants.LIST_MODE.NORMAL);
            fail();
        } catch (ItemRecoveryServiceException e) {
            // The failed run returns no id to the test, so it scans every operation in the context
            // for one marked failed.
            assertTrue(context.getOperations().values().stream().anyMatch(ItemRecoveryOperation::isFailed));
        }
        failList = false;
        list("/d1/p1/Users", FlrConstants.LIST_MODE.NORMAL);
        // Two recorded calls for the same path show the failure was not cached, so the retry went
        // to the session again.
        assertArrayEquals(new String[]{"/d1/p1/Users", "/d1/p1/Users"}, listedPaths.toArray());
    }
}
