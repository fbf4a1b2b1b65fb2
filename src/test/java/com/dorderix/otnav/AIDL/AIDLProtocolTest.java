/*
 * Checks the request strings, the key=value parsing helpers and the date, time-span and
 * clock-correction helpers. A @Before step hands DTDateTime a clock fixed just after NOW. Several
 * asserts depend on that clock, so it must be installed before any of them run. The parsing
 * asserts show the rules: keys match whole, case is ignored, spaces around values are trimmed, and
 * a missing, empty or unparsable value gives the default.
 */
package com.dorderix.otnav.AIDL;

import com.dorderix.otnav.AIDL.Utils.DTDateTime;
import com.dorderix.otnav.AIDL.Utils.DTTimeSpan;
import com.dorderix.otnav.AIDL.Utils.DTUtils;
import com.dorderix.otnav.AIDL.Utils.IOsUtils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Field;
import java.util.Date;

import static com.dorderix.otnav.AIDL.Utils.AIDLStringUtils.*;
import static org.junit.Assert.*;

/** Job 21: the XRS protocol and date helpers. */
@RunWith(RobolectricTestRunner.class)
public class AIDLProtocolTest {

    private static final long NOW = 1709215509000L; // 2024-02-29 14:05:09 UTC

    /**
     * This runs before every test, so DTDateTime.now() always sees NOW + 999 ms. The asserts
     * expect plain NOW, which shows that the helpers drop the extra milliseconds.
     */
    @Before
    public void clock() {
        DTDateTime.init(new IOsUtils() { // the host's clock, which the helpers' user hands over
            public long getCurrentTime() { return NOW + 999; }
            public long getPerformanceCounter() { return 0; }
            public long getMonotonicCount() { return 0; }
        });
    }

    @Test
    public void commandsAndDatesFormatAndParse() throws Exception {
        // The request string lives in a private field, so reflection reads it instead of going
        // through a public accessor.
        Field command = AIDLRequest.class.getDeclaredField("command");
        command.setAccessible(true);
        String login = (String) command.get(new AIDLRequestList().getRequest(4));
        assertEquals("cmd=login;did=driver01;pwd=12345678;vehicle=OtabbVehicleName;version=2.0", login);
        assertEquals("cmd=ping;version=2.0", command.get(new AIDLRequestList().getRequest(0)));
        assertEquals("OtabbVehicleName", getParseValue(login, "vehicle", ""));
        assertEquals(2.0f, getParseValue(login, "version", 0f), 0f);
        assertTrue(AIDLRequestList.shouldActivateThisApp(login));
        // The cast on null chooses the DTDateTime overload of getParseValue, so the value comes
        // back as a parsed date rather than as text.
        DTDateTime time = getParseValue("cmd=x;time=2024-03-05 07:08:09;v=1", "time", (DTDateTime) null);
        assertEquals("2024-03-05 07:08:09", time.toString());
        assertEquals("Mar 5, 2024 07:08:09 AM", time.toString("MMM d, yyyy hh:mm:ss ap"));
    }

    @Test
    public void commandRulesAndValueParsing() {
        // "CMD= ViewLog " still activates the app. The key is matched without regard to case, and
        // spaces around the value are trimmed.
        assertTrue(AIDLRequestList.shouldActivateThisApp("CMD= ViewLog ;version=2.0"));
        assertFalse(AIDLRequestList.shouldActivateThisApp("cmd=hosstatus;version=2.0"));
        assertFalse(AIDLRequestList.shouldActivateThisApp("version=2.0"));
        assertEquals(5, getParseValue("did=7;id=5", "id", 0));
        assertEquals(3, getParseValue("id=x", "id", 3));
        // The key may be passed with its trailing '='. "b=" finds 22 exactly as "b" would.
        assertEquals(22L, getParseValue("a=1;b=22", "b=", 0L));
        assertEquals("def", getParseValue("a=;b=1", "a", "def"));
        // "yes" and "5" read as true. "?" is not a boolean, so the default true is returned.
        assertTrue(getParseValue("a=yes", "a", false) && getParseValue("a=5", "a", false) && getParseValue("a=?", "a", true));
        assertFalse(getParseValue("a=No", "a", true) || getParseValue("a=-1", "a", false));
        assertEquals(7L, getParseValue("tripid=9;id=7", "id", 0L)); // a key that ends an earlier key
        assertEquals("D", getParseValue("substatus=ON;status=D", "status", ""));
        assertFalse(getParseValue("autologin=1;login=0", "login", true));
        // The split keeps empty fields, including a trailing one, so "a;;b;" gives four parts. A
        // null input gives a single empty string.
        assertArrayEquals(new String[] {"a", "", "b", ""}, split("a;;b;", ';'));
        assertArrayEquals(new String[] {""}, split(null, ';'));
        assertEquals("abc", replace("a-b-c", "-", ""));
    }

    @Test
    public void dateRules() {
        DTDateTime date = new DTDateTime();
        assertTrue(date.fromString("2024-03-01") && date.toString().equals("2024-03-01 00:00:00"));
        // A plain millisecond count is rejected with false, but the time is still set, cut to
        // whole seconds (…123 becomes …000).
        assertFalse(date.fromString("1700000000123"));
        assertEquals(1700000000000L, date.getTime());
        assertFalse(date.fromString("") || date.getTime() != 0);
        assertEquals("May 1 12:30 AM", new DTDateTime(2024, 5, 1, 0, 30, 0).toString("MMM d h:mm ap"));
        assertEquals("2024-02-29 23:00:00", new DTDateTime(2024, 2, 28, 23, 0, 0).getNextDay().toString());
        // With a day that starts at hour 6, the time 05:00 still belongs to the previous day, so
        // the day start is the previous day at 06:00.
        assertEquals("2024-02-28 06:00:00", new DTDateTime(2024, 2, 29, 5, 0, 0).getDayStart(6).toString());
        DTDateTime chicago = new DTDateTime(new Date(NOW), "America/Chicago");
        assertEquals("2024-02-29 08:05:09", chicago.toString());
        assertEquals(chicago.getTime(), new DTDateTime(chicago).getTime()); // a copy keeps the time
        assertTrue(DTUtils.isLeapYear(2000) && DTUtils.isLeapYear(2024) && !DTUtils.isLeapYear(1900) && !DTUtils.isLeapYear(2023));
        // The compact form is yyMMdd'T'HH:mm:ss read as UTC. It gives exactly NOW; a
        // four-character input gives null.
        assertEquals(NOW, DTUtils.fromDTCompactString("240229T14:05:09").getTime());
        assertNull(DTUtils.fromDTCompactString("2024"));
        // An unparsable string falls back to the current time, which is the fixed clock with its
        // 999 ms dropped.
        assertEquals(NOW, DTUtils.getDTDateTime("bad", "yyyy-MM-dd HH:mm").getTime());
        // Only the part of the 22:00–01:00 span after the 00:00 day start counts: 00:00 to 01:00,
        // which is 60 minutes.
        assertEquals(60, DTUtils.extractDailyMinutes(new DTDateTime(2024, 2, 28, 22, 0, 0), new DTDateTime(2024, 2, 29, 1, 0, 0),
                new DTDateTime(2024, 2, 29, 0, 0, 0)));
        // Seconds are rounded to the nearest minute: 1 h 2 m 29 s gives 62, and 1 h 2 m 30 s gives
        // 63.
        assertEquals(62, new DTTimeSpan(1, 2, 29).getRoundedMinutes());
        assertEquals(63, new DTTimeSpan(1, 2, 30).getRoundedMinutes());
        // A 10 s gap between the first (server) time and the second time leaves now() unchanged. A
        // 60 s gap moves now() forward by the full 60 s.
        DTDateTime.setCorrectionFix(new DTDateTime(NOW + 10000), new DTDateTime(NOW), DTDateTime.ADJUST_CLOCK_SERVER);
        assertEquals(NOW, DTDateTime.now().getTime());
        DTDateTime.setCorrectionFix(new DTDateTime(NOW + 60000), new DTDateTime(NOW), DTDateTime.ADJUST_CLOCK_SERVER);
        assertEquals(NOW + 60000, DTDateTime.now().getTime());
        // A time between the two switch instants gets the second offset (−300 min, so 12:00
        // becomes 07:00). A time before the first instant gets −360 min (12:00 becomes 06:00).
        DTUtils.setTimeOffsets(-360, new DTDateTime(2024, 3, 10, 8, 0, 0), -300, new DTDateTime(2024, 11, 3, 7, 0, 0));
        assertEquals("2024-07-01 07:00:00", DTUtils.toLocal(new DTDateTime(2024, 7, 1, 12, 0, 0)).toString());
        assertEquals("2024-01-01 06:00:00", DTUtils.toLocal(new DTDateTime(2024, 1, 1, 12, 0, 0)).toString());
    }
}
