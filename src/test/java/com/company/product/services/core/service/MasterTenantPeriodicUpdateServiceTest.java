/*
 * Drives a master tenant periodic update one tick at a time. Dynamic proxies stand in for the task
 * executor and the settings: they answer 0 to getIntegerValue, null to everything else, and
 * capture the closure passed to queueUnique. A real AutoUpdateService shares the settings stub
 * through its private field. The test switches that service's state and runs the captured tick by
 * hand, expecting discovery to be skipped while a product update is running and to run once the
 * update has completed.
 */
package com.company.product.services.core.service;

import static org.junit.Assert.assertEquals;

import com.company.product.services.autoupdate.core.AutoUpdateService;
import com.company.product.services.autoupdate.core.dto.AutoUpdateState;
import com.company.product.services.settings.core.SettingsService;
import com.company.product.services.util.task.TaskExecutorService;
import com.company.product.services.util.task.model.TaskClosure;

import java.lang.reflect.Field;
import java.lang.reflect.Proxy;

import org.junit.Test;

/**
 * Runs the ticks of a master tenant periodic update with the task executor and the settings left
 * out.
 */
public class MasterTenantPeriodicUpdateServiceTest {

    /**
     * Counts calls to the overridden runPeriodicDiscovery; it stays 0 until a tick actually runs
     * discovery.
     */
    private int runs;
    /**
     * Stays null until setupPeriodicUpdates has queued the tick.
     */
    private TaskClosure tick;

    private <T> T stub(Class<T> type) {
        // One handler serves both interfaces; the closure is taken from the fourth argument of
        // queueUnique, and a different argument type there would throw ClassCastException.
        return type.cast(Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[]{type}, (proxy, method, args) -> {
            if (method.getName().equals("queueUnique")) {
                tick = (TaskClosure) args[3];
            }
            // A period of 0 seconds: discovery is due on every tick.
            return method.getName().equals("getIntegerValue") ? 0 : null;
        }));
    }

    @Test
    public void tickDuringAnAutoUpdateSkipsDiscovery() throws Exception {
        // The anonymous subclass supplies the action name, the setting keys and a discovery body
        // that only counts runs.
        MasterTenantPeriodicUpdateService service = new MasterTenantPeriodicUpdateService() {
            @Override
            protected String getActionName() {
                return "refresh";
            }

            @Override
            protected void runPeriodicDiscovery() {
                runs++;
            }

            @Override
            protected String getKeyDescription() {
                return "refresh";
            }

            @Override
            protected String getKeyFreq() {
                return "refresh.frequency";
            }
        };
        service.taskExecutorService = stub(TaskExecutorService.class);
        service.settingsService = stub(SettingsService.class);
        service.autoUpdateService = new AutoUpdateService();
        // AutoUpdateService keeps its settings in a private field, set here so it reads the same
        // stub.
        Field settings = AutoUpdateService.class.getDeclaredField("settingsService");
        settings.setAccessible(true);
        settings.set(service.autoUpdateService, service.settingsService);
        // Must run before the ticks below; otherwise tick is still null and execute throws
        // NullPointerException.
        service.setupPeriodicUpdates("refresh", "refresh.frequency");

        service.autoUpdateService.updateState(AutoUpdateState.STATE.UPDATING_PRODUCT, null, null);
        tick.execute(null);
        assertEquals(0, runs);

        service.autoUpdateService.updateState(AutoUpdateState.STATE.COMPLETED, null, null);
        tick.execute(null);
        assertEquals(1, runs);
    }
}
