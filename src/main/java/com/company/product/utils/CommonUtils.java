/*
 * Static helpers used across the program: they hand the stored encryption password to the
 * encrypted column type, give null-safe access to ids and names, and resolve the real class behind
 * Hibernate and Spring proxies. Other helpers turn a comma-joined text into items and back, map
 * userdata files to web paths, choose a login form from a credential, and create unique files. The
 * locale defaults all read the one locale from getLocale and inspect date patterns through
 * getDatePattern, which falls back to an empty pattern.
 */
package com.company.product.utils;

import com.company.product.constants.CommonConstants;
import com.company.product.constants.CommonConstants.CLOCK_FORMAT;
import com.company.product.constants.CommonConstants.DECIMAL_SYMBOL;
import com.company.product.constants.CommonConstants.FIRST_DAY_OF_WEEK;
import com.company.product.constants.CommonConstants.LONG_DATE_FORMAT;
import com.company.product.constants.CommonConstants.SHORT_DATE_FORMAT;
import com.company.product.services.core.model.Hierarchical;
import com.company.product.services.core.model.Identifiable;
import com.company.product.services.credential.core.model.Credential;
import com.company.product.services.deploy.core.dto.EntranceCredentials;
import com.company.product.services.deploy.core.dto.LinuxPkiCredentials;
import com.company.product.services.deploy.core.dto.UsernamePasswordCredentials;
import com.company.product.services.hypervisor.interfaces.DiscoveryItem;
import com.company.product.services.i18n.Lang;
import com.company.product.services.settings.core.UserdataSettingsServiceImpl;
import com.company.product.services.util.logging.Alerter;
import com.company.product.services.util.version.VersionService;
import com.company.product.services.util.version.model.ProductVersion;
import com.company.product.utils.hibernate.encryption.DatabaseEncryptionUtils;

import java.io.File;
import java.io.IOException;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.nio.charset.StandardCharsets;
import java.text.DateFormat;
import java.text.DecimalFormatSymbols;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collection;
import java.util.List;
import java.util.Locale;
import java.util.stream.Collectors;

import org.apache.commons.codec.binary.Base64;
import org.apache.commons.lang3.StringUtils;
import org.hibernate.proxy.HibernateProxy;
import org.springframework.aop.support.AopUtils;
import org.springframework.util.ClassUtils;

public class CommonUtils {
    /**
     * Shared by getItemString and getItemList; an item that itself contains a comma splits into
     * two on the way back.
     */
    private static final String ITEM_SEPARATOR = ",";

    /**
     * Hands the database encryption password, kept Base64 encoded in the userdata setting
     * database.encryption.key, to the encrypted column type.
     */
    public static void setupDatabaseEncryptionPassword() {
        // A new settings service is created on each call, so the current stored value is read
        // every time.
        String key = new UserdataSettingsServiceImpl().getValue("database.encryption.key");
        // A missing or empty setting sets a null password; otherwise the Base64 text is decoded
        // and the bytes are read as UTF-8.
        DatabaseEncryptionUtils.setPassword(StringUtils.isEmpty(key) ? null : new String(Base64.decodeBase64(key), StandardCharsets.UTF_8));
    }

    /**
     * The item's name; "None" for a missing item or an empty name.
     */
    public static String getNoneOnEmptyName(Identifiable item) {
        return item == null || StringUtils.isEmpty(item.getName()) ? Lang.get("utils.common.none") : item.getName();
    }

    public static Long getId(Identifiable item) {
        return item == null ? null : item.getId();
    }

    public static String getName(Identifiable item) {
        return item == null ? null : item.getName();
    }

    /**
     * The class of the object itself, not of a Hibernate or Spring proxy around it.
     */
    public static Class<?> resolveClass(Object object) {
        if (object instanceof HibernateProxy) {
            return ((HibernateProxy) object).getHibernateLazyInitializer().getPersistentClass();
        }
        // AopUtils unwraps a Spring proxy to its target class, and getUserClass then strips a
        // generated subclass, so both proxy kinds report the same class as the plain object.
        return ClassUtils.getUserClass(AopUtils.getTargetClass(object));
    }

    /**
     * The items joined by commas, null for a null list.
     */
    public static String getItemString(List<String> items) {
        // An empty list gives "", which getItemList turns back into an empty list.
        return items == null ? null : String.join(ITEM_SEPARATOR, items);
    }

    /**
     * The items of a text written by getItemString; empty for a null or empty text.
     */
    public static List<String> getItemList(String items) {
        // String.split drops trailing empty parts, so "a,b," gives [a, b], while "a,,b" keeps the
        // empty middle item.
        return StringUtils.isEmpty(items) ? new ArrayList<>() : new ArrayList<>(Arrays.asList(items.split(ITEM_SEPARATOR)));
    }

    public static String firstNonEmpty(String... values) {
        for (String value : values) {
            // Null and "" are both skipped; when no value has text, the result is null.
            if (!StringUtils.isEmpty(value)) {
                return value;
            }
        }
        return null;
    }

    /**
     * The web path of a file under userdata, e.g. "userdata/branding/logo.png" gives
     * "/c/branding/logo.png" (BrandingService maps it back).
     */
    public static String userdataToWebPath(String path) {
        // Backslashes are turned into slashes first, so "userdata\branding\logo.png" also gives
        // "/c/branding/logo.png"; a path not starting with "userdata" only has its slashes
        // changed.
        return path == null ? null : path.replace('\\', '/').replaceFirst("^userdata", "/c");
    }

    /**
     * The web path of a file in a tenant's storage folder, served by the static resources of the
     * tenant, e.g. "/t/0/c/static/screenshot-data/a.png".
     */
    public static String userdataToWebPath2(String tid, String folder, String fileName) {
        // The parts are joined as given, with no escaping and no check for empty parts.
        return "/t/" + tid + "/c/static/" + folder + "/" + fileName;
    }

    /**
     * The items in brackets, e.g. "[a, b]", null for a null collection.
     */
    public static String toString(Collection<?> items) {
        // An empty collection gives "[]", and a null element prints as "null".
        return items == null ? null : items.stream().map(String::valueOf).collect(Collectors.joining(", ", "[", "]"));
    }

    public static String toNamesString(Collection<? extends Identifiable> items) {
        // Unlike toString, a null collection throws here.
        return items.stream().map(Identifiable::getName).collect(Collectors.joining(", "));
    }

    public static List<Long> extractIdsToList(Collection<? extends Identifiable> items) {
        return items.stream().map(Identifiable::getId).collect(Collectors.toList());
    }

    public static Long[] extractIds(Collection<? extends Identifiable> items) {
        // The ids follow the collection's iteration order, and an item without an id contributes a
        // null.
        return extractIdsToList(items).toArray(new Long[0]);
    }

    /**
     * Whether the list holds an item of the same class with the same id.
     */
    public static boolean containsIdentifiable(List<? extends Identifiable> items, Identifiable item) {
        for (Identifiable candidate : items) {
            // A candidate without an id never matches, and the class is compared after
            // resolveClass, so a lazy proxy and a loaded object of the same class and id count as
            // the same item.
            if (candidate.getId() != null && candidate.getId().equals(item.getId()) && resolveClass(candidate).equals(resolveClass(item))) {
                return true;
            }
        }
        return false;
    }

    /**
     * The nearest item of the hierarchy, the item itself included, that is a discovery item.
     */
    public static DiscoveryItem getDiscoveryItem(Hierarchical item) {
        // Walks up through getParent until it runs out of parents; null when no item on the way is
        // a discovery item.
        for (Hierarchical current = item; current != null; current = current.getParent()) {
            if (current instanceof DiscoveryItem) {
                return (DiscoveryItem) current;
            }
        }
        return null;
    }

    /**
     * A private key credential logs in with its key, any other with user name and password.
     */
    public static EntranceCredentials getEntranceCredentials(Credential credential) {
        // The constant comes first in equals, so a credential with a null type takes the user name
        // and password branch.
        if (CommonConstants.CREDENTIAL_TYPE.PRIVATE_KEY.equals(credential.getType())) {
            return new LinuxPkiCredentials(credential.getPrivateKey(), credential.getUsername());
        }
        return new UsernamePasswordCredentials(credential.getUsername(), credential.getPassword());
    }

    public static double roundDecimal(double value, int decimals) {
        // BigDecimal.valueOf starts from the double's shortest decimal text, so
        // roundDecimal(2.675, 2) sees 2.675 and HALF_UP gives 2.68.
        return BigDecimal.valueOf(value).setScale(decimals, RoundingMode.HALF_UP).doubleValue();
    }

    /**
     * A new empty file named name + extension in the folder, or name-1 + extension and so on when
     * that exists.
     */
    public static File createUniqueFile(File folder, String name, String extension) throws IOException {
        // The mkdirs result is ignored; if the folder cannot be made, createNewFile throws an
        // IOException.
        folder.mkdirs();
        File file = new File(folder, name + extension);
        // createNewFile checks and creates in one step, so another creator cannot take the same
        // name: with report.txt present, the next tries are report-1.txt, then report-2.txt.
        for (int i = 1; !file.createNewFile(); i++) {
            file = new File(folder, name + "-" + i + extension);
        }
        return file;
    }

    public static boolean existResource(String resource) {
        // The name goes to the class loader, so it is a path from the classpath root without a
        // leading slash.
        return CommonUtils.class.getClassLoader().getResource(resource) != null;
    }

    /**
     * Deletes the file if it exists; a failure is logged.
     */
    public static void deleteIfExists(File file, Alerter alerter) {
        // A file that is already absent is left alone; only a failed delete of an existing file is
        // reported.
        if (file.exists() && !file.delete()) {
            alerter.l7warn("utils.common.file.not.deleted", file.getAbsolutePath());
        }
    }

    /**
     * E.g. "Product/10.11.0".
     */
    public static String createUserAgentString() {
        ProductVersion productVersion = VersionService.getProductVersion();
        return productVersion.getProductName() + "/" + productVersion.getVersion();
    }

    /**
     * The clock of the server's language: 12 hours where its time format has an AM/PM marker.
     */
    public static CLOCK_FORMAT getDefaultClockFormat() {
        // "a" is the AM/PM pattern letter: a pattern like "h:mm a" selects 12 hours, while
        // "HH:mm", or the empty pattern from a non-SimpleDateFormat, selects 24 hours.
        return getDatePattern(DateFormat.getTimeInstance(DateFormat.SHORT, getLocale())).contains("a") ? CLOCK_FORMAT.HOURS_12 : CLOCK_FORMAT.HOURS_24;
    }

    /**
     * The short date order of the server's language: month first, year first, or day first
     * (with dots as in "dd.MM.yyyy" or slashes).
     */
    public static SHORT_DATE_FORMAT getDefaultShortDateFormat() {
        String pattern = getDatePattern(DateFormat.getDateInstance(DateFormat.SHORT, getLocale()));
        // A pattern like "M/d/yy" is month first, "yy-MM-dd" is year first, "dd.MM.yy" is day
        // first with dots, and "dd/MM/yy" or an empty pattern ends at DATESHORT2.
        if (pattern.startsWith("M")) {
            return SHORT_DATE_FORMAT.DATESHORT1;
        }
        if (pattern.startsWith("y")) {
            return SHORT_DATE_FORMAT.DATESHORT3;
        }
        return pattern.contains(".") ? SHORT_DATE_FORMAT.DATESHORT4 : SHORT_DATE_FORMAT.DATESHORT2;
    }

    /**
     * Month first ("MMMM d, yyyy") where the language writes the month first, else day first.
     */
    public static LONG_DATE_FORMAT getDefaultLongDateFormat() {
        // An empty pattern does not start with "M", so it falls to the day-first format.
        return getDatePattern(DateFormat.getDateInstance(DateFormat.LONG, getLocale())).startsWith("M") ? LONG_DATE_FORMAT.DATELONG1 : LONG_DATE_FORMAT.DATELONG2;
    }

    public static FIRST_DAY_OF_WEEK getDefaultFirstDayOfWeek() {
        switch (Calendar.getInstance(getLocale()).getFirstDayOfWeek()) {
            case Calendar.SUNDAY:
                return FIRST_DAY_OF_WEEK.SUNDAY;
            case Calendar.SATURDAY:
                return FIRST_DAY_OF_WEEK.SATURDAY;
            default:
                // Any first day other than Sunday or Saturday, Monday included, maps to MONDAY.
                return FIRST_DAY_OF_WEEK.MONDAY;
        }
    }

    public static DECIMAL_SYMBOL getDefaultDecimalSymbol() {
        // Any separator other than a comma counts as a dot.
        return DecimalFormatSymbols.getInstance(getLocale()).getDecimalSeparator() == ',' ? DECIMAL_SYMBOL.COMMA : DECIMAL_SYMBOL.DOT;
    }

    private static Locale getLocale() {
        // Every locale-based default goes through here, so they all follow the program's default
        // language rather than the JVM locale.
        return Lang.getDefaultLocale();
    }

    private static String getDatePattern(DateFormat format) {
        // Only SimpleDateFormat exposes its pattern; for any other format the callers get "",
        // which matches none of their letter checks.
        return format instanceof SimpleDateFormat ? ((SimpleDateFormat) format).toPattern() : "";
    }
}
