/*
 * Builds schedule strings from an hour and optional weekdays, either cron fields on most platforms
 * or schtasks arguments on Windows, and converts between 24-hour and 12-hour AM/PM hours.
 */
package com.fenralio.pro.server.tools.models

import com.fenralio.pro.server.tools.context.Context

import groovy.transform.CompileStatic
import groovy.transform.Memoized

import java.time.DayOfWeek
import java.time.format.TextStyle

import org.slf4j.Logger
import org.slf4j.LoggerFactory

@CompileStatic
class FrequencyGenerator {

  private static final Logger log = LoggerFactory.getLogger("com.fenralio.pro.server.tools.models.FrequencyGenerator")

  // cron expression: minute 0 of the given hour, on the given days (Sunday = 0) or every day
  @Memoized
  static String getUnix(int hour, DayOfWeek... days) {
    // Monday is 1 and Sunday 7, so modulo 7 makes Sunday 0: SUNDAY, MONDAY gives "0,1".
    String daysArrayString = days.collect { DayOfWeek day -> day.value % 7 as String}.join(",")
    if (daysArrayString.length() == 0) daysArrayString = '*'
    return "0 $hour * * $daysArrayString"
  }

  // schtasks schedule arguments: weekly on the given days or daily
  @Memoized
  static String getDos(int hour, DayOfWeek... days) {
    def daysArrayString = days.collect { DayOfWeek day -> day.getDisplayName(TextStyle.SHORT, Locale.ENGLISH).toUpperCase() }.join(",")
    if (daysArrayString.length() > 0) {
      daysArrayString = "weekly /d $daysArrayString"
    } else {
      daysArrayString = 'daily'
    }
    // For hour 7 with no days the result is "/sc daily /st 07:00".
    return "/sc $daysArrayString /st ${String.format('%02d', hour)}:00"
  }

  /**
   * The platform defaults to Context's value, and anything but 'windows' yields cron.
   */
  static String get(String platform = Context.getSystemPlatform(), int hour, DayOfWeek... days) {
    return (platform == 'windows') ? getDos(hour, days) : getUnix(hour, days)
  }

  static int convertHours(int hour, String period) {
    int hour24 = hour + (period.toUpperCase() == 'AM' ? 0 : 12)
    // Noon and midnight get 12 more: 12 AM is 24 mod 24 = 0, and 12 PM is 36 mod 24 = 12.
    if (hour == 12) hour24 += 12
    return hour24 % 24
  }

  static Frequency convertHours(int hour) {
    int hour12 = hour % 12
    if (hour12 == 0) hour12 += 12
    // Hours 0 to 11 are AM, so 15 gives 3 PM and 0 gives 12 AM.
    String period = (hour / 12).toInteger() == 0 ? 'AM' : 'PM'
    return new Frequency(hour12, period)
  }

}
