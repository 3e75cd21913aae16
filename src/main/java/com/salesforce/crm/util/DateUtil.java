/*
 * Builds and normalizes Calendar values. It can cut the time of day to midnight, either in the
 * calendar's own zone or in the device zone. It can re-express a device-local date as midnight
 * GMT. It also reads epoch-millisecond cursor columns as GMT calendars.
 */
package com.salesforce.crm.util;

import android.database.Cursor;

import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.TimeZone;

public class DateUtil {
  
  public static final String TZ_GMT = "GMT";
  
  public static Calendar today() {
    Calendar cal = new GregorianCalendar();
    setTimeToMidnight(cal);
    return cal;
  }
  
  /**
   * Reads the year, month and day as seen in the device's default zone, then builds that date at
   * midnight and gives it the GMT zone. The zone of src is changed for the duration and put back
   * before returning. Null input returns null.
   */
  public static Calendar localDateAtMidnightGMT(Calendar src) {
      if (src == null) return null;
      final TimeZone oldTz = src.getTimeZone();
      src.setTimeZone(TimeZone.getDefault());
      Calendar dst = Calendar.getInstance();
      dst.set(Calendar.YEAR, src.get(Calendar.YEAR));
      dst.set(Calendar.MONTH, src.get(Calendar.MONTH));
      dst.set(Calendar.DAY_OF_MONTH, src.get(Calendar.DAY_OF_MONTH));
      setTimeToMidnight(dst);
      dst.setTimeZone(TimeZone.getTimeZone("GMT"));
      //restore state
      src.setTimeZone(oldTz);
      return dst;
  }

  public static void setTimeToMidnight(Calendar cal) {
    // Zeroes each time-of-day field in the calendar's current zone and leaves the date fields
    // alone, so 14:35:20.500 becomes 00:00:00.000 of the same day.
    cal.set(Calendar.HOUR, 0);          // truncated level
    cal.set(Calendar.HOUR_OF_DAY, 0);   // truncated level
    cal.set(Calendar.MINUTE, 0);        // truncated level
    cal.set(Calendar.SECOND, 0);        // truncated level
    cal.set(Calendar.MILLISECOND, 0);   // truncated level
  }
  
  public static void setTimeToMidnightLocal(Calendar cal) {
    final TimeZone tz = cal.getTimeZone();
    cal.setTimeZone(TimeZone.getDefault());
    // get() recomputes the fields in the local zone, and getTimeInMillis() fixes the time before
    // the zone is put back; setTimeZone alone does neither.
    cal.get(Calendar.DAY_OF_MONTH);
    setTimeToMidnight(cal);
    cal.getTimeInMillis();
    cal.setTimeZone(tz);
  }

  /**
   * Identical to dateTimeValue; the value is not cut to midnight here.
   */
  public static Calendar dateValue(Cursor src, int columnIndex) {
    return DateUtil.dateTimeValue(src, columnIndex);
  }

  public static Calendar dateTimeValue(Cursor src, int columnIndex) {
    if (src.isNull(columnIndex)) {
      return null;
    }
    long millis = src.getLong(columnIndex);
    // The column holds epoch milliseconds, and SQL NULL gives null. The calendar is placed in GMT,
    // so its fields read as GMT.
    Calendar calendar = Calendar.getInstance(TimeZone.getTimeZone(DateUtil.TZ_GMT));
    calendar.setTimeInMillis(millis);
    return calendar;
  }

}
