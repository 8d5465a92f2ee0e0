/*
 * Converts one plaintext column of a table into an encrypted binary column in place, for
 * subclasses that call processColumn once per column during a database update. processColumn runs
 * four steps in a fixed order: add a binary column named after the original with a "Temp" suffix,
 * copy each row's value into it encrypted, drop the original, then rename the temporary column to
 * the original name. The steps share only the connection and that naming convention. The temporary
 * column must exist before data is copied, and the original must be gone before the rename can
 * reuse its name.
 */
package com.company.product.updater.updates.v6_2;

import com.company.product.PlatformConstants;
import com.company.product.updater.updates.core.AbstractCustomTaskChange;
import com.company.product.utils.encryption.EncryptionException;
import com.company.product.utils.encryption.EncryptionUtils;
import com.ibm.icu.text.MessageFormat;

import java.nio.charset.StandardCharsets;
import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

public abstract class AbstractEncryptPasswords extends AbstractCustomTaskChange
{
    /**
     * A byte length of 512, the same value the shown callers pass for most password columns.
     */
    public final static int DEFAULT_COLUMN_LENGTH = 512;

    /**
     * newColumnLength sets the size of the new binary column, and nullable decides both its
     * NULL/NOT NULL clause and its default. password is the encryption password used for every row
     * of this column. The database product name is read once and only picks the column type.
     */
    protected void processColumn(Connection conn, String table, String column, int newColumnLength, boolean nullable, String password) throws SQLException
    {
        log("processing " + table + "->" + column);

        // 1. add temporary column with correct length
        // 2. encrypt all passwords from the old column and add them into the new one.
        // 3. remove old column.
        // 4. rename temporary column to the old name.
        String databaseProductName = conn.getMetaData().getDatabaseProductName();

        createTempColumn(databaseProductName, conn, table, column, newColumnLength, nullable);
        encryptColumnData(conn, table, column, password);
        dropColumn(conn, table, column);
        renameTempColumn(conn, table, column);
    }

    /**
     * Placeholders are {0} table, {1} column name, {2} nullability, {3} default and {4} length.
     * For example, Users, password, 512 and nullable true give "alter table Users add passwordTemp
     * VARBINARY(512) NULL default NULL". The length is passed as a string because MessageFormat
     * would format the number 8192 with a grouping separator as "8,192".
     */
    private void createTempColumn(String databaseProductName, Connection conn, String table, String column, int newColumnLength, boolean nullable) throws SQLException
    {
        String sql = MessageFormat.format("alter table {0} add {1}Temp VARBINARY({4}) {2} default {3}",
                table, column, nullable ? "NULL" : "NOT NULL", nullable ? "NULL" : "''", String.valueOf(newColumnLength));

        // PostgreSQL uses BYTEA, which takes no length, so this pattern ignores the {4} argument.
        if( databaseProductName.equalsIgnoreCase("postgresql"))
        {
            sql = MessageFormat.format("alter table {0} add {1}Temp BYTEA {2} default {3}",
                    table, column, nullable ? "NULL" : "NOT NULL", nullable ? "NULL" : "''", String.valueOf(newColumnLength));
        }

        CallableStatement addColumnCall = conn.prepareCall(sql);
        addColumnCall.execute();
        addColumnCall.close();
    }

    /**
     * Reads every id and value, encrypts the value's UTF-8 bytes with the shared salt, the fixed
     * string and the given password, then writes the bytes into the Temp column of the row with
     * the same id. The table must have an id column readable as a long.
     */
    private void encryptColumnData(Connection conn, String table, String column, String encryptionPassword) throws SQLException
    {
        // retrieve all passwords in the old column
        CallableStatement encryptCall = conn.prepareCall(MessageFormat.format("select id, {0} from {1}", column, table));
        boolean hasResult = encryptCall.execute();

        if (hasResult && encryptCall.getResultSet() != null)
        {
            ResultSet rs = encryptCall.getResultSet();
            String query = MessageFormat.format("update {0} set {1}Temp = ? where id = ?", table, column);
            while (rs.next())
            {
                // encrypt them
                long id = rs.getLong(1);
                String password = rs.getString(2);

                // Rows holding NULL get no update, so their temporary column keeps the default set
                // by createTempColumn.
                if (password == null)
                    continue;

                // store encrypted data in new column
                byte[] encrypted = null;
                try
                {
                    encrypted = EncryptionUtils.encrypt(password.getBytes(StandardCharsets.UTF_8), PlatformConstants.DATABASE_ENCRYPTION_SALT, "PBCQohuQJA076Ddo992UnhNDE-GGL-SY", encryptionPassword);
                    // decrypt to verify
                    byte[] decrypted = EncryptionUtils.decrypt(encrypted, PlatformConstants.DATABASE_ENCRYPTION_SALT, "PBCQohuQJA076Ddo992UnhNDE-GGL-SY", encryptionPassword);
                    String decryptedStr = new String(decrypted, StandardCharsets.UTF_8);

                    // The round-trip check only logs a mismatch; the encrypted bytes are still
                    // written below.
                    if (!decryptedStr.equals(password))
                        log("decryption check failed: " + table + "->" + column);
                }
                catch (EncryptionException e)
                {
                    // Wrapping the failure in SQLException lets it leave through processColumn's
                    // signature before dropColumn runs, so the original column is still present.
                    throw new SQLException("encryption failed: " + table + "->" + column, e);
                }

                // A new statement is prepared and closed for each row while the select's result
                // set stays open on the same connection.
                try (PreparedStatement stmt = conn.prepareStatement(query))
                {
                    stmt.setBytes(1, encrypted);
                    stmt.setLong(2, id);
                    stmt.executeUpdate();
                }
            }
            rs.close();
        }
        encryptCall.close();
    }

    private void dropColumn(Connection conn, String table, String column) throws SQLException
    {
        // remove old column
        CallableStatement dropColumnCall = conn.prepareCall(MessageFormat.format("alter table {0} drop column {1}", table, column));
        dropColumnCall.execute();
        dropColumnCall.close();
    }

    /**
     * {1} appears twice, so passwordTemp is renamed back to password.
     */
    private void renameTempColumn(Connection conn, String table, String column) throws SQLException
    {
        // rename new column to old name
        String sql = MessageFormat.format("alter table {0} rename column {1}Temp to {1}", table, column);

        CallableStatement dropColumnCall = conn.prepareCall(sql);
        dropColumnCall.execute();
        dropColumnCall.close();
    }
}
