/*
 * Listens for context refreshes, collects every singleton whose class has a public @PostInitialize
 * method, sorts those beans and calls their annotated methods one bean at a time. Each context is
 * handled at most once, and failures are reported through the Alerter without stopping the
 * remaining methods.
 */
package com.company.product.services.core.initializer;

import com.company.product.services.util.logging.Alerter;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.springframework.aop.support.AopUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.context.ApplicationContext;
import org.springframework.context.ApplicationListener;
import org.springframework.context.ConfigurableApplicationContext;
import org.springframework.context.event.ContextRefreshedEvent;
import org.springframework.core.annotation.AnnotationAwareOrderComparator;
import org.springframework.stereotype.Component;

/**
 * Runs the {@link PostInitialize} methods of the beans of a context once that context is
 * refreshed, in the order of the beans' @Order (the others in definition order), one after the
 * other in the refreshing thread. A failing method is logged and the others still run.
 */
@Component
public class PostInitializeProcessor implements ApplicationListener<ContextRefreshedEvent> {

    @Autowired
    @Qualifier("AlerterMain")
    private Alerter alerter;

    /**
     * Spring also delivers a child context's refresh to listeners in its parent, so the concurrent
     * set is keyed by context: parent and child are each processed once.
     */
    private final Set<ApplicationContext> processed = Collections.newSetFromMap(new ConcurrentHashMap<>());

    @Override
    public void onApplicationEvent(ContextRefreshedEvent event) {
        ApplicationContext context = event.getApplicationContext();
        if (!processed.add(context)) {
            return;
        }
        List<Object> beans = new ArrayList<>();
        for (String name : context.getBeanDefinitionNames()) {
            // Prototype-scoped and abstract definitions are skipped; getBean on a lazy singleton
            // creates it here.
            if (context.isSingleton(name) && !isAbstract(context, name)) {
                Object bean = context.getBean(name);
                // The target class is inspected because a JDK proxy's class doesn't carry the
                // bean's method annotations.
                if (hasPostInitialize(AopUtils.getTargetClass(bean))) {
                    beans.add(bean);
                }
            }
        }
        // Ordered or @Order beans sort by their value; the rest count as lowest precedence and,
        // the sort being stable, keep definition order.
        AnnotationAwareOrderComparator.sort(beans);
        for (Object bean : beans) {
            run(bean);
        }
    }

    private static boolean isAbstract(ApplicationContext context, String name) {
        // A context that isn't configurable exposes no definitions here, so its beans count as
        // concrete.
        return context instanceof ConfigurableApplicationContext
                && ((ConfigurableApplicationContext) context).getBeanFactory().getBeanDefinition(name).isAbstract();
    }

    private static boolean hasPostInitialize(Class<?> type) {
        // Only public methods, inherited ones included, are seen; a private or protected
        // @PostInitialize method is ignored.
        for (Method method : type.getMethods()) {
            if (method.isAnnotationPresent(PostInitialize.class)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Invokes the bean's annotated methods through the bean itself, so a proxied bean runs them
     * with its advice (e.g. transactions).
     */
    void run(Object bean) {
        for (Method method : AopUtils.getTargetClass(bean).getMethods()) {
            if (!method.isAnnotationPresent(PostInitialize.class)) {
                continue;
            }
            try {
                // selectInvocableMethod picks the proxy's matching method, and invoke passes no
                // arguments, so an annotated method with parameters fails and is logged by the
                // second catch.
                AopUtils.selectInvocableMethod(method, bean.getClass()).invoke(bean);
            } catch (InvocationTargetException e) {
                // The cause is logged instead of the reflective wrapper, so the alert shows the
                // method's own exception.
                alerter.l7error("services.initializer.failed", bean.getClass().getSimpleName() + "." + method.getName());
                alerter.error(e.getCause());
            } catch (Exception e) {
                alerter.l7error("services.initializer.failed", bean.getClass().getSimpleName() + "." + method.getName());
                alerter.error(e);
            }
        }
    }
}
