/*
 * Built-in defaults: the system language as separate language and country codes, plus Properties
 * of user-data defaults for the embedded H2 database, the web UI and transporter ports, and flags.
 */
package com.company.product.constants;

import com.company.product.PlatformConstants;

import java.util.Properties;

public class DefaultSettings {

    public static final String DEFAULT_SYSTEM_LANG_LANG = "en";
    public static final String DEFAULT_SYSTEM_LANG_COUNTRY = "US";

    /**
     * Filled once at class load by an instance initializer; the field is public and non-final, so
     * all readers share this one mutable instance.
     */
    public static Properties DEFAULT_USERDATA = new Properties() {{
        put("database.url", "jdbc:h2:_PATH_;MVCC=TRUE;MV_STORE=FALSE;MULTI_THREADED=0;LOCK_MODE=3;LOCK_TIMEOUT=20000;TRACE_LEVEL_FILE=1");
        put("database.path", "userdata/db/product01");
        put("database.dialect", "org.hibernate.dialect.H2Dialect");
        put("database.driverclass", "org.h2.Driver");
        put("database.usr", "");
        put("database.pass", "");
        put("webui.port", PlatformConstants.DEFAULT_PORT.toString());
        put("transporter.port1", String.valueOf(9446));
        put("transporter.range1Start", String.valueOf(9448));
        put("transporter.range1End", String.valueOf(10000));
        put("flag.production", "true");
        put("system.mt", "false");
        put("system.lang", "en_US");
        put("med", "");
        put("licenseUuid", "");
    }};

}
