package com.dorderix.otnav.AIDL.Utils;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Static date and time helpers, plus one process-wide offset table used to convert between packet
 * time and local time.
 */
public class DTUtils {
    public static final long MILLIS_PER_SECOND = 1000;
    public static final long MILLIS_PER_MINUTE = 60 * MILLIS_PER_SECOND;
    public static final long MILLIS_PER_HOUR = 60 * MILLIS_PER_MINUTE;
    /**
     * MILLIS_PER_DAY is 86,400,000. These constants are long, so an int multiplied by them is
     * widened before the product is formed.
     */
    public static final long MILLIS_PER_DAY = 24 * MILLIS_PER_HOUR;

    public static final int SECONDS_PER_MINUTE = 60;
    public static final int SECONDS_PER_HOUR = SECONDS_PER_MINUTE * 60;
    public static final int SECONDS_PER_DAY = SECONDS_PER_HOUR * 24;

    public static final int MINUTES_PER_HOUR = 60;
    public static final int MINUTES_PER_DAY = 24 * MINUTES_PER_HOUR;

    public static final int HOURS_PER_DAY                 = 24;
    /**
     * These are 25 and 23 hours, for days on which the clock shifts by one hour.
     */
    public static final int HOURS_PER_DAY_FROM_DST_SWITCH = HOURS_PER_DAY + 1;
    public static final int HOURS_PER_DAY_TO_DST_SWITCH   = HOURS_PER_DAY - 1;

    public static final String UTC_TIMEZONE = "UTC";
    
    /**
     * Only setTimeOffsets assigns this, and it always builds a whole new TimeOffsets. A reader
     * therefore sees one set of four values, never a mix.
     */
    private static TimeOffsets m_timeOffsets;
    
    private static final int index = 1;

    private static final long lastTimeGap = 0;
    
    private DTUtils() {}


    //------------------------------ TIME ZONE OFFSETS ------------------------------------
    
    static
    {
    	// calculate dummy time offsets to initialize with
    	DTDateTime dt = DTDateTime.now().getDateOffsetByDays(-30);
    	
    	// Both DST bounds are the same instant and both offsets are zero. Until real offsets are
    	// set, every time falls outside the window, so toLocal and fromLocal return their input
    	// unchanged.
    	setTimeOffsets(0, dt, 0, dt);
    }


    /**
     * Months are 1 to 12. Any other value, including 0, yields "???".
     */
    public static String monthName3Char(int month) {

        switch (month)
        {
            case 1:		return "Jan";
            case 2:		return "Feb";
            case 3:		return "Mar";
            case 4:		return "Apr";
            case 5:		return "May";
            case 6:		return "Jun";
            case 7:		return "Jul";
            case 8:		return "Aug";
            case 9:		return "Sep";
            case 10:	return "Oct";
            case 11:	return "Nov";
            case 12:	return "Dec";
            default:	return "???";
        }
    }


    /**
     * Offsets are in minutes. The bounds are instants on the packet-time scale, compared as is in
     * toLocal.
     */
    public static void setTimeOffsets(int stdOffset, DTDateTime startOfDst, int dstOffset, DTDateTime endOfDst){
        m_timeOffsets = new TimeOffsets(stdOffset, startOfDst, dstOffset, endOfDst);
    } 
    
	public static TimeOffsets getTimeOffsets()
	{
		return m_timeOffsets;
	}
    
    /**
     * A null input is replaced by a new DTDateTime() before converting. Example: with stdOffset
     * -300 and dstOffset -240, a time inside the window gets -14,400,000 ms added.
     */
    public static DTDateTime toLocal(DTDateTime packetTime) {

        //only apply DST adjustments if time is within DST bounds else just adjust for standard offset
        if (packetTime == null)
        {
            packetTime = new DTDateTime();
        }

        // The window is half-open. startOfDst itself takes the DST offset, and endOfDst itself
        // takes the standard one.
        long msecAdjust = (packetTime.isLess(m_timeOffsets.getStartOfDst()) || packetTime.isGreaterEq(m_timeOffsets.getEndOfDst())) ?
                m_timeOffsets.getStdOffset() * MILLIS_PER_MINUTE : m_timeOffsets.getDstOffset() * MILLIS_PER_MINUTE;

        return new DTDateTime(packetTime.getTime() + msecAdjust);
    }
    
    /**
     * Defaults isDST to true, so a local time in the repeated hour after DST ends is read as
     * daylight time.
     */
    public static DTDateTime fromLocal(DTDateTime localTime) {
        return fromLocal(localTime, true);
    }

    public static DTDateTime fromLocal(DTDateTime localTime, boolean isDST) {

        if (localTime == null)
        {
            localTime = new DTDateTime();
        }
        //determine if the local time (which was entered by the user in the current timezone)
        //falls inside the DST window. If so, we need to take up the daylight savings offset.

        //dst window is already pre-adjusted for the standard offset for display purposes.
        //need to get back to GMT by subtracting the std offset (and inverse for DST),
        //but we want to use the start and end boundaries unadjusted from the DST offset.

        DTDateTime dstStart  = new DTDateTime(m_timeOffsets.getStartOfDst().getTime() + m_timeOffsets.getStdOffset() * MILLIS_PER_MINUTE);
        // dstEndStd and dstEnd bound the local hour that occurs twice when DST ends. Only inside
        // it does isDST choose the offset.
        DTDateTime dstEndStd = new DTDateTime(m_timeOffsets.getEndOfDst().getTime()   + m_timeOffsets.getStdOffset() * MILLIS_PER_MINUTE);
        DTDateTime dstEnd    = new DTDateTime(m_timeOffsets.getEndOfDst().getTime() + m_timeOffsets.getDstOffset() * MILLIS_PER_MINUTE);

        // Example: end 06:00 UTC, std -300, dst -240 give dstEndStd 01:00 and dstEnd 02:00. Local
        // 01:30 maps to 05:30 UTC with isDST true, or 06:30 with false.
        long msecAdjust = (localTime.isLess(dstStart) || localTime.isGreaterEq(dstEnd) || (localTime.isGreaterEq(dstEndStd) && isDST == false)) ?
                -m_timeOffsets.getStdOffset() * MILLIS_PER_MINUTE : -m_timeOffsets.getDstOffset() * MILLIS_PER_MINUTE;

        DTDateTime gmTime = new DTDateTime(localTime.getTime() + msecAdjust);

        return gmTime;
    }

    
    //------------------------------ DATE AND TIME ------------------------------------

	public static long millisecondsOfYear(int year)
	{
		// February plus the other eleven months (337 days) gives 365 or 366 days. 366 days is
		// 31,622,400,000 ms, which needs long.
		long totalMillis = isLeapYear(year) ? 29 : 28;
		
		totalMillis += 31+31+30+31+30+31+31+30+31+30+31;
		
		totalMillis *= MILLIS_PER_DAY;
		
		return totalMillis;
	}

    public static long millisecondsOfDay(int hour, int minute, int second) {

        // hour is promoted to long here, so large hour values do not overflow int.
        long totalMillis = hour*MILLIS_PER_HOUR;
        totalMillis += minute*MILLIS_PER_MINUTE;
        totalMillis += second*MILLIS_PER_SECOND;

        return totalMillis;
    }

	/**
	 * A month outside 1 to 12 matches no case and yields 0.
	 */
	public static long millisecondsOfMonth(int year, int month)
	{
		long monthMillis = 0;
		
		switch (month)
		{
			case 2:
				monthMillis = isLeapYear(year) ? 29 : 28; 
				break;
			case 1:
			case 3:
			case 5:
			case 7:
			case 8:
			case 10:
			case 12:
				monthMillis = 31;
				break;
			case 4:
			case 6:
			case 9:
			case 11:
				monthMillis = 30;
				break;
		}
		
		// Until this line monthMillis holds a day count, not milliseconds.
		monthMillis *= MILLIS_PER_DAY;
		
		return monthMillis;
	}
	
	// months and days are not ZERO based, but 1 based like most date/time components
	public static long millisecondsTillDate(int year, int month, int day)
	{
		// This is the offset from January 1 00:00 of the year. Example: (2024, 3, 1) is 60 days,
		// or 5,184,000,000 ms. Month 1 with day 1 gives 0.
		long totalMillis = 0;
		
		// compute milliseconds up to the month being computed
		for(int ix = 1; ix < month; ix++)
			totalMillis+=millisecondsOfMonth(year, ix);
		
		// add milliseconds up to the day being computed
		totalMillis += MILLIS_PER_DAY * (day-1);
		
		return totalMillis;
		
	}

	/*	LEAP YEARS
		  Leap years Every year divisible by 4 is a leap year
		  But every year divisible by 100 is NOT a leap year
		  Unless the year is also divisible by 400, then it is still a leap year
	*/
    public static boolean isLeapYear(int year) {

        // The checks must run in this order: 2000 is a leap year, 1900 is not.
        if (year%400 == 0)
            return true;
        else if (year%100 == 0)
            return false;
        else
            return year%4 == 0;
    }
	

	/**
	 * Find the number of minutes between two timestamps that fall within one 
	 * day, given a minimum time and maximum time.  If the difference between
	 * the minimum and maximum time doesn't intersect with the target day, 0
	 * minutes will be returned.  If the minimum and maximum time partially
	 * intersect with the target day, the portion of the difference between them
	 * inside the day will be returned.
	 * @param minimumTime
	 * @param maximumTime
	 * @param targetDay
	 * @return The number of minutes between the minimum and maximum time that
	 * fall inside the target day.
	 */
	public static int extractDailyMinutes(DTDateTime minimumTime, DTDateTime maximumTime, DTDateTime targetDay) {
        // targetDay is taken as the start of the day, and the range is clipped to [targetDay,
        // nextDay). Comparisons are strict, so a range ending exactly at targetDay gives 0.
        // Example: 23:00 the day before to 01:30 gives 90.
        int minutes = 0;
        if (targetDay != null && minimumTime != null && maximumTime != null) {
            DTDateTime nextDay = targetDay.getNextDay();
            if (maximumTime.isGreater(targetDay) && minimumTime.isLess(nextDay)) {
                if (minimumTime.isLess(targetDay)) {
                    minimumTime = targetDay;
                }
                if (maximumTime.isGreater(nextDay)) {
                    maximumTime = nextDay;
                }
                DTTimeSpan difference = new DTTimeSpan(maximumTime, minimumTime);

                minutes = (int)difference.getRoundedMinutes();
            }
        }

        return minutes;
    }

	
	public static int extractDailySeconds(DTDateTime minimumTime, DTDateTime maximumTime, DTDateTime targetDay) {
		// Same clipping as extractDailyMinutes, but the count is in whole seconds instead of
		// rounded minutes.
		int seconds = 0;
		if (targetDay != null && minimumTime != null && maximumTime != null) {
			DTDateTime nextDay = targetDay.getNextDay();
			if (maximumTime.isGreater(targetDay) && minimumTime.isLess(nextDay)) {
				if (minimumTime.isLess(targetDay)) {
					minimumTime = targetDay;
				}
				if (maximumTime.isGreater(nextDay)) {
					maximumTime = nextDay;
				}
				DTTimeSpan difference = new DTTimeSpan(maximumTime, minimumTime);
				seconds = (int)difference.getTotalSeconds();
			}
		}

		return seconds;
	}
	
	public static String cal2Str( Calendar t){
		// The month is shifted from Calendar's 0-based value. Fields are not zero-padded, e.g.
		// "2024-3-5 9:7:3".
		final StringBuilder builder= new StringBuilder();
		if(t != null){
			builder.append(t.get(Calendar.YEAR));
			builder.append("-");
			builder.append(t.get(Calendar.MONTH)+1);
			builder.append("-");
			builder.append(t.get(Calendar.DAY_OF_MONTH));
			builder.append(" ");
			builder.append(t.get(Calendar.HOUR_OF_DAY));
			builder.append(":");
			builder.append(t.get(Calendar.MINUTE));
			builder.append(":");
			builder.append(t.get(Calendar.SECOND));
		}else{
			builder.append("null");
		}
		return builder.toString();
	}
	

	/**
	 * Parse a datetime-compact-string, accept these formats:
	 * 	14 chars  =>  YYYYMMDDHHmmss
	 *  12 chars  =>  YYMMDDHHmmss 
	 * @param s
	 * @return
	 */
	public static DTDateTime fromDTCompactString(String s){
		// Separators are stripped first, so "2024-03-05 09:07:03" and "20240305T090703" both
		// reduce to 14 digits.
		String t = AIDLStringUtils.replace(s, " ", "");
		t = AIDLStringUtils.replace(t, "-", "");
		t = AIDLStringUtils.replace(t, ":", "");
		t = AIDLStringUtils.replace(t, "/", "");
		t = AIDLStringUtils.replace(t, "T", "");
		
		if( t.length() == 12){
			// The 12-digit form is always placed in the years 2000 to 2099.
			t = "20" + t;
		}
		
		if( t.length() == 14){
			// Rebuilds "yyyy-MM-dd HH:mm:ss" without checking the digits. Any length other than 12
			// or 14 returns null.
			final StringBuilder builder = new StringBuilder();
			builder.append(t.substring(0, 4));
			builder.append("-");
			builder.append(t.substring(4, 6));
			builder.append("-");
			builder.append(t.substring(6, 8));
			builder.append(" ");
			builder.append(t.substring(8, 10));
			builder.append(":");
			builder.append(t.substring(10, 12));
			builder.append(":");
			builder.append(t.substring(12, 14));
			System.out.println(s + " => " + builder);
			return new DTDateTime(builder.toString());
		}else{
			return null;
		}
	}

	/**
	 * Looks up the value following the start token (up to ';') and parses it
	 * as a {@link DTDateTime}, returning the default value when there is no
	 * parsable value.
	 * @param strBuffer String buffer to search.
	 * @param startToken Start token for the value (the assignment operator '=' is appended if missing)
	 * @param defaultValue Value returned when nothing can be parsed.
	 * @return 
	 */
	public static DTDateTime getParseValue(String strBuffer, String startToken, DTDateTime defaultValue)
	{
		String startTokenExt;
		
		if (!startToken.endsWith("="))
		{
			startTokenExt = startToken + "=";
		}
		else
			startTokenExt = startToken;
		
		// Prefixing ';' to both the buffer and the token lets the first field be found the same
		// way as later ones.
		String value = AIDLStringUtils.getValueStartingWith(";" + strBuffer, ";" + startTokenExt, ";", "");
		
		if(AIDLStringUtils.hasContent(value)){
			final DTDateTime dt = new DTDateTime();
			if(dt.fromString(value)){
				return dt;
			}
		}
		return defaultValue;
	}
	

	public static DTDateTime toDateTime( String right, DTDateTime defaultValue)
	{
		// Any exception thrown while parsing also yields defaultValue.
		try {
			final DTDateTime dx = new DTDateTime();
			if( dx.fromString(right) ){
				return dx;
			}else{
				return defaultValue;
			}
		}catch (Exception ex){
			return defaultValue;
		}
	}

	public static int getSecondsLeft( final DTDateTime startTime, final int timeout ){
		// timeout is in seconds, and elapsed milliseconds are truncated to whole seconds. Example:
		// timeout 30 with 12,500 ms elapsed gives 18. The result goes negative once the timeout
		// has passed.
		return (int)( timeout - ( (new DTDateTime()).getTime() - startTime.getTime() )/MILLIS_PER_SECOND );
	}

	public static int getRoundedMinutes(int iSeconds) {
		// A remainder of 30 s or more rounds up: 89 gives 1, 90 gives 2.
		int iMinutes = iSeconds / SECONDS_PER_MINUTE;
		if (iSeconds % SECONDS_PER_MINUTE >= 30)
			iMinutes += 1;
		return iMinutes;
	}

	public static int getTruncatedMinutes(int iSeconds) {
		return iSeconds / SECONDS_PER_MINUTE;
	}

	public static int getCeilingMinutes(int iSeconds) {
		// Examples: 0 gives 0, 60 gives 1, 61 gives 2.
		return (iSeconds + 59) / SECONDS_PER_MINUTE;
	}





	/**
	 * Returns true if the provided DTDateTime has NOT BEEN SET TO A VALID VALUE!  This is
	 * useful in determining whether a datetime field in a data object actually
	 * has a valid value.
	 * 
	 * @param dt The DTDateTime.
	 * @return true if the provided DTDateTime has NOT BEEN SET TO A VALID VALUE, false otherwise.
	 */
	public static boolean isEmptyTime(DTDateTime dt) {
		boolean isEmptyTime = false;            
		// The epoch instant itself (time 0) also counts as empty.
		if (dt == null || dt.getTime() == 0) {
			isEmptyTime = true;            
		}            
		return isEmptyTime;        
	}
	
	
	/**
	 * Takes a Date value in string format, and converts to a DTDateTime.
	 * @param value - Date in string format.
	 * @param format - format of the string i.e. "yyyy-MM-dd HH:mm:ss".
	 * @return DTDateTime format of the value 
	 */
	public static DTDateTime getDTDateTime(String value, String format)
	{
		// The value is read as UTC. An empty value or a ParseException gives new DTDateTime()
		// rather than null. A new formatter is built per call because SimpleDateFormat is not
		// thread-safe. An invalid pattern throws IllegalArgumentException, which is not caught
		// here.
		SimpleDateFormat sdf;
		DTDateTime dateTime = null;
		
		try
		{
			if (!AIDLStringUtils.isEmpty(value))
			{
				sdf = new SimpleDateFormat(format, Locale.getDefault());
				sdf.setTimeZone(TimeZone.getTimeZone(UTC_TIMEZONE));
				Date date = sdf.parse(value);
				
				if (date != null)
				{
					dateTime = new DTDateTime(date.getTime());
				}
			}
			else
			{
				dateTime = new DTDateTime();
			}
		}
		catch (ParseException e)
		{
			dateTime = new DTDateTime();
		}
		
		return dateTime;
	}/*end getDTDateTime(String value, String format)*/
	
	
	
}
