/*
 * Holds app-wide settings as static fields and supplies static helpers for time spans, date text
 * conversion, the Wi-Fi MAC address, Base64 decoding and MD5 hex digests. The five key values are
 * read once from the native library when the class is first used, and later code reads them
 * through the static fields. Other fields such as currentSection, deviceId, sessionToken and
 * lockState are plain mutable statics that any class can read or overwrite. The date helpers build
 * their SimpleDateFormat objects from fixed patterns, or take one from the caller, and use the
 * device's default locale and time zone.
 */
package com.synolix.tvstreamingpro.Util;

import android.text.format.DateFormat;
import android.util.Base64;
import android.util.Log;

import java.io.UnsupportedEncodingException;
import java.net.CookieManager;
import java.net.CookiePolicy;
import java.net.NetworkInterface;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Collections;
import java.util.Date;
import java.util.List;

public class Config {

    public static String currentSection = "TV";
    public static String newTag = "NEW";
    public static String categoryName = "";

    static {
        // Static initializers run top to bottom, so this load must stay above the native-backed
        // fields below; calling those native methods before the library is loaded throws
        // UnsatisfiedLinkError.
        System.loadLibrary("native-lib");
    }
    /**
     * The user agent is the agent key with a fixed version suffix, so it and agentKey share the
     * same native value.
     */
    public static final String userAgent = AgetnKeyFromJNI() + "-v2.0.2";
    public static final String appStoreKey = APPStoreKeyFromJNI();
    public static final String apiKey = APIKeyFromJNI();
    public static final String agentKey = AgetnKeyFromJNI();
    public static final String licenseKey = LicenseKeyFromJNI();
    public static final String bundleId = BundleIDKeyFromJNI();
    public static String deviceId;
    public static String sessionToken;
    public static String defaultPin = "0000";
    public static String lockState = "locked";
    public static int resizeMode = 0;
    public static String playerType = "EXO";
    public static String defaultValue = "0";
    public static String themeColor = "673dd3";
    /**
     * ACCEPT_ORIGINAL_SERVER, set in the block below, makes the manager accept only cookies whose
     * domain matches the host that sent them.
     */
    private static final CookieManager cookieManager = new CookieManager();

    static {
        //set cookie policy
        cookieManager.setCookiePolicy(CookiePolicy.ACCEPT_ORIGINAL_SERVER);
    }

    public static native String APPStoreKeyFromJNI();
    public static native String BundleIDKeyFromJNI();
    public static native String APIKeyFromJNI();
    public static native String AgetnKeyFromJNI();
    public static native String LicenseKeyFromJNI();

    /**
     * Returns only the hours left over after whole days are removed, so a forward span is 0 to 23;
     * for example, 26 h 30 min gives elapsedDays 1 and returns 2. Java's % keeps the sign, so an
     * end before the start gives negative parts.
     */
    public static int hoursBetween(Date startDate, Date endDate) {
        long different = endDate.getTime() - startDate.getTime();
        System.out.println("startDate : " + startDate);
        System.out.println("endDate : " + endDate);
        System.out.println("different : " + different);
        long secondsInMilli = 1000;
        long minutesInMilli = secondsInMilli * 60;
        long hoursInMilli = minutesInMilli * 60;
        long daysInMilli = hoursInMilli * 24;
        long elapsedDays = different / daysInMilli;
        different = different % daysInMilli;
        long elapsedHours = different / hoursInMilli;
        different = different % hoursInMilli;
        long elapsedMinutes = different / minutesInMilli;
        different = different % minutesInMilli;
        long elapsedSeconds = different / secondsInMilli;
        System.out.printf("%d days, %d hours, %d minutes, %d seconds%n", elapsedDays, elapsedHours, elapsedMinutes, elapsedSeconds);
        return (int) elapsedHours;
    }

    /**
     * Returns the whole minutes from start to end, days included. When the end is earlier than the
     * start, the span is taken to cross midnight; for example, with "HH:mm", start 23:30 and end
     * 00:15 give (24:00 − 23:30) + (00:15 − 00:00) = 45. That branch only works if the given
     * format can parse "24:00" and "00:00"; otherwise the ParseException is caught and 0 is
     * returned.
     */
    public static int minutesBetween(Date startDate, Date endDate, SimpleDateFormat simpleDateFormat) {
        int numberOfMinutes = 0;
        int numberOfHours = 0;
        int numberOfDays = 0;
        try {
            long different = endDate.getTime() - startDate.getTime();
            if (different < 0) {
                // end lies past midnight: time up to 24:00 plus time from 00:00
                Date todaysDate = simpleDateFormat.parse("24:00");
                Date newTime = simpleDateFormat.parse("00:00");
                different = todaysDate.getTime() - startDate.getTime() + (endDate.getTime() - newTime.getTime());
            }
            long secondsInMilli = 1000;
            long minutesInMilli = secondsInMilli * 60;
            long hoursInMilli = minutesInMilli * 60;
            long daysInMilli = hoursInMilli * 24;
            numberOfDays = (int) (different / daysInMilli);
            different = different - (daysInMilli * numberOfDays);
            numberOfHours = (int) (different / hoursInMilli);
            different = different - (hoursInMilli * numberOfHours);
            numberOfMinutes = (int) (different / minutesInMilli);
            Log.i("XCIPTV_TAG", "Days: " + numberOfDays + ", " + "Hours: " + numberOfHours + ", " + "Mins: " + numberOfMinutes);

        } catch (ParseException e) {
            e.printStackTrace();
        }
        // Seconds are dropped; for example, 1 day, 2 h and 5 min gives 5 + 120 + 1440 = 1565.
        return (numberOfMinutes + (numberOfHours * 60) + (numberOfDays * 24 * 60));
    }

    /**
     * Looks only at the interface named wlan0 and returns its hardware address as uppercase hex
     * pairs joined by colons, so six bytes give a 17-character string. It returns "" when there is
     * no such interface, when the interface has no address, or when any exception is thrown.
     */
    public static String getWifiMacAddress() {
        try {
            List<NetworkInterface> all = Collections.list(NetworkInterface.getNetworkInterfaces());
            for (NetworkInterface nif : all) {
                if (!nif.getName().equalsIgnoreCase("wlan0")) continue;
                byte[] macBytes = nif.getHardwareAddress();
                if (macBytes == null) {
                    return "";
                }
                StringBuilder res1 = new StringBuilder();
                for (byte b : macBytes) {
                    res1.append(String.format("%02X:", b));
                }
                if (res1.length() > 0) {
                    // Removes the trailing colon left by the last "%02X:".
                    res1.deleteCharAt(res1.length() - 1);
                }
                return res1.toString();
            }
        } catch (Exception ex) {
        }
        return "";
    }

    /**
     * Treats duration as seconds; for example, 3725 gives "01:02:05". Hours are not wrapped, so
     * 90000 gives "25:00:00".
     */
    public static String formatDuration(int duration) {
        int hours = duration / 3600;
        int minutes = (duration % 3600) / 60;
        int seconds = duration % 60;
        return String.format("%02d:%02d:%02d", hours, minutes, seconds);
    }

    /**
     * DEFAULT flags accept standard Base64 with line breaks. The decoded bytes become a String in
     * the platform's default charset, and input that is not valid Base64 makes Base64.decode throw
     * IllegalArgumentException, which is not caught here.
     */
    public static String decodeBase64(String coded) {
        byte[] valueDecoded = new byte[0];
        try {
            valueDecoded = Base64.decode(coded.getBytes("UTF-8"), Base64.DEFAULT);
        } catch (UnsupportedEncodingException ignored) {
        }
        return new String(valueDecoded);
    }

    /**
     * Returns "larger" when d1 is later than d2, "smaller" when it is earlier, and "d1d2" when
     * they are equal. Both strings must parse with the given format; if one does not, its date
     * stays null and the comparison that follows throws NullPointerException.
     */
    public static String compareDates(String d1, String d2, SimpleDateFormat simpleDateFormat) {
        Date date1 = null;
        Date date2 = null;
        try {
            date1 = simpleDateFormat.parse(d1);
            date2 = simpleDateFormat.parse(d2);
        } catch (ParseException e) {
            e.printStackTrace();
        }
        if (date1.after(date2)) {
            return "larger";
        } else if (date1.before(date2)) {
            return "smaller";
        } else {
            return "d1d2";
        }
    }

    /**
     * Converts "yyyy-MM-dd HH:mm:ss" text to a 12-hour time; for example, a time part of 18:05:00
     * gives "6:05 PM", with the AM/PM text taken from the default locale.
     */
    public static String formatTimeOfDay(String dateString) {
        SimpleDateFormat formatIn = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        Date date = null;
        try {
            date = formatIn.parse(dateString);
        } catch (ParseException e) {
            e.printStackTrace();
        }
        SimpleDateFormat formatOut = new SimpleDateFormat("h:mm a");
        return formatOut.format(date);
    }

    /**
     * Keeps the 24-hour time but replaces the year and number month with the short month name, as
     * in "MMM dd, 18:05".
     */
    public static String formatMonthDay(String dateString) {
        SimpleDateFormat formatIn = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        SimpleDateFormat formatOut = new SimpleDateFormat("MMM dd, HH:mm");
        Date date = null;
        try {
            date = formatIn.parse(dateString);
        } catch (ParseException e) {
            e.printStackTrace();
        }
        return formatOut.format(date);
    }

    /**
     * Produces the "yyyy-MM-dd:HH-mm" form, which has no space and only one colon, and drops the
     * seconds; parseDateForPath turns it back.
     */
    public static String formatDateForPath(String date) {
        SimpleDateFormat formatIn = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        SimpleDateFormat formatOut = new SimpleDateFormat("yyyy-MM-dd:HH-mm");
        Date date1 = null;
        try {
            date1 = formatIn.parse(date);

        } catch (ParseException e) {
            e.printStackTrace();
        }
        return formatOut.format(date1);
    }

    /**
     * Reverses formatDateForPath; because the path form has no seconds, the result always ends in
     * ":00".
     */
    public static String parseDateForPath(String date) {
        SimpleDateFormat formatIn = new SimpleDateFormat("yyyy-MM-dd:HH-mm");
        SimpleDateFormat formatOut = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        Date date1 = null;
        try {
            date1 = formatIn.parse(date);

        } catch (ParseException e) {
            e.printStackTrace();
        }
        return formatOut.format(date1);
    }

    /**
     * Returns the MD5 digest as 32 lowercase hex characters. ORing each byte with 0x100 always
     * yields three hex digits, and the substring keeps the last two, so a byte of 0x0A becomes
     * "0a". The message is encoded with the platform default charset, and the method returns null
     * if no MD5 provider exists.
     */
    public static String md5Hex(String message) {
        try {
            MessageDigest md = MessageDigest.getInstance("MD5");
            byte[] digest = md.digest(message.getBytes());
            StringBuffer hexString = new StringBuffer();
            for (int i = 0; i < digest.length; i++) {
                hexString.append(Integer.toHexString(0xFF & digest[i] | 0x100).substring(1, 3));
            }
            return hexString.toString();
        } catch (NoSuchAlgorithmException e) {
            return null;
        }
    }

    /**
     * time must be a decimal count of Unix seconds; it is multiplied by 1000 to get milliseconds,
     * and non-numeric text throws NumberFormatException.
     */
    public static String formatTimestamp(String time) {
        return String.valueOf(DateFormat.format("yyyy/MM/dd hh:mm:ss aa", Long.parseLong(time) * 1000));
    }
}
