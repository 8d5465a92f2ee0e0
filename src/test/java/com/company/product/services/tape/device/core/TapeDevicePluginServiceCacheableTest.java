package com.company.product.services.tape.device.core;

import static org.junit.Assert.assertSame;

import com.company.product.api.plugin.features.tape.TapeDevicePluginService;

import org.junit.Test;

public class TapeDevicePluginServiceCacheableTest {

    private static final TapeDevicePluginService CURRENT = new TapeDevicePluginService() {
    };
    private static final TapeDevicePluginService DESIRED = new TapeDevicePluginService() {
    };

    @Test
    public void desiredValueRequestIsNotServedTheCachedCurrentService() throws Exception {
        TapeDevicePluginServiceCacheable cache = new TapeDevicePluginServiceCacheable() {
            @Override
            protected <T extends TapeDevicePluginService> T getSpecificService(Long id) {
                return (T) CURRENT;
            }

            @Override
            protected <T extends TapeDevicePluginService> T getDesiredValueSpecificService(Long id) {
                return (T) DESIRED;
            }
        };
        assertSame(CURRENT, cache.getService(1L, false, false));

        assertSame(DESIRED, cache.getService(1L, true, false));
    }
}
