/*
 * Checks whether a version string meets a minimum release by reducing it to one joined number.
 */
package com.company.product.hypervisors.hpe3par.util;

import org.apache.commons.lang3.StringUtils;

public class Hpe3ParUtils {
	private static final Long MIN_SUPPORTED_VERSION			= 312L;


	/**
	 * Throws on null input, on text with no dot, or when the remaining digits do not parse as a
	 * long.
	 */
	public static boolean isSupportedVersion(String version) {
		return getVersion(version) >= MIN_SUPPORTED_VERSION;
	}

	// Drops any "-" suffix and the last dotted part, then joins the rest: "3.1.2.422" gives 312
	private static Long getVersion(String version) {
		String versionLowCase = version.toLowerCase();
		versionLowCase = StringUtils.substringBefore(versionLowCase, "-");
		versionLowCase = versionLowCase.substring(0, versionLowCase.lastIndexOf("."));
		versionLowCase = versionLowCase.replace(".", "");
		return Long.valueOf(versionLowCase);
	}
}
