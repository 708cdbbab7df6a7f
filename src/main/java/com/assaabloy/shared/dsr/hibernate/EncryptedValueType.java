/*
 * Hibernate custom type that keeps a String, Long or Integer property as encrypted text in a
 * VARCHAR column. setParameterValues takes the Java type from the mapping's "javaType" parameter
 * and keeps String when it is absent. On write, nullSafeSet encrypts the value's String.valueOf
 * form; on read, nullSafeGet decrypts the text and parses it back to that type. Values are treated
 * as immutable, so copying, caching and merging pass the same object through unchanged.
 */
package com.assaabloy.shared.dsr.hibernate;

import com.assaabloy.stg.dsr.security.DSRDatabaseEncryption;

import java.io.Serializable;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;
import java.util.Objects;
import java.util.Properties;

import org.hibernate.HibernateException;
import org.hibernate.usertype.ParameterizedType;
import org.hibernate.usertype.UserType;

/**
 * A credential value (String, Long or Integer, parameter "javaType") stored as the text of its
 * decimal or string form encrypted with DSRDatabaseEncryption. The encryptor is deterministic, so
 * stored values can be compared in SQL with encrypted input (QueryServiceRepositoryImpl).
 */
public class EncryptedValueType implements UserType, ParameterizedType {

    private Class<?> javaType = String.class;

    @Override
    public void setParameterValues(Properties parameters) {
        String name = parameters == null ? null : parameters.getProperty("javaType");
        if (name != null) {
            try {
                // The class name must resolve when the mapping is configured; an unknown name
                // stops configuration with a HibernateException.
                javaType = Class.forName(name);
            } catch (ClassNotFoundException e) {
                throw new HibernateException("Unknown javaType " + name, e);
            }
        }
    }

    @Override
    public int[] sqlTypes() {
        return new int[] {Types.VARCHAR};
    }

    @Override
    public Class returnedClass() {
        return javaType;
    }

    @Override
    public Object nullSafeGet(ResultSet rs, String[] names, Object owner) throws SQLException {
        String stored = rs.getString(names[0]);
        if (stored == null) {
            return null;
        }
        String plain = DSRDatabaseEncryption.getPBEStringEncryptor().decrypt(stored);
        // Any javaType other than Long or Integer is returned as the decrypted String; parsing
        // throws NumberFormatException if the plain text is not a number.
        if (javaType == Long.class) {
            return Long.valueOf(plain);
        }
        if (javaType == Integer.class) {
            return Integer.valueOf(plain);
        }
        return plain;
    }

    @Override
    public void nullSafeSet(PreparedStatement st, Object value, int index) throws SQLException {
        // Null is stored as SQL NULL rather than encrypted, so it reads back as null without any
        // decryption.
        if (value == null) {
            st.setNull(index, Types.VARCHAR);
        } else {
            st.setString(index, DSRDatabaseEncryption.getPBEStringEncryptor().encrypt(String.valueOf(value)));
        }
    }

    @Override
    public boolean equals(Object x, Object y) {
        // Dirty checking compares the plain Java values, so an unchanged value is not rewritten
        // even though its encrypted text is never compared here.
        return Objects.equals(x, y);
    }

    @Override
    public int hashCode(Object x) {
        return Objects.hashCode(x);
    }

    @Override
    public Object deepCopy(Object value) {
        // Returning the same instance is enough because String, Long and Integer cannot change.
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
