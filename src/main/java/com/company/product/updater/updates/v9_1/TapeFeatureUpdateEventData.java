/*
 * Reclassifies events that carry the generic tape device type in rParam. For each such event,
 * lParam is read as a tape device id and that device's type is looked up. Type 1 sets rParam to
 * the tape library type, and any other type sets it to the standalone drive type. An event whose
 * device row is missing keeps its old rParam. This runs one select and at most one update per
 * event.
 */
package com.company.product.updater.updates.v9_1;

import com.company.product.constants.ResourceConstants;
import com.company.product.updater.updates.core.AbstractCustomTaskChange;

import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.ResultSet;
import java.text.MessageFormat;

import liquibase.database.Database;
import liquibase.database.jvm.JdbcConnection;
import liquibase.exception.CustomChangeException;

public class TapeFeatureUpdateEventData extends AbstractCustomTaskChange {
    @Override
    public void execute(Database database) throws CustomChangeException {
        try {
            log("Tape feature convert events existing data.");

            Connection conn = ((JdbcConnection) database.getConnection()).getUnderlyingConnection();

            Long rParamDevice = ResourceConstants.TYPE.TAPE_DEVICE.getTypeUuid();
            Long rParamLibrary = ResourceConstants.TYPE.TAPE_LIBRARY.getTypeUuid();
            Long rParamStd = ResourceConstants.TYPE.TAPE_STANDALONE_DRIVE.getTypeUuid();

            // The device type id is concatenated into the query, so only events tagged with the
            // generic tape device type are selected.
            CallableStatement call = conn.prepareCall("select id, lParam from Events where rParam=" + rParamDevice);
            boolean hasResult = call.execute();
            if (hasResult && call.getResultSet() != null) {
                ResultSet rs = call.getResultSet();

                while (rs.next()) {
                    long eventId = rs.getLong(1);
                    // lParam of these events holds the id of the tape device the event refers to.
                    long deviceId = rs.getLong(2);

                    // Looks up each event's device separately, one query per event.
                    CallableStatement call1 = conn.prepareCall("select type from tapeDevices where id=" + deviceId);
                    boolean hasResult1 = call1.execute();
                    if (hasResult1 && call1.getResultSet() != null) {
                        ResultSet rs1 = call1.getResultSet();
                        // With no matching device row, the event is left unchanged.
                        if (rs1.next()) {
                            int type = rs1.getInt(1);
                            // Example: a device with type 1 moves its event to the library type;
                            // type 2 or any other value moves it to the standalone drive type.
                            CallableStatement call2 = conn.prepareCall(MessageFormat.format("update Events set rParam={0} where id={1}",
                                    (type == 1) ? wrapValue(rParamLibrary) : wrapValue(rParamStd), wrapValue(eventId)));
                            call2.execute();
                            call2.close();
                        }

                        call1.close();
                    }
                }
            }
            call.close();
        } catch (Exception e) {
            throw new CustomChangeException(e);
        }
    }
}
