/*
 * Strips UI markup from event texts in a fixed order: links become their labels, breaks become
 * newlines, other tags are dropped and entities are unescaped. The plain result is then escaped
 * again for HTML output when asked. Condition names are passed through to ConditionDescriptor.
 */
package com.company.product.services.event.rendering.util;

import com.company.product.services.core.annotations.N;
import com.company.product.services.core.model.Hierarchical;
import com.company.product.services.event.core.model.Event;
import com.company.product.services.event.rendering.descriptor.ConditionDescriptor;

import java.util.regex.Pattern;

import org.apache.commons.text.StringEscapeUtils;

/**
 * Turns event texts, which may hold item links and markup for the UI, into text for reports and
 * mails.
 */
public class EventRenderingUtils {

    /**
     * The lazy .*? with DOTALL keeps each link's own label even when the label spans lines or
     * several links share one line.
     */
    private static final Pattern ITEM_LINK = Pattern.compile("<a\\b[^>]*>(.*?)</a>", Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
    /**
     * Matches <br>, <br/> and <br /> in any letter case.
     */
    private static final Pattern BREAK = Pattern.compile("<br\\s*/?>", Pattern.CASE_INSENSITIVE);
    private static final Pattern TAG = Pattern.compile("<[^>]+>");

    private EventRenderingUtils() {
    }

    /**
     * The text with its links replaced by their labels and other markup removed; as HTML (line
     * breaks kept as &lt;br/&gt;, the rest escaped) when asked, else as plain text. The event, when
     * given, is the one the text belongs to. Null gives "".
     */
    public static String renderEventText(@N String text, @N Event event, boolean html) {
        if (text == null) {
            return "";
        }
        // Links are replaced first so that their labels survive the TAG removal. For example, "<a
        // href='#'>vm1</a> failed" becomes "vm1 failed".
        String plain = ITEM_LINK.matcher(text).replaceAll("$1");
        plain = BREAK.matcher(plain).replaceAll("\n");
        // Entities are unescaped only after the tags are removed, so escaped text such as
        // &lt;b&gt; stays as literal text instead of being stripped as a tag. trim also drops
        // newlines left by leading or trailing breaks.
        plain = StringEscapeUtils.unescapeHtml4(TAG.matcher(plain).replaceAll("")).trim();
        // Escaping happens before newlines are turned back into <br/>, so the inserted breaks stay
        // real markup while every other character is escaped.
        return html ? StringEscapeUtils.escapeHtml4(plain).replace("\n", "<br/>") : plain;
    }

    /**
     * The localised name of an item's condition.
     */
    public static String getConditionTitle(Hierarchical.CONDITION condition) {
        return ConditionDescriptor.render(condition);
    }
}
