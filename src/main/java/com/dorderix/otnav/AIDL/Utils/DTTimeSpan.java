/*
 * Holds a signed duration in milliseconds, built from a raw count, from hours, minutes and
 * seconds, or as the difference of two DTDateTime values, and reports it in whole units by
 * truncating division.
 */
package com.dorderix.otnav.AIDL.Utils;

public class DTTimeSpan {
  final long m_millis;

  public DTTimeSpan() {
    m_millis = 0;
  }

  public DTTimeSpan(long millis) {
    m_millis = millis;
  }

  public DTTimeSpan(int hours, int mins, int secs) {
    this((hours * DTUtils.MILLIS_PER_HOUR) + (mins * DTUtils.MILLIS_PER_MINUTE) + (secs * DTUtils.MILLIS_PER_SECOND));
  }

  public DTTimeSpan(DTDateTime dtToday, DTDateTime dtDate) {
    // A null on either side gives a zero span instead of throwing.
    if (dtToday==null || dtDate==null) {
      m_millis = 0;
    } else {
      m_millis = dtToday.getTime() - dtDate.getTime();
    }
  }

  public DTTimeSpan(DTDateTime dtDate) {
    // Measures from the current, time-corrected DTDateTime.
    this(new DTDateTime(), dtDate);
  }

  @Override
  public String toString() {
    return "" + getTotalMinutes();
  }

  public long getTime() {

    return m_millis;
  }

  public long getTotalSeconds() {

    return m_millis / DTUtils.MILLIS_PER_SECOND;
  }

  public long getTotalMinutes() {

    return m_millis / DTUtils.MILLIS_PER_MINUTE;
  }

  public long getRoundedMinutes() {
    // Adding 30 seconds before dividing rounds non-negative spans to the nearest minute: 89 s
    // gives 119/60 = 1, 90 s gives 2.
    return (getTotalSeconds() + 30L) / DTUtils.SECONDS_PER_MINUTE;
  }

  public long getTotalHours() {

    return m_millis / DTUtils.MILLIS_PER_HOUR;
  }

  public long getTotalDays() {

    return m_millis / DTUtils.MILLIS_PER_DAY;
  }
}
