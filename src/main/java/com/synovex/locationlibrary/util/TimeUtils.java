/*
 * Formats and compares wall-clock times held as strings. Each method builds its own
 * SimpleDateFormat, so no formatter is shared between calls or threads. The three difference
 * methods parse both arguments with the pattern yyyy-MM-dd HH:mm:ss in the default time zone. They
 * subtract last from now in milliseconds and then scale or split the result by integer division.
 * The remaining methods format the current time, or add a random number to a timestamp to build a
 * file name.
 */
package com.synovex.locationlibrary.util;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Random;

public class TimeUtils {

    /**
     * 转换毫秒格式的时间为-时分秒样式
     *
     * @param duration
     * @return
     */
    public static String transferTimeFormat(long duration) {
        // Each unit is truncated and the larger units are subtracted out. For 3,725,000 ms: hour =
        // 1, min = 62 - 60 = 2 and s = 3725 - 3600 - 120 = 5, giving "1:2:5" with no zero padding.
        long hour = duration / (60 * 60 * 1000);
        long min = duration / (60 * 1000) - hour * 60;
        long s = duration / 1000 - hour * 60 * 60 - min * 60;
        return hour + ":" + min + ":" + s;
    }

    /**
     * 返回时间差，格式：秒（s）
     *
     * @param last
     * @return
     */
    public static long getTimeMinus(String last, String now) {
        // Both strings must match yyyy-MM-dd HH:mm:ss in the default time zone. A parse failure
        // throws IllegalArgumentException with the ParseException as its cause.
        SimpleDateFormat df = new SimpleDateFormat(
                "yyyy-MM-dd HH:mm:ss");
        Date now_date = null;
        Date last_date = null;
        try {
            last_date = df.parse(last);
            now_date = df.parse(now);
        } catch (ParseException e) {
            throw new IllegalArgumentException(e);
        }
        // A negative result means now is earlier than last. Division truncates toward zero, so a
        // gap of 1,999 ms reports 1 second.
        long millis = now_date.getTime() - last_date.getTime();
        return millis / 1000;
    }

    /**
     * 返回时间差，自定义格式：time_format（0=ms，1=s，2=m，3=h，4=d，5=月，6=年）
     *
     * @param last
     * @return
     */
    public static long getTimeMinus(String last, String now, int time_format) {
        SimpleDateFormat df = new SimpleDateFormat(
                "yyyy-MM-dd HH:mm:ss");
        Date now_date = null;
        Date last_date = null;
        try {
            last_date = df.parse(last);
            now_date = df.parse(now);
        } catch (ParseException e) {
            throw new IllegalArgumentException(e);
        }
        long millis = now_date.getTime() - last_date.getTime();
        // A time_format outside 0 to 6 matches no branch and returns 0. A month is taken as 30
        // days and a year as 12 such months, so a 400-day gap gives 13 months and 1 year.
        long time = 0;
        if (time_format == 0) {
            time = millis;
        } else if (time_format == 1) {
            time = millis / 1000;
        } else if (time_format == 2) {
            time = millis / 1000 / 60;
        } else if (time_format == 3) {
            time = millis / 1000 / 60 / 60;
        } else if (time_format == 4) {
            time = millis / 1000 / 60 / 60 / 24;
        } else if (time_format == 5) {
            time = millis / 1000 / 60 / 60 / 24 / 30;
        } else if (time_format == 6) {
            time = millis / 1000 / 60 / 60 / 24 / 30 / 12;
        }
        return time;
    }

    /**
     * 返回时间差，格式：dhms（d表示时间间隔为几天，时分秒命名同理）
     *
     * @param last
     * @return
     */
    public static String getTimeMinusString(String last, String now) {
        SimpleDateFormat df = new SimpleDateFormat(
                "yyyy-MM-dd HH:mm:ss");
        Date now_date = null;
        Date last_date = null;
        try {
            last_date = df.parse(last);
            now_date = df.parse(now);
        } catch (ParseException e) {
            throw new IllegalArgumentException(e);
        }
        long millis = now_date.getTime() - last_date.getTime();
        // Days come from the whole gap, and each smaller unit subtracts the larger ones already
        // counted. For example, 90,061,000 ms gives "1d1h1min1s".
        long day = millis / (24 * 60 * 60 * 1000);
        long hour = (millis / (60 * 60 * 1000) - day * 24);
        long min = ((millis / (60 * 1000)) - day * 24 * 60 - hour * 60);
        long s = (millis / 1000 - day * 24 * 60
                * 60 - hour * 60 * 60 - min * 60);
        return "" + day + "d" + hour + "h" + min + "min" + s + "s";
    }

    /**
     * 获取当前系统时间，时间格式为：年-月-日 时-分-秒
     *
     * @return
     */
    public static String getCurrentTime() {
        SimpleDateFormat df = new SimpleDateFormat(
                "yyyy-MM-dd HH:mm:ss");
        return df.format(new Date());
    }

    /**
     * 获取当前时间，返回“年月日 时分秒.毫秒”格式日期字符串
     *
     * @return
     */
    public static String getCurrntTimeWithoutFlag() {
        // The pattern has no separators except the dot before the three millisecond digits, so the
        // text sorts in time order.
        SimpleDateFormat df = new SimpleDateFormat(
                "yyyyMMddHHmmss.SSS");
        return df.format(new Date());
    }

    /**
     * 返回“年月日 时分秒”格式日期字符串
     *
     * @return
     */
    public static String getCurrntTimeDateTxt() {
        SimpleDateFormat df = new SimpleDateFormat(
                "yyyyMMddHHmmss");
        return df.format(new Date());
    }

    /**
     * 随机命名图像文件
     *
     * @return
     */
    public static String getRandomName(String format) {
        // The name is the current second, "_", a random integer from 0 to 9999 and the caller's
        // suffix. Two names made in the same second are told apart only by that random number.
        SimpleDateFormat sDateFormat = new SimpleDateFormat("yyyyMMddHHmmss");
        return sDateFormat.format(new java.util.Date()) + "_"
                + new Random().nextInt(10000) + format;
    }
}
