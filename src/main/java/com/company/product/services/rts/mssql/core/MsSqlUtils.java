/*
 * Static string helpers for MS SQL: building a local server name from an instance name, quoting
 * parameters in place, and splitting output at newlines.
 */
package com.company.product.services.rts.mssql.core;

import java.util.Arrays;
import java.util.List;

public class MsSqlUtils {
	private static final String LOCALHOST = "localhost";
	private static final String DEFAULT_NAME = "MSSQLSERVER";
	public static final String DELIMITER = "\n";


	public static String convertInstance(String instance) {
		String res = LOCALHOST;
		// Example: MSSQLSERVER in any letter case gives localhost, while SQLEXPRESS gives
		// localhost\SQLEXPRESS.
		if(!DEFAULT_NAME.equalsIgnoreCase(instance))
			res += "\\" + instance;
		return res;
	}

	static void convertParameters(String[] paramaters) {
		for (int i = 0; i < paramaters.length; i++) {
			paramaters[i] = "\"" + paramaters[i] + "\"";
		}
	}

	public static List<String> parseOutput(String text) {
		return Arrays.asList(text.split(DELIMITER));
	}
}
