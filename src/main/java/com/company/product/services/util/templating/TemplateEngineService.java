/*
 * Renders HTML templates through a single Thymeleaf engine shared by all instances and configured
 * once in a static block. Templates are read from files by name, and message expressions are
 * resolved by TemplateMessageResolver. One process method streams the output to a writer and the
 * other returns it as a string.
 */
package com.company.product.services.util.templating;

import com.company.product.services.util.templating.util.TemplateMessageResolver;
import com.company.product.services.util.templating.util.TemplatingContext;
import com.company.product.services.util.version.VersionService;

import java.io.OutputStreamWriter;

import org.springframework.stereotype.Service;
import org.thymeleaf.TemplateEngine;
import org.thymeleaf.context.IContext;
import org.thymeleaf.messageresolver.IMessageResolver;
import org.thymeleaf.templatemode.TemplateMode;
import org.thymeleaf.templateresolver.FileTemplateResolver;

@Service
public class TemplateEngineService {

    private static final TemplateEngine templateEngine;

    static {
        final IMessageResolver i18nResolver = new TemplateMessageResolver();
        FileTemplateResolver templateResolver = new FileTemplateResolver();
        templateResolver.setTemplateMode(TemplateMode.HTML);
        // The prefix is relative, so it resolves against the working directory: template 'mail'
        // loads tomcat/webapp/default/templates/mail.html.
        templateResolver.setPrefix("tomcat/webapp/default/templates/");
        templateResolver.setSuffix(".html");
        templateEngine = new TemplateEngine();
        templateEngine.setMessageResolver(i18nResolver);
        templateEngine.setTemplateResolver(templateResolver);

        // Outside production mode the cache manager is removed, so edited template files are read
        // again on every render.
        if (!VersionService.isProductionMode()) {
            templateEngine.setCacheManager(null);
        }
    }

    public void process(String templateName, IContext context, OutputStreamWriter stream) {
        templateEngine.process(templateName, context, stream);
    }

    public String process(String templateName, TemplatingContext context) {
        return templateEngine.process(templateName, context);
    }

}
