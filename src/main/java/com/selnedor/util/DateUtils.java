/*
 * Formats and compares local date-time values for display, working with epoch milliseconds and
 * with strings in the yyyy-MM-dd HH:mm:ss pattern. Each method builds its own SimpleDateFormat on
 * every call, except currentTime, which keeps its formatter in a static field. The two
 * relative-time methods compare a timestamp with today's local midnight and take their day labels
 * from string resources through QPIApplication.context.
 */
package com.selnedor.util;

import android.annotation.SuppressLint;

import com.talvifen.application.QPIApplication;
import com.talvifen.pn.R;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

@SuppressLint("SimpleDateFormat")
public class DateUtils {

    /**
     * Written and read only by currentTime, which replaces it with a new formatter on each call.
     */
    private static SimpleDateFormat formatBuilder;

    public static String currentTime() {
        formatBuilder = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        return formatBuilder.format(new Date());
    }

    public static String formatDateTime(long timeStamp) {

        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        return format.format(new Date(timeStamp));
    }

    public static String formatShortDate(long timeStamp) {

        SimpleDateFormat format = new SimpleDateFormat("yy-MM-dd");
        return format.format(new Date(timeStamp));
    }

    public static String formatTimeOfDay(long timeStamp) {

        SimpleDateFormat format = new SimpleDateFormat("HH:mm");
        return format.format(new Date(timeStamp));
    }

    public static String relativeTimeFromMillis(long timeStamp) {

        String relativeTime = "";
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");
        Date curDate = new Date(System.currentTimeMillis());//获取当前时间
        String currTime = dateFormat.format(curDate);

        try {

            // Formatting now as yyyy-MM-dd and parsing it back drops the time of day, so
            // currTimeMS is today's local midnight.
            long currTimeMS = dateFormat.parse(currTime).getTime();
            // A difference in (0, 86400000] ms before midnight counts as yesterday, (86400000,
            // 172800000] as the day before, and <= 0 as today. Anything older falls back to
            // yy-MM-dd. Example: a timestamp 3600000 ms before midnight gives the yesterday label
            // followed by 23:00.
            if (currTimeMS - timeStamp > 0 && currTimeMS - timeStamp <= 86400000) {
                relativeTime = QPIApplication.context.getString(R.string.yesterday) + formatTimeOfDay(timeStamp);
            } else if (currTimeMS - timeStamp <= 0) {
                relativeTime = QPIApplication.context.getString(R.string.today) + formatTimeOfDay(timeStamp);
            } else if (currTimeMS - timeStamp > 86400000 && currTimeMS - timeStamp <= 172800000){
                relativeTime =  QPIApplication.context.getString(R.string.the_day_after_yesterday) + formatTimeOfDay(timeStamp);
            } else {
                relativeTime = formatShortDate(timeStamp);
            }
        } catch (ParseException e) {

            e.printStackTrace();
        }

        // Stays empty if parsing fails.
        return relativeTime;
    }

    /**
     * 时间相对几天前显示,例：昨天11:11
     */
    public static String relativeTimeFromString(String timeStr) {

        if (timeStr == null) {

            return "";
        }

        String relativeTime = "";
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        try {

            // timeStr must match the full pattern; otherwise a ParseException is thrown and the
            // method returns "".
            long timeStamp = format.parse(timeStr).getTime();
            SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");
            Date curDate = new Date(System.currentTimeMillis());//获取当前时间
            String currTime = dateFormat.format(curDate);
            long currTimeMS = dateFormat.parse(currTime).getTime();
            if (currTimeMS - timeStamp > 0 && currTimeMS - timeStamp <= 86400000) {
                relativeTime = QPIApplication.context.getString(R.string.yesterday) + formatTimeOfDay(timeStamp);
            } else if (currTimeMS - timeStamp <= 0) {

                // Unlike relativeTimeFromMillis, a time from today shows only HH:mm with no label.
                relativeTime = formatTimeOfDay(timeStamp);
            } else if (currTimeMS - timeStamp > 86400000 && currTimeMS - timeStamp <= 172800000){
                relativeTime =  QPIApplication.context.getString(R.string.the_day_after_yesterday) + formatTimeOfDay(timeStamp);
            } else {

                relativeTime = formatShortDate(timeStamp);
            }
        } catch (ParseException e) {

            e.printStackTrace();
        }
        return relativeTime;
    }

    public static String formatMonthDay(String timeStr) {

        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        String formatTime = "";
        try {

            long timeStamp = format.parse(timeStr).getTime();
            Calendar curCalendar = Calendar.getInstance();
            curCalendar.setTimeInMillis(timeStamp);

            format = new SimpleDateFormat("MM-dd");
            // Returns MM-dd with a trailing space, or "" if parsing fails.
            formatTime = format.format(curCalendar.getTime()) + " ";

        } catch (ParseException e) {

            e.printStackTrace();
        }

        return formatTime;
    }

    public static boolean isTimeSeparatorNeeded(String time1, String time2) {

        if(time1 == null || time2 == null) {

            return false;
        }

        boolean isNeeded = true;
        String[] times1 = time1.split(" ");
        String[] times2 = time2.split(" ");
        // A separator is needed when the dates differ, or when the same-day gap is at least 90 s.
        // Only time1 minus time2 is checked, so when time1 is earlier on the same day the negative
        // result means no separator. Example: 10:00:00 against 09:58:00 gives 120, so the result
        // is true.
        if(times1[0].equals(times2[0])) {

            if(secondsOfDay(time1) - secondsOfDay(time2) < 90) {

                isNeeded = false;
            }
        }

        return isNeeded;
    }

    public static int secondsOfDay(String time) {

        // Expects a date, a space, then HH:mm:ss. Example: "<date> 08:01:30" gives 8*3600+60+30 =
        // 28890. A missing part or non-numeric text throws.
        String[] timeStrs = time.split(" ");
        String[] times = timeStrs[1].split(":");

        return Integer.parseInt(times[0])*3600 + Integer.parseInt(times[1])*60 +Integer.parseInt(times[2]);
    }

    /**
     * 将时间戳转换为正常类型时间
     * @param dataString 时间戳（形式如20160111T08:00:00Z）
     * @return String 时间（"yyyy-MM-dd HH:mm:ss"）
     */
    public static String parseCompactTimestamp(String dataString) {
        try {
            SimpleDateFormat dateFormat1 = new SimpleDateFormat("yyyyMMdd'T'HH:mm:ss");
            SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            // parse(String) stops at the end of the pattern, so a trailing Z is ignored.
            Date curDate = dateFormat1.parse(dataString);
            Calendar calendar = Calendar.getInstance();
            calendar.setTimeInMillis(curDate.getTime());
            // Shifts the parsed time by 8 hours. Example: T08:00:00 becomes 16:00:00, and
            // T20:00:00 rolls over to 04:00:00 of the next day.
            calendar.add(Calendar.HOUR, 8);
            String dateTime = dateFormat.format(calendar.getTime());
            NoticeLogger.info(dateTime);
            return dateTime;
        } catch (ParseException e) {
            e.printStackTrace();
        }

        // Returned only when parsing fails.
        return null;
    }
}
