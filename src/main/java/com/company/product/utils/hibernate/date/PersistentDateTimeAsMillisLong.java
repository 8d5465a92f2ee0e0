/*
 * Maps a Joda DateTime to a BIGINT column of epoch milliseconds and back, with SQL NULL matching
 * Java null in both directions. Because DateTime is immutable, the copy, cache and merge hooks
 * hand back the same instance unchanged.
 */
package com.company.product.utils.hibernate.date;

import java.io.Serializable;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;
import java.util.Objects;

import org.hibernate.engine.spi.SharedSessionContractImplementor;
import org.hibernate.usertype.UserType;
import org.joda.time.DateTime;

/**
 * Hibernate type of a Joda DateTime stored as a BIGINT of milliseconds since the epoch.
 */
public class PersistentDateTimeAsMillisLong implements UserType, Serializable {

    @Override
    public int[] sqlTypes() {
        return new int[]{Types.BIGINT};
    }

    @Override
    public Class returnedClass() {
        return DateTime.class;
    }

    @Override
    public boolean equals(Object x, Object y) {
        return Objects.equals(x, y);
    }

    @Override
    public int hashCode(Object x) {
        return Objects.hashCode(x);
    }

    @Override
    public Object nullSafeGet(ResultSet rs, String[] names, SharedSessionContractImplementor session, Object owner) throws SQLException {
        // getLong returns 0 for SQL NULL, so wasNull must be checked after the read to tell NULL
        // apart from the epoch itself.
        long millis = rs.getLong(names[0]);
        // Only the instant is stored, so the value comes back in the JVM's default zone, e.g. 1000
        // is one second past the epoch in that zone.
        return rs.wasNull() ? null : new DateTime(millis);
    }

    @Override
    public void nullSafeSet(PreparedStatement st, Object value, int index, SharedSessionContractImplementor session) throws SQLException {
        if (value == null) {
            st.setNull(index, Types.BIGINT);
        } else {
            // The value's zone is not written; two DateTimes of the same instant store the same
            // number.
            st.setLong(index, ((DateTime) value).getMillis());
        }
    }

    /**
     * DateTime is immutable.
     */
    @Override
    public Object deepCopy(Object value) {
        return value;
    }

    @Override
    public boolean isMutable() {
        return false;
    }

    @Override
    public Serializable disassemble(Object value) {
        // DateTime is Serializable, so the value itself can go into the cache.
        return (Serializable) value;
    }

    @Override
    public Object assemble(Serializable cached, Object owner) {
        return cached;
    }

    @Override
    public Object replace(Object original, Object target, Object owner) {
        return original;
    }
}
