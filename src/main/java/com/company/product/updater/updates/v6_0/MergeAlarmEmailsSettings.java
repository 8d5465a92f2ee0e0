package com.company.product.updater.updates.v6_0;

import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.text.MessageFormat;

import liquibase.database.Database;
import liquibase.database.jvm.JdbcConnection;
import liquibase.exception.CustomChangeException;

/**
 * This liquibase change merges two different alarms emails settings - error and warning.
 * It's following steps.
 * 1. Get old recipient list email from two different settings,
 * but only from one whose email setting - error or warning - is enabled.
 * 2. Delete two different settings - error and warning.
 * 3. Insert only one setting with recipient list that we obtained on step 1.
 */
public class MergeAlarmEmailsSettings extends AbstractCustom6_0TaskChange {

    @Override
    public void execute(Database database) throws CustomChangeException {
        try
        {
            Connection conn = ((JdbcConnection)database.getConnection()).getUnderlyingConnection();

            final String sendErrorEmailSettingName = "system.email.send.errors";
            final String errorEmailRecipientListSettingName =  "system.email.errors.recipient.list";
            final String sendWarningEmailSettingName = "system.email.send.warnings";
            final String warningEmailRecipientListSettingName =  "system.email.warnings.recipient.list";
            final String trueString =  "true";
            final String alarmsAndNotificationRecipientListSettingName = "system.email.recipient.list";

            // The product name picks the row-limit syntax. PostgreSQL uses "limit 1"; every other
            // database gets "top 1".
            String databaseProductName = database.getDatabaseProductName();

            String oldRecipientList = getOldRecipientList(databaseProductName, conn, sendErrorEmailSettingName, errorEmailRecipientListSettingName, sendWarningEmailSettingName, warningEmailRecipientListSettingName, trueString);
            // Runs whether or not a list was found, and deletes only the two recipient list rows;
            // the send flag settings remain.
            deleteOldSettings(conn, errorEmailRecipientListSettingName, warningEmailRecipientListSettingName);
            insertNewSettings(conn, alarmsAndNotificationRecipientListSettingName, oldRecipientList);
        }
        catch (Exception e)
        {
            throw new CustomChangeException(e);
        }
    }

    private String getOldRecipientList(String databaseProductName, Connection conn, String sendErrorEmailSettingName, String errorEmailRecipientListSettingName, String sendWarningEmailSettingName, String warningEmailRecipientListSettingName, String trueString) throws SQLException {
        // In MessageFormat, a doubled quote outputs one literal quote, so each placeholder becomes
        // a quoted SQL string. {4} is used by both flag checks.
        String sql = "select top 1 VALUE from SETTINGS where (NAME = ''{0}'' and exists (select * from SETTINGS where NAME = ''{2}'' and VALUE = ''{4}'')) or (NAME = ''{1}'' and exists (select * from SETTINGS where NAME = ''{3}'' and VALUE = ''{4}''))";

        if (databaseProductName.equalsIgnoreCase("postgresql"))
        {
            sql = "select VALUE from SETTINGS where (NAME = ''{0}'' and exists (select * from SETTINGS where NAME = ''{2}'' and VALUE = ''{4}'')) or (NAME = ''{1}'' and exists (select * from SETTINGS where NAME = ''{3}'' and VALUE = ''{4}'')) limit 1";
        }

        // {0} and {1} are the two recipient list names, {2} and {3} the two send flags, and {4} is
        // "true". A list is returned only when its own flag equals "true". With both flags on and
        // no ORDER BY, either list's value may be the one picked.
        String getOldRecipientListSql = MessageFormat.format(sql, errorEmailRecipientListSettingName, warningEmailRecipientListSettingName, sendErrorEmailSettingName, sendWarningEmailSettingName, trueString);
        CallableStatement call = conn.prepareCall(getOldRecipientListSql);

        log("get old recipient list email");
        boolean hasResult = call.execute();

        String oldRecipientList = null;
        if (hasResult && call.getResultSet() != null)
        {
            ResultSet rs = call.getResultSet();
            // Only the first row is read. An empty result set leaves the value null.
            while (rs.next())
            {
                //Get VALUE
                oldRecipientList = rs.getString(1);
                break;
            }
        }
        else
        {
            // This is logged only when the statement returns no result set. An empty result set
            // goes through the branch above and logs nothing.
            log("no old recipient list email");
        }
        call.close();
        return oldRecipientList;
    }

    private void deleteOldSettings(Connection conn, String errorEmailRecipientListSettingName, String warningEmailRecipientListSettingName) throws SQLException {
        String deleteOldSettingsSql = MessageFormat.format("delete from SETTINGS where NAME in (''{0}'', ''{1}'')", errorEmailRecipientListSettingName, warningEmailRecipientListSettingName);

        log("delete old settings");
        CallableStatement deleteCall = conn.prepareCall(deleteOldSettingsSql);
        deleteCall.execute();
        deleteCall.close();
    }

    private void insertNewSettings(Connection conn, String alarmsAndNotificationRecipientListSettingName, String oldRecipientList) throws SQLException {
        // A null list means no merged setting is inserted.
        if (oldRecipientList != null)
        {
            String insertSql = "insert into SETTINGS (NAME, VALUE) values (?, ?)";

            log("insert new settings");
            PreparedStatement insertCall = conn.prepareStatement(insertSql);
            insertCall.setString(1, alarmsAndNotificationRecipientListSettingName);
            insertCall.setString(2, oldRecipientList);
            insertCall.execute();
            insertCall.close();
        }
    }
}
