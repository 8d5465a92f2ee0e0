/*
 * Collects stateless static helpers for report and log output. Text helpers fall back to "-" for
 * missing values, and the masking helpers never return the secret and keep null as null.
 * Translated texts come from Lang.get with keys built from enum names. Icon helpers build a
 * size-and-name path into the reporting image folder; the icon name comes from a caller-supplied
 * function, with the inventory type as the fallback.
 */
package com.company.product.services.i18n;

import com.company.product.constants.CommonConstants.TARGET_TAPE_STORAGE;
import com.company.product.dto.ImmutablePair;
import com.company.product.services.inventory.core.type.InventoryTypeService;
import com.company.product.services.job.management.core.scheduling.JobScheduleConstants.CustomKeepSavepointType;
import com.company.product.services.tape.TapeConstants.DEVICE_TYPE;
import com.company.product.utils.serialization.SerializationUtils;

import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.function.Function;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.text.StringEscapeUtils;

/**
 * Renders values for people: texts of states and types in the current language, masked secrets,
 * JSON, and the icons of the reports.
 */
public class RenderingUtils {

    /**
     * Sizes of the report icons, in pixels.
     */
    public enum ICON_SIZE {
        /**
         * The number becomes the folder part of the icon path, e.g. "img/reporting/24/...".
         */
        SZ_24(24);

        private final int size;

        ICON_SIZE(int size) {
            this.size = size;
        }

        public int getSize() {
            return size;
        }
    }

    /**
     * Shown in place of null or empty values.
     */
    private static final String EMPTY = "-";
    /**
     * Has the same length whatever is masked, so the mask tells nothing about the secret's length.
     */
    private static final String MASK = "********";
    private static final String ICON_PATH = "img/reporting/{0}/{1}.png";
    /**
     * Map keys whose values are secrets.
     */
    private static final Pattern SECRET_KEY = Pattern.compile("(?i).*(password|secret|token|key|credential).*");

    /**
     * The object as JSON.
     */
    public static String serialize(Object object) {
        // Uses the shared Gson instance, so its settings apply to every caller.
        return SerializationUtils.getSharedGsonInstance().toJson(object);
    }

    /**
     * The first and the last two characters of the value's text, the rest masked, e.g.
     * "4C4C4544-0042" gives "4C********42"; texts of up to four characters are masked whole.
     */
    public static String obfuscate(Object value) {
        if (value == null) {
            return null;
        }
        String text = String.valueOf(value);
        // A text of five or more characters shows four of them, e.g. "abcde" gives "ab********de".
        return text.length() <= 4 ? MASK : text.substring(0, 2) + MASK + text.substring(text.length() - 2);
    }

    /**
     * A fixed mask that tells neither the password nor its length; null stays null.
     */
    public static String obfuscatePassword(String password) {
        return password == null ? null : MASK;
    }

    public static String obfuscatePassword(char[] password) {
        return password == null ? null : MASK;
    }

    public static String obfuscatePassword(byte[] password) {
        return password == null ? null : MASK;
    }

    /**
     * The map as "{key=value, ...}" with the values of secret keys (password, secret, token, key,
     * credential) masked.
     */
    public static String obfuscateKeys(Map<?, ?> map) {
        if (map == null) {
            return null;
        }
        // The key text must match SECRET_KEY as a whole, so any key that contains one of the words
        // in any case, e.g. "apiKey" or "monkey", is masked. A null value of such a key also shows
        // as the mask, because String.valueOf turns it into "null". The output order follows the
        // map's iteration order.
        return map.entrySet().stream()
                .map(e -> e.getKey() + "=" + (SECRET_KEY.matcher(String.valueOf(e.getKey())).matches() ? obfuscatePassword(String.valueOf(e.getValue())) : e.getValue()))
                .collect(Collectors.joining(", ", "{", "}"));
    }

    public static String escapeHtml(String text) {
        return StringEscapeUtils.escapeHtml4(text);
    }

    /**
     * The value's text, or "-" when it is null or empty.
     */
    public static String prettyEmpty(Object value) {
        // An object whose text is empty also counts as empty.
        return value == null || String.valueOf(value).isEmpty() ? EMPTY : String.valueOf(value);
    }

    /**
     * As prettyEmpty, cut to maxLength characters.
     */
    public static String prettyEmpty(String value, int maxLength) {
        // "-" passes through ellipsis unchanged for any maxLength of 1 or more.
        return ellipsis(prettyEmpty(value), maxLength);
    }

    /**
     * The text cut to maxLength characters, ending in "..." when cut.
     */
    public static String ellipsis(String text, int maxLength) {
        if (text == null || text.length() <= maxLength) {
            return text;
        }
        // With maxLength 10, "abcdefghijkl" gives "abcdefg...", which is 10 characters; with a
        // maxLength below 3 the result is "..." alone.
        return text.substring(0, Math.max(0, maxLength - 3)) + "...";
    }

    public static String prettyList(List<?> items) {
        // A null list gives "-", but an empty list gives an empty string; null elements show as
        // "null".
        return items == null ? EMPTY : items.stream().map(String::valueOf).collect(Collectors.joining(", "));
    }

    public static String prettyArray(Object[] items) {
        return items == null ? EMPTY : prettyList(Arrays.asList(items));
    }

    /**
     * The pattern's {0} becomes the plural ending: "day{0}" gives "day" for 1 and "days" for any
     * other count.
     */
    public static String pluralFormat(String pattern, Number count) {
        // Every {0} is replaced. A null count counts as plural, and the count is compared as a
        // long, so 1.5 gives the singular.
        return pattern.replace("{0}", count != null && count.longValue() == 1 ? "" : "s");
    }

    public static String pluralText(int count, String singular, String plural) {
        // Only exactly 1 is singular; 0 and negative counts take the plural.
        return count == 1 ? singular : plural;
    }

    /**
     * The path of an item in a report, "-" when it has none.
     */
    public static String renderDtoPath(String path) {
        return prettyEmpty(path);
    }

    /**
     * E.g. DAYS gives the text of "service.rendering.DAYS".
     */
    public static String renderKeepSavepointType(CustomKeepSavepointType type) {
        // The enum constant name is the key suffix, so renaming a constant needs a matching bundle
        // key.
        return Lang.get("service.rendering." + type.name());
    }

    /**
     * The text of a job object's last run state, e.g. "Failed"; "N/A" for none.
     */
    public static String getRunStateDescription(Enum<?> state) {
        // Lowercasing with Locale.ROOT keeps the keys the same whatever the server locale is, e.g.
        // FAILED gives "service.rendering.run.state.failed".
        return state == null ? Lang.get("common.na") : Lang.get("service.rendering.run.state." + state.name().toLowerCase(Locale.ROOT));
    }

    /**
     * The icon of a job object in a report and its position in the icon strip, which is the
     * ordinal of its last run state (0 for none). The icon is named by the integration, else by
     * the item's type (and subtype).
     */
    public static ImmutablePair<String, Integer> getIconAndPos(ICON_SIZE size, String vid, String subType, Enum<?> state, Function<String, String> iconNameFor) {
        // The caller's function is asked first and returns null to fall back to the item type.
        String name = iconNameFor.apply(vid);
        if (name == null) {
            // A non-empty subtype is appended in lowercase after "_", e.g. the subtype "Linux"
            // adds "_linux".
            name = InventoryTypeService.fromVid(vid).getOne().toLowerCase(Locale.ROOT) + (StringUtils.isEmpty(subType) ? "" : "_" + subType.toLowerCase(Locale.ROOT));
        }
        // A null state gets position 0, the same as a state whose ordinal is 0.
        return new ImmutablePair<>(getIconPath(size, name), state == null ? 0 : state.ordinal());
    }

    /**
     * As getIconAndPos, for a storage and its state.
     */
    public static ImmutablePair<String, Integer> getStorageIconAndPos(ICON_SIZE size, String vid, Enum<?> state, Function<String, String> iconNameFor) {
        // Storages pass no subtype, so the name is either the function's name or the plain type.
        return getIconAndPos(size, vid, null, state, iconNameFor);
    }

    /**
     * The icon of a tape target: its storage type, or the device type when it is known.
     */
    public static String getTapeTargetStorageIconPath(ICON_SIZE size, TARGET_TAPE_STORAGE storage, DEVICE_TYPE deviceType) {
        // The device type wins when it is set; otherwise the storage enum's text is used, which is
        // "null" when the storage is null too.
        return getIconPath(size, (deviceType != null ? deviceType.name() : String.valueOf(storage)).toLowerCase(Locale.ROOT));
    }

    private static String getIconPath(ICON_SIZE size, String name) {
        // The size is passed as text so that MessageFormat applies no number grouping, e.g. SZ_24
        // and "vm" give "img/reporting/24/vm.png".
        return java.text.MessageFormat.format(ICON_PATH, String.valueOf(size.getSize()), name);
    }
}
