/*
 * Deletes the state folder, then strips the Context element, the JasperListener comment and the
 * JasperListener element from the two Tomcat server XML files under tomcat/conf. Each file goes
 * through updateXmlConfig, which edits the text as a plain string rather than parsing XML and
 * rewrites the file after every stage that matches.
 */
package com.company.product.updater.updates;

import com.company.product.updater.AbstractUpdateStep;
import com.company.product.updater.annotations.UpdateStepDefinition;
import com.company.product.updater.database.DatabaseManagementService;

import java.io.File;
import java.io.IOException;
import java.nio.charset.Charset;

import org.apache.commons.io.FileUtils;

@UpdateStepDefinition( from = "6.0.1", to = "6.1.0", description = "Dummy." )
public class Update_601_to_610 extends AbstractUpdateStep {
	private static final String CONTEXT_START = "<Context";
	private static final String CONTEXT_END = "</Context>";

	private static final String JASPER_LISTENER_COMMENT = "<!--Initialize Jasper prior to webapps are loaded. Documentation at /docs/jasper-howto.html -->";
	private static final String JASPER_LISTENER = "<Listener className=\"org.apache.catalina.core.JasperListener\"/>";

	@Override
	public void doUpdate(DatabaseManagementService databaseManagementService) {
		FileUtils.deleteQuietly(new File("state"));

		File configWindows = new File("tomcat/conf/server-linux.xml");
		File configLinux = new File("tomcat/conf/server-windows.xml");
		updateXmlConfig(configWindows);
		updateXmlConfig(configLinux);
	}

	private void updateXmlConfig(File xmlConfig) {
		if(xmlConfig.exists() && xmlConfig.canRead() && xmlConfig.canWrite()) {
			try {
				String config = FileUtils.readFileToString(xmlConfig, Charset.defaultCharset());

				// remove the Context element
				int contextStart = config.indexOf(CONTEXT_START);
				// Only the first start tag and first closing tag are used: "a<Context
				// x>b</Context>c" gives start 1 and end 13, keeps "a" plus the text from index 23,
				// and yields "ac".
				int contextEnd = config.indexOf(CONTEXT_END);
				// A self-closing Context element with no closing tag leaves the file unchanged at
				// this stage.
				if (contextStart != -1 && contextEnd != -1) {
					config = config.substring(0, contextStart) + config.substring(contextEnd + CONTEXT_END.length());
					FileUtils.writeStringToFile(xmlConfig, config, Charset.defaultCharset());
					System.out.println(xmlConfig.getName() + " was modified, <Context> was removed.");
				}

				// remove JasperListener comment
				if (config.contains(JASPER_LISTENER_COMMENT)) {
					// replaceAll reads the constant as a regular expression, in which each dot
					// matches any character; the same holds for the listener stage below.
					config = config.replaceAll(JASPER_LISTENER_COMMENT, "");
					FileUtils.writeStringToFile(xmlConfig, config, Charset.defaultCharset());
					System.out.println(xmlConfig.getName() + " was modified, JasperListener comment was removed.");
				}

				// remove JasperListener element
				if (config.contains(JASPER_LISTENER)) {
					config = config.replaceAll(JASPER_LISTENER, "");
					FileUtils.writeStringToFile(xmlConfig, config, Charset.defaultCharset());
					System.out.println(xmlConfig.getName() + " was modified, JasperListener was removed.");
				}

			} catch (IOException e) {
				// An I/O failure is printed, and edits already written by earlier stages stay in
				// the file.
				e.printStackTrace();
			}
		}
	}
}
