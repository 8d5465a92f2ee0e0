/*
 * Adds an ErrorReportValve with report and server info turned off right after the Host element's
 * opening tag. It edits both the Linux and the Windows Tomcat server configs through the inherited
 * replaceString.
 */
package com.company.product.updater.updates.v10_3;

import com.company.product.updater.updates.core.UpdateTomcatConfigXml;

import java.io.File;

import liquibase.database.Database;
import liquibase.exception.CustomChangeException;

public class DisableApacheTomcatDetailedErrorInfoInConfigXml extends UpdateTomcatConfigXml {
	
	private static final String SOURCE_MUST_NOT_CONTAIN = "org.apache.catalina.valves.ErrorReportValve";

	private static final String STRING_FROM = "deployOnStartup=\"false\">";
	
	/**
	 * The replacement begins with STRING_FROM, so the original opening tag stays in place and the
	 * valve follows on a new, indented line.
	 */
	private static final String STRING_TO = STRING_FROM+"\n\t\t\t<Valve className=\"org.apache.catalina.valves.ErrorReportValve\" showReport=\"false\" showServerInfo=\"false\" />";
	
	@Override
	public void execute(Database database) throws CustomChangeException {
		try {
			log("looking for Host XML element in Apache Tomcat config to add ErrorReportValve.");
			// These relative paths resolve against the process working directory.
			replaceString(new File("tomcat/conf/server-linux.xml"), STRING_FROM, STRING_TO, SOURCE_MUST_NOT_CONTAIN);
			replaceString(new File("tomcat/conf/server-windows.xml"), STRING_FROM, STRING_TO, SOURCE_MUST_NOT_CONTAIN);
			log("done.");
		} catch (Exception e) {
			throw new CustomChangeException(e);
		}
	}
}
