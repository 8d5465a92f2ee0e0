/*
 * Spring service that manages Log4j2 appenders in a multi-tenant setup. On startup and whenever
 * system.logging.max.index changes, it rewrites by reflection the maxIndex of each
 * DefaultRolloverStrategy behind a multi-tenant rolling appender, remembering each original so a
 * value of 0 can put them back. As a tenant lifecycle listener it ignores the master tenant; for
 * other tenants it creates per-tenant appender output on enable, closes it on disable and removal,
 * and deletes the tenant's log folder when a removal destroys it. Static helpers set up Log4j2,
 * hand loggers to AlerterImpl and build log paths and file names.
 */
package com.company.product.services.util.logging.core;

import com.company.product.services.authentication.runas.closures.RunAsClosure;
import com.company.product.services.core.annotations.N;
import com.company.product.services.core.exceptions.FeatureNotSupportedException;
import com.company.product.services.event.annotations.EventListener;
import com.company.product.services.multitenancy.core.MultitenancyInfoService;
import com.company.product.services.multitenancy.core.lifecycle.TenantLifecycleAware;
import com.company.product.services.multitenancy.core.lifecycle.TenantLifecycleRequest;
import com.company.product.services.multitenancy.core.lifecycle.TenantRemoveLifecycleRequest;
import com.company.product.services.multitenancy.util.logging.MtAppender;
import com.company.product.services.multitenancy.util.logging.MtRollingFileManager;
import com.company.product.services.settings.core.SettingsService;
import com.company.product.services.settings.core.events.SettingChangedEvent;
import com.company.product.services.util.logging.AbstractLoggingService;
import com.company.product.services.util.logging.Alerter;
import com.company.product.services.util.logging.LoggingServiceException;

import java.io.File;
import java.lang.reflect.Field;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

import javax.annotation.PostConstruct;

import org.apache.commons.io.FileUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.core.Appender;
import org.apache.logging.log4j.core.LoggerContext;
import org.apache.logging.log4j.core.appender.OutputStreamManager;
import org.apache.logging.log4j.core.appender.rolling.DefaultRolloverStrategy;
import org.apache.logging.log4j.core.appender.rolling.RolloverStrategy;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Service;

@Service
public class LoggingServiceImpl extends AbstractLoggingService implements TenantLifecycleAware {
    /**
     * A max index setting of 0 means restore the original values rather than set a new one.
     */
    private static final int USE_DEFAULT_VALUES = 0;
    /**
     * Static, so modify and reset are serialized across instances and the map of original values
     * is only touched by one thread at a time.
     */
    private static final Object LOCK = new Object();

    @Autowired
    @Qualifier("SettingsService")
    private SettingsService settingsService;

    @Autowired
    @Qualifier("AlerterMain")
    private Alerter alerter;

    /**
     * Original maxIndex per appender, keyed by the appender's hashCode and written only on the
     * first change, so repeated changes still restore the value seen before the first one.
     */
    private Map<Integer, Integer> maxIndexDefaultValue = new HashMap<>();

    @PostConstruct
    public void init() {
        // Registers this bean's @EventListener methods, such as onSettingChanged, with the event
        // service; the null passed next makes the stored setting be read instead of an event
        // value.
        alerter.addListenersForInstance(this);

        applyMaxIndexSetting(null);
    }

    @EventListener
    private void onSettingChanged(SettingChangedEvent event) {
        if (!event.is("system.logging.max.index")) {
            return;
        }

        // The new value arrives as a string; a non-numeric value makes Integer.valueOf throw
        // NumberFormatException.
        applyMaxIndexSetting(Integer.valueOf(event.getNewValue()));
    }

    private void applyMaxIndexSetting(@N Integer value) {
        new RunAsClosure() {
            @Override
            public <T> T execute() throws Exception {
                // A null argument means read the current setting; the Integer is then unboxed in
                // the comparison, so 0 resets while, for example, 5 calls
                // modifyMaxIndexOfRolloverStrategy(5).
                Integer valueToSet = null == value ? settingsService.getIntegerValue("system.logging.max.index") : value;
                if (valueToSet == USE_DEFAULT_VALUES) {
                    resetMaxIndexOfRolloverStrategy();
                    alerter.l7info("services.logging.max.index.reset");
                } else {
                    modifyMaxIndexOfRolloverStrategy(valueToSet);

                    alerter.l7info("services.logging.max.index.applied", valueToSet);
                }
                return null;
            }
        }.runAsMasterSystemNoException();
    }

    public static void setup() {
        // Calls setupLog4j with the config path, then hands the Main and Exception loggers to
        // AlerterImpl; until this runs, AlerterImpl.logExceptionStatic prints stack traces
        // instead.
        setupLog4j("config/log4j2.xml", "System.out", "System.err");

        AlerterImpl.setDefaultLoggerStatic(getLoggerByName("Main"));
        AlerterImpl.setExceptionLoggerStatic(getLoggerByName("Exception"));
    }

    public static String getLogPath() {
        return "logs";
    }

    public static String getMasterTenantLogPath() {
        return getTenantLogPath("0");
    }

    public static String getTenantLogPath(String tid) {
        // For tenant id t1 this gives logs/t1, and the master tenant maps to logs/0.
        return getLogPath() + "/" + tid;
    }

    public static String getFileNameForTenant(String fileName, String tid) {
        // Replaces every MT_UUID placeholder with the tenant id, so app-MT_UUID.log for tenant t1
        // becomes app-t1.log.
        return fileName.replace("MT_UUID", tid);
    }

    @Override
    public void tenantEnable(TenantLifecycleRequest request) throws Exception {
        if (request.isMasterTenant()) {
            return;
        }

        Collection<Appender> allAppenderMap = getAllAppenders();

        for (Appender appender : allAppenderMap) {
            // Only multi-tenant appenders keep per-tenant output; other appenders are left alone.
            if (appender instanceof MtAppender) {
                ((MtAppender) appender).create(request.getTid());
            }
        }
    }

    @Override
    public void tenantDisable(TenantLifecycleRequest request) throws Exception {
        if (request.isMasterTenant()) {
            return;
        }

        // Disabling closes the tenant's appender output but keeps its log files.
        closeLogging(request.getTid(), false);
    }

    @Override
    public void tenantRemove(TenantRemoveLifecycleRequest request) {
        if (request.isMasterTenant()) {
            return;
        }

        // Files are deleted only when the removal request is a destroy.
        closeLogging(request.getTid(), request.isDestroy());
    }

    /**
     * Sets the max index of every default rollover strategy via reflection, remembering the original value.
     */
    public void modifyMaxIndexOfRolloverStrategy(int maxIndex) throws LoggingServiceException {
        try {
            synchronized (LOCK) {
                Collection<Appender> appenders = getAllAppenders();

                for (Appender appender : appenders) {
                    if (!(appender instanceof MtAppender)) {
                        continue;
                    }
                    OutputStreamManager manager = ((MtAppender) appender).getManager();

                    // Any other manager type aborts the whole pass, wrapped in
                    // LoggingServiceException; appenders handled earlier in the loop keep the new
                    // value.
                    if (!(manager instanceof MtRollingFileManager)) {
                        throw new FeatureNotSupportedException("cannot process unknown managers");
                    }

                    RolloverStrategy strategy = ((MtRollingFileManager) manager).getStrategy();

                    if (!(strategy instanceof DefaultRolloverStrategy)) {
                        continue;
                    }

                    // Reads and writes the private maxIndex field of DefaultRolloverStrategy by
                    // reflection; a missing field throws and is rethrown as
                    // LoggingServiceException.
                    Field maxIndexField = DefaultRolloverStrategy.class.getDeclaredField("maxIndex");
                    maxIndexField.setAccessible(true);

                    // Only the first value seen is kept, so setting 5 and then 8 still restores
                    // the value that was there before 5.
                    if (!maxIndexDefaultValue.containsKey(appender.hashCode())) {
                        maxIndexDefaultValue.put(appender.hashCode(), (Integer) maxIndexField.get(strategy));
                    }

                    maxIndexField.set(strategy, maxIndex);
                }
            }
        } catch (Throwable t) {
            throw new LoggingServiceException(t);
        }
    }

    /**
     * Restores the remembered original max index of every default rollover strategy.
     */
    public void resetMaxIndexOfRolloverStrategy() throws LoggingServiceException {
        try {
            synchronized (LOCK) {
                // An empty map means no change has been made yet, so there is nothing to restore.
                if (maxIndexDefaultValue.isEmpty()) {
                    return;
                }

                Collection<Appender> appenders = getAllAppenders();

                for (Appender appender : appenders) {
                    if (!(appender instanceof MtAppender)) {
                        continue;
                    }
                    OutputStreamManager manager = ((MtAppender) appender).getManager();

                    if (!(manager instanceof MtRollingFileManager)) {
                        throw new FeatureNotSupportedException("cannot process unknown managers");
                    }

                    RolloverStrategy strategy = ((MtRollingFileManager) manager).getStrategy();

                    if (!(strategy instanceof DefaultRolloverStrategy)) {
                        continue;
                    }

                    Integer defaultValue = maxIndexDefaultValue.get(appender.hashCode());
                    // An appender with no recorded original, such as one created after the last
                    // change, is left unchanged.
                    if (null == defaultValue) {
                        continue;
                    }

                    Field maxIndexField = DefaultRolloverStrategy.class.getDeclaredField("maxIndex");
                    maxIndexField.setAccessible(true);
                    maxIndexField.set(strategy, defaultValue);
                }
            }
        } catch (Throwable t) {
            throw new LoggingServiceException(t);
        }
    }

    private void closeLogging(String tid, boolean removeFilesToo) {
        if (MultitenancyInfoService.isMasterTenant(tid)) {
            return;
        }

        Collection<Appender> allAppenderMap = getAllAppenders();

        for (Appender appender : allAppenderMap) {
            if (appender instanceof MtAppender) {
                ((MtAppender) appender).close(tid);
            }
        }

        if (removeFilesToo) {
            // Deletes logs/<tid> recursively; deleteQuietly reports failure by its return value
            // instead of throwing, and that value is not checked.
            FileUtils.deleteQuietly(new File(getLogPath() + File.separator + tid));
        }
    }

    private Collection<Appender> getAllAppenders() {
        // Uses the current Log4j2 context without creating a new one and returns every appender in
        // its configuration.
        LoggerContext ctx = (LoggerContext) LogManager.getContext(false);

        return ctx.getConfiguration().getAppenders().values();
    }
}
