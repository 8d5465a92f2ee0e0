/*
 * Provides a Log4j 2 plugin appender whose output stream manager keeps a separate rolling file per
 * tenant. The plugin factory fills in missing configuration and builds one MtRollingFileManager.
 * Each event then passes through the manager's rollover check and is written as bytes. The create
 * and close methods let the application open and release a tenant's files explicitly.
 */
package com.company.product.services.multitenancy.util.logging;

import java.io.Serializable;

import org.apache.logging.log4j.core.Appender;
import org.apache.logging.log4j.core.Core;
import org.apache.logging.log4j.core.Filter;
import org.apache.logging.log4j.core.Layout;
import org.apache.logging.log4j.core.LogEvent;
import org.apache.logging.log4j.core.appender.AbstractOutputStreamAppender;
import org.apache.logging.log4j.core.appender.rolling.DefaultRolloverStrategy;
import org.apache.logging.log4j.core.appender.rolling.RolloverStrategy;
import org.apache.logging.log4j.core.appender.rolling.SizeBasedTriggeringPolicy;
import org.apache.logging.log4j.core.appender.rolling.TriggeringPolicy;
import org.apache.logging.log4j.core.config.Configuration;
import org.apache.logging.log4j.core.config.plugins.Plugin;
import org.apache.logging.log4j.core.config.plugins.PluginAttribute;
import org.apache.logging.log4j.core.config.plugins.PluginConfiguration;
import org.apache.logging.log4j.core.config.plugins.PluginElement;
import org.apache.logging.log4j.core.config.plugins.PluginFactory;
import org.apache.logging.log4j.core.layout.PatternLayout;

/**
 * Rolling file appender with one file per tenant: the token MT_UUID in fileName and filePattern
 * is replaced by the tenant identifier, and each event goes to the file of the tenant active on
 * the logging thread (see MtRollingFileManager). Used in config/log4j2.xml as
 * &lt;MtRollingFile name=".." fileName="logs/MT_UUID/main.log" filePattern="logs/MT_UUID/main.%i.log"&gt;.
 */
@Plugin(name = "MtRollingFile", category = Core.CATEGORY_NAME, elementType = Appender.ELEMENT_TYPE, printObject = true)
public class MtAppender extends AbstractOutputStreamAppender<MtRollingFileManager> {

    /**
     * Passed to the manager as the size of its write buffer.
     */
    private static final int DEFAULT_BUFFER_SIZE = 8192;

    private MtAppender(String name, Layout<? extends Serializable> layout, Filter filter, MtRollingFileManager manager, boolean immediateFlush) {
        // The fourth argument, true, is ignoreExceptions, so write failures are not thrown back to
        // the logging call. The null means the appender has no extra properties.
        super(name, layout, filter, true, immediateFlush, null, manager);
    }

    /**
     * Events are written as whole byte arrays, so each reaches the tenant's file at once.
     */
    @Override
    public void append(LogEvent event) {
        // Runs before the write, so that once a tenant's file hits the policy limit the event goes
        // into the freshly rolled file.
        getManager().checkRollover(event);
        // The layout encodes the event to bytes, which the manager then writes to the current
        // tenant's stream.
        writeByteArrayToManager(event);
    }

    /**
     * Opens the files of a tenant; the master tenant's are opened on its first event.
     */
    public void create(String tid) {
        getManager().create(tid);
    }

    /**
     * Releases the tenant's files through the manager; events logged for that tenant after this
     * point depend on how the manager reopens them.
     */
    public void close(String tid) {
        getManager().close(tid);
    }

    /**
     * Log4j calls this with the attributes and nested elements of an MtRollingFile element in the
     * configuration; fileName and filePattern still contain the MT_UUID token here.
     */
    @PluginFactory
    public static MtAppender createAppender(
            @PluginAttribute("name") String name,
            @PluginAttribute("fileName") String fileName,
            @PluginAttribute("filePattern") String filePattern,
            @PluginAttribute(value = "append", defaultBoolean = true) boolean append,
            @PluginAttribute(value = "immediateFlush", defaultBoolean = true) boolean immediateFlush,
            @PluginElement("Layout") Layout<? extends Serializable> layout,
            @PluginElement("Policy") TriggeringPolicy policy,
            @PluginElement("Strategy") RolloverStrategy strategy,
            @PluginElement("Filter") Filter filter,
            @PluginConfiguration Configuration configuration) {

        // Without a Layout element, events use Log4j's default pattern layout.
        if (layout == null) {
            layout = PatternLayout.createDefaultLayout(configuration);
        }
        if (policy == null) {
            // A null size string gives the policy Log4j's default maximum file size.
            policy = SizeBasedTriggeringPolicy.createPolicy(null);
        }
        if (strategy == null) {
            // Without a Strategy element, rolled files are numbered by Log4j's default rollover
            // strategy built for this configuration.
            strategy = DefaultRolloverStrategy.newBuilder().withConfig(configuration).build();
        }

        // A single manager is created here and serves every tenant; append and immediateFlush are
        // passed through from the attributes.
        MtRollingFileManager manager = MtRollingFileManager.getFileManager(fileName, filePattern, append, true, policy, strategy,
                null, layout, DEFAULT_BUFFER_SIZE, immediateFlush, false, false, null, null, null, configuration);

        return new MtAppender(name, layout, filter, manager, immediateFlush);
    }
}
