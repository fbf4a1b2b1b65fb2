package com.dorderix.otnav.AIDL.Utils;

import java.io.Serializable;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

// Date and Time stored in milliseconds. Time corrections only performed in now() and setCorrectionFix().
public class DTDateTime implements Serializable, Comparable<DTDateTime> {
  private static final long serialVersionUID = 100120110;

  public static final int ADJUST_CLOCK_NONE = 0;
  public static final int ADJUST_CLOCK_SERVER = 1;
  public static final int ADJUST_CLOCK_RELAY_GPS = 2;
  public static final int ADJUST_CLOCK_MOBILE_GPS = 4;
  public static final long CORRECTION_ADJUST_LIMIT_IN_S = 15; // 15 seconds

  private DTComponents m_dtc = null;
  private long m_systemTimeMillis;

  private static boolean m_enableTimeCorrection = true;
  private static long    m_correctionFixInS = 0; // server-DM elapsed time in seconds

  private static boolean m_useMonotonicClock = false; // use the monotonic count instead of the current time to maintain time monotonicity
  private static long    m_unixEpochToBootMillis = 0;
  private static boolean m_monotonicClockDiagnosticOverride = false;
  private static int m_adjustClockMethod = ADJUST_CLOCK_NONE; // mask of clock adjustment methods performed using setCorrectionFix()

  private static IOsUtils osUtils;

  // Record current system time
  public DTDateTime() {
    long value = m_useMonotonicClock ? m_unixEpochToBootMillis + osUtils.getMonotonicCount() : osUtils.getCurrentTime();

    if (m_enableTimeCorrection) {
      // Apply server correction to now()
      value += (m_correctionFixInS * DTUtils.MILLIS_PER_SECOND);
    }
    m_systemTimeMillis = zeroMillisecondPortion(value);

    Calendar cal =  Calendar.getInstance(TimeZone.getTimeZone(DTUtils.UTC_TIMEZONE)); // Make sure not mutable time zone
    cal.clear();
    cal.setTimeInMillis(m_systemTimeMillis);

    setComponentsPartsOnly(
        cal.get(Calendar.YEAR),
        cal.get(Calendar.MONTH)+1,
        cal.get(Calendar.DATE),
        cal.get(Calendar.HOUR_OF_DAY),
        cal.get(Calendar.MINUTE),
        cal.get(Calendar.SECOND));
  }

  public DTDateTime(Date date) {
    this(date, null);
  }

  public DTDateTime(Date date, String timeZoneID) {
    m_systemTimeMillis = zeroMillisecondPortion(date.getTime());
    Calendar c = AIDLStringUtils.hasContent(timeZoneID) ? Calendar.getInstance(TimeZone.getTimeZone(timeZoneID)) : Calendar.getInstance(); // Make sure not mutable time zone
    c.clear();
    c.setTime(date);
    setFromComponents(c.get(Calendar.YEAR),
        c.get(Calendar.MONTH)+1,
        c.get(Calendar.DATE),
        c.get(Calendar.HOUR_OF_DAY),
        c.get(Calendar.MINUTE),
        c.get(Calendar.SECOND));
  }

  public DTDateTime(DTDateTime dateTime){
    setFromComponents(dateTime.getComponents());
  }

  public DTDateTime(long systemTime) {
      setTime(systemTime);
  }

  // Initialize from comprehensive list of components
  public DTDateTime(int year, int month, int day, int hour, int minute, int second) {
    setFromComponents(year, month, day, hour, minute, second);
  }

  // Initialize from comprehensive list of components
  public DTDateTime(DTComponents components) {
    this(components.year, components.month, components.day,
         components.hour, components.minute, components.second);
  }

  // Initialize from a date/time string or milliseconds
  public DTDateTime(String s) {
    fromString(s);
  }

  public static void init(IOsUtils utils) {
    osUtils = utils;
    m_adjustClockMethod = ADJUST_CLOCK_NONE;
    m_correctionFixInS = 0;
    updateUnixEpochToBootMillis(utils.getCurrentTime());
  }

  private static void updateUnixEpochToBootMillis(long currentTimeMillis) {
    m_unixEpochToBootMillis = currentTimeMillis - osUtils.getMonotonicCount();
  }

  private static void setCorrectionFix(long timeCorrectionInS, int adjustClockMethod) {
    if (m_useMonotonicClock) {
      // When m_useMonotonicClock is true, adjustments from relay GPS are ignored and only a higher method replaces the correction
      if (adjustClockMethod != ADJUST_CLOCK_RELAY_GPS && adjustClockMethod > m_adjustClockMethod) {
        m_correctionFixInS = timeCorrectionInS;
        m_adjustClockMethod |= adjustClockMethod;
      }
    } else {
      // Ignore minor correction differences that may cause correction value to repeatedly bounce on borderline.
      if (adjustClockMethod != ADJUST_CLOCK_MOBILE_GPS && Math.abs(m_correctionFixInS - timeCorrectionInS) > CORRECTION_ADJUST_LIMIT_IN_S) {
        m_correctionFixInS = timeCorrectionInS;
      }
    }
  }

  public static void setCorrectionFix(DTDateTime serverTime, DTDateTime dmTime, int adjustClockMethod) {
    setCorrectionFix((new DTTimeSpan(serverTime, dmTime).getTotalSeconds()), adjustClockMethod);
  }

  public static long getCorrectionFix() {

    return m_correctionFixInS;
  }

  public static boolean isEnableTimeCorrection() { return m_enableTimeCorrection; }

  public static void setEnableTimeCorrection(boolean v) { m_enableTimeCorrection = v; }

  public static boolean isUseMonotonicClock() { return m_useMonotonicClock; }

  public static void setUseMonotonicClock(boolean v, boolean diagnosticOnly) {
    if (diagnosticOnly) {
      if (m_monotonicClockDiagnosticOverride) {
        // Ignore any changes after overriding in diagnostic mode
        return;
      }
    } else {
      m_monotonicClockDiagnosticOverride = true;
    }
    if (m_useMonotonicClock != v) {
      m_adjustClockMethod = ADJUST_CLOCK_NONE;
      m_correctionFixInS = 0;
    }
    m_useMonotonicClock = v;
  }

  public static DTDateTime now() {
    return new DTDateTime();
  }

  // Provide now time to mobile application in UTC.  Not adjusted by the time correction.
  public static DTDateTime nowOnMobile() {
    long systemTimeMillis = (m_useMonotonicClock ? m_unixEpochToBootMillis + osUtils.getMonotonicCount() : osUtils.getCurrentTime());
    return new DTDateTime(new Date(systemTimeMillis), DTUtils.UTC_TIMEZONE);
  }

  // Provide now time to mobile application but in device's locale's time zone.  Not adjusted by the time correction.
  public static DTDateTime nowOnMobileLocal() {
    long systemTimeMillis = (m_useMonotonicClock ? m_unixEpochToBootMillis + osUtils.getMonotonicCount() : osUtils.getCurrentTime());
    return new DTDateTime(new Date(systemTimeMillis), null);
  }

  private long zeroMillisecondPortion(long millis) {

    return (millis/DTUtils.MILLIS_PER_SECOND)*DTUtils.MILLIS_PER_SECOND;  // Just chop off the last 3 digits.  This will become milliseconds portion zero.
  }

  // Initialize from string "Year-Month-Day Hour:Minute:Second" or from milliseconds
  public boolean fromString(String stringDateTime) {
    m_systemTimeMillis = 0;
    m_dtc = new DTComponents();

    if (AIDLStringUtils.isEmpty(stringDateTime))
      return false;

    if (stringDateTime.contains("-")) {
      int year = 0, month = 0, day = 0, hour = 0, minute = 0, second = 0;
      boolean hasDate = false;

      // String should be in format Year-Month-Day {space} Hour:Minute:Second
      try {
        String dateTime[] = AIDLStringUtils.split(stringDateTime, ' ');
        int count = dateTime.length;
        if (count > 0) {
          String dateParts[] = AIDLStringUtils.split(dateTime[0], '-');
          if (dateParts.length == 3) { // Has date part
            year = AIDLStringUtils.toInt(dateParts[0], 0);
            month = AIDLStringUtils.toInt(dateParts[1], 0);
            day = AIDLStringUtils.toInt(dateParts[2], 0);
            hasDate = true;
          }

          if (count > 1) {
            String timeParts[] = AIDLStringUtils.split(dateTime[1], ':');
            if (timeParts.length >= 2) { // Has time part
              hour = AIDLStringUtils.toInt(timeParts[0], 0);
              minute = AIDLStringUtils.toInt(timeParts[1], 0);
              if (timeParts.length >= 3) {
                second = AIDLStringUtils.toInt(timeParts[2], 0);
              }
            }
          }
        }
      } catch (NumberFormatException ne) {
        System.err.println(ne.getMessage());
      }

      setFromComponents(year, month, day, hour, minute, second);
      return hasDate;
    }

    // Try milliseconds if not a date/time
    setTime(AIDLStringUtils.toLong(stringDateTime, 0));

    return false;
  }

  public long getTime() { return m_systemTimeMillis; }

  public void setTime(long systemTime) {
    m_systemTimeMillis = zeroMillisecondPortion(systemTime);

    Calendar cal = Calendar.getInstance(TimeZone.getTimeZone(DTUtils.UTC_TIMEZONE)); // Make sure not mutable time zone
    cal.clear();
    cal.setTimeInMillis(m_systemTimeMillis);

    m_dtc = new DTComponents();
    m_dtc.year   = cal.get(Calendar.YEAR);
    m_dtc.month  = cal.get(Calendar.MONTH)+1;
    m_dtc.day    = cal.get(Calendar.DATE);
    m_dtc.hour   = cal.get(Calendar.HOUR_OF_DAY);
    m_dtc.minute = cal.get(Calendar.MINUTE);
    m_dtc.second = cal.get(Calendar.SECOND);
  }

  public long getTotalSeconds() {
    return getTime()/DTUtils.MILLIS_PER_SECOND;
  }

  public final void setFromComponents(int year, int month, int day, int hour, int minute, int second) {
    Calendar cal = Calendar.getInstance(TimeZone.getTimeZone(DTUtils.UTC_TIMEZONE)); // Make sure not mutable time zone
    cal.clear();
    cal.set(year, month-1, day, hour, minute, second);

    m_systemTimeMillis = zeroMillisecondPortion(cal.getTimeInMillis());
    setComponentsPartsOnly(year, month, day, hour, minute, second);
  }

  private void setComponentsPartsOnly(int year, int month, int day, int hour, int minute, int second) {
    if(m_dtc == null) {
      m_dtc = new DTComponents();
    }

    m_dtc.year   = year;
    m_dtc.month  = month;
    m_dtc.day    = day;
    m_dtc.hour   = hour;
    m_dtc.minute = minute;
    m_dtc.second = second;
  }

  private void setFromComponents(DTComponents dtc) {
    setFromComponents(dtc.year, dtc.month, dtc.day, dtc.hour, dtc.minute, dtc.second);
  }

  public String toUniversalString() {
    StringBuilder sb = new StringBuilder(19);
    sb.append(m_dtc.year);
    sb.append("-");

    if (m_dtc.month < 10)
      sb.append("0");
    sb.append(m_dtc.month);
    sb.append("-");

    if (m_dtc.day < 10)
      sb.append("0");
    sb.append(m_dtc.day);
    sb.append(" ");

    if (m_dtc.hour < 10)
      sb.append("0");
    sb.append(m_dtc.hour);
    sb.append(":");

    if (m_dtc.minute < 10)
      sb.append("0");
    sb.append(m_dtc.minute);
    sb.append(":");

    if (m_dtc.second < 10)
      sb.append("0");
    sb.append(m_dtc.second);

    return sb.toString();
  }

  @Override
  public String toString() {

    return toUniversalString();
  }

  public String toString(String format) {
    String dateTime = format;

    boolean amPmMode = dateTime.contains("ap");
    String amPmSuffix = "AM";

    int hour = m_dtc.hour;

    if (amPmMode)
    {
      if ( hour >= 12)
      {
        amPmSuffix = "PM";
        hour = hour - 12;
      }
      if (hour == 0)
        hour = 12;
    }

    dateTime = AIDLStringUtils.replace(dateTime, "yyyy", String.valueOf(m_dtc.year));

    String monthName = DTUtils.monthName3Char(m_dtc.month);
    dateTime = AIDLStringUtils.replace(dateTime, "MMM", "\u0000"); // the name goes in last: the letters below would change "Mar" and "May"

    dateTime = AIDLStringUtils.replace(dateTime, "MM", AIDLStringUtils.twoDigit(m_dtc.month));
    dateTime = AIDLStringUtils.replace(dateTime, "dd", AIDLStringUtils.twoDigit(m_dtc.day));
    dateTime = AIDLStringUtils.replace(dateTime, "HH", AIDLStringUtils.twoDigit(hour));
    dateTime = AIDLStringUtils.replace(dateTime, "hh", AIDLStringUtils.twoDigit(hour));
    dateTime = AIDLStringUtils.replace(dateTime, "mm", AIDLStringUtils.twoDigit(m_dtc.minute));
    dateTime = AIDLStringUtils.replace(dateTime, "ss", AIDLStringUtils.twoDigit(m_dtc.second));

    dateTime = AIDLStringUtils.replace(dateTime, "yy", AIDLStringUtils.twoDigit(m_dtc.year % 100));
    dateTime = AIDLStringUtils.replace(dateTime, "M", String.valueOf(m_dtc.month));
    dateTime = AIDLStringUtils.replace(dateTime, "d", String.valueOf(m_dtc.day));
    dateTime = AIDLStringUtils.replace(dateTime, "h", String.valueOf(hour));
    dateTime = AIDLStringUtils.replace(dateTime, "m", String.valueOf(m_dtc.minute));
    dateTime = AIDLStringUtils.replace(dateTime, "s", String.valueOf(m_dtc.second));

    if (amPmMode)
      dateTime = AIDLStringUtils.replace(dateTime, "ap", amPmSuffix);
    dateTime = AIDLStringUtils.replace(dateTime, "\u0000", monthName);

    return dateTime;
  }

  public DTComponents getComponents() {

    return m_dtc;
  }

  public int getYear()    { return m_dtc.year;   }
  public int getMonth()   { return m_dtc.month;  }
  public int getDay()     { return m_dtc.day;    }
  public int getHour()    { return m_dtc.hour;   }
  public int getMinute()  { return m_dtc.minute; }
  public int getSecond()  { return m_dtc.second; }

  public boolean isEq(DTDateTime other) {

    return (getTime() == other.getTime());
  }

  public boolean isGreater(DTDateTime other) {

    return (getTime() > other.getTime());
  }

  public boolean isGreaterEq(DTDateTime other) {

    return (getTime() >= other.getTime());
  }

  public boolean isLess(DTDateTime other) {

    return (getTime() < other.getTime());
  }

  public boolean isLessEq(DTDateTime other) {

    return (getTime() <= other.getTime());
  }

  public boolean isSameDate(DTDateTime other) {

    return ((m_dtc.day == other.getDay()) && (m_dtc.month == other.getMonth()) && (m_dtc.year == other.getYear()));
  }

  public boolean isGreaterDate(DTDateTime other) {
    DTComponents comp = other.getComponents();
    DTDateTime dt     = new DTDateTime(m_dtc.year, m_dtc.month, m_dtc.day, 0, 0, 0);
    DTDateTime dtOther = new DTDateTime(comp.year, comp.month, comp.day, 0, 0, 0);

    return dt.isGreater(dtOther);
  }

  public boolean isGreaterEqDate(DTDateTime other) {
    DTComponents comp = other.getComponents();
    DTDateTime dt = new DTDateTime(m_dtc.year, m_dtc.month, m_dtc.day, 0, 0, 0);
    DTDateTime dtOther = new DTDateTime(comp.year, comp.month, comp.day, 0, 0, 0);

    return dt.isGreaterEq(dtOther);
  }

  public boolean isLessDate(DTDateTime other) {
    DTComponents comp = other.getComponents();
    DTDateTime dt     = new DTDateTime(m_dtc.year, m_dtc.month, m_dtc.day, 0, 0, 0);
    DTDateTime dtOther = new DTDateTime(comp.year, comp.month, comp.day, 0, 0, 0);

    return dt.isLess(dtOther);
  }

  public boolean isLessEqDate(DTDateTime other) {
    DTComponents comp = other.getComponents();
    DTDateTime dt = new DTDateTime(m_dtc.year, m_dtc.month, m_dtc.day, 0, 0, 0);
    DTDateTime dtOther = new DTDateTime(comp.year, comp.month, comp.day, 0, 0, 0);

    return dt.isLessEq(dtOther);
  }

  public DTDateTime getPreviousDay() {

    return getDateOffsetByDays(-1);
  }

  public DTDateTime getNextDay() {

    return getDateOffsetByDays(1);
  }

  public int getDiffInDays(DTDateTime other) {
    return (int) (getDiff(other, DTUtils.MILLIS_PER_DAY));
  }

  public int getDiffInMinutes(DTDateTime other) {
    return (int) (getDiff(other, DTUtils.MILLIS_PER_MINUTE));
  }

  public int getDiffInSeconds (DTDateTime other) {
    return (int) (getDiff(other, DTUtils.MILLIS_PER_SECOND));
  }

  public int getDiffInHours (DTDateTime other) {
    return (int) (getDiff(other, DTUtils.MILLIS_PER_HOUR));
  }

  private long getDiff(DTDateTime other, long divisor) {
    long diffMs = (getTime() - other.getTime());
    return diffMs / divisor;
  }

  public DTDateTime getDayStart() {

    return new DTDateTime(getYear(), getMonth(), getDay(), 0, 0, 0);
  }

  // For this time, get it at nearest starting date
  public DTDateTime getDayStart(int startHour) {
    DTDateTime dayStart = new DTDateTime(getYear(), getMonth(), getDay(), startHour, 0, 0);

    if (dayStart.isGreater(this)) {
      dayStart = dayStart.getPreviousDay();
    }
    return dayStart;
  }

  public DTDateTime getDayEnd() {

    return new DTDateTime(getYear(), getMonth(), getDay(), 23, 59, 59);
  }

  public DTDateTime getDateOffsetByDays(long days) {
      long longDays = days * DTUtils.MILLIS_PER_DAY;
      long currentSystemTime = getTime();
      long calculatedTime = currentSystemTime + longDays;

      return new DTDateTime(calculatedTime);
  }

  public DTDateTime getDateOffsetByHours(long hours) {

      long longHours = hours * DTUtils.MILLIS_PER_HOUR;
      long currentSystemTime = getTime();
      long calculatedTime = currentSystemTime + longHours;

      return new DTDateTime(calculatedTime);
  }

  public DTDateTime getDateOffsetByMinutes(long minutes) {
      long longMins = minutes * DTUtils.MILLIS_PER_MINUTE;
      long currentSystemTime = getTime();
      long calculatedTime = currentSystemTime + longMins;

      return new DTDateTime(calculatedTime);
  }

  public DTDateTime getDateOffsetBySeconds(long seconds) {
      long longSecs = seconds * DTUtils.MILLIS_PER_SECOND;
      long currentSystemTime = getTime();
      long calculatedTime = currentSystemTime + longSecs;

      return new DTDateTime(calculatedTime);
  }

  public DTDateTime getDateOffsetByTimeSpan(DTTimeSpan timeSpan) {

    long span =  timeSpan.getTime();
    long currentSystemTime = getTime();
    long calculatedTime = currentSystemTime + span;

    return new DTDateTime(calculatedTime);
  }

  public boolean isLeapYear() {

    return DTUtils.isLeapYear(getYear());
  }

  public DTDateTime trimSeconds() {
    m_dtc.second = 0;

    setFromComponents(m_dtc);
    return this;
  }

  public boolean isEmpty() {
    return m_dtc == null
      || (m_dtc.year == 0
      && m_dtc.month == 0
      && m_dtc.day == 0
      && m_dtc.hour == 0
      && m_dtc.minute == 0
      && m_dtc.second == 0);
  }

  @Override
  public int compareTo(DTDateTime dt) {
    long diff = getTime() - dt.getTime();

    if (diff < 0) {
      return -1;
    }
    else if (diff > 0) {
      return 1;
    }

    return 0;
  }


  public boolean isBetweenPeriod(DTDateTime currentWarningTime, DTDateTime previousWarningTime) {
    if (currentWarningTime != null && previousWarningTime==null)
    {
      return this.isGreaterEq(currentWarningTime);
    }
    else if (currentWarningTime != null && this.isGreaterEq(currentWarningTime) && this.isLessEq(previousWarningTime))
    {
      return true;
    }
    return false;
  }
}
