/*
 * Renders a named template with its context into an HTML report and, when PDF is requested,
 * converts that HTML into a PDF alongside it, both placed in a storage folder. write accepts only
 * template source data and passes its context and template name to generateReport. generateReport
 * always writes the HTML first and then, for PDF output, feeds that file to convertToPdf. Each
 * step deletes its own partial file on failure, and generateReport also deletes the HTML when the
 * PDF step fails, so an error leaves neither file behind. Every failure reaches the caller as a
 * ReportingServiceException.
 */
package com.company.product.services.reporting.core.writer;

import static com.company.product.services.i18n.Lang.get;
import static com.company.product.services.reporting.core.ReportingConstants.OUTPUT_TYPE.HTML;
import static com.company.product.services.reporting.core.ReportingConstants.OUTPUT_TYPE.PDF;
import static com.company.product.utils.CollectionUtils.map;
import static com.company.product.utils.CommonUtils.createUniqueFile;
import static com.company.product.utils.clazz.ClassUtils.getSimpleName;
import static java.nio.charset.StandardCharsets.UTF_8;

import com.company.product.services.core.exceptions.FeatureNotSupportedException;
import com.company.product.services.reporting.core.ReportingConstants;
import com.company.product.services.reporting.core.ReportingConstants.OUTPUT_TYPE;
import com.company.product.services.reporting.core.ReportingServiceException;
import com.company.product.services.reporting.core.dto.ReportPdfHtmlSourceDataDto;
import com.company.product.services.reporting.core.dto.SourceDataDto;
import com.company.product.services.reporting.core.writer.dto.GeneratedReport;
import com.company.product.services.util.storage.core.StorageFolderService;
import com.company.product.services.util.templating.TemplateEngineService;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.net.URL;
import java.util.Objects;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.apache.commons.io.FileUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;
import org.thymeleaf.context.IContext;
import org.xhtmlrenderer.pdf.ITextFontResolver;
import org.xhtmlrenderer.pdf.ITextRenderer;
import org.xml.sax.InputSource;

@Component
public class PdfHtmlReportWriter implements ReportWriter {

  @Autowired
  protected StorageFolderService storageFolderService;

  @Autowired
  protected TemplateEngineService templateEngineService;

  @Override
  public boolean supports(ReportingConstants.OUTPUT_TYPE outputType) {
    // HTML and PDF share this writer because a PDF is always produced from the rendered HTML.
    return Objects.equals(outputType, OUTPUT_TYPE.PDF) || Objects.equals(outputType, OUTPUT_TYPE.HTML);
  }

  @Override
  public GeneratedReport write(String targetPath, String fileName, OUTPUT_TYPE outputType, SourceDataDto data)
      throws ReportingServiceException {

    // Any other source data type, including null, is rejected before any file is written.
    if (!(data instanceof ReportPdfHtmlSourceDataDto)) {
      throw new FeatureNotSupportedException("unsupported source data type: " + getSimpleName(data));
    }

    return generateReport(((ReportPdfHtmlSourceDataDto) data).getContext(),
        ((ReportPdfHtmlSourceDataDto) data).getTemplateName(),
        targetPath, fileName, outputType);
  }

  @Override
  public void delete(String targetPath, String fileName) {

  }

  // --------------------------------------------------------------------------

  private GeneratedReport generateReport(IContext context, String templateName, String targetPath, String fileName,
      ReportingConstants.OUTPUT_TYPE resultType) throws ReportingServiceException {
    // Both are declared outside the try so the catch can delete whichever files were created; a
    // null entry is ignored by deleteQuietly.
    File targetHtml = null;
    File targetPdf = null;

    try {
      File targetDir = storageFolderService.getFolder(targetPath);

      targetHtml = createHtmlReportFile(targetDir, templateName, fileName, context);

      // Example: PDF output yields a report holding both the PDF and the HTML file, while HTML
      // output yields only the HTML file; the HTML is kept either way.
      if (ReportingConstants.OUTPUT_TYPE.PDF.equals(resultType)) {
        targetPdf = convertToPdf(targetDir, fileName, targetHtml);
      }

      return new GeneratedReport(
          (targetPdf == null) ?
              map(HTML, targetHtml) :
              map(PDF, targetPdf, HTML, targetHtml)
      );
    } catch (Throwable t) {
      // A failure from convertToPdf arrives already wrapped and is wrapped once more here.
      FileUtils.deleteQuietly(targetHtml);
      FileUtils.deleteQuietly(targetPdf);

      throw new ReportingServiceException(t);
    }
  }

  private File convertToPdf(File targetDir, String fileName, File htmlReport) throws ReportingServiceException {
    File targetPdf = null;

    try {
      targetPdf = createUniqueFile(targetDir, fileName, ".pdf");

      // A null file is treated as the report already existing and reported with a localized
      // message instead of writing.
      if (targetPdf == null) {
        throw new ReportingServiceException(get("service.reporting.already.exists"));
      }

      final ITextRenderer renderer = new ITextRenderer();

      final ITextFontResolver resolver = renderer.getFontResolver();
      // Loaded from the classpath; when present it is registered with Identity-H encoding and
      // embedded, so glyphs outside the standard PDF fonts can render, and when absent rendering
      // goes on with default fonts.
      final URL targetFontUrl = getClass().getClassLoader().getResource("fonts/DroidSansFallbackFull-H-01.ttf");

      if (targetFontUrl != null) {
        resolver.addFont(targetFontUrl.toExternalForm(), "Identity-H", true);
      }

      // The HTML is read back as UTF-8, matching how createHtmlReportFile wrote it.
      try (InputStream fis = new FileInputStream(htmlReport);
          Reader reader = new InputStreamReader(fis, UTF_8);
          OutputStream os = new FileOutputStream(targetPdf)) {

        DocumentBuilder builder = createDocumentBuilder();
        // The base URL is a templates folder relative to the working directory, and relative links
        // in the HTML, such as stylesheets or images, resolve against it.
        renderer.setDocument(builder.parse(new InputSource(reader)),
            new File("tomcat/webapp/default/templates/").toURI().toURL().toExternalForm());
        // layout must run after setDocument and before createPDF writes the pages to the stream.
        renderer.layout();
        renderer.createPDF(os);
      }

      return targetPdf;
    } catch (Throwable t) {
      FileUtils.deleteQuietly(targetPdf);

      throw new ReportingServiceException(t);
    }
  }

  /**
   * Builds a parser for the XHTML report with namespaces and validation off and with DTD grammars,
   * external DTDs and external entities not loaded, so a doctype in the HTML does not make the
   * parser load a DTD.
   */
  private DocumentBuilder createDocumentBuilder() throws ParserConfigurationException {
    final DocumentBuilderFactory fac = DocumentBuilderFactory.newInstance();

    fac.setNamespaceAware(false);

    fac.setValidating(false);
    fac.setFeature("http://xml.org/sax/features/namespaces", false);
    fac.setFeature("http://xml.org/sax/features/validation", false);
    fac.setFeature("http://apache.org/xml/features/nonvalidating/load-dtd-grammar", false);
    fac.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
    fac.setFeature("http://xml.org/sax/features/external-general-entities", false);
    fac.setFeature("http://xml.org/sax/features/external-parameter-entities", false);

    return fac.newDocumentBuilder();
  }

  private File createHtmlReportFile(File targetDir, String templateName, String fileName, IContext context)
      throws ReportingServiceException {
    File targetHtml = null;

    try {
      targetHtml = createUniqueFile(targetDir, fileName, ".html");

      // Same handling as in convertToPdf: a null file is reported as an existing report.
      if (targetHtml == null) {
        throw new ReportingServiceException(get("service.reporting.already.exists"));
      }

      // The writer encodes template output as UTF-8; closing it flushes all output before the file
      // is returned or converted.
      try (FileOutputStream fos = new FileOutputStream(targetHtml);
          OutputStreamWriter osw = new OutputStreamWriter(fos, UTF_8)) {

        templateEngineService.process(templateName, context, osw);
      }

      return targetHtml;
    } catch (Throwable t) {
      FileUtils.deleteQuietly(targetHtml);

      throw new ReportingServiceException(t);
    }
  }

}
