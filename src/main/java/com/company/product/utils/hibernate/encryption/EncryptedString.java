/*
 * Maps a String property to a VARBINARY column holding its encryption under the database password.
 * Values are encrypted on write and decrypted on read through the database encryption helper. Null
 * passes through as SQL NULL. A failure, such as a wrong password or damaged bytes, becomes an
 * unchecked HibernateException that aborts the operation.
 */
package com.company.product.utils.hibernate.encryption;

import com.company.product.utils.encryption.EncryptionException;

import java.io.Serializable;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;
import java.util.Objects;

import org.hibernate.HibernateException;
import org.hibernate.engine.spi.SharedSessionContractImplementor;
import org.hibernate.usertype.UserType;

/**
 * Hibernate type of a String stored encrypted with the database encryption key, in a binary
 * (BYTEA) column.
 */
public class EncryptedString implements UserType {

    @Override
    public int[] sqlTypes() {
        return new int[]{Types.VARBINARY};
    }

    @Override
    public Class returnedClass() {
        return String.class;
    }

    @Override
    public boolean equals(Object x, Object y) {
        // Dirty checking compares the plain strings, so an unchanged value is not rewritten merely
        // because its encryption would differ.
        return Objects.equals(x, y);
    }

    @Override
    public int hashCode(Object x) {
        return Objects.hashCode(x);
    }

    @Override
    public Object nullSafeGet(ResultSet rs, String[] names, SharedSessionContractImplementor session, Object owner) throws SQLException {
        // An empty but non-null value still reaches decryption, which rejects anything no longer
        // than the nonce.
        byte[] encrypted = rs.getBytes(names[0]);
        try {
            return encrypted == null ? null : DatabaseEncryptionUtils.decrypt(encrypted);
        } catch (EncryptionException e) {
            throw new HibernateException(e);
        }
    }

    @Override
    public void nullSafeSet(PreparedStatement st, Object value, int index, SharedSessionContractImplementor session) throws SQLException {
        try {
            if (value == null) {
                st.setNull(index, Types.VARBINARY);
            } else {
                // A fresh nonce on every write means the stored bytes change even when the string
                // does not.
                st.setBytes(index, DatabaseEncryptionUtils.encrypt((String) value));
            }
        } catch (EncryptionException e) {
            throw new HibernateException(e);
        }
    }

    @Override
    public Object deepCopy(Object value) {
        // Strings are immutable, so the same instance serves as snapshot, cache entry and merge
        // result.
        return value;
    }

    @Override
    public boolean isMutable() {
        return false;
    }

    @Override
    public Serializable disassemble(Object value) {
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
