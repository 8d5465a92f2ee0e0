/*
 * Closes a batch of JDBC statements.
 */
package com.company.product.utils.hibernate;

import java.sql.Statement;

public class HibernateUtils {

    /**
     * Closes every statement that is not null; a failure to close one is ignored.
     */
    public static void closeResource(Statement[] statements) {
        // A null array throws NullPointerException, and null entries are skipped. Each close is
        // tried separately, so one failure does not leave the rest open.
        for (Statement statement : statements) {
            try {
                if (statement != null) {
                    statement.close();
                }
            } catch (Exception e) {
                // already closed or its connection is gone
            }
        }
    }
}
