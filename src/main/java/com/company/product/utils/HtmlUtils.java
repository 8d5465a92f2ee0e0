/*
 * Turns an HTML page into a self-contained email body. embedStylesheets reads the stylesheet files
 * linked with media all or screen, relative to a prefix path, and injects their text as a style
 * block after the opening body tag. It then uses jsoup to copy each flat CSS rule into the style
 * attribute of every element its selector matches, and it drops the style blocks. embedImages
 * attaches readable images referenced from CSS url(), img src and background attributes to an
 * HtmlEmail and rewrites those references to cid: links.
 */
package com.company.product.utils;

import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLDecoder;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.StringTokenizer;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.io.FileUtils;
import org.apache.commons.mail.EmailException;
import org.apache.commons.mail.HtmlEmail;
import org.apache.commons.text.StringEscapeUtils;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

public class HtmlUtils {
    /**
     * Only link tags that contain one of these exact attribute strings are merged; links with
     * other media values stay as links.
     */
    private static final String MEDIA_ALL = "media=\"all\"";
    private static final String MEDIA_SCREEN = "media=\"screen\"";

    public static String embedStylesheets(String html, String prefixPath) throws IOException {
        String mergedStylesheets = mergeStylesheets(prefixPath, html);
        if (mergedStylesheets.isEmpty()) {
            return html;
        }

        // The merged CSS goes right after the opening body tag, or at index 0 when there is none,
        // so jsoup parses it as a style element that the loop below finds.
        Matcher bodyMatcher = Pattern.compile("(?i)<body\\b[^>]*>").matcher(html);
        int bodyEnd = bodyMatcher.find() ? bodyMatcher.end() : 0;
        html = html.substring(0, bodyEnd) + "<style>" + mergedStylesheets + "</style>" + html.substring(bodyEnd);

        Document doc = Jsoup.parse(html);

        String style = "style";
        Elements els = doc.select(style);

        // Every style element is handled, not only the injected one, and each one is removed after
        // its rules are inlined.
        for (Element e : els) {
            // Newlines and nested blocks such as media queries are stripped first, so splitting on
            // braces yields alternating selector and property tokens.
            String styleRules = stripNestedBlocks(e.getAllElements().get(0).data().replaceAll("\n", "").trim());
            String delims = "{}";
            StringTokenizer st = new StringTokenizer(styleRules, delims);
            // Tokens are taken in pairs and a trailing odd token is ignored;
            // 'p{color:red}h1{margin:0}' gives p/color:red, then h1/margin:0.
            while (st.countTokens() > 1) {
                String selector = st.nextToken();
                String properties = st.nextToken();

                String trimmedSelector = selector.trim();

                // A leading comment is cut off through its end marker, so the selector after it is
                // used.
                if (trimmedSelector.startsWith("/*")) {
                    trimmedSelector = trimmedSelector.substring(
                            trimmedSelector.indexOf("*/") + 2);
                }
                // At-rules and pseudo-element rules can't be written as inline style, so they are
                // skipped.
                if (trimmedSelector.startsWith("@") || trimmedSelector.startsWith("content:")
                        || trimmedSelector.endsWith(":after")
                        || trimmedSelector.endsWith(":before")) {
                    continue;
                }

                Elements selectedElements = doc.select(trimmedSelector);
                for (Element selElem : selectedElements) {
                    String oldProperties = selElem.attr(style);

                    // Any existing inline style is kept and placed after the new properties.
                    selElem.attr(style,
                            (oldProperties.length() > 0) ? concatenateProperties(oldProperties, properties)
                                    : properties);
                }
            }
            e.remove();
        }

        return doc.toString();
    }

    /**
     * Scans the raw text for tags that begin exactly with <link rel="stylesheet">. For each one
     * with media all or screen, it reads the href file under prefixPath in the platform charset
     * and joins the contents with CRLF. An empty result makes embedStylesheets return the HTML
     * unchanged.
     */
    private static String mergeStylesheets(String prefixPath, String html) throws IOException {
        String merged = "";
        int cssStart = 0;
        while (true) {

            cssStart = html.indexOf("<link rel=\"stylesheet\"", cssStart + 1);

            if (cssStart < 0) {
                break;
            } else {
                int cssEnd = html.indexOf(">", cssStart);
                String linkRelDefinition = html.substring(cssStart, cssEnd + 1);
                if (!(linkRelDefinition.contains(MEDIA_ALL) || linkRelDefinition.contains(MEDIA_SCREEN))) {
                    continue;
                }

                // The +6 steps over href=" so the substring starts at the file name; this expects
                // a double-quoted attribute with no spaces around the equals sign.
                int hrefStart = html.indexOf("href", cssStart) + 6;
                if (hrefStart < 0) {
                    continue;
                } else {
                    String fileName = html.substring(hrefStart, html.indexOf("\"", hrefStart));

                    merged += FileUtils.readFileToString(new File(prefixPath + fileName), Charset.defaultCharset()) + "\r\n";
                }
            }
        }
        return merged;
    }

    private static String stripNestedBlocks(String css) {
        StringBuilder result = new StringBuilder();
        int depth = 0;
        int ruleStart = 0;
        boolean nested = false;
        for (int i = 0; i < css.length(); i++) {
            char c = css.charAt(i);
            if (c == '{') {
                if (++depth > 1) {
                    nested = true;
                }
            } else if (c == '}' && depth > 0 && --depth == 0) {
                if (!nested) {
                    result.append(css, ruleStart, i + 1);
                }
                ruleStart = i + 1;
                nested = false;
            }
        }
        result.append(css.substring(ruleStart));
        return result.toString();
    }

    /**
     * New properties come first, then the trimmed old ones; old ' color:red ' with new 'margin:0'
     * gives 'margin:0;color:red'.
     */
    private static String concatenateProperties(String oldProp, String newProp) {
        String result;
        oldProp = oldProp.trim();
        // add a semicolon if it is not present already
        if (!newProp.endsWith(";")) {

            newProp += ";";
        }

        result = newProp + oldProp;
        return result;
    }

    /**
     * Runs three passes: CSS url(...), img src, and background attributes. When the referenced
     * file is readable, it is embedded in the email, and the matched text is rewritten to point at
     * cid:<id>; unreadable references are left as they are. Each matcher scans the html as it
     * stood before its pass, while the replacements go into the latest html.
     */
    public static String embedImages(String html, HtmlEmail email, String prefixPath) throws IOException, EmailException {
        // check images inside style for css
        Pattern p = Pattern.compile("(url\\([\"']{0,1})(\\S+?)([\"']{0,1}\\))");
        // check images in img tags
        Pattern p1 = Pattern.compile("(<img[^>]+src=[\"']{1})(\\S+?)([\"']{1})");
        // check for background
        Pattern p2 = Pattern.compile("(<[^>]+background=[\"']{1})(\\S+?)([\"']{1})");

        Matcher m = p.matcher(html);
        while (m.find()) {
            String name = m.group(2);
            File f = getFile(name, prefixPath);
            if (f.canRead()) {
                String cid = email.embed(f.getCanonicalFile(), f.getName());
                // String.replace rewrites every copy of the matched text at once.
                html = html.replace(m.group(), m.group(1) + "cid:" + cid + m.group(3));
            }
        }

        Matcher m1 = p1.matcher(html);
        while (m1.find()) {
            String name = m1.group(2);
            File f = getFile(name, prefixPath);
            if (f.canRead()) {
                String cid = email.embed(f.getCanonicalFile(), f.getName());
                html = html.replace(m1.group(), m1.group(1) + "cid:" + cid + m1.group(3));
            }
        }

        Matcher m2 = p2.matcher(html);
        while (m2.find()) {
            String name = m2.group(2);
            File f = getFile(name, prefixPath);
            if (f.canRead()) {
                String cid = email.embed(f.getCanonicalFile(), f.getName());
                html = html.replace(m2.group(), m2.group(1) + "cid:" + cid + m2.group(3));
            }
        }
        return html;
    }

    /**
     * A file: URL is percent-decoded as UTF-8, HTML-unescaped and reduced to its path. Any other
     * reference is appended to prefixPath as it stands, so prefixPath needs its own trailing
     * separator.
     */
    private static File getFile(String path, String prefixPath) throws UnsupportedEncodingException, MalformedURLException {
        String pathname;
        if (path.startsWith("file:")) {
            URL url = new URL(StringEscapeUtils.unescapeHtml4(URLDecoder.decode(path, StandardCharsets.UTF_8.name())));
            pathname = url.getFile();
        } else {
            pathname = prefixPath + path;
        }
        return new File(pathname);
    }

    /**
     * Text is inserted unescaped, so any markup in it is kept.
     */
    public static String spanRed(String text) {
        return "<span style='color:red'>" + text + "</span>";
    }

    public static String spanYellow(String text) {
        return "<span style='color:#CCBB0A'>" + text + "</span>";
    }

    public static String spanGrey(String text) {
        return "<span style='color:grey'>" + text + "</span>";
    }
}
