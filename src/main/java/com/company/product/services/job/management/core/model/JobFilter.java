/*
 * Lists the Job properties a query filter can name, and converts a filter's text value to the Java
 * type of the matching field, which it finds by reflection on Job.
 */
package com.company.product.services.job.management.core.model;

import com.company.product.services.backup.repository.model.BackupRepository;
import com.company.product.services.core.dao.BasicFilter;

import java.lang.reflect.ParameterizedType;
import java.util.List;

/**
 * Every constant passes a null subField, so castValue goes straight to the field of the same name
 * declared on Job.
 */
public enum JobFilter implements BasicFilter {
	ID("id", null), NAME("name", null),
	HV_TYPE("hvType", null),
	TYPE("type", null);

	private String field;
	private String subField;

	JobFilter(String field, String subField) {
		this.field = field;
		this.subField = subField;
	}

	public String getSubField() {
		return subField;
	}

	public String getField() {
		return field;
	}

	public Object castValue(String o) throws NoSuchFieldException {
		Class c;
		if (subField != null) {
			final Class alienClazz = (Job.class).getDeclaredField(field).getType();
			if (List.class.isAssignableFrom(alienClazz)) {
				final ParameterizedType stringListType = (ParameterizedType) (BackupRepository.class).getDeclaredField(field).getGenericType();
				c = (Class<?>) stringListType.getActualTypeArguments()[0];
				c = c.getDeclaredField(subField).getType();
			} else {
				c = alienClazz.getDeclaredField(subField).getType();
			}
		} else {
			c = (Job.class).getDeclaredField(field).getType();
		}
		// Enum.valueOf needs the exact constant name and throws on anything else; Long.valueOf and
		// Integer.valueOf throw on non-numbers, and Boolean.valueOf yields false for any text but
		// a case-insensitive true, so "yes" becomes false.
		if (Enum.class.isAssignableFrom(c)) {
			return Enum.valueOf(c, o);
		}
		if (c.equals(Long.class)) {
			return Long.valueOf(o);
		}
		if (c.equals(int.class) || c.equals(Integer.class)) {
			return Integer.valueOf(o);
		}
		if (c.equals(boolean.class) || c.equals(Boolean.class)) {
			return Boolean.valueOf(o);
		}

		return o;
	}
}
