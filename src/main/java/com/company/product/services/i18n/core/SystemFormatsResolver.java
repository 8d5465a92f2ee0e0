/*
 * Reads the system format settings through the inherited getSettingValue, turns each stored string
 * into an enum constant, and derives date, time and number patterns from them. Getters call
 * getSettingValue each time instead of keeping values in fields. Secondary formats are looked up
 * from the base enums: the NY date formats come from the short and long date formats, and both
 * time formats come from the clock format. Timestamp patterns are assembled with MessageFormat
 * from these pieces plus a localized "at" word from Lang. At startup the bean registers itself
 * with LocaleUtils as its locale resolver.
 */
package com.company.product.services.i18n.core;

import com.company.product.constants.CommonConstants.CLOCK_FORMAT;
import com.company.product.constants.CommonConstants.DECIMAL_SYMBOL;
import com.company.product.constants.CommonConstants.FIRST_DAY_OF_WEEK;
import com.company.product.constants.CommonConstants.LONG_DATE_FORMAT;
import com.company.product.constants.CommonConstants.LONG_DATE_NY_FORMAT;
import com.company.product.constants.CommonConstants.LONG_TIME_FORMAT;
import com.company.product.constants.CommonConstants.SHORT_DATE_FORMAT;
import com.company.product.constants.CommonConstants.SHORT_DATE_NY_FORMAT;
import com.company.product.constants.CommonConstants.SHORT_TIME_FORMAT;
import com.company.product.services.i18n.Lang;
import com.company.product.services.i18n.LocaleResolver;
import com.company.product.services.i18n.core.model.SystemFormatsInfo;
import com.company.product.services.settings.interfaces.SystemFormatsMultitenancyServiceAware;
import com.company.product.services.settings.util.AbstractSettingResolver;
import com.company.product.utils.CollectionUtils;
import com.company.product.utils.LocaleUtils;

import java.text.DecimalFormatSymbols;
import java.text.MessageFormat;
import java.util.Set;

import javax.annotation.PostConstruct;

import org.springframework.stereotype.Component;

@Component
public class SystemFormatsResolver extends AbstractSettingResolver implements LocaleResolver, SystemFormatsMultitenancyServiceAware {

  /**
   * These are exactly the six keys the getters below read; getMonitoredSettings hands this set to
   * the base class.
   */
  private final static Set<String> MONITORED_SETTINGS = CollectionUtils.set("system.clock.format", "system.short.date.format",
    "system.long.date.format", "system.first.day.of.week", "system.decimal.symbol", "system.default.timezone");

  public SystemFormatsResolver() {
  }

  /**
   * Runs after Spring has built the bean, so LocaleUtils only ever receives a fully constructed
   * resolver.
   */
  @PostConstruct
  private void init() {
    LocaleUtils.setLocaleResolver(this);
  }

  @Override
  protected Set<String> getMonitoredSettings() {
    return MONITORED_SETTINGS;
  }

  /**
   * valueOf needs the stored text to match a constant name exactly, otherwise it throws
   * IllegalArgumentException; a null setting value fails earlier on toString. The same holds for
   * the enum getters below.
   */
  public CLOCK_FORMAT getClockFormat() {
    return CLOCK_FORMAT.valueOf(getSettingValue("system.clock.format").toString());
  }

  public SHORT_DATE_FORMAT getShortDateFormatInner() {
    return SHORT_DATE_FORMAT.valueOf(getSettingValue("system.short.date.format").toString());
  }

  public LONG_DATE_FORMAT getLongDateFormatInner() {
    return LONG_DATE_FORMAT.valueOf(getSettingValue("system.long.date.format").toString());
  }

  public FIRST_DAY_OF_WEEK getFirstDayOfWeek() {
    return FIRST_DAY_OF_WEEK.valueOf(getSettingValue("system.first.day.of.week").toString());
  }

  public DECIMAL_SYMBOL getDecimalSymbol() {
    return DECIMAL_SYMBOL.valueOf(getSettingValue("system.decimal.symbol").toString());
  }

  /**
   * Unlike the other settings, the timezone is returned as raw text with no enum conversion.
   */
  public String getDefaultTimezone() {
    return getSettingValue("system.default.timezone").toString();
  }

  /**
   * Copies all six current settings into a new snapshot; each setter returns the same object, so
   * the calls chain.
   */
  @Override
  public SystemFormatsInfo getSystemFormatsInfo() {
    SystemFormatsInfo formatsInfo = new SystemFormatsInfo()
      .setClockFormat(getClockFormat())
      .setShortDateFormat(getShortDateFormatInner())
      .setLongDateFormat(getLongDateFormatInner())
      .setFirstDayOfWeek(getFirstDayOfWeek())
      .setDecimalSymbol(getDecimalSymbol())
      .setDefaultTimezone(getDefaultTimezone());
    return formatsInfo;
  }

  /**
   * The NY variants have no setting of their own; they change only when the base date format
   * setting changes.
   */
  private SHORT_DATE_NY_FORMAT getShortDateNyFormatInner() {
    return SHORT_DATE_NY_FORMAT.getByShortDateFormat(getShortDateFormatInner());
  }

  private LONG_DATE_NY_FORMAT getLongDateNyFormatInner() {
    return LONG_DATE_NY_FORMAT.getByLongDateFormat(getLongDateFormatInner());
  }

  /**
   * Both time patterns depend only on the clock format setting.
   */
  private SHORT_TIME_FORMAT getShortTimeFormatInner() {
    return SHORT_TIME_FORMAT.getByClockFormat(getClockFormat());
  }

  private LONG_TIME_FORMAT getLongTimeFormatInner() {
    return LONG_TIME_FORMAT.getByClockFormat(getClockFormat());
  }

  /**
   * Grouping is always the opposite of the decimal symbol: decimal DOT gives grouping COMMA, and
   * any other decimal symbol gives DOT, so a COMMA decimal yields numbers shaped like 1.234,5.
   */
  private DECIMAL_SYMBOL getDigitGroupingSymbol() {
    if (getDecimalSymbol() == DECIMAL_SYMBOL.DOT) {
      return DECIMAL_SYMBOL.COMMA;
    }
    return DECIMAL_SYMBOL.DOT;
  }

  /**
   * Variants differ in four ways: NY long date (1,2,3,4,5,8,12) or plain long date (6,7,9,10,11);
   * long time (10,12) or short time; a leading "EEE, " day name (1,2,3,9,10); and a trailing UTC
   * offset (3,4,7,9,10,12). Format 1 yields "EEE, <long NY date> <at word> <short time>".
   */
  public String getTimestampFormat1() {
    return MessageFormat.format("{0}, {1} {2} {3}", "EEE", getLongDateNyFormat(), Lang.get("common.at"), getShortTimeFormat());
  }

  public String getTimestampFormat2() {
    return MessageFormat.format("{0}, {1}", "EEE", getLongDateNyFormat());
  }

  public String getTimestampFormat3() {
    // The suffix quotes 'UTC' so a date-pattern formatter prints it as literal text, while ZZ
    // stays a zone-offset pattern letter.
    return MessageFormat.format("{0}, {1} {2} {3} {4}", "EEE", getLongDateNyFormat(), Lang.get("common.at"), getShortTimeFormat(), "('UTC' ZZ)");
  }

  public String getTimestampFormat4() {
    return MessageFormat.format("{0} {1} {2} {3}", getLongDateNyFormat(), Lang.get("common.at"), getShortTimeFormat(), "('UTC' ZZ)");
  }

  public String getTimestampFormat5() {
    return MessageFormat.format("{0} {1} {2}", getLongDateNyFormat(), Lang.get("common.at"), getShortTimeFormat());
  }

  public String getTimestampFormat6() {
    return MessageFormat.format("{0} {1} {2}", getLongDateFormat(), Lang.get("common.at"), getShortTimeFormat());
  }

  public String getTimestampFormat7() {
    return MessageFormat.format("{0} {1} {2} {3}", getLongDateFormat(), Lang.get("common.at"), getShortTimeFormat(), "('UTC' ZZ)");
  }

  public String getTimestampFormat8() {
    return getLongDateNyFormat();
  }

  public String getTimestampFormat9() {
    return MessageFormat.format("{0}, {1} {2} {3} {4}", "EEE", getLongDateFormat(), Lang.get("common.at"), getShortTimeFormat(), "('UTC' ZZ)");
  }

  public String getTimestampFormat10() {
    return MessageFormat.format("{0}, {1} {2} {3} {4}", "EEE", getLongDateFormat(), Lang.get("common.at"), getLongTimeFormat(), "('UTC' ZZ)");
  }

  /**
   * Formatting a lone String argument with "{0}" returns that string unchanged, so the result
   * equals getLongDateFormat.
   */
  public String getTimestampFormat11() {
    return MessageFormat.format("{0}", getLongDateFormat());
  }

  public String getTimestampFormat12() {
    return MessageFormat.format("{0} {1} {2} {3}", getLongDateNyFormat(), Lang.get("common.at"), getLongTimeFormat(), "('UTC' ZZ)");
  }

  /**
   * These string getters return the pattern text that each enum constant holds in its value.
   */
  public String getShortDateFormat() {
    return getShortDateFormatInner().getValue();
  }

  public String getShortDateNyFormat() {
    return getShortDateNyFormatInner().getValue();
  }

  public String getLongDateFormat() {
    return getLongDateFormatInner().getValue();
  }

  public String getLongDateNyFormat() {
    return getLongDateNyFormatInner().getValue();
  }

  public String getShortTimeFormat() {
    return getShortTimeFormatInner().getValue();
  }

  public String getLongTimeFormat() {
    return getLongTimeFormatInner().getValue();
  }

  /**
   * Starts from the symbols of Lang's locale and overrides only the two separators. charAt(0)
   * takes the first character of each enum value, so an empty value would throw
   * StringIndexOutOfBoundsException.
   */
  public DecimalFormatSymbols getDecimalFormatSymbols() {
    DecimalFormatSymbols decimalFormatSymbols = new DecimalFormatSymbols(Lang.getLocale());
    decimalFormatSymbols.setDecimalSeparator(getDecimalSymbol().getValue().charAt(0));
    decimalFormatSymbols.setGroupingSeparator(getDigitGroupingSymbol().getValue().charAt(0));
    return decimalFormatSymbols;
  }

}
