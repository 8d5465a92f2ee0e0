/*
 * Replaces $name placeholders in text with job values, or with fixed sample values in test mode. A
 * static table maps each lowercase placeholder name to its PARAMETER. The shortest and longest
 * name lengths bound how far past a $ the scanner looks. Anything that is not a known placeholder
 * is copied through unchanged.
 */
package com.company.product.services.util.expert.automation.core;

import static com.company.product.services.util.expert.automation.core.ExpertAutomationConstants.PARAMETER_PREFIX;

import com.company.product.services.core.exceptions.FeatureNotSupportedException;
import com.company.product.services.util.expert.automation.core.ExpertAutomationConstants.PARAMETER;
import com.company.product.services.util.expert.automation.core.call.ActionParameters;

import java.util.Arrays;
import java.util.Locale;
import java.util.Map;
import java.util.stream.Collectors;

import org.springframework.stereotype.Component;

@Component
public class ExpertAutomationParameterResolver {
	private static final Map<String, PARAMETER> NAME_TO_PARAMETER = Arrays.stream(PARAMETER.values()).collect(Collectors.toMap(PARAMETER::getValue, e -> e));
	private static int minNameLength;
	/**
	 * Starts at zero; the static block raises it to the longest name length (14, from
	 * jobtransferred), while minNameLength ends at 5 (jobid).
	 */
	private static int maxNameLength;

	static {
		minNameLength = Integer.MAX_VALUE;
		for (String name : NAME_TO_PARAMETER.keySet()) {
			if (name.length() < minNameLength) {
				minNameLength = name.length();
			}
			if (name.length() > maxNameLength) {
				maxNameLength = name.length();
			}
		}
	}

	/**
	 * An empty source returns "" and a null source throws NullPointerException. Parameters must be
	 * non-null whenever a placeholder is found, even in test mode, because getMapping is called
	 * before testMode is checked.
	 */
	public String resolve(String source, ActionParameters parameters, boolean testMode) {
		String result = "";
		int index = 0;
		int length = source.length();
		if (length == 0) {
			return result;
		}
		do {
			char currentChar = source.charAt(index);
			if (PARAMETER_PREFIX == currentChar) {
				// Tries lengths from shortest to longest and takes the first known name. For
				// "$JobName!" the lengths 5 and 6 miss and length 7 gives "jobname" after
				// lowercasing. The placeholder is then replaced and the scan resumes at "!".
				for (int i = minNameLength; i <= maxNameLength; i++) {
					// Near the end of the text, for example "x$job", the longer lengths would run
					// past the end, so the $ is kept literally and scanning continues with the
					// next character.
					if (index + 1 >= length || index + i + 1 > length) {
						result += currentChar;
						index++;
						break;
					}
					String candidateName = source.substring(index + 1, index + i + 1);
					PARAMETER parameter = NAME_TO_PARAMETER.get(candidateName.toLowerCase(Locale.US));
					if (parameter != null) {
						result += getParameterValue(parameter, parameters.getMapping(), testMode);
						index += i + 1;
						break;
					} else if (i == maxNameLength) {
						result += currentChar;
						index++;
						break;
					}
				}
			} else {
				result += currentChar;
				index++;
			}
		} while (index < length);
		return result;
	}

	private String getParameterValue(PARAMETER parameter, Map<PARAMETER, Object> mapping, boolean testMode) {
		String value;
		if (testMode) {
			value = getTestParameterValue(parameter);
		} else {
			value = getRealParameterValue(parameter, mapping);
		}
		return value;
	}

	private String getRealParameterValue(PARAMETER parameter, Map<PARAMETER, Object> mapping) {
		Object value = mapping.get(parameter);
		// A missing or null value becomes an empty string rather than "null".
		return value == null ? "" : String.valueOf(value);
	}

	/**
	 * Test mode uses fixed sample values so a workflow can be tried without a real job.
	 */
	private String getTestParameterValue(PARAMETER parameter) {
		String value;
		switch (parameter) {
		case TENANT_UUID:
			value = "2C9B70B6821B2B7B01821B2B7BCF0000";
			break;
		case JOB_ID:
			value = "1";
			break;
		case JOB_NAME:
			value = "Job name";
			break;
		case JOB_STATE:
			value = "FAILED";
			break;
		case JOB_DURATION:
			value = "60";
			break;
		case JOB_TRANSFERRED:
			value = "9876543210987";
			break;
		case JOB_SPEED:
			value = "1234567890123";
			break;
		default:
			throw new FeatureNotSupportedException("parameter not supported: " + parameter);
		}
		return value;
	}
}
