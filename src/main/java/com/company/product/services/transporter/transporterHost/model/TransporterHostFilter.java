/*
 * Defines the filter keys for TransporterHost queries. Each key names a field of TransporterHost
 * and, for nested values, a field inside that field's type, such as state inside stateInfo.
 * castValue turns a filter value given as text into the Java type of the targeted field, which it
 * finds by reflection.
 */
package com.company.product.services.transporter.transporterHost.model;

import com.company.product.services.core.dao.BasicFilter;

import java.lang.reflect.ParameterizedType;
import java.util.List;

public enum TransporterHostFilter implements BasicFilter {
	/**
	 * A null subField means the value sits directly on TransporterHost.
	 */
	ID("id",null),
	NAME("name",null),
	TYPE("type",null),
	GENERAL_TYPE("generalType",null),
	STATE("stateInfo","state"),
	STATUS("stateInfo","status"),
	HOST("host",null),
	PORT("port",null),
	ISOUTOFDATE("isOutOfDate",null),
	VERSION("runtimeInfo","version"),
	CERTIFICATE("runtimeInfo","certificate"),
	LOGGINGLEVEL("loggingLevel",null),
	DISABLEDEBUGLOGGINGDATE("disableDebugLoggingDate",null);

	private String field;
	private String subField;

	private TransporterHostFilter(String field, String subField){
		this.field = field;
		this.subField = subField;
	}

	public String getSubField() {
		return subField;
	}

	public String getField() {
		return field;
	}

	/**
	 * getDeclaredField sees only fields declared on that exact class, not inherited ones, and a
	 * missing name throws NoSuchFieldException. For an enum target the text must match a constant
	 * name exactly, or Enum.valueOf throws IllegalArgumentException. Text that is not a number
	 * makes Long.valueOf and Integer.valueOf throw NumberFormatException. Boolean.valueOf gives
	 * true only for "true" in any case, and false for anything else. Any other type is returned as
	 * the original string.
	 */
	public Object castValue(String value) throws NoSuchFieldException {
		Class type = null;
		if( this.subField != null ){
			Class myClass = TransporterHost.class.getDeclaredField(this.field).getType();
			if( List.class.isAssignableFrom( myClass )){
				ParameterizedType stringListType = (ParameterizedType) TransporterHost.class.getDeclaredField(this.field).getGenericType();
				// For a List field, the first generic type argument is taken as the element class,
				// and the subField is looked up on that class.
				type = (Class<?>) stringListType.getActualTypeArguments()[0];
				type = type.getDeclaredField(this.subField).getType();
			}else {
				type = myClass.getDeclaredField(this.subField).getType();
			}
		}else{
			type = TransporterHost.class.getDeclaredField(this.field).getType();
		}
		if(Enum.class.isAssignableFrom(type)){
			return Enum.valueOf(type, value);
		}else if(type.equals(Long.class)){
			return Long.valueOf(value);
		}else if( type.equals(int.class) || type.equals(Integer.class)){
			return Integer.valueOf(value);
		}else if((type.equals(boolean.class) || type.equals(Boolean.class))){
			return Boolean.valueOf(value);
		}else{
			return value;
		}
	}
}
