/*
 * Builds a Spring context holding IntegrationLocatorService and several probe and colour beans. It
 * checks that the locator keys each implementation by the words its class name adds around the
 * interface name. For ProbeIntegration the keys are expected to be HvType values, with a Default
 * bean filling every unclaimed key. For ColorIntegration the keys come from its nested KEY enum,
 * and a bean whose extra words match no key is left out.
 */
package com.company.product.services.integration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;

import com.company.product.constants.CommonConstants.HvType;
import com.company.product.services.util.logging.Alerter;

import java.lang.reflect.Proxy;

import org.junit.Test;
import org.springframework.context.annotation.AnnotationConfigApplicationContext;

public class IntegrationLocatorServiceTest {

    /**
     * Declares no KEY enum; its beans are expected to be keyed by HvType.
     */
    public interface ProbeIntegration {
    }

    /**
     * The prefix "Aws" is expected to map this bean to HvType.AWS.
     */
    public static class AwsProbeIntegration implements ProbeIntegration {
    }

    /**
     * The word "Hyperv", placed between the interface name and "Integration", is expected to map
     * this bean to HvType.HYPERV.
     */
    public static class ProbeHypervIntegration implements ProbeIntegration {
    }

    /**
     * "Default" claims no single key; the test expects it to serve every other HvType value, so
     * the key count equals HvType.values().length.
     */
    public static class DefaultProbeIntegration implements ProbeIntegration {
    }

    public interface ColorIntegration {
        /**
         * Keys for ColorIntegration come from this nested enum.
         */
        enum KEY { RED, DARK_BLUE }
    }

    public static class ColorDarkBlueServiceIntegration implements ColorIntegration {
    }

    /**
     * "Green" matches no KEY constant, so this bean serves no key and the holder is left with one
     * integration.
     */
    public static class GreenColorIntegration implements ColorIntegration {
    }

    @Test
    public void beansAreKeyedByTheWordsTheirNamesAddToTheInterface() {
        AnnotationConfigApplicationContext context = new AnnotationConfigApplicationContext();
        // The proxy answers Object's methods itself, with equals by identity, hashCode 0 and
        // toString "alerter", so the container can compare, hash and print the bean; every Alerter
        // method returns null.
        context.registerBean("AlerterMain", Alerter.class, () -> (Alerter) Proxy.newProxyInstance(Alerter.class.getClassLoader(),
                new Class[]{Alerter.class}, (proxy, method, args) -> method.getDeclaringClass() != Object.class ? null
                        : method.getName().equals("equals") ? proxy == args[0] : method.getName().equals("hashCode") ? 0 : "alerter"));
        context.register(IntegrationLocatorService.class, AwsProbeIntegration.class, ProbeHypervIntegration.class,
                DefaultProbeIntegration.class, ColorDarkBlueServiceIntegration.class, GreenColorIntegration.class);
        context.refresh();
        try {
            IntegrationLocatorService locator = context.getBean(IntegrationLocatorService.class);
            IntegrationHolder<ProbeIntegration> probes = locator.getIntegrations(ProbeIntegration.class);
            assertSame(context.getBean(AwsProbeIntegration.class), probes.get(HvType.AWS));
            assertSame(context.getBean(ProbeHypervIntegration.class), probes.get(HvType.HYPERV));
            assertSame("the default bean serves the other keys", context.getBean(DefaultProbeIntegration.class), probes.get(HvType.NUTANIX));
            assertEquals(HvType.values().length, probes.getIntegrationKeys().size());

            IntegrationHolder<ColorIntegration> colors = locator.getIntegrations(ColorIntegration.class);
            assertSame(context.getBean(ColorDarkBlueServiceIntegration.class), colors.get(ColorIntegration.KEY.DARK_BLUE));
            assertFalse("a bean naming no key serves none", colors.exists(ColorIntegration.KEY.RED));
            assertEquals(1, colors.getIntegrations().size());
        } finally {
            // Closing in finally releases the context even when an assertion fails.
            context.close();
        }
    }
}
