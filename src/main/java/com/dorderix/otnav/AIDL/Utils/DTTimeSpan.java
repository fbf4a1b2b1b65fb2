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
    this((hours * 3600000L) + (mins * 60000L) + (secs * 1000L));
  }

  public DTTimeSpan(DTDateTime dtToday, DTDateTime dtDate) {
    if (dtToday==null || dtDate==null) {
      m_millis = 0;
    } else {
      m_millis = dtToday.getTime() - dtDate.getTime();
    }
  }

  public DTTimeSpan(DTDateTime dtDate) {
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

    return m_millis / 1000L;
  }

  public long getTotalMinutes() {

    return m_millis / 60000L;
  }

  public long getRoundedMinutes() {
    return (getTotalSeconds() + 30L) / 60L;
  }

  public long getTotalHours() {

    return m_millis / 3600000L;
  }

  public long getTotalDays() {

    return m_millis / 86400000L;
  }
}
