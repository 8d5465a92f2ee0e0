/*
 * Migration step that gives each user its own newly inserted two-factor info row, created
 * disabled, and links it through users.twofainfoid. execute fetches the JDBC connection and does
 * the per-user work in createTwoFaInfo. On H2, it turns the undo log off before that bulk insert
 * and update and on again afterwards. Exceptions are wrapped in CustomChangeException.
 */
package com.company.product.updater.updates.v10_4;

import com.company.product.updater.updates.core.AbstractCustomTaskChange;
import com.ibm.icu.text.MessageFormat;

import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

import liquibase.database.Database;
import liquibase.database.jvm.JdbcConnection;
import liquibase.exception.CustomChangeException;

public class CreateTwoFaInfoForUsers extends AbstractCustomTaskChange {

    @Override
    public void execute(Database database) throws CustomChangeException {
        try {
            Connection connection = ((JdbcConnection) database.getConnection()).getUnderlyingConnection();
            boolean isH2DatabaseType = isH2Database(database);
            if(isH2DatabaseType) {
                setH2UndoLogEnabled(connection, false);
            }
            createTwoFaInfo(connection);
            if(isH2DatabaseType) {
                setH2UndoLogEnabled(connection, true);
            }
        } catch (Exception e) {
            throw new CustomChangeException(e);
        }
    }

    private void createTwoFaInfo(Connection connection) throws SQLException {
        log("creating TwoFaInfo for each User.");
        // The user query stays open while the loop runs inserts and updates on the same
        // connection, one user at a time.
        CallableStatement call = connection.prepareCall("select id from users");
        boolean hasResult = call.execute();
        int count = 0;
        if (hasResult) {
            if (call.getResultSet() != null) {
                ResultSet rs = call.getResultSet();
                while (rs.next()) {
                    long id = rs.getLong(1);
                    long twoFaInfoId = -1L;
                    // The generated primary key of the new row is requested so it can be written
                    // to the user; -1 marks that no key came back.
                    try (PreparedStatement call1 = connection.prepareStatement("insert into usertwofainfo (enabled) values(false)", Statement.RETURN_GENERATED_KEYS);) {
                        call1.execute();
                        ResultSet rs1 = call1.getGeneratedKeys();
                        if(rs1.next()) {
                            twoFaInfoId = rs1.getLong(1);
                        }
                    }
                    // Without a key, the user is left unlinked and uncounted, and the loop moves
                    // on to the next user.
                    if (twoFaInfoId == -1L) {
                        log("creating TwoFaInfo for each User.");
                        continue;
                    }
                    executeStatement(connection, MessageFormat.format("update users set twofainfoid={0} where id={1}", wrapValue(twoFaInfoId), wrapValue(id)));
                    count++;
                }
            }
        }
        // count covers only users that were linked, so it can be lower than the number of users
        // read.
        log("created TwoFaInfo for " + count + " Users.");
        call.close();
    }

}
