/*
 * Holds the connection settings for an external database: type, host, port, database name and
 * credentials. The fields are filled through chainable setters and read back through plain
 * getters. toString prints every field but passes the password through RenderingUtils instead of
 * concatenating it directly.
 */
package com.company.product.services.externaldatabase.core.dto;

import com.company.product.constants.CommonConstants;
import com.company.product.services.i18n.RenderingUtils;

public class DatabaseSettings {

    private CommonConstants.DATABASE_TYPE type;

    private String host;

    /**
     * Boxed Integer, so an unset port stays null and toString prints it as the text null.
     */
    private Integer port;

    private String databaseName;

    private String username;

    private String password;

    @Override
    public String toString() {
        return "DatabaseSettings{" +
                "\ntype=" + type +
                ", host='" + host + '\'' +
                ", port=" + port +
                ", databaseName='" + databaseName + '\'' +
                ", username='" + username + '\'' +
                ", password='" + RenderingUtils.obfuscate(password) + '\'' +
                '}';
    }

    public CommonConstants.DATABASE_TYPE getType() {
        return type;
    }

    public String getHost() {
        return host;
    }

    public Integer getPort() {
        return port;
    }

    public String getDatabaseName() {
        return databaseName;
    }

    public String getUsername() {
        return username;
    }

    public String getPassword() {
        return password;
    }

    /**
     * Each setter returns this so calls chain, e.g. new
     * DatabaseSettings().setHost(h).setPort(5432) yields one object carrying both values.
     */
    public DatabaseSettings setType(CommonConstants.DATABASE_TYPE type) {
        this.type = type;
        return this;
    }

    public DatabaseSettings setHost(String host) {
        this.host = host;
        return this;
    }

    public DatabaseSettings setPort(Integer port) {
        this.port = port;
        return this;
    }

    public DatabaseSettings setDatabaseName(String databaseName) {
        this.databaseName = databaseName;
        return this;
    }

    public DatabaseSettings setUsername(String username) {
        this.username = username;
        return this;
    }

    public DatabaseSettings setPassword(String password) {
        this.password = password;
        return this;
    }

}
