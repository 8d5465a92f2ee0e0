/*
 * Starts a Spring context holding PostInitializeProcessor and two beans whose @PostInitialize
 * methods record their runs in RUNS. It then checks three things: after refresh the methods ran in
 * the @Order order of their beans, one throwing method did not stop the rest, and a further
 * refresh event runs none of them again.
 */
package com.company.product.services.core.initializer;

import static org.junit.Assert.assertEquals;

import com.company.product.services.util.logging.Alerter;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.springframework.context.annotation.AnnotationConfigApplicationContext;
import org.springframework.context.event.ContextRefreshedEvent;
import org.springframework.core.annotation.Order;

public class PostInitializeProcessorTest {

    /**
     * Static, so the beans can write to it without wiring; the test clears it first.
     */
    static final List<String> RUNS = new ArrayList<>();

    @Order(2)
    public static class Late {
        @PostInitialize
        public void start() {
            RUNS.add("late");
        }
    }

    @Order(1)
    public static class Early {
        @PostInitialize
        public void start() {
            RUNS.add("early");
        }

        @PostInitialize
        public void fail() {
            RUNS.add("failing");
            throw new IllegalStateException("broken initializer");
        }
    }

    @Test
    public void annotatedMethodsRunOnceAfterRefreshInBeanOrderDespiteFailures() {
        RUNS.clear();
        AnnotationConfigApplicationContext context = new AnnotationConfigApplicationContext();
        // The bean named AlerterMain is a proxy whose Alerter methods do nothing and return null.
        // equals, hashCode and toString are answered directly so the context can handle it like
        // any object.
        context.registerBean("AlerterMain", Alerter.class, () -> (Alerter) Proxy.newProxyInstance(Alerter.class.getClassLoader(),
                new Class[]{Alerter.class}, (proxy, method, args) -> method.getDeclaringClass() != Object.class ? null
                        : method.getName().equals("equals") ? proxy == args[0] : method.getName().equals("hashCode") ? 0 : "alerter"));
        context.register(PostInitializeProcessor.class, Late.class, Early.class);
        context.refresh();
        try {
            assertEquals(3, RUNS.size());
            assertEquals("late", RUNS.get(2));
            // Early's two methods run first, in no fixed order between them, so they are sorted
            // before the comparison.
            assertEquals(Arrays.asList("early", "failing"), sortedHead());

            context.publishEvent(new ContextRefreshedEvent(context));
            assertEquals("a context is initialized once", 3, RUNS.size());
        } finally {
            context.close();
        }
    }

    private static List<String> sortedHead() {
        List<String> head = new ArrayList<>(RUNS.subList(0, 2));
        head.sort(null);
        return head;
    }
}
