/*
 * Shared base for Liquibase custom task changes. Subclasses implement execute and use these
 * helpers to report errors and progress, each prefixed with the subclass's simple name. The
 * helpers also quote values for SQL text, switch the H2 undo log and run single update statements.
 * The confirmation, setup, resource and validation hooks do nothing or return null, and getContext
 * hands back the current changeset context.
 */
package com.company.product.updater.updates.core;

import com.company.product.updater.database.DatabaseChangeContext;
import com.company.product.updater.database.DatabaseManagementService;

import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Statement;

import liquibase.change.custom.CustomTaskChange;
import liquibase.database.Database;
import liquibase.exception.CustomChangeException;
import liquibase.exception.SetupException;
import liquibase.exception.ValidationErrors;
import liquibase.resource.ResourceAccessor;

public abstract class AbstractCustomTaskChange implements CustomTaskChange {

  protected static final long NULL_VALUE   = 0;


  protected void exception(String text) throws CustomChangeException {
    throw new CustomChangeException(getClass().getSimpleName() + ": " + text);
  }

  protected void log(String text) {
    System.out.println(getClass().getSimpleName() + ": " + text);
  }

  /**
   * Strings are wrapped in single quotes and anything else goes through String.valueOf, so "abc"
   * gives 'abc' and 42 gives 42. A null value returns null, not the text "null".
   */
  protected String wrapValue(Object value) {
    String result = null;
    if (value != null) {
      if (value instanceof String) {
        result = "'" + value + "'";
      } else {
        result = String.valueOf(value);
      }
    }
    return result;
  }

  protected boolean isH2Database(Database database) {
    return database.getDatabaseProductName().equalsIgnoreCase("h2");
  }

  /**
   * Callers can invoke this for any database: it returns at once on a null connection, and it does
   * nothing unless the connection's metadata reports the product name h2 in any case. On H2 it
   * sends SET UNDO_LOG 1 or 0.
   */
  protected void setH2UndoLogEnabled(Connection conn, boolean enabled) throws SQLException {
    if (conn == null) {
      return;
    }
    DatabaseMetaData metaData = conn.getMetaData();
    String productName = metaData.getDatabaseProductName();
    boolean h2Database = productName.equalsIgnoreCase("h2");
    if (h2Database) {
      PreparedStatement stmt = conn.prepareStatement("SET UNDO_LOG " + (enabled ? '1' : '0'));
      stmt.execute();
      stmt.close();
    }
  }

  /**
   * Try-with-resources closes the statement even when executeUpdate throws, and the SQLException
   * still reaches the caller.
   */
  protected void executeStatement(Connection conn, String sql) throws SQLException {
    try (Statement stmt = conn.createStatement()) {
      stmt.executeUpdate(sql);
    }
  }

  @Override
  public String getConfirmationMessage() {
    return null;
  }

  @Override
  public void setUp() throws SetupException {
  }

  @Override
  public void setFileOpener(ResourceAccessor resourceAccessor) {
  }

  @Override
  public ValidationErrors validate(Database database) {
    return null;
  }

  protected DatabaseChangeContext getContext() {
    return DatabaseManagementService.CHANGESET_CONTEXT.get();
  }
}
