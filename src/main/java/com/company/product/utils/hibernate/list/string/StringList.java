/*
 * Maps a List of Strings to a single VARCHAR column by joining the items with ";" and splitting
 * them again on read. The list is mutable, so Hibernate takes copies for snapshots, the cache and
 * merges, and an edit made in place shows up as dirty. Items must not contain the separator, or
 * they come back as several items.
 */
package com.company.product.utils.hibernate.list.string;

import java.io.Serializable;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Objects;

import org.hibernate.engine.spi.SharedSessionContractImplementor;
import org.hibernate.usertype.UserType;

/**
 * Hibernate type of a List of Strings stored in one text column, the items joined by semicolons
 * ("A;B;C", as the role updates of the changelogs write them); an empty text is an empty list.
 */
public class StringList implements UserType {
    private static final String SEPARATOR = ";";

    @Override
    public int[] sqlTypes() {
        return new int[]{Types.VARCHAR};
    }

    @Override
    public Class returnedClass() {
        return List.class;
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
        String value = rs.getString(names[0]);
        if (value == null) {
            return null;
        }
        // split drops trailing empty items, so "A;B;" reads as [A, B] and ";" as an empty list,
        // while ";A" keeps an empty first item. Wrapping in ArrayList makes the result resizable,
        // which Arrays.asList alone is not.
        return value.isEmpty() ? new ArrayList<String>() : new ArrayList<>(Arrays.asList(value.split(SEPARATOR)));
    }

    @Override
    public void nullSafeSet(PreparedStatement st, Object value, int index, SharedSessionContractImplementor session) throws SQLException {
        if (value == null) {
            st.setNull(index, Types.VARCHAR);
        } else {
            // An empty list and a list holding one empty string both write "", which reads back as
            // an empty list.
            st.setString(index, String.join(SEPARATOR, (List<String>) value));
        }
    }

    @Override
    public Object deepCopy(Object value) {
        // Copying keeps Hibernate's snapshot apart from the entity's list, so an in-place edit
        // differs from the snapshot and is detected.
        return value == null ? null : new ArrayList<>((List<String>) value);
    }

    @Override
    public boolean isMutable() {
        // True makes Hibernate keep deepCopy snapshots for dirty checking.
        return true;
    }

    @Override
    public Serializable disassemble(Object value) {
        // ArrayList is Serializable, so the copy can be cached.
        return (Serializable) deepCopy(value);
    }

    @Override
    public Object assemble(Serializable cached, Object owner) {
        return deepCopy(cached);
    }

    @Override
    public Object replace(Object original, Object target, Object owner) {
        // On merge the target gets its own copy instead of sharing the detached list.
        return deepCopy(original);
    }
}
