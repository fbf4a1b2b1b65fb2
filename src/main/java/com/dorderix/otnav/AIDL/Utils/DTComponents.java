package com.dorderix.otnav.AIDL.Utils;

import java.io.Serializable;

// Date and time parts of a DTDateTime.
public class DTComponents implements Serializable {
  private static final long serialVersionUID = 100120110;

  public int year;
  public int month;
  public int day;
  public int hour;
  public int minute;
  public int second;
}
