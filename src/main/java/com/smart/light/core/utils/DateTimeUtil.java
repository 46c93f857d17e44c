/*
 * Converts between Date, formatted strings and millisecond or second timestamps, and renders
 * relative times as Chinese text. toFriendlyDate handles future targets itself, bucketing them by
 * seconds, minutes, hours, tomorrow and the day after. It hands past targets to toDateDistance,
 * and both fall back to the full string from converToString. Hour-of-day words come from
 * getTimePrefix and zero padding from fillNum.
 */
package com.smart.light.core.utils;

import android.annotation.SuppressLint;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

public class DateTimeUtil {

    /**
     * Indexed by Date.getDay(), where 0 is Sunday.
     */
    public static String[] WEEK = new String[]{"星期天", "星期一", "星期二",
            "星期三", "星期四", "星期五", "星期六"};

    /**
     * 日期转换成字符串
     */
    public static String converToString(Date date) {

        SimpleDateFormat sdf = new SimpleDateFormat(
                "yyyy-MM-dd HH:mm:ss");
        // Formatting uses a fixed UTC+8 offset whatever the device time zone is.
        TimeZone zoneBeijing = TimeZone.getTimeZone("GMT+08:00");
        sdf.setTimeZone(zoneBeijing);

        return sdf.format(date);
    }

    /**
     * 字符转换成日期
     */
    @SuppressLint("SimpleDateFormat")
    public static Date converToDate(String strDate) throws Exception {
        if (strDate != null) {
            // Parsing uses the JVM default time zone, and a string not matching the pattern throws
            // ParseException.
            DateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

            return df.parse(strDate);
        } else {
            return null;
        }

    }

    /**
     * 字符串转换成时间戳
     */
    public static long converToTime(String strDate) throws Exception {
        Date date = converToDate(strDate);
        // A null string gives 0 rather than an exception.
        return date != null ? date.getTime() : 0;
    }

    /**
     * 字符串转换成时间戳(秒)
     */
    public static long converToSecond(String strDate) throws Exception {
        return converToTime(strDate) / 1000;
    }

    /**
     * 将时间转换为友好的显示形式，如 1天前、2小时前、3分钟前、5秒后
     */
    public static String toFriendlyDate(Date target) {
        String friendlyDate = "";
        // A null target gives the literal text "null".
        if (target == null) {
            friendlyDate = "null";
        } else {
            Date curDate = new Date(System.currentTimeMillis());
            // This counts the hours left until midnight, including the current hour, e.g. 22:30
            // gives 2. The day buckets below are measured from it.
            int lastHour = (24 - curDate.getHours());

            long timeLong = target.getTime() - curDate.getTime();
            if (timeLong <= 0) {
                friendlyDate = toDateDistance(target, curDate);
            } else if (timeLong < 1 * 60 * 1000) {
                friendlyDate = (timeLong / 1000) + "秒后";
            } else if (timeLong < 60 * 60 * 1000) {
                timeLong = timeLong / 1000 / 60;
                friendlyDate = timeLong + "分钟后(" + fillNum(target.getHours())
                        + ":" + fillNum(target.getMinutes()) + ")";
            } else if (timeLong < 24 * 60 * 60 * 1000) {
                timeLong = timeLong / 60 / 60 / 1000;
                // When the hour count passes lastHour the target falls on the next day. For
                // example, at 22:30 (lastHour 2) a target 5 hours ahead calls getTimePrefix(2, 5),
                // so v is 3 and the text starts "明天凌晨".
                if (timeLong > lastHour) {

                    friendlyDate = "明天" + getTimePrefix(lastHour, timeLong)
                            + fillNum(target.getHours()) + ":"
                            + fillNum(target.getMinutes()) + "(" + timeLong + "小时后)";
                } else {
                    friendlyDate = timeLong + "小时后" + "("
                            + fillNum(target.getHours()) + ":"
                            + fillNum(target.getMinutes()) + ")";
                }
            } else if (timeLong < (lastHour + 24) * 60 * 60 * 1000) {
                // Subtracting lastHour turns the offset into hours after the coming midnight. For
                // example, at 22:30 a target 25 hours ahead gives 23, so the prefix is "晚上".
                timeLong = timeLong / 60 / 60 / 1000 - lastHour;
                friendlyDate = "明天" + getTimePrefix(0 , timeLong)
                        + fillNum(target.getHours()) + ":"
                        + fillNum(target.getMinutes()) + "(" + target.getDate() + "号，" +
                        WEEK[target.getDay()] + ")";
            } else if (timeLong < (lastHour + 48) * 60 * 60 * 1000) {
                timeLong = timeLong / 60 / 60 / 1000;// ms 转小时
                lastHour += 48;
                friendlyDate = "后天" + getTimePrefix(lastHour, timeLong)
                        + fillNum(target.getHours()) + ":"
                        + fillNum(target.getMinutes()) + "(" + target.getDate() + "号，" +
                        WEEK[target.getDay()] + ")";
            } else {
                friendlyDate = converToString(target);
            }
        }
        return friendlyDate;
    }

    /**
     * 增加0
     */
    public static String fillNum(int num) {
        return num < 10 ? "0" + Integer.toString(num) : Integer.toString(num);
    }

    /**
     * 获取时间前缀
     */
    public static String getTimePrefix(long lastHour, long timeLong) {
        String timePrefix;
        // v is treated as an hour of the day. The thresholds are exclusive, so 19 gives "下午" and 6
        // gives "凌晨".
        long v = timeLong - lastHour;
        if (v > 19) {
            timePrefix = "晚上";
        } else if (v > 12) {
            timePrefix = "下午";
        } else if (v > 6) {
            timePrefix = "早上";
        } else {
            timePrefix = "凌晨";
        }
        return timePrefix;
    }


    public static String toDateDistance(Date targetDate, Date currentDate) {
        String friendlyDate = null;
        if (targetDate == null || currentDate == null) {
            return null;

        }

        // The difference is positive when the target is in the past. A future target gives a
        // negative value and lands in the seconds branch.
        long timeLong = currentDate.getTime() - targetDate.getTime();

        if (timeLong < 1 * 60 * 1000) {
            friendlyDate = (timeLong / 1000) + "秒前";
        } else if (timeLong < 60 * 60 * 1000) {
            timeLong = timeLong / 1000 / 60;
            friendlyDate = timeLong + "分钟前";
        } else if (timeLong < 24 * 60 * 60 * 1000) {
            timeLong = timeLong / 60 / 60 / 1000;
            friendlyDate = timeLong + "小时前";
        } else if (timeLong < 7 * 24 * 60 * 60 * 1000) {// 一周以内
            timeLong = timeLong / 1000 / 60 / 60 / 24;
            friendlyDate = timeLong + "天前";
        } else if (timeLong < 28L * 7 * 24 * 60 * 60 * 1000) {
            timeLong = timeLong / 1000 / 60 / 60 / 24 / 7;
            friendlyDate = timeLong + "周前";
        } else {
            friendlyDate = converToString(targetDate);
        }

        return friendlyDate;
    }
}
