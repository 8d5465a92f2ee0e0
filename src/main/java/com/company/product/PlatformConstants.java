/*
 * Gathers constants shared across the platform: where the HTTPS certificates lie under the install
 * root, the default web port, the negative ids reserved for non-human callers, the salt for
 * encrypting database secrets, the heartbeat window of a shared database and the Hibernate type
 * for binding Joda DateTime parameters.
 */
package com.company.product;

import com.company.product.utils.hibernate.date.PersistentDateTimeAsMillisLong;

/**
 * Constants of the platform: install-root paths of the certificates, ports, built-in user ids and
 * database helpers.
 */
public class PlatformConstants {

    /**
     * Default port of the web UI (userdata webui.port).
     */
    public static final Integer DEFAULT_PORT = 4443;

    /**
     * Java keystore of the HTTPS connector (alias "tomcat"), relative to the install root.
     */
    public static final String[] CERT_KEYSTORE = {"tomcat/cert/.keystore"};
    /**
     * PEM server certificate, private key and intermediate CA sit in the same folder as the
     * keystore; CERT_SERVER_CA and CERT_SERVER_CA_RELATIVE name one file, the latter without the
     * leading tomcat/ segment.
     */
    public static final String[] CERT_SERVER = {"tomcat/cert/server.pem"};
    public static final String[] CERT_SERVER_PRIVATE = {"tomcat/cert/server_private.pem"};
    public static final String[] CERT_SERVER_CA = {"tomcat/cert/server_ca.pem"};
    /**
     * The intermediate certificate relative to the Tomcat base folder, as the connector names it.
     */
    public static final String[] CERT_SERVER_CA_RELATIVE = {"cert/server_ca.pem"};

    /**
     * Ids under which the system and an anonymous caller are recorded, e.g. as the user who
     * triggered an event. Real users have positive ids.
     */
    public static final Long DEFAULT_SYSTEM_USER_ID = -1L;
    /**
     * -2 differs from the system id -1, and both are negative, so neither can clash with a real
     * user's id.
     */
    public static final Long DEFAULT_ANONYMOUS_USER_ID = -2L;

    /**
     * Salt of the password based encryption of the secrets kept in the database.
     */
    public static final byte[] DATABASE_ENCRYPTION_SALT = {0x35, 0x2c, (byte) 0x91, 0x0e, (byte) 0xd4, 0x6b, 0x17, (byte) 0xa8};

    /**
     * Seconds after its last heartbeat (SETTINGS system.product.alive) during which an external
     * database counts as used by another running instance.
     */
    public static final int DB_ALIVE_IN_SECONDS = 120;

    /**
     * Hibernate type of the Joda DateTime columns, for parameters of native queries.
     */
    public static final Class HIBERNATE_DATETIME_TYPE_CLASS = PersistentDateTimeAsMillisLong.class;
}
