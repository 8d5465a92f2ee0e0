/*
 * Drives NasRecoveryOperation.run against an in-memory session context, with its collaborators
 * replaced by dynamic proxies set into private fields. The ephemeral data proxy hands back the
 * context for its uuid. The task executor proxy runs each queued closure on the spot, so when run
 * returns, the recorded ItemRecoveryOperation already holds its final state. Each test then looks
 * the operation up in the context's operations map by the key run returns and checks success,
 * failure with a reason, or that nothing was recorded.
 */
package com.company.product.services.rts.rts.core.operations;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.company.product.api.plugin.features.itemrestore.call.SessionRecoveryRequest;
import com.company.product.api.plugin.features.nas.model.NasFlrSession;
import com.company.product.api.plugin.misc.GenericException;
import com.company.product.api.services.recovery.call.NasRecoveryRequest;
import com.company.product.emulation.nas.NasEmulatedFlrSession;
import com.company.product.services.flr.core.ItemRecoveryServiceException;
import com.company.product.services.flr.core.model.AbstractSessionContext;
import com.company.product.services.flr.core.model.ItemRecoveryOperation;
import com.company.product.services.rts.nas.core.session.NasSessionContext;
import com.company.product.services.util.ephemeral.EphemeralDataService;
import com.company.product.services.util.logging.Alerter;
import com.company.product.services.util.task.TaskExecutorService;
import com.company.product.services.util.task.model.TaskClosure;

import java.lang.reflect.Field;
import java.lang.reflect.Proxy;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;

/**
 * A NAS recovery runs the session's recovery of the selected paths as an operation of the session.
 */
public class NasRecoveryOperationTest {

    /**
     * Created anew before each test, so values set by reflection never carry over between tests.
     */
    private NasRecoveryOperation operation;
    private NasSessionContext context;

    @Before
    public void setUp() throws Exception {
        operation = new NasRecoveryOperation();
        // ACTIVE is the state in which run accepts a recovery; the last test changes it to see the
        // refusal.
        context = new NasSessionContext().setUuid("session").setState(AbstractSessionContext.RECOVERY_SESSION_STATE.ACTIVE);
        set("alerter", Proxy.newProxyInstance(Alerter.class.getClassLoader(), new Class[]{Alerter.class}, (proxy, method, args) -> null));
        set("ephemeralDataService", Proxy.newProxyInstance(EphemeralDataService.class.getClassLoader(), new Class[]{EphemeralDataService.class},
                (proxy, method, args) -> "get".equals(method.getName()) && context.getUuid().equals(args[1]) ? context : null));
        // queued tasks run at once, so the recovery has ended when run returns
        set("taskExecutorService", Proxy.newProxyInstance(TaskExecutorService.class.getClassLoader(), new Class[]{TaskExecutorService.class},
                (proxy, method, args) -> {
                    ((TaskClosure) args[args.length - 1]).execute(null);
                    return null;
                }));
    }

    /**
     * Walks from NasRecoveryOperation up through its superclasses, because an injected field may
     * be declared in a parent. The first class declaring the name gets the value; if none does,
     * the NoSuchFieldException names the missing field.
     */
    private void set(String name, Object value) throws Exception {
        for (Class<?> type = NasRecoveryOperation.class; type != null; type = type.getSuperclass()) {
            try {
                Field field = type.getDeclaredField(name);
                field.setAccessible(true);
                field.set(operation, value);
                return;
            } catch (NoSuchFieldException e) {
                // declared further up
            }
        }
        throw new NoSuchFieldException(name);
    }

    /**
     * The session uuid must equal the context's "session", or the ephemeral data proxy returns
     * null instead of the context.
     */
    private static NasRecoveryRequest request(String... paths) {
        return new NasRecoveryRequest().setSessionUuid("session").setRecoveryType(NasRecoveryRequest.RECOVERY_TYPE.ORIGINAL)
                .setSelectedPaths(Arrays.asList(paths)).setPathToTheShare("//nas/share");
    }

    @Test
    public void theSelectedPathsAreRecoveredThroughTheSession() throws Exception {
        // The emulated session, built with a null argument, performs the recovery without a real
        // share.
        context.setSession(new NasEmulatedFlrSession(null));

        // run returns the key under which the operation is stored among the context's operations.
        ItemRecoveryOperation recovery = context.getOperations().get(operation.run(request("/docs", "/docs/a.txt", "/photos")));

        assertTrue(recovery.isSucceeded());
        // There is one found item per selected path. "/docs" and the file "/docs/a.txt" inside it
        // are counted separately, giving 3.
        assertEquals(3, recovery.getFound());
        assertEquals(100, recovery.getProgress());
    }

    @Test
    public void aFailingRecoveryFailsItsOperationWithTheReason() throws Exception {
        // This session proxy fails only on recover, quoting the first requested item; every other
        // call returns null.
        context.setSession((NasFlrSession) Proxy.newProxyInstance(NasFlrSession.class.getClassLoader(), new Class[]{NasFlrSession.class},
                (proxy, method, args) -> {
                    if ("recover".equals(method.getName())) {
                        List<String> items = ((SessionRecoveryRequest) args[0]).getItems();
                        throw new GenericException("share is read-only: " + items.get(0));
                    }
                    return null;
                }));

        ItemRecoveryOperation recovery = context.getOperations().get(operation.run(request("/docs")));

        assertTrue(recovery.isFailed());
        // The reason is also passed as the assertion message, so a failure shows it.
        assertTrue(recovery.getReason(), recovery.getReason().contains("share is read-only: /docs"));
    }

    @Test
    public void aSessionThatIsNotOpenRecoversNothing() throws Exception {
        // A session that is still OPENING makes run throw ItemRecoveryServiceException before any
        // operation is added to the context.
        context.setState(AbstractSessionContext.RECOVERY_SESSION_STATE.OPENING);
        try {
            operation.run(request("/docs"));
            fail();
        } catch (ItemRecoveryServiceException e) {
            assertTrue(context.getOperations().isEmpty());
        }
    }
}
