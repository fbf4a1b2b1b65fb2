/*
 * Provides static, stateless string helpers that accept null: number and boolean conversions that
 * fall back to a caller's default, a literal replace, a split on one character, substring helpers
 * and a "key=value;" parser. Each getParseValue overload adds "=" to the key and ";" in front of
 * both key and text, hands them to getValueStartingWith to cut out the text up to the next ";",
 * and then converts that text with the matching to* helper. A missing key or an empty value always
 * gives the default.
 */
package com.dorderix.otnav.AIDL.Utils;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class AIDLStringUtils {

    public static String empty () {
        return ( "" );
    }

    /**
     * Both null and zero length count as empty, but whitespace such as " " does not.
     */
    public static boolean isEmpty (String str) {
        return ((str == null) || str.isEmpty());
    }

    public static boolean hasContent(String str) {
        return ! isEmpty(str);
    }

    /**
     * Returns the default for null, empty or unparsable text, such as "12a", " 5" or "3000000000",
     * which overflows an int; a sign prefix such as "-7" or "+7" is accepted.
     */
    public static int toInt(String str, int iDefValue)  {
        int nRetVal;

        if (AIDLStringUtils.isEmpty(str))
            nRetVal = iDefValue;
        else {
            try
            {
                nRetVal = Integer.parseInt(str);
            } catch (NumberFormatException e) {
                nRetVal = iDefValue;
            }
        }

        return(nRetVal);
    }

    /**
     * Follows the same rules as toInt but with the long range, so "3000000000" parses here.
     */
    public static long toLong(String str, long lDefValue) {
        long lRetVal;

        if (AIDLStringUtils.isEmpty(str))
            lRetVal = lDefValue;
        else {
            try {
                lRetVal = Long.parseLong(str);
            } catch (NumberFormatException e) {
                lRetVal = lDefValue;
            }
        }

        return(lRetVal);
    }

    /**
     * Parses as an int and then narrows, so values outside -128..127 wrap: "200" gives -56 and
     * "300" gives 44.
     */
    public static byte toByte (String str, byte bDefValue)
    {
        int iValue = toInt(str, bDefValue);
        return (byte) iValue;
    }

    /**
     * Float.parseFloat trims surrounding whitespace and accepts forms such as "1e3", "NaN" and
     * "Infinity"; anything else gives the default.
     */
    public static float toFloat(String str, float fDefValue) {
        float fRetVal;

        if (AIDLStringUtils.isEmpty(str))
            fRetVal = fDefValue;
        else {
            try {
                fRetVal = Float.parseFloat(str);
            } catch (NumberFormatException e) {
                fRetVal = fDefValue;
            }
        }

        return(fRetVal);
    }


    /**
     * Checks in order: the exact "1" or "0", then any positive integer as true (for example "5"),
     * then the words TRUE, YES or OK as true and FALSE or NO as false, in any case; everything
     * else gives the default. For example "-1" is not above 0 and matches no word, so the default
     * is returned.
     */
    public static boolean toBoolean (String str, boolean bDefValue) {
        boolean bRetVal;

        if (AIDLStringUtils.isEmpty(str))
            bRetVal = bDefValue;
        else {
            switch (str) {
                case "1":
                    bRetVal = true;
                    break;

                case "0":
                    bRetVal = false;
                    break;

                default:
                    if (toInt(str, 0) > 0 )
                        bRetVal = true;
                    else {
                        // Locale.ROOT makes the uppercasing independent of the device's default
                        // locale.
                        str = str.toUpperCase(Locale.ROOT);
                        switch (str) {
                            case "TRUE":
                            case "YES":
                            case "OK":
                                bRetVal = true;
                                break;

                            case "FALSE":
                            case "NO":
                                bRetVal = false;
                                break;

                            default: bRetVal = bDefValue;
                                break;
                        }
                    }
            } // switch
        } // if else

        return(bRetVal);
    }

    /**
     * Replaces every non-overlapping match from left to right; for example ("aaa","aa","b") gives
     * "ba". If any argument is null or the search string is empty, the source comes back
     * unchanged, and an empty search would otherwise match forever.
     */
    public static String replace(String szSource, String szSearch, String szReplace) {
        String szRetVal = "";
        String szTempSource;
        int iPos;
        StringBuilder szTempRetVal;

        szRetVal = szSource;

        if ((szSource != null) && (szSearch != null) && (!szSearch.isEmpty()) && (szReplace != null)) {
            iPos = szSource.indexOf(szSearch);
            if (iPos  >= 0) {
                szTempSource = szSource;
                szTempRetVal = new StringBuilder();

                // find all occurrences
                while (iPos  >= 0) {
                    szTempRetVal.append(szTempSource.substring(0, iPos));
                    szTempRetVal.append(szReplace);
                    // Cuts past the match so the inserted text is never searched again;
                    // ("a","a","aa") ends with "aa" instead of looping.
                    szTempSource = szTempSource.substring(iPos  + szSearch.length());
                    iPos = szTempSource.indexOf(szSearch);
                };

                szTempRetVal.append(szTempSource);
                szRetVal = szTempRetVal.toString();
            }
        }


        return(szRetVal);
    }


    /**
     * Keeps empty tokens, including leading and trailing ones, unlike String.split: split("a,,b,",
     * ',') gives "a", "", "b", "". Null or empty input gives a single "".
     */
    public static String [] split(String szToSplit, char cSeparator) {
        String [] aszRetVal;

        if (AIDLStringUtils.isEmpty(szToSplit)) {
            aszRetVal = new String[1];
            aszRetVal[0] = AIDLStringUtils.empty();
        } else {
            int iLength = szToSplit.length();
            List<String> szArrayList = new ArrayList<>();
            // i is declared outside the loop because afterwards it equals the length; when text
            // follows the last separator, i > iPos adds it, and when the string ends with a
            // separator the two are equal and an empty last token is added.
            int i, iPos = 0;
            String szToken;

            // split the given string
            for (i = 0; i < iLength; i++) {
                // found token?
                if (szToSplit.charAt(i) == cSeparator) {
                    // yes; extract token.
                    szToken = szToSplit.substring(iPos, i);

                    // save token
                    szArrayList.add(szToken);

                    // update position
                    iPos = i + 1;
                }
            } // for

            // last token does not have a separator
            if (i > iPos)
                szArrayList.add(szToSplit.substring(iPos));
            else if (szToSplit.charAt(iLength - 1) == cSeparator)
                szArrayList.add(AIDLStringUtils.empty());

            // create string array
            aszRetVal = new String[szArrayList.size()];
            szArrayList.toArray(aszRetVal);
        }

        return(aszRetVal);
    }



    /**
     * Returns the text between the first match of szStartsWith and the next szUntil after it, or
     * up to the end of the string if no szUntil follows. An exact-case match is tried first, then
     * a case-insensitive one. Empty input, a missing key or any exception, such as one from a null
     * key, gives the default; an exception is printed to stderr.
     */
    public static String getValueStartingWith(String szBigString, String szStartsWith, String szUntil, String szDefValue) {
        String szRetVal = szDefValue;
        int startPosition;
        int endPosition;
        int startPos;

        try {
            if (! isEmpty(szBigString)) {
                // exact case search first
                startPosition = szBigString.indexOf(szStartsWith);

                if (startPosition < 0)
                    // case-insensitive search
                    startPosition = szBigString.toUpperCase(Locale.ROOT).indexOf(szStartsWith.toUpperCase(Locale.ROOT));


                if (startPosition >= 0) {
                    // found it; skip value start
                    startPos = startPosition + szStartsWith.length();

                    // The search starts after the key, so a delimiter inside the key itself is
                    // never taken as the end.
                    endPosition = szBigString.indexOf(szUntil, startPos);

                    if (endPosition >= startPos)
                        szRetVal = szBigString.substring(startPos, endPosition);
                    else
                        szRetVal = szBigString.substring(startPos); // until end of string
                }
            }
        } catch (Exception e) {
            System.err.println(e.getMessage());
        }

        return(szRetVal);
    }

    /**
     * The leading ";" on both strings means a key matches only at the start or right after a ";",
     * so "id" does not match inside "driverid=". For example ("a=1;id=7","id",0) searches
     * ";a=1;id=7" for ";id=" and returns 7, while "ID" would also find it through the
     * case-insensitive fallback.
     */
    public static int getParseValue(String szBigString, String szValueToFind, int iDefValue) {
        int iValue;

        String szStarting = szValueToFind.endsWith("=") ? szValueToFind : szValueToFind + "=";
        String szValue = getValueStartingWith(";" + szBigString, ";" + szStarting, ";", "");
        if (! isEmpty(szValue))
            iValue = toInt(szValue, iDefValue);
        else
            iValue = iDefValue;

        return (iValue);
    }

    /**
     * Same lookup as the int version, converted with toLong.
     */
    public static long getParseValue(String szBigString, String szValueToFind, long lDefValue) {
        long lValue;

        String szStarting = szValueToFind.endsWith("=") ? szValueToFind : szValueToFind + "=";
        String szValue = getValueStartingWith(";" + szBigString, ";" + szStarting, ";", "");
        if (! isEmpty(szValue))
            lValue = toLong(szValue, lDefValue);
        else
            lValue = lDefValue;
        return (lValue);
    }

    /**
     * Same lookup, converted with toFloat.
     */
    public static float getParseValue(String szBigString, String szValueToFind, float fDefValue) {
        float fValue;

        String szStarting = szValueToFind.endsWith("=") ? szValueToFind : szValueToFind + "=";
        String szValue = getValueStartingWith(";" + szBigString, ";" + szStarting, ";", "");

        if (! isEmpty(szValue))
            fValue = toFloat(szValue, fDefValue);
        else
            fValue = fDefValue;

        return (fValue);
    }


    /**
     * Same lookup, converted with toBoolean, so "x=yes" read with key "x" gives true.
     */
    public static boolean getParseValue(String szBigString, String szValueToFind, boolean bDefValue) {
        boolean bValue;

        String szStarting = szValueToFind.endsWith("=") ? szValueToFind : szValueToFind + "=";
        String szValue = getValueStartingWith(";" + szBigString, ";" + szStarting, ";", "");
        if (! isEmpty(szValue))
            bValue = toBoolean(szValue, bDefValue);
        else
            bValue = bDefValue;

        return (bValue);
    }

    /**
     * Same lookup, converted with toByte, so "b=200" gives -56.
     */
    public static byte getParseValue(String szBigString, String szValueToFind, byte ByteDefValue) {
        byte ByteValue;
        String szStarting = szValueToFind.endsWith("=") ? szValueToFind : szValueToFind + "=";

        String szValue = getValueStartingWith(";" + szBigString, ";" + szStarting, ";", "");
        if (! isEmpty(szValue))
            ByteValue = toByte(szValue, ByteDefValue);
        else
            ByteValue = ByteDefValue;

        return (ByteValue);
    }


    /**
     * A non-empty value goes to the DTDateTime string constructor; the default is used only when
     * the key is missing or its value is empty.
     */
    public static DTDateTime getParseValue(String szBigString, String szValueToFind, DTDateTime dtDefValue) {
        DTDateTime dtValue;
        String szStarting = szValueToFind.endsWith("=") ? szValueToFind : szValueToFind + "=";

        String szValue = getValueStartingWith(";" + szBigString, ";" + szStarting, ";", "");
        if (! isEmpty(szValue))
            dtValue = new DTDateTime(szValue);
        else
            dtValue = dtDefValue;

        return (dtValue);
    }

    /**
     * An empty value such as "name=;" gives the default, not "".
     */
    public static String getParseValue(String szBigString, String szValueToFind, String szDefValue) {
        String szRetval;

        String szStarting = szValueToFind.endsWith("=") ? szValueToFind : szValueToFind + "=";

        String szValue = getValueStartingWith(";" + szBigString, ";" + szStarting, ";", "");
        if (! isEmpty(szValue))
            szRetval = szValue;
        else
            szRetval = szDefValue;

        return (szRetval);
    }


    /**
     * Pads only 0 to 9: 5 gives "05", while -5 gives "-5" and 123 gives "123".
     */
    public static String twoDigit(long lValue)
    {
        String szRetval;

        if ((lValue >= 0) && (lValue < 10))
            szRetval = "0" + lValue;
        else
            szRetval = "" + lValue;

        return(szRetval);
    }


    /**
     * Decodes at most iLength bytes as UTF-8, limited to the array size, so a length of 10 on a
     * 4-byte array decodes all 4 bytes. Malformed sequences become replacement characters, and a
     * null array gives "".
     */
    public static String byteArrayToString(byte [] abyArray, int iLength)  {
        String szResult = empty();
        if (abyArray != null) {
            int iMax = iLength;
            if (iMax > abyArray.length)
                iMax = abyArray.length;

            szResult = new String(abyArray, 0, iMax, StandardCharsets.UTF_8);
        }

        return(szResult);
    }


    /**
     * A negative count is used as its absolute value: ("abc",-2) gives "ab". Null gives "".
     */
    public static String left(String szStr, int iCount) {
        String szResult;

        if (szStr != null) {
            if (iCount < 0)
                iCount = -iCount;

            if (iCount >= szStr.length())
                szResult = szStr;
            else
                szResult = szStr.substring(0, iCount);
        } else
            szResult = "";

        return(szResult);
    }


    /**
     * ("abcde",2) gives "de", a negative count is made positive, and a count at or past the length
     * returns the whole string.
     */
    public static String right(String szStr, int iCount) {
        String szResult;

        if (szStr != null) {
            if (iCount < 0)
                iCount = -iCount;

            if (iCount >= szStr.length())
                szResult = szStr;
            else
                szResult = szStr.substring(szStr.length() - iCount);
        } else
            szResult = "";

        return(szResult);
    }


    /**
     * ("abcde",2) gives "cde"; a start at or past the length gives "", and a negative start is
     * made positive.
     */
    public static String from(String szStr, int iStartingAt) {
        String szResult;

        if (szStr != null) {
            if (iStartingAt < 0)
                iStartingAt = -iStartingAt;

            if (iStartingAt >= szStr.length())
                szResult = "";
            else
                szResult = szStr.substring(iStartingAt);
        } else
            szResult = "";

        return(szResult);
    }


    /**
     * iAt at or below 0 puts the new text in front, and at or past the length puts it at the end.
     * Otherwise the string is split at iAt: ("abcd","X",2) gives "ab" + "X" + "cd".
     */
    public static String insert(String szOriginal, String szToInsert, int iAt) {
        String szResult;

        if (iAt <= 0)
            szResult = szToInsert + szOriginal;
        else if (iAt >= szOriginal.length())
            szResult = szOriginal + szToInsert;
        else {
            String szFirstPart = left(szOriginal, iAt);
            String szLastPart = right(szOriginal, szOriginal.length() - iAt);
            szResult = szFirstPart + szToInsert + szLastPart;
        }

        return(szResult);
    }


} // class
