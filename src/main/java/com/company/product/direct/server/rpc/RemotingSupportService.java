/*
 * On first use, builds an index of every bean carrying RemotingApiAction, holding its exposed
 * methods with their flags, the bean itself, and instances of the type adaptors it names. All
 * lookups read this one Registry, which is published through a volatile field with double-checked
 * locking so it is built once. dispatch looks a method up, checks the multitenancy flags, invokes
 * the method on the proxied bean and rethrows the method's own exception. getBeanFor returns the
 * unproxied target instead.
 */
package com.company.product.direct.server.rpc;

import com.company.product.direct.server.rpc.annotations.RemotingApiAction;
import com.company.product.direct.server.rpc.annotations.RemotingApiMethod;
import com.company.product.direct.server.rpc.model.RemotingMetadata;
import com.company.product.direct.server.rpc.model.RemotingMethod;
import com.company.product.direct.util.serialization.RuntimeTypeAdaptor;
import com.company.product.services.i18n.Lang;
import com.company.product.services.multitenancy.core.MultitenancyInfoService;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.springframework.aop.framework.AopProxyUtils;
import org.springframework.aop.support.AopUtils;
import org.springframework.beans.BeanUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.ApplicationContext;
import org.springframework.core.annotation.AnnotationUtils;
import org.springframework.security.access.AccessDeniedException;
import org.springframework.stereotype.Service;

/**
 * Finds the {@link RemotingApiAction} beans and their {@link RemotingApiMethod} methods, and calls
 * them. Calls go through the bean as Spring hands it out, so its security and transaction proxies
 * apply.
 */
@Service
public class RemotingSupportService {

    @Autowired
    private ApplicationContext applicationContext;

    /**
     * Built on first use, once every bean exists.
     */
    private volatile Registry registry;

    /**
     * Holds the three lookups built together in createRegistry, so a single reference publishes
     * them at once and readers never see a partly built index.
     */
    private static class Registry {
        private final RemotingMetadata metadata;
        private final Map<String, Object> beans;
        private final List<RuntimeTypeAdaptor> typeAdaptors;

        Registry(RemotingMetadata metadata, Map<String, Object> beans, List<RuntimeTypeAdaptor> typeAdaptors) {
            this.metadata = metadata;
            this.beans = beans;
            this.typeAdaptors = typeAdaptors;
        }
    }

    public RemotingMetadata getMetadata() {
        return getRegistry().metadata;
    }

    public RemotingMethod getMetadata(String action, String method) throws RemotingSupportServiceException {
        // Action names must match exactly here, unlike in getBeanFor. An unknown action and an
        // unknown method give different localized messages.
        Map<String, RemotingMethod> methods = getMetadata().getActions().get(action);
        if (methods == null) {
            throw new RemotingSupportServiceException(Lang.get("direct.rpc.no.action", action));
        }
        RemotingMethod remotingMethod = methods.get(method);
        if (remotingMethod == null) {
            throw new RemotingSupportServiceException(Lang.get("direct.rpc.no.method", action, method));
        }
        return remotingMethod;
    }

    public Method getMethod(String action, String method) throws RemotingSupportServiceException {
        return getMetadata(action, method).getMethod();
    }

    /**
     * The bean behind an action, without its proxies. The action name may differ in case.
     */
    public Object getBeanFor(String action) throws RemotingSupportServiceException {
        Map<String, Object> beans = getRegistry().beans;
        // An exact match is tried first. Only when it fails are all names scanned ignoring case,
        // and if several differ only in case, the first one the map's iteration yields wins.
        Object bean = beans.get(action);
        if (bean == null) {
            for (Map.Entry<String, Object> entry : beans.entrySet()) {
                if (entry.getKey().equalsIgnoreCase(action)) {
                    bean = entry.getValue();
                    break;
                }
            }
        }
        if (bean == null) {
            throw new RemotingSupportServiceException(Lang.get("direct.rpc.no.action", action));
        }
        // getSingletonTarget returns null once the object is not a proxy with a fixed target, so
        // each pass peels one layer until the plain bean is left. Calls on that bean skip the
        // proxy's security and transaction handling.
        for (Object target = AopProxyUtils.getSingletonTarget(bean); target != null; target = AopProxyUtils.getSingletonTarget(bean)) {
            bean = target;
        }
        return bean;
    }

    /**
     * One instance of every adaptor named by the actions.
     */
    public List<RuntimeTypeAdaptor> getTypeAdaptors() {
        return getRegistry().typeAdaptors;
    }

    /**
     * Calls the method on the action's bean. In multitenancy mode the method must be allowed for
     * the current tenant context, master or tenant. An exception of the method is thrown as it is.
     */
    public Object dispatch(String action, Method method, Object[] parameters) throws Exception {
        RemotingMethod remotingMethod = getMetadata(action, method.getName());
        // The master context checks isMasterTenantAllowed and any other context checks
        // isTenantAllowed. With the annotation defaults, a method runs for tenants but not in
        // master. Outside multitenancy mode neither flag is checked.
        if (MultitenancyInfoService.isMultitenancyModeEnabled()
                && !(MultitenancyInfoService.isMasterTenant() ? remotingMethod.isMasterTenantAllowed() : remotingMethod.isTenantAllowed())) {
            throw new AccessDeniedException(Lang.get("common.no.access"));
        }
        // The registered bean is the proxy from the context, so its security and transaction
        // handling apply to this call.
        Object bean = getRegistry().beans.get(action);
        // a proxy implementing only the interfaces exposes the interface method
        Method invocable = AopUtils.selectInvocableMethod(method, bean.getClass());
        try {
            return invocable.invoke(bean, parameters);
        } catch (InvocationTargetException e) {
            Throwable cause = e.getTargetException();
            if (cause instanceof Exception) {
                throw (Exception) cause;
            }
            if (cause instanceof Error) {
                throw (Error) cause;
            }
            throw e;
        }
    }

    /**
     * The unsynchronized read keeps later calls lock-free. The second check inside the lock stops
     * a thread that waited from building a second registry.
     */
    private Registry getRegistry() {
        Registry result = registry;
        if (result == null) {
            synchronized (this) {
                if (registry == null) {
                    registry = createRegistry();
                }
                result = registry;
            }
        }
        return result;
    }

    private Registry createRegistry() {
        Map<String, Map<String, RemotingMethod>> actions = new TreeMap<>();
        Map<String, Object> beans = new HashMap<>();
        List<RuntimeTypeAdaptor> typeAdaptors = new ArrayList<>();
        // Beans are listed by the annotation, and the annotation is then read from the class
        // behind any proxy, which is also where methods are collected.
        for (String beanName : applicationContext.getBeanNamesForAnnotation(RemotingApiAction.class)) {
            Object bean = applicationContext.getBean(beanName);
            Class<?> targetClass = AopProxyUtils.ultimateTargetClass(bean);
            RemotingApiAction actionAnnotation = AnnotationUtils.findAnnotation(targetClass, RemotingApiAction.class);
            // Two beans whose value interfaces share a simple name map to one action, and the
            // later one replaces the earlier.
            String action = actionAnnotation.value().getSimpleName();

            Map<String, RemotingMethod> methods = new TreeMap<>();
            // getMethods includes inherited public methods. Methods are keyed by name alone, so of
            // several annotated overloads only the last one listed stays.
            for (Method method : targetClass.getMethods()) {
                if (method.isAnnotationPresent(RemotingApiMethod.class)) {
                    methods.put(method.getName(), new RemotingMethod(method));
                }
            }
            actions.put(action, Collections.unmodifiableMap(methods));
            beans.put(action, bean);
            for (Class<? extends RuntimeTypeAdaptor> adaptorClass : actionAnnotation.typeAdaptors()) {
                // Each adaptor class is instantiated through its no-argument constructor once per
                // action naming it, so a class named by two actions appears twice in the list.
                typeAdaptors.add(BeanUtils.instantiateClass(adaptorClass));
            }
        }
        return new Registry(new RemotingMetadata(actions), beans, Collections.unmodifiableList(typeAdaptors));
    }
}
