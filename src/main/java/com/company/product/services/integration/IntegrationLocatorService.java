/*
 * Builds, for each integration interface, a map from enum key to the bean implementing it, and
 * caches the result in holders. collect takes each bean's key from config/integrations.properties,
 * or else from its class name through keyWords and findKeys. It then lets Default beans fill every
 * key still empty. The properties are loaded once in the constructor, while the beans come from
 * the ApplicationContext that Spring sets, so getIntegrations works only after
 * setApplicationContext has run.
 */
package com.company.product.services.integration;

import com.company.product.constants.CommonConstants;
import com.company.product.services.util.logging.Alerter;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;

import org.springframework.aop.support.AopUtils;
import org.springframework.beans.BeansException;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.context.ApplicationContext;
import org.springframework.context.ApplicationContextAware;
import org.springframework.stereotype.Service;

/**
 * Finds the Spring beans that implement an integration interface and keys each by the enum
 * constant it serves (mostly the hv type), so callers pick the one for their item.
 * <p>
 * The key enum is the one config/integrations.properties names for the interface, or the one the
 * interface declares, or else the hv type. The key of a bean is read from its class name: the
 * words that differ from the interface's name (e.g. "Aws" in AwsSavepointProcessingIntegration, "Hyperv" in
 * GlobalSearchHypervIntegration) name a constant of the key enum. A bean whose class name starts
 * with "Default" serves every constant that no other bean serves. The same file gives the keys of
 * the beans whose names don't carry them.
 */
@Service
public class IntegrationLocatorService implements ApplicationContextAware {

    private static final String CONFIG = "config/integrations.properties";
    private static final String DEFAULT_PREFIX = "Default";
    /**
     * Stripped from the end of a bean's key words, as long as at least one word remains.
     */
    private static final List<String> GENERIC_WORDS = Arrays.asList("Integration", "Service", "Handler", "Mining", "Impl");

    @Autowired
    @Qualifier("AlerterMain")
    private Alerter alerter;

    private ApplicationContext applicationContext;
    private final Properties config = new Properties();
    /**
     * One holder per interface, built on the first request and never rebuilt. computeIfAbsent on a
     * ConcurrentHashMap builds it only once even when first calls overlap.
     */
    private final Map<Class<?>, IntegrationHolder<?>> holders = new ConcurrentHashMap<>();

    public IntegrationLocatorService() {
        // A missing file leaves the properties empty, so every key comes from class names; an
        // unreadable file fails construction with IllegalStateException.
        try (InputStream stream = IntegrationLocatorService.class.getClassLoader().getResourceAsStream(CONFIG)) {
            if (stream != null) {
                config.load(stream);
            }
        } catch (IOException e) {
            throw new IllegalStateException("can't read " + CONFIG, e);
        }
    }

    @Override
    public void setApplicationContext(ApplicationContext applicationContext) throws BeansException {
        this.applicationContext = applicationContext;
    }

    /**
     * The beans implementing the interface, by their key. The result is built once per interface.
     */
    public <T> IntegrationHolder<T> getIntegrations(Class<T> integrationClass) {
        return (IntegrationHolder<T>) holders.computeIfAbsent(integrationClass,
                clazz -> new IntegrationHolder<>(collect(integrationClass, applicationContext.getBeansOfType(integrationClass).values())));
    }

    <T> Map<Enum, T> collect(Class<T> integrationClass, Iterable<T> beans) {
        Class<? extends Enum> keyEnum = getKeyEnum(integrationClass);
        Map<Enum, T> integrations = new LinkedHashMap<>();
        List<T> defaults = new ArrayList<>();
        for (T bean : beans) {
            // AopUtils.getTargetClass sees through Spring proxies, whose generated class names
            // would yield no key.
            String beanName = AopUtils.getTargetClass(bean).getSimpleName();
            // A bean.<SimpleName> entry takes precedence over both the Default rule and the keys
            // derived from the name.
            String configured = config.getProperty("bean." + beanName);
            if (configured == null && beanName.startsWith(DEFAULT_PREFIX)) {
                defaults.add(bean);
                continue;
            }
            List<Enum> keys = configured != null ? parseKeys(keyEnum, configured)
                    : findKeys(keyEnum, keyWords(beanName, integrationClass.getSimpleName()));
            // A bean with no key only triggers a warning and ends up under no key.
            if (keys.isEmpty()) {
                alerter.l7warn("services.integration.no.key", beanName, integrationClass.getSimpleName(), keyEnum.getSimpleName());
            }
            // put lets a later bean with the same key replace an earlier one, in the order
            // getBeansOfType returned them.
            for (Enum key : keys) {
                integrations.put(key, bean);
            }
        }
        // Defaults run last and use putIfAbsent, so they never displace a named bean; with several
        // defaults, the first one fills every gap.
        for (T bean : defaults) {
            for (Enum key : keyEnum.getEnumConstants()) {
                integrations.putIfAbsent(key, bean);
            }
        }
        return integrations;
    }

    /**
     * The enum configured for the interface, else the one it declares, else the hv type.
     */
    private Class<? extends Enum> getKeyEnum(Class<?> integrationClass) {
        // key.<SimpleName> names the enum by fully qualified class name; without it, the first
        // enum declared inside the interface is used.
        String enumName = config.getProperty("key." + integrationClass.getSimpleName());
        if (enumName == null) {
            for (Class<?> nested : integrationClass.getDeclaredClasses()) {
                if (nested.isEnum()) {
                    return (Class<? extends Enum>) nested;
                }
            }
            return CommonConstants.HvType.class;
        }
        try {
            // The enum is loaded and initialized through the interface's class loader.
            return (Class<? extends Enum>) Class.forName(enumName.trim(), true, integrationClass.getClassLoader());
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException("unknown key enum of " + integrationClass.getSimpleName() + ": " + enumName, e);
        }
    }

    private static List<Enum> parseKeys(Class<? extends Enum> keyEnum, String names) {
        List<Enum> keys = new ArrayList<>();
        // Comma-separated constant names, trimmed; a name that is not in the enum makes
        // Enum.valueOf throw IllegalArgumentException, which aborts collect.
        for (String name : names.split(",")) {
            keys.add(Enum.valueOf(keyEnum, name.trim()));
        }
        return keys;
    }

    /**
     * The words of the bean's class name without those it shares with the interface's name (at
     * the start, at the end, then anywhere) and without trailing generic words.
     */
    static List<String> keyWords(String beanName, String interfaceName) {
        // Splits camel case where a lowercase letter or digit meets a capital, so a run of
        // capitals stays attached to the next word: HTTPServer remains one word.
        List<String> bean = new ArrayList<>(Arrays.asList(beanName.split("(?<=[a-z0-9])(?=[A-Z])")));
        List<String> iface = new ArrayList<>(Arrays.asList(interfaceName.split("(?<=[a-z0-9])(?=[A-Z])")));
        // Example: AwsSavepointProcessingIntegration against SavepointProcessingIntegration. The
        // first words differ, so nothing is stripped at the start. Stripping from the end then
        // removes Integration, Processing and Savepoint, which leaves [Aws].
        while (!bean.isEmpty() && !iface.isEmpty() && bean.get(0).equals(iface.get(0))) {
            bean.remove(0);
            iface.remove(0);
        }
        while (!bean.isEmpty() && !iface.isEmpty() && bean.get(bean.size() - 1).equals(iface.get(iface.size() - 1))) {
            bean.remove(bean.size() - 1);
            iface.remove(iface.size() - 1);
        }
        // Interface words left in the middle are dropped as well, unless that would drop every
        // word, in which case the words are kept.
        List<String> own = new ArrayList<>(bean);
        own.removeAll(iface);
        if (!own.isEmpty()) {
            bean = own;
        }
        // Generic words at the end are removed one by one, but at least one word always remains;
        // for example [Hyperv, Service] becomes [Hyperv].
        while (bean.size() > 1 && GENERIC_WORDS.contains(bean.get(bean.size() - 1))) {
            bean.remove(bean.size() - 1);
        }
        return bean;
    }

    /**
     * The constant whose name, without underscores, equals the words; else the only constant that
     * starts or ends with them.
     */
    static List<Enum> findKeys(Class<? extends Enum> keyEnum, List<String> words) {
        // Example: the words [Foo, Bar] give FOOBAR, which equals a constant FOO_BAR once
        // underscores are removed. An exact match returns at once, even if partial matches were
        // seen before it.
        String token = String.join("", words).toUpperCase(Locale.ROOT);
        if (token.isEmpty()) {
            return Collections.emptyList();
        }
        List<Enum> partial = new ArrayList<>();
        for (Enum constant : keyEnum.getEnumConstants()) {
            String name = constant.name().replace("_", "").toUpperCase(Locale.ROOT);
            if (name.equals(token)) {
                return Collections.singletonList(constant);
            }
            if (name.startsWith(token) || name.endsWith(token)) {
                partial.add(constant);
            }
        }
        // Example: with the words [Foo], the constants FOO_BAR and BAR_FOO both match partially,
        // so no key is returned.
        return partial.size() == 1 ? partial : Collections.emptyList();
    }
}
